// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http;

import com.sun.server.ServiceParameters;

import java.io.File;

/** An HTTP service's settings: docroot (under the server root when relative) and acls.enable. */
public class HttpServiceParameters extends ServiceParameters {
	public HttpServiceParameters(String serviceName) {
		super(serviceName);
	}

	public boolean getEnableAcls() {
		return Boolean.valueOf(getProperties().getProperty("acls.enable")).booleanValue();
	}

	public String getDocRoot(String host) {
		File docRoot = new File(getProperties().getProperty("docroot", "docs"));
		return (docRoot.isAbsolute() ? docRoot : new File(getServiceRoot(), docRoot.getPath())).getPath();
	}
}
