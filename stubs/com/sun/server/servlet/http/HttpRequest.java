// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.servlet.http;

import javax.servlet.http.HttpServletRequest;

/** The server's own request, whose authentication it records. */
public interface HttpRequest extends HttpServletRequest {
	public void setAuthType(String authType);

	public void setRemoteUser(String remoteUser);
}
