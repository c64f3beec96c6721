// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server.http.security;

import com.sun.server.realm.Realm;

import java.security.acl.Acl;

/** What protects one resource: its realm, authentication scheme and ACL. */
public class Guard {
	private Realm realm;
	private HttpAuthenticator authenticator;
	private Acl acl;

	public Guard(Realm realm, HttpAuthenticator authenticator, Acl acl) {
		this.realm = realm;
		this.authenticator = authenticator;
		this.acl = acl;
	}

	public Realm getRealm() {
		return realm;
	}

	public HttpAuthenticator getAuthenticator() {
		return authenticator;
	}

	public Acl getAcl() {
		return acl;
	}
}
