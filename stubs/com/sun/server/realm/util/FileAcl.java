// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.realm.util;

import com.sun.server.realm.Realm;
import com.sun.server.security.acl.PermissionImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An ACL read from a file of the realm folder, one entry a line: "user NAME METHODS",
 * "group NAME METHODS", "host NAME-OR-ADDRESS METHODS" or "all * METHODS", where METHODS is a
 * comma-separated list of HTTP methods. Group members are asked of the realm.
 */
public class FileAcl implements Acl {
	private Realm realm;
	private String name;
	private Vector entries = new Vector();

	static class Entry implements AclEntry {
		String kind;
		String who;
		Vector permissions;

		Entry(String kind, String who, Vector permissions) {
			this.kind = kind;
			this.who = who;
			this.permissions = permissions;
		}

		boolean matches(Realm realm, Principal principal) {
			if (principal instanceof HostImpl) {
				return false;
			}
			if (kind.equals("all")) {
				return true;
			}
			if (kind.equals("user")) {
				return who.equals(principal.getName());
			}
			try {
				return kind.equals("group") && realm.getGroup(who).isMember(principal);
			} catch (Exception e) {
				return false;
			}
		}
	}

	public FileAcl(Realm realm, String name, File file) throws IOException {
		this.realm = realm;
		this.name = name;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = in.readLine()) != null) {
				StringTokenizer tokens = new StringTokenizer(line);
				if (line.trim().startsWith("#") || tokens.countTokens() != 3) {
					continue;
				}
				String kind = tokens.nextToken();
				String who = tokens.nextToken();
				Vector permissions = new Vector();
				StringTokenizer methods = new StringTokenizer(tokens.nextToken(), ",");
				while (methods.hasMoreTokens()) {
					permissions.addElement(new PermissionImpl(methods.nextToken()));
				}
				entries.addElement(kind.equals("host") ? new HostAclEntryImpl(who, permissions)
						   : new Entry(kind, who, permissions));
			}
		}
	}

	public boolean checkPermission(Principal principal, Permission permission) {
		for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
			Entry entry = (Entry) e.nextElement();
			if (entry.permissions.contains(permission) && entry.matches(realm, principal)) {
				return true;
			}
		}
		return false;
	}

	public Enumeration entries() {
		return entries.elements();
	}

	public boolean hasOnlyHostEntries() {
		for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
			if (!(e.nextElement() instanceof HostAclEntryImpl)) {
				return false;
			}
		}
		return !entries.isEmpty();
	}

	/** Whether the method's being granted to all users is as asked. */
	public boolean checkPermissionsForAllUsers(String method, boolean granted) {
		for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
			Entry entry = (Entry) e.nextElement();
			if (entry.kind.equals("all") && entry.permissions.contains(new PermissionImpl(method))) {
				return granted;
			}
		}
		return !granted;
	}

	public String toString() {
		return name;
	}
}
