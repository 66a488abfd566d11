package com.cisco.argento.core;

// Thrown to deny a permission or a request when a blocking policy matches
public class ArgentoSecurityException extends SecurityException
{
	public ArgentoSecurityException(String message)
	{
		super(message);
	}
}
