// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http.security;

import com.sun.server.realm.Realm;

/** The host's SSL scheme; this stand-in authenticates nobody. */
public class SSLAuthentication extends HttpAuthenticator {
	public SSLAuthentication(Realm realm) {
		super(realm, "SSL");
	}
}
