// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http.security;

import java.io.File;
import java.util.Hashtable;

/** Guards by resource name; a guard on a folder covers the files below it. */
public class ResourceManager {
	private Hashtable guards = new Hashtable();

	public void protect(String name, Guard guard) {
		guards.put(name, guard);
	}

	public void unprotect(String name) {
		guards.remove(name);
	}

	public Guard getProtection(String name) {
		for (String n = name; n != null; n = new File(n).getParent()) {
			Guard guard = (Guard) guards.get(n);
			if (guard != null) {
				return guard;
			}
		}
		return null;
	}
}
