// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.util;

import java.util.Properties;

/** Properties of one configuration group. */
public class ExProperties extends Properties {
	public void replace(Properties other) {
		clear();
		putAll(other);
	}
}
