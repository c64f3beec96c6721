// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.realm;

import java.security.Principal;
import java.util.Enumeration;

/** A user of a realm, with attributes. */
public interface User extends Principal {
	public Object getAttribute(String name);

	public Enumeration getAttributeNames();

	public Realm getRealm();

	public boolean isAuthenticationEnabled();
}
