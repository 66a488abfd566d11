/*
 * Keeps one access token and refresh token and renews them against the auth URL in the current
 * policy. refreshToken reuses an unexpired token; otherwise it sends the refresh token if one is
 * held, or the policy's key and secret if not. It counts requests and errors for each kind. post
 * sends JSON, adds the bearer header when asked and the policy marks the server as an auth
 * service, and throws on a non-2xx status. readAll is a byte-reading helper that AgentPolicy also
 * uses.
 */
package com.cisco.argento.transport;

import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

// Gets and refreshes the bearer token when the management server is an auth service
public class AuthUtilities
{
	private final MTAgentTenantAPI mtAgentTenantAPI;
	/**
	 * Volatile because post reads the token without taking the lock that refreshToken holds.
	 */
	private volatile String token;
	private volatile String refreshToken;
	@Getter private long tokenExpirationTime;
	@Getter private long tokenRequests, tokenErrors, tokenRefreshRequests, tokenRefreshErrors;
	@Getter private String lastError;

	public AuthUtilities(MTAgentTenantAPI mtAgentTenantAPI)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	// True when a valid token is held afterwards: a new one (first or expired) or the current one
	public synchronized boolean refreshToken()
	{
		// Fast path: a token that has not yet expired is kept, and no request is made.
		if (token != null && System.currentTimeMillis() < tokenExpirationTime)
			return true;
		// A refresh token left from an earlier success selects the refresh request over key and
		// secret.
		boolean isRefresh = refreshToken != null;
		if (isRefresh)
			tokenRefreshRequests++;
		else
			tokenRequests++;
		AgentPolicy policy = AgentPolicy.getPolicy();
		try
		{
			String body = isRefresh ? "{\"refresh_token\":\"" + refreshToken + "\"}"
					: "{\"key\":\"" + policy.getManagementServerAuthKey() + "\",\"secret\":\"" + policy.getManagementServerAuthSecret() + "\"}";
			HttpURLConnection connection = post(policy.getManagementServerAuthURL(), body.getBytes(StandardCharsets.UTF_8), false);
			JsonNode answer;
			try (InputStream in = connection.getInputStream())
			{
				answer = new ObjectMapper().readTree(in);
			}
			token = answer.path("access_token").asText(null);
			refreshToken = answer.path("refresh_token").asText(null);
			// expires_in is in seconds and defaults to 300: a value of 3600 sets expiry to now
			// plus 3,600,000 ms.
			tokenExpirationTime = System.currentTimeMillis() + answer.path("expires_in").asLong(300) * 1000;
			// Success needs an access_token in the answer; a missing one returns false even though
			// the request succeeded.
			return token != null;
		}
		catch (Exception e)
		{
			if (isRefresh)
				tokenRefreshErrors++;
			else
				tokenErrors++;
			lastError = e.toString();
			// Both tokens are cleared, so the next call starts over with key and secret.
			token = null;
			refreshToken = null;
			mtAgentTenantAPI.logError("Unable to get an auth token: " + e);
			return false;
		}
	}

	// Posts the JSON body (with the bearer token when the server is an auth service) and fails on a non-2xx answer
	public HttpURLConnection post(String url, byte[] body, boolean withToken) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("Content-Type", "application/json");
		// The header is added only when the caller asks for it, the policy marks the server as an
		// auth service and a token is held.
		if (withToken && AgentPolicy.getPolicy().isManagementServerIsAuthService() && token != null)
			connection.setRequestProperty("Authorization", "Bearer " + token);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body);
		}
		// The status is divided by 100: 204 gives 2 and passes, while 401 gives 4 and throws.
		if (connection.getResponseCode() / 100 != 2)
			throw new Exception("HTTP " + connection.getResponseCode() + " from " + url);
		return connection;
	}

	public static byte[] readAll(InputStream in) throws Exception
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads in 4096-byte chunks until read returns zero or less.
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
