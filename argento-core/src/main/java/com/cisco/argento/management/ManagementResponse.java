package com.cisco.argento.management;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

// The management server's answer to a registration or heartbeat ManagementRequest
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagementResponse
{
	public boolean is_error;
	public String response;
	public boolean has_policy_content;
	public String policy_file_content;
	public List<String> request_commands;
}
