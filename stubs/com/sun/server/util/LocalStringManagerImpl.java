// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.util;

import java.text.MessageFormat;

/** Messages of a class; this server has no translations, so the default text is used. */
public class LocalStringManagerImpl {
	public LocalStringManagerImpl(Class owner) {
	}

	public String getLocalString(String key, String defaultText) {
		return defaultText;
	}

	public String getLocalString(String key, String defaultText, Object[] args) {
		return MessageFormat.format(defaultText, args);
	}
}
