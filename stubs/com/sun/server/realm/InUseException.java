// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.realm;

public class InUseException extends Exception {
	public InUseException(String message) {
		super(message);
	}
}
