// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.realm.util;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/** The groups of a realm kept as files NAME.group in its folder, one member's name a line. */
public class FileGroupInfo {
	private static final String SUFFIX = ".group";
	private Realm realm;

	private static class FileGroup implements Group {
		private String name;
		private File file;

		FileGroup(String name, File file) {
			this.name = name;
			this.file = file;
		}

		public String getName() {
			return name;
		}

		public boolean isMember(Principal member) {
			try {
				for (String line : Files.readAllLines(file.toPath())) {
					if (line.trim().equals(member.getName())) {
						return true;
					}
				}
			} catch (IOException e) {
			}
			return false;
		}

		public String toString() {
			return name;
		}
	}

	public FileGroupInfo(Realm realm) {
		this.realm = realm;
	}

	static Enumeration namesEndingWith(File dir, String suffix) {
		Vector names = new Vector();
		String[] files = dir.list();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].endsWith(suffix)) {
				names.addElement(files[i].substring(0, files[i].length() - suffix.length()));
			}
		}
		return names.elements();
	}

	public Enumeration getGroupNames() {
		return namesEndingWith(realm.getRealmDir(), SUFFIX);
	}

	public Group getGroup(String name) {
		File file = new File(realm.getRealmDir(), name + SUFFIX);
		return file.isFile() ? new FileGroup(name, file) : null;
	}

	public Group makeGroup(String name) throws InUseException, BadRealmException {
		File file = new File(realm.getRealmDir(), name + SUFFIX);
		try {
			if (!file.createNewFile()) {
				throw new InUseException(name + " already exists!");
			}
		} catch (IOException e) {
			throw new BadRealmException("Group " + name + ": " + e.getMessage());
		}
		return new FileGroup(name, file);
	}

	public boolean deleteGroup(String name) throws NoSuchGroupException {
		if (!new File(realm.getRealmDir(), name + SUFFIX).delete()) {
			throw new NoSuchGroupException(name);
		}
		return true;
	}
}
