// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** A request whose authentication type and user the access check sets. */
public class FilterHttpServletRequest extends HttpServletRequestWrapper {
	private String authType;
	private String remoteUser;

	public FilterHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setRemoteUser(String remoteUser) {
		this.remoteUser = remoteUser;
	}

	public String getAuthType() {
		return authType != null ? authType : super.getAuthType();
	}

	public String getRemoteUser() {
		return remoteUser != null ? remoteUser : super.getRemoteUser();
	}
}
