// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server;

import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.Servlet;

/** The servlets of a service by name, and the settings that name them (servlet.NAME.code). */
public class ServletManager {
	private Hashtable servlets = new Hashtable();
	private Properties servletProperties;

	public ServletManager(Properties servletProperties) {
		this.servletProperties = servletProperties;
	}

	public void addServlet(String name, Servlet servlet) {
		servlets.put(name, servlet);
	}

	public Servlet getServlet(String name) {
		return (Servlet) servlets.get(name);
	}

	public Properties getServletProperties() {
		return servletProperties;
	}
}
