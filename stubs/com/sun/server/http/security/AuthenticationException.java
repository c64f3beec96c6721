// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http.security;

public class AuthenticationException extends Exception {
	public AuthenticationException(String message) {
		super(message);
	}
}
