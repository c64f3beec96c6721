// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.realm.util;

import com.sun.server.realm.Realm;

import java.security.Principal;
import java.util.Vector;

/** An ACL entry for a client host, named or by address. */
public class HostAclEntryImpl extends FileAcl.Entry {
	public HostAclEntryImpl(String host, Vector permissions) {
		super("host", host, permissions);
	}

	boolean matches(Realm realm, Principal principal) {
		return new HostImpl(who).equals(principal);
	}
}
