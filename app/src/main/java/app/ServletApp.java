package app;

import java.io.IOException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

// The watched application: one servlet on Jetty, on loopback. Port from the first argument or -Dapp.port (8080);
// "?cookie=name" makes the answer set a cookie without Secure/HttpOnly.
public class ServletApp extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String cookie = request.getParameter("cookie");
		if (cookie != null) {
			// The value comes from System.nanoTime, so repeated requests get differing cookie
			// values.
			response.addCookie(new Cookie(cookie, "v" + System.nanoTime()));
		}
		response.setContentType("text/plain");
		response.getWriter().println("Hello from " + request.getRequestURI());
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// A non-numeric port from either source makes parseInt throw before the server starts.
		connector.setPort(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("app.port", "8080")));
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ServletApp.class, "/*");
		server.setHandler(context);
		server.start();
		// getLocalPort is read after start, so it reports the port actually bound.
		System.out.println("Servlet app listening on http://127.0.0.1:" + connector.getLocalPort() + "/");
		server.join();
	}
}
