/*
 * Works on servlet request, response and context objects passed as plain Object, through one
 * private reflective helper. That helper looks up a public method by name and exact parameter
 * types on the runtime class and returns null on any failure. Typed wrappers turn results into
 * strings, ints (-1 when missing) and booleans (false unless TRUE). Higher-level methods use them
 * to find the client address, block listed clients, check or add the policy's security headers,
 * judge Set-Cookie strings, copy headers and parameters into maps under prefixed keys and render
 * text dumps. Agent properties also give the application server profile and the set-headers
 * switch.
 */
package com.cisco.argento.utils;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

// Servlet request, response and context objects read and written by reflection (the agent sees no servlet API)
public class ServletUtils
{
	private final MTAgentTenantAPI mtAgentTenantAPI;

	public ServletUtils(MTAgentTenantAPI mtAgentTenantAPI)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	// Where the application server runs from: the argento.app.server.path property, else the working directory;
	// its type from the argento.server.type property
	@Getter
	@AllArgsConstructor
	public static class ApplicationServerProfile
	{
		private final String path;
		/**
		 * Parent directory of the absolute path; null when the path is null.
		 */
		private final String rootPath;
		/**
		 * Null when the argento.server.type property is not set.
		 */
		private final String type;
	}

	public ApplicationServerProfile getApplicationServerProfile()
	{
		// Example: with the property unset and user.dir "/opt/app/bin", the path is "/opt/app/bin"
		// and the root path is "/opt/app".
		String path = MTAgentTenantAPI.getProperty("argento.app.server.path", System.getProperty("user.dir"));
		return new ApplicationServerProfile(path, path == null ? null : new java.io.File(path).getAbsoluteFile().getParent(),
				MTAgentTenantAPI.getProperty("argento.server.type", null));
	}

	public boolean doSetHeadersOnRequest()
	{
		// Any value other than "true", ignoring case, gives false.
		return MTAgentTenantAPI.getProperty("argento.set.headers.on.request", "false").equalsIgnoreCase("true");
	}

	private Object call(Object target, String name, Class<?>[] types, Object... args)
	{
		// A null target returns null without logging, so callers can chain calls on objects that
		// may be missing.
		if (target == null)
			return null;
		try
		{
			// getMethod finds only public methods, inherited ones included, and needs the exact
			// parameter types, so a primitive parameter must be passed as boolean.class rather
			// than Boolean.class.
			Method method = target.getClass().getMethod(name, types);
			// Invoking a public method through a non-public implementation class from another
			// package would otherwise throw IllegalAccessException.
			method.setAccessible(true);
			return method.invoke(target, args);
		}
		catch (Exception e)
		{
			// A failure is only visible in debug logging; callers cannot tell it apart from a
			// method that returned null.
			if (mtAgentTenantAPI.isDebug())
				mtAgentTenantAPI.logDebug("Servlet call " + name + " on " + target.getClass().getName() + " failed: " + e);
			return null;
		}
	}

	private Object call(Object target, String name)
	{
		return call(target, name, new Class<?>[0]);
	}

	private String callString(Object target, String name)
	{
		Object value = call(target, name);
		return value == null ? null : value.toString();
	}

	private int callInt(Object target, String name)
	{
		Object value = call(target, name);
		// A failed call or a non-Integer result gives -1, so -1 means the port is unknown.
		return value instanceof Integer ? (Integer) value : -1;
	}

	public String getHeader(Object request, String name)
	{
		return (String) call(request, "getHeader", new Class<?>[] { String.class }, name);
	}

	public Object getInsertedHeaderOrParameter(Object request, String name)
	{
		Object value = getHeader(request, name);
		// A header takes precedence over a request parameter of the same name.
		return value != null ? value : call(request, "getParameter", new Class<?>[] { String.class }, name);
	}

	public void executeBlockingAction()
	{
		// Always throws; callers rely on the exception to stop the request.
		throw new ArgentoSecurityException("Request blocked by the Argento control header...");
	}

