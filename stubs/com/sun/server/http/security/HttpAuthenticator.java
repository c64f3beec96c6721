// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http.security;

import com.sun.server.realm.Realm;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** An authentication scheme of a realm. A scheme that does not override it authenticates nobody. */
public class HttpAuthenticator {
	private String scheme;

	public HttpAuthenticator(Realm realm, String scheme) {
		this.scheme = scheme;
	}

	public String getScheme() {
		return scheme;
	}

	public Principal getAuthenticatedPrincipal(HttpServletRequest req, HttpServletResponse resp)
		throws AuthenticationException, IOException {
		throw new AuthenticationException(scheme + " authentication is not served by this server");
	}
}
