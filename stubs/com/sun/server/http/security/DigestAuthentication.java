// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http.security;

import com.sun.server.realm.Realm;

/** The host's Digest scheme; this stand-in authenticates nobody. */
public class DigestAuthentication extends HttpAuthenticator {
	public DigestAuthentication(Realm realm) {
		super(realm, "Digest");
	}
}
