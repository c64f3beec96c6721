// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http.security;

import javax.servlet.http.HttpServletRequest;

/** A servlet that serves resources names the resource of a request, e.g. a file path. */
public interface ResourceIdentifier {
	public String getResourceName(HttpServletRequest req);
}
