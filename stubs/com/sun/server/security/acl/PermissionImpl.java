// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.security.acl;

import java.security.acl.Permission;

/** A permission named by an HTTP method; equal by name. */
public class PermissionImpl implements Permission {
	private String name;

	public PermissionImpl(String name) {
		this.name = name;
	}

	public boolean equals(Object other) {
		return other instanceof PermissionImpl && name.equals(other.toString());
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
