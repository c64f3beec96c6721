package com.sun.server.http.security;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.Realm;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import valvafen.score.security.jaws.Bouncer;
import valvafen.score.security.jaws.BouncerImpl;
import valvafen.score.security.jaws.ITRealm;

/**
 *  Handle cookie authentication.
 *
 * @see HttpAuthenticator 
 */
public class CookieAuthentication extends HttpAuthenticator {  
    
    /** Authentication scheme */
    private static final String AUTH_SCHEME_TYPE = "Cookie";

    /**
     * Key for message to display when there's ldap transient error.
     * Value is not a message but an URL of a html page.
     */
    public static final String TRANSIENT_ERROR_LDAP_MSG_KEY =  
	"bouncer.transient.error.ldap.url";

    private String transientErrorLDAPMsg = "/bouncer/ldap_transient_error.jsp"; 

    /**
     * The constructor casts the realm to ITRealm, so this class only works with ITRealm realms.
     */
    private ITRealm itRealm;
    private Bouncer bouncer;

    /**
     * Constructor.
     * @param realm            Generic IT Realm
     */
    public CookieAuthentication(Realm realm) {
	// The realm must be an ITRealm, or the cast on the next line throws ClassCastException.
	super(realm,AUTH_SCHEME_TYPE);
	itRealm = (ITRealm) realm;
	bouncer=itRealm.getBouncer();
	// The realm property, when set, overrides the default page path.
	String msg = itRealm.getProperty(TRANSIENT_ERROR_LDAP_MSG_KEY);
	if ( msg != null ) {
	    transientErrorLDAPMsg = msg;
	}	  
	//prefix host, when set
	String wwwHost = itRealm.getProperty(BouncerImpl.WWW_HOST_KEY);
	if ( wwwHost != null ) {
	    transientErrorLDAPMsg = wwwHost + transientErrorLDAPMsg;
	}
    }

    /**
     * Returns the principal of the authenticated user, redirecting to the
     * transient error page when the realm lookup fails.
     * @exception AuthenticationException if the user is not authenticated.
     */
    public Principal getAuthenticatedPrincipal(HttpServletRequest req,
					       HttpServletResponse resp)
	throws AuthenticationException, IOException {
	Principal bouncerPrincipal=null,realmPrincipal=null;
	// When this returns null, the method writes nothing itself and throws below.
	bouncerPrincipal=bouncer.getPrincipalAndRespondIfNull(req, resp);
	if ( bouncerPrincipal != null ) {
	    HttpSession session = req.getSession(false);
	    try {
		realmPrincipal = itRealm.getUser(session,bouncerPrincipal);
	    } catch(BadRealmException re) {
		//transient ldap error 
		// The client is redirected, but the method still throws below because realmPrincipal is null.
		resp.sendRedirect(transientErrorLDAPMsg);
	    }
	}
	if ( realmPrincipal == null) {
	    throw new AuthenticationException
		("CookieAuthentication: user not authenticated");
	}
	return realmPrincipal;
    }

    /**
     * Does nothing on purpose: any response has already been written by the bouncer or the
     * redirect.
     */
    protected void sendError(HttpServletRequest req,  
			     HttpServletResponse resp) throws IOException {
	//error in this case is auth error, nothing is sent
    }
  
}
