// Stand-in for the host web server: it runs one HTTP service in a Jetty servlet container and
// checks every request with HttpSecurity before the servlet runs.
package com.sun.server.http;

import com.sun.server.Service;
import com.sun.server.ServletManager;
import com.sun.server.http.security.HttpSecurity;
import com.sun.server.http.security.ResourceIdentifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Settings (SERVICE.properties in the server root): port, docroot, acls.enable, and for each
 * servlet servlet.NAME.code, servlet.NAME.path (default /NAME) and servlet.NAME.initArgs
 * (key=value,key=value). Every other path is served from the doc root by the servlet "file".
 */
public class HttpService extends Service {

	/** Serves the doc root; the resource of a request is the file's canonical path. */
	public static class FileServlet extends HttpServlet implements ResourceIdentifier {
		private String docRoot;

		public FileServlet(String docRoot) {
			this.docRoot = docRoot;
		}

		public String getResourceName(HttpServletRequest req) {
			String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
			try {
				return new File(docRoot, path).getCanonicalPath();
			} catch (IOException e) {
				return null;
			}
		}

		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			File file = new File(getResourceName(req));
			if (file.isDirectory()) {
				file = new File(file, "index.html");
			}
			if (!file.isFile()) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			resp.setContentType(getServletContext().getMimeType(file.getName()));
			Files.copy(file.toPath(), resp.getOutputStream());
		}
	}

	public HttpService(String name) {
		super(name, new HttpServiceParameters(name));
	}

	public Server start() throws Exception {
		HttpServiceParameters params = (HttpServiceParameters) getParameters();
		Properties props = params.getProperties();
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setDisplayName(getName());
		final ServletManager servlets = new ServletManager(props);
		final Hashtable names = new Hashtable();
		servlets.addServlet("file", new FileServlet(params.getDocRoot(null)));
		context.addServlet(new ServletHolder("file", servlets.getServlet("file")), "/");
		for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			if (!key.startsWith("servlet.") || !key.endsWith(".code")) {
				continue;
			}
			String name = key.substring("servlet.".length(), key.length() - ".code".length());
			Servlet servlet = (Servlet) Class.forName(props.getProperty(key)).newInstance();
			servlets.addServlet(name, servlet);
			ServletHolder holder = new ServletHolder(name, servlet);
			StringTokenizer args = new StringTokenizer(props.getProperty("servlet." + name + ".initArgs", ""), ",");
			while (args.hasMoreTokens()) {
				String arg = args.nextToken();
				holder.setInitParameter(arg.substring(0, arg.indexOf('=')).trim(), arg.substring(arg.indexOf('=') + 1).trim());
			}
			String path = props.getProperty("servlet." + name + ".path", "/" + name);
			context.addServlet(holder, path);
			names.put(path, name);
		}
		final HttpSecurity security = new HttpSecurity(this);
		security.updateProperties(params.getGroupProperties("acl"));
		context.addFilter(new FilterHolder(new Filter() {
			public void init(FilterConfig config) {
			}

			public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
				throws IOException, ServletException {
				FilterHttpServletRequest request = new FilterHttpServletRequest((HttpServletRequest) req);
				// as the servlet API has it, a redirect commits the response
				HttpServletResponse response = new HttpServletResponseWrapper((HttpServletResponse) res) {
					public void sendRedirect(String location) throws IOException {
						super.sendRedirect(location);
						flushBuffer();
					}
				};
				String name = (String) names.get(request.getServletPath());
				if (security.checkAccess(name == null ? "file" : name, request, response, servlets)) {
					chain.doFilter(request, response);
				}
			}

			public void destroy() {
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		Server server = new Server(Integer.parseInt(props.getProperty("port", "8080")));
		server.setHandler(context);
		server.start();
		return server;
	}

	/** Runs the service named by the argument (default webpageservice) until stopped. */
	public static void main(String[] args) throws Exception {
		new HttpService(args.length > 0 ? args[0] : "webpageservice").start().join();
	}
}
