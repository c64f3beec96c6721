// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.realm.util;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.Realm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.Enumeration;

/** The ACLs of a realm: files NAME.acl in its folder (see FileAcl); "default" is the realm's own. */
public class FileAclInfo {
	private static final String SUFFIX = ".acl";
	private Realm realm;

	public FileAclInfo(Realm realm) {
		this.realm = realm;
	}

	public Acl getAcl() throws BadRealmException {
		try {
			return getAcl("default");
		} catch (NoSuchAclException e) {
			throw new BadRealmException("No default ACL in " + realm.getRealmDir());
		}
	}

	public Acl getAcl(String name) throws NoSuchAclException, BadRealmException {
		File file = new File(realm.getRealmDir(), name + SUFFIX);
		if (!file.isFile()) {
			throw new NoSuchAclException(name);
		}
		try {
			return new FileAcl(realm, name, file);
		} catch (IOException e) {
			throw new BadRealmException("ACL " + name + ": " + e.getMessage());
		}
	}

	public Acl makeAcl(String name, Principal owner) throws BadRealmException {
		File file = new File(realm.getRealmDir(), name + SUFFIX);
		try {
			if (!file.createNewFile()) {
				throw new BadRealmException("ACL " + name + " exists");
			}
			try (FileWriter out = new FileWriter(file)) {
				out.write("# ACL " + name + ", owner " + owner.getName() + "\n");
			}
			return new FileAcl(realm, name, file);
		} catch (IOException e) {
			throw new BadRealmException("ACL " + name + ": " + e.getMessage());
		}
	}

	public void deleteAcl(String name) throws NoSuchAclException {
		if (!new File(realm.getRealmDir(), name + SUFFIX).delete()) {
			throw new NoSuchAclException(name);
		}
	}

	public Enumeration getAclNames() {
		return FileGroupInfo.namesEndingWith(realm.getRealmDir(), SUFFIX);
	}
}
