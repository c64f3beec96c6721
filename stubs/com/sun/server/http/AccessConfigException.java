// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http;

public class AccessConfigException extends Exception {
	public AccessConfigException(String message) {
		super(message);
	}
}
