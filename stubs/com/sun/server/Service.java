// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server;

import valvafen.share.log.Logger;
import valvafen.share.server.util.ServerInfo;

/** A service of the server, with its settings and its event log. */
public class Service {
	private String name;
	private ServiceParameters parameters;

	public Service(String name, ServiceParameters parameters) {
		this.name = name;
		this.parameters = parameters;
	}

	public String getName() {
		return name;
	}

	public ServiceParameters getParameters() {
		return parameters;
	}

	/** The service's configuration: its settings and their groups. */
	public ServiceParameters getConfiguration() {
		return parameters;
	}

	public Logger getEventLog() {
		return ServerInfo.getServerInfo().getServiceLogger(name, "event");
	}
}
