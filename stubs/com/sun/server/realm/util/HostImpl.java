// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.realm.util;

import java.security.Principal;

/** A client host, by name or by address. */
public class HostImpl implements Principal {
	private String name;

	public HostImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object other) {
		return other instanceof HostImpl && name.equalsIgnoreCase(((HostImpl) other).getName());
	}

	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	public String toString() {
		return name;
	}
}
