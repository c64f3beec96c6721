// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A realm lives in the folder realms/<name> of the server root (system property server.root);
 * its realm.properties names the realm class (realm.class) and are handed to init. Each folder
 * gets one instance, made on first use.
 */
public abstract class Realm {
	private static Hashtable realms = new Hashtable();
	private String name;
	private File realmDir;

	public static synchronized Realm get(String name) throws BadRealmException, NoSuchRealmException {
		File dir = new File(new File(System.getProperty("server.root", "."), "realms"), name);
		Realm realm = (Realm) realms.get(dir.getAbsolutePath());
		if (realm == null) {
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(new File(dir, "realm.properties"))) {
				props.load(in);
			} catch (IOException e) {
				throw new NoSuchRealmException("No realm " + name + " in " + dir);
			}
			try {
				realm = (Realm) Class.forName(props.getProperty("realm.class")).newInstance();
			} catch (Exception e) {
				throw new BadRealmException("Realm " + name + ": " + e);
			}
			realm.name = name;
			realm.realmDir = dir;
			realm.init(props);
			realms.put(dir.getAbsolutePath(), realm);
		}
		return realm;
	}

	public void init(Properties props) throws BadRealmException, NoSuchRealmException {
	}

	public String getName() {
		return name;
	}

	public File getRealmDir() {
		return realmDir;
	}

	public String toString() {
		return name;
	}

	public abstract Acl getAcl(String name) throws NoSuchAclException, BadRealmException;

	public abstract Group getGroup(String name) throws NoSuchGroupException, BadRealmException;
}
