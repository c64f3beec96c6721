// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.util;

/** The server's error output. */
public class ErrorMessages {
	public static void error(String message) {
		System.err.println(message);
	}

	public static void error(String message, Throwable cause) {
		System.err.println(message + ": " + cause);
	}
}
