/*
 * Gives tests a real HTTP endpoint on the loopback address, plus two helpers. One helper writes
 * the bundled test policy, with extra lines added, to a file and loads it as the agent's policy;
 * the other polls a condition. The handler runs on the server's own threads while tests read
 * posted and authorizations and set status and answers, so those fields are thread-safe
 * collections or volatile. Tests usually create the server first and then pass url(...) into
 * loadPolicy, so that the policy points at this port.
 */
package com.cisco.argento.management;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

// A loopback endpoint for the tests: keeps each posted JSON body and Authorization header and answers with the next queued answer
public class TestManagementServer
{
	public static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Written by the server thread and read by test threads, so copy-on-write lists keep reads
	 * free of locks.
	 */
	public final List<Map<String,Object>> posted = new CopyOnWriteArrayList<Map<String,Object>>();
	public final List<String> authorizations = new CopyOnWriteArrayList<String>();
	public final Queue<String> answers = new ConcurrentLinkedQueue<String>();
	/**
	 * Read fresh for each request, so a test can switch it between posts.
	 */
	public volatile int status = 200;
	private final HttpServer server;

	@SuppressWarnings("unchecked")
	public TestManagementServer() throws Exception
	{
		// Port 0 takes any free port, and backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Each body must be a JSON object. It is recorded before the status is applied, so
			// requests answered with an error status still appear in posted.
			posted.add(MAPPER.readValue(exchange.getRequestBody(), Map.class));
			// Holds null when the request had no Authorization header, keeping the same index as
			// posted.
			authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
			// Each queued answer is used once, in request order; when the queue is empty, the
			// reply is {"is_error":false}.
			String answer = answers.poll();
			byte[] out = (answer != null ? answer : "{\"is_error\":false}").getBytes(StandardCharsets.UTF_8);
			// The body goes out with whatever status is set, even 401 or 503.
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
	}

	public String url(String path)
	{
		// Uses the bound port, which is known only after create.
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + path;
	}

	// Puts the test policy with these lines added in force, read as the agent reads its policy file
	public static void loadPolicy(Path dir, String... lines) throws Exception
	{
		Path file = dir.resolve("policy.yaml");
		// The base policy is read from the test classpath as a file, so it must sit on the file
		// system, not inside a jar.
		byte[] testPolicy = Files.readAllBytes(Paths.get(TestManagementServer.class.getResource("/test-policy.yaml").toURI()));
		Files.write(file, (new String(testPolicy, StandardCharsets.UTF_8) + "\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		// The property points the agent at the new file before loadPolicy reads it.
		System.setProperty(AgentPolicy.POLICY_FILE_PROPERTY, file.toString());
		AgentPolicy.loadPolicy(ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class));
	}

	// Waits up to 10 seconds for the condition to hold
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		// 200 tries of 50 ms each, about 10 seconds; the last check asserts, so a timeout fails
		// the test instead of passing silently.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
