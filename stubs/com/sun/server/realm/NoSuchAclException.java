// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.realm;

public class NoSuchAclException extends Exception {
	public NoSuchAclException(String message) {
		super(message);
	}
}