	// Blocks requests from clients the policy lists
	public void blockServletBasedOnClientPolicy(Object request)
	{
		if (mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getBlockClientAddresses(), getClientAddressUsingHeaders(request)))
			throw new ArgentoSecurityException("Request blocked for client " + getClientAddressUsingHeaders(request));
	}

	public boolean isSecure(Object request)
	{
		return Boolean.TRUE.equals(call(request, "isSecure"));
	}

	public String getFullURL(Object request)
	{
		// String.valueOf turns a failed call into the text "null" rather than a null reference.
		String url = String.valueOf(call(request, "getRequestURL"));
		String query = callString(request, "getQueryString");
		return query == null ? url : url + "?" + query;
	}

	public Object getServletContext(Object request)
	{
		return call(request, "getServletContext");
	}

	public Object getServletContextName(Object servletContext)
	{
		return call(servletContext, "getServletContextName");
	}

	public String getWebPath(Object servletContext)
	{
		// The servlet API returns null when the context cannot map "/" to a file system path.
		return (String) call(servletContext, "getRealPath", new Class<?>[] { String.class }, "/");
	}

	public String getServerName(Object servletContext)
	{
		return callString(servletContext, "getServerInfo");
	}

	public String getContentType(Object response)
	{
		return callString(response, "getContentType");
	}

	@SuppressWarnings("unchecked")
	public Collection<String> getResponseCookies(Object response)
	{
		// Null when the call fails, for example on a response that does not provide getHeaders.
		return (Collection<String>) call(response, "getHeaders", new Class<?>[] { String.class }, "Set-Cookie");
	}

	public boolean isUnsafeCookie(String cookie)
	{
		String lower = cookie.toLowerCase();
		// The cookie must be non-null. It is unsafe unless both Secure and HttpOnly follow a ';',
		// ignoring case. "(?s)" lets the match cross line breaks. Example: "S=a; Path=/; Secure;
		// HttpOnly" is safe, while "S=a; Secure" is unsafe.
		return !lower.matches("(?s).*;\\s*secure\\s*(;.*)?") || !lower.matches("(?s).*;\\s*httponly\\s*(;.*)?");
	}

	public String getCookieName(String cookie)
	{
		int index = cookie == null ? -1 : cookie.indexOf('=');
		// A cookie without '=', or one that starts with '=', gives null. Example: " SESSION =abc"
		// gives "SESSION".
		return index > 0 ? cookie.substring(0, index).trim() : null;
	}

	public boolean isUnauthenticatedUser(Object request)
	{
		// Also true when the request is null or the call fails, since both yield a null principal.
		return getUserPrincipal(request) == null;
	}

	public String getAuthType(Object request)
	{
		return callString(request, "getAuthType");
	}

	public Object getUserPrincipal(Object request)
	{
		return call(request, "getUserPrincipal");
	}

	public boolean isUserInRole(Object request, String role)
	{
		return Boolean.TRUE.equals(call(request, "isUserInRole", new Class<?>[] { String.class }, role));
	}

	public Object getSessionObject(Object request)
	{
		// With false, getSession returns an existing session or null and never creates one.
		return call(request, "getSession", new Class<?>[] { boolean.class }, false);
	}

	public String getLocalAddress(Object request)
	{
		return callString(request, "getLocalAddr");
	}

	public int getLocalPort(Object request)
	{
		return callInt(request, "getLocalPort");
	}

	public String getClientAddress(Object request)
	{
		return callString(request, "getRemoteAddr");
	}

	// The first address of X-Forwarded-For when a proxy sets it, else the remote address
	public String getClientAddressUsingHeaders(Object request)
	{
		String forwarded = getHeader(request, "X-Forwarded-For");
		// Example: "client, proxy1" gives "client"; without the header, the socket's remote
		// address is used.
		return forwarded != null ? forwarded.split(",")[0].trim() : getClientAddress(request);
	}

	public int getRemotePort(Object request)
	{
		return callInt(request, "getRemotePort");
	}

	public void setHeader(Object response, String name, String value)
	{
		call(response, "setHeader", new Class<?>[] { String.class, String.class }, name, value);
	}

	public void addSecurityHeaders(Object response)
	{
		for (Map.Entry<String,String> header : AgentPolicy.getPolicy().getSecurityHeaders().entrySet())
		{
			// Only headers the response does not already have are set, so values chosen by the
			// application win.
			if (call(response, "getHeader", new Class<?>[] { String.class }, header.getKey()) == null)
				setHeader(response, header.getKey(), header.getValue());
		}
	}

	// Logs the policy's security headers the application did not set itself
	public void checkSecurityHeaders(Object response)
	{
		for (String name : AgentPolicy.getPolicy().getSecurityHeaders().keySet())
		{
			if (call(response, "getHeader", new Class<?>[] { String.class }, name) == null && mtAgentTenantAPI.isDebug())
				mtAgentTenantAPI.logDebug("Response is missing the security header " + name);
		}
	}

	public void addHeadersToMap(Object request, Map<String,String> map)
	{
		// Each name is stored as "tx.header.<name>" with getHeader's single value, so a repeated
		// header keeps only that one value and a value may be null.
		Enumeration<?> names = (Enumeration<?>) call(request, "getHeaderNames");
		while (names != null && names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			map.put("tx.header." + name, getHeader(request, name));
		}
	}

	public void addParametersToMap(Object request, Map<String,String> map)
	{
		Map<?,?> parameters = (Map<?,?>) call(request, "getParameterMap");
		if (parameters != null)
		{
			for (Map.Entry<?,?> entry : parameters.entrySet())
				map.put("tx.parameter." + entry.getKey(), String.join(",", (String[]) entry.getValue()));
		}
	}

	public String dumpHttpRequest(Object request)
	{
		StringBuilder sbuf = new StringBuilder(call(request, "getMethod") + " " + getFullURL(request) + " " + call(request, "getProtocol"));
		// A TreeMap sorts the headers by name; the "tx.header." prefix is stripped again when
		// printing.
		Map<String,String> headers = new java.util.TreeMap<String,String>();
		addHeadersToMap(request, headers);
		for (Map.Entry<String,String> header : headers.entrySet())
			sbuf.append("\n" + header.getKey().substring("tx.header.".length()) + ": " + header.getValue());
		return sbuf.toString();
	}

	public String dumpHttpResponse(Object request, Object response)
	{
		StringBuilder sbuf = new StringBuilder("Response " + call(response, "getStatus") + " for " + getFullURL(request));
		Collection<?> names = (Collection<?>) call(response, "getHeaderNames");
		// A failed getHeaderNames call yields an empty list, so only the status line is printed.
		for (Object name : names != null ? names : new ArrayList<Object>())
			sbuf.append("\n" + name + ": " + call(response, "getHeader", new Class<?>[] { String.class }, name));
		return sbuf.toString();
	}
}
