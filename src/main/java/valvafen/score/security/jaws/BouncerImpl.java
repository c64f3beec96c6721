package valvafen.score.security.jaws;

import com.sun.server.realm.Realm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpUtils;

import valvafen.score.security.util.PropExpander;
import valvafen.share.log.Logger;
import valvafen.share.server.util.ServerInfo;
import valvafen.share.servlet.http.IRHttpUtils;
import valvafen.share.servlet.http.InvalidateSessionIfUnbound;

/**
 * A bouncer in a tavern has to verify if
 * patrons are of age. Its job is similar to
 * that of a policeman, stopping/checking
 * people before they enter a controlled/secure
 * area.
 *
 * <P> It returns the user's Principal and side-effects
 * by showing auth_needed errors if deemed necessary. 
 *
<P> The functional strategy is
 <OL>
 <LI> try to obtain Principal from HttpSession
 <LI> If no luck or invalid Principal, ask the
 login service for the user name known under the session's ID
 <UL>
 <LI> if the client has no ID yet, store a new one in the
 session and redirect to the login service with it
 </UL>
 </OL>
 */

public final class BouncerImpl implements Bouncer {

    private static final String PREFIX_LOG   = "BouncerImpl - ";
    private static final String EXCEPTION_PREFIX = PREFIX_LOG;
    private static final String INVALID_USER_NAME = "nulluser";
    private static final String REDIRECT_TO_LOGIN_DEFAULT_STR = "false";

    private static final String SESSION_KEY = 
	"valvafen.score.security.jaws.bouncer.principal";

    public static final String LOGIN_REDIRECT_HEADER_NAME = "Auth-Needed";
    public static final String LOGIN_REDIRECT_HEADER_VALUE = "Auth-Needed";

    // configuration property keys
    public static final String REDIRECT_TO_LOGIN_KEY = 
	"bouncer.redirect.to.login";
    public static final String AUTHENTICATION_NEEDED_MSG_KEY =
	"bouncer.authentication.needed.url";
    public static final String TRANSIENT_ERROR_LOGIN_SERVICE_MSG_KEY = 
	"bouncer.transient.error.loginservice.url";
    public static final String CANNOT_REDIRECT_MSG_KEY =
	"bouncer.cannot.redirect.url";
    public static final String LOGIN_SERVICE_URL_KEY =
	"bouncer.loginservice.url";
    public static final String REDIRECT_PARAM_KEY =
	"bouncer.redirect.param";
    public static final String ID_PARAM_KEY = 
	"bouncer.id.param";
    public static final String WWW_HOST_KEY = 
	"bouncer.wwwhost";
    // names of the log service and log
    public static final String BOUNCER_SERVICE_NAME_KEY =
	"bouncer.servicename";
    public static final String BOUNCER_LOG_NAME_KEY =
	"bouncer.log";
    // defaults for the log service and log names
    public static final String BOUNCER_SERVICE_NAME_DEFAULT="webpageservice";
    public static final String BOUNCER_LOG_NAME_DEFAULT="itrealm";

    private static final SecureRandom ID_RANDOM = new SecureRandom();

    private ITRealm realm;

    private static class BouncerUser extends InvalidateSessionIfUnbound
	implements Principal {
	
	private BouncerImpl bouncer;
	private String name;   // may be null
	private String id;
	private Object key;

	// needed to test if the same BouncerUser obj
	// is being placed in multiple HttpSessionBindingEvs
	// If yes, invalidate those sessions
	private int bindCount;

	private final String InvalidKeyMsg = "BouncerImpl: attempt" +
	    " to modify BouncerUser using invalid key";

	public BouncerUser(BouncerImpl bouncer, Object owner, String id) {
	    this.bouncer = bouncer;
	    this.key = owner;
	    this.id = id;
	}

	public boolean verifyOwnerKey(Object aKey) {
	    if(key != aKey)
		return false;
	    
	    return true;
	}

	public boolean equals(Object obj) {
	    return obj != null && (((Principal)obj).getName().equals(name));
	}

	public int hashCode() {
	    return name.hashCode();
	}

	public String getName() { return name; } 
	public String getID() { return id; }

	public String toString() {
	    StringBuffer strBuffer = new StringBuffer(300);
	    strBuffer.append("BouncerUser- id: ").
		append(id);
	    if(name != null)
		strBuffer.append(", name: ").append(name);
	    return strBuffer.toString();
	}


	public void setName(Object key, String name) 
	    throws SecurityException {
	    if(key != bouncer.OwnerKey)
		throw new SecurityException(InvalidKeyMsg);

	    this.name = name;
	}

	protected final Object clone() throws CloneNotSupportedException {
	    throw new CloneNotSupportedException("Not allowed to Clone "+
						 "BouncerUser");

	}

	public void valueBound(HttpSessionBindingEvent event) {
	    bindCount++;
	    if(bindCount > 1) {
		HttpSession sess = event.getSession();
		if( sess != null)
		    sess.invalidate();
	    }
	}
    }


    private String redirectParam = "URL";
    private String idParam = "ID";

    private boolean redirectToLogin = false;
    private String loginServiceURL;
    private String wwwHost;
    private Logger logger;

    private String authenticationNeededMsg = 
	"/bouncer/authentication_needed.jsp";
    private String cannotRedirectMsg =
	"/bouncer/cannot_redirect.jsp";
    private String transientErrorLoginServiceMsg =
	"/bouncer/loginservice_transient_error.jsp";


    /**
     * Initialize the Bouncer
     *
     * @param realm The ITRealm this bouncer is working with
     * @param configProps The bouncer configuration properties
     */
    public void init(Realm realm, Properties configProps) {

	this.realm = (ITRealm)realm;

	logger = ServerInfo.getServerInfo().
	    getServiceLogger(configProps.getProperty(BOUNCER_SERVICE_NAME_KEY,
						     BOUNCER_SERVICE_NAME_DEFAULT),
			     configProps.getProperty(BOUNCER_LOG_NAME_KEY,
						     BOUNCER_LOG_NAME_DEFAULT));
	try {
	    logger.write(1,PREFIX_LOG+"initializing");
	}
	catch (Exception e) {
	    throw new RuntimeException(EXCEPTION_PREFIX + "logger failed to start");
	}

	wwwHost = PropExpander.expand(configProps.getProperty(WWW_HOST_KEY));
	if ( wwwHost == null ) {
	    throw new RuntimeException(EXCEPTION_PREFIX +
				       "property "+WWW_HOST_KEY+" not found");
	}
	// Remove a default port from the host
	wwwHost = getWWWHostWithoutDefaultPort(wwwHost);

	redirectToLogin = (Boolean.valueOf(configProps.
					   getProperty(REDIRECT_TO_LOGIN_KEY,
						       REDIRECT_TO_LOGIN_DEFAULT_STR))).booleanValue();
	authenticationNeededMsg = wwwHost+
	    configProps.getProperty(AUTHENTICATION_NEEDED_MSG_KEY,
				    authenticationNeededMsg);
	cannotRedirectMsg = wwwHost+
	    configProps.getProperty(CANNOT_REDIRECT_MSG_KEY,
				    cannotRedirectMsg);
	transientErrorLoginServiceMsg = wwwHost+
	    configProps.getProperty(TRANSIENT_ERROR_LOGIN_SERVICE_MSG_KEY,
				    transientErrorLoginServiceMsg);
	redirectParam = configProps.getProperty(REDIRECT_PARAM_KEY,
						redirectParam);
	idParam = configProps.getProperty(ID_PARAM_KEY,
					  idParam);
	
	loginServiceURL = PropExpander.
	    expand(configProps.getProperty(LOGIN_SERVICE_URL_KEY));
	if(loginServiceURL == null) {
	    if(redirectToLogin) {
		throw new RuntimeException(EXCEPTION_PREFIX +
					   "property "+LOGIN_SERVICE_URL_KEY+" not found");
	    }
	}
	
	logger.write(1,PREFIX_LOG + "initialized");
   }


    // Identifies this bouncer when modifying BouncerUser objects
    private final Object OwnerKey = new Object(); 

    public Principal getPrincipalAndRespondIfNull(HttpServletRequest request,
						  HttpServletResponse response) 
	throws IOException {

	if(logger.getLevel() >= 3) {
	    String reqStr = IRHttpUtils.requestToString(request);
	    logger.write(3, PREFIX_LOG+ reqStr);
	}

	BouncerUser bUser = null;
	Principal aPrincipal = null;

	// Try to obtain the BouncerUser from the session
	HttpSession session = request.getSession(false);
	if(session != null) {
	    Object obj = session.getValue(SESSION_KEY);
	    if(obj != null) {
		bUser = (BouncerUser)obj;

		if(bUser.verifyOwnerKey(OwnerKey)) {
		    // Verify/ Add User name attribute if needed
		    try {
			aPrincipal = checkForAuthenticatedPrincipal(bUser, response);
		    } catch(IOException e) {
			response.setHeader(LOGIN_REDIRECT_HEADER_NAME,
					   LOGIN_REDIRECT_HEADER_VALUE);
			response.sendRedirect(transientErrorLoginServiceMsg);
			logger.write(1, PREFIX_LOG + 
				     "transient error in communicating with "+
				     "login service" + e.getMessage());
			return null;
		    }
		    if(aPrincipal != null) 
			return aPrincipal;
		}
		else {
		    // Not OK on internal check; pretend we did not get
		    // any princ
		    bUser = null;
		}
	    }  // else  no user found
	}  // else no session
	
	// If we got here, this means we were unable to setup a
	// (bUser & user)
	
	if(redirectToLogin) {
	    if(!(request.getMethod()).equals("GET")) {
		respondWithCannotRedirectNonGetMethodMsg(response);
	    }
	    else {
		attemptAuthenticationAgainstLoginService(request, response, 
							 bUser, session);
	    }
	}
	else {
	    respondWithAuthNeededMsg(response);
	}

	return aPrincipal;
    }

    private Principal checkForAuthenticatedPrincipal(BouncerUser bUser,
						     HttpServletResponse response) 
	throws IOException {

	BouncerUser aPrincipal = null;
	String name = null;

	if((name = bUser.getName()) == null) {
	    if(redirectToLogin) {
		// user can be checking back on his status
		String userName = queryLoginService(bUser.getID(),
						    loginServiceURL);
		if(logger.getLevel() >= 2) {
		    logger.write(2, PREFIX_LOG +
				 "queryLoginService for ID=" +
				 bUser.getID()+" returned: "+ userName);
		}
		if ( (userName != null) && 
			(!(userName.trim().equals(INVALID_USER_NAME)))) {
		    // We got a user name; remember its 
		    // name in the BouncerUser object
		    bUser.setName(OwnerKey, userName);
		    aPrincipal = bUser;
		}
	    }
	    else {
		respondWithAuthNeededMsg(response);
	    }
	}
	else {
	    // user was found; proceed further
	    aPrincipal = bUser;
	}
	return aPrincipal;
    }
    
    private void attemptAuthenticationAgainstLoginService(HttpServletRequest request,
							  HttpServletResponse response,
							  BouncerUser bUser,
							  HttpSession session) throws IOException {
	String requestURL = (HttpUtils.getRequestURL(request)).toString();
	String queryStr = request.getQueryString();
	if(queryStr != null)
	    requestURL = requestURL + "?" + queryStr; 

	// Redirect to the configured host if the request
	// was made against a different one
	if(!(requestURL.startsWith(wwwHost))) {
	    String redirectURL = getReqStrWithWWWHost(requestURL, wwwHost);
	    response.setHeader(LOGIN_REDIRECT_HEADER_NAME,
			       LOGIN_REDIRECT_HEADER_VALUE);
	    response.sendRedirect(redirectURL);
	    if(logger.getLevel() >= 2) {
		logger.write(2, PREFIX_LOG + 
			     "requestURL does not contain the fully qualified"+
			     " hostname; redirecting to= "+redirectURL);
	    }
	    return;
	} else {
	    if(logger.getLevel() >= 2) {
		logger.write(2, PREFIX_LOG + 
			     "requestURL= "+requestURL+
			     " contains the fully" +
			     " qualified hostname");
	    }
	}

	if(bUser == null) {
	    // This is the first access from this client  
	    bUser = new BouncerUser(this, OwnerKey, makeUniqueID());
	    if(logger.getLevel() >= 2) {
		logger.write(2, PREFIX_LOG + 
			     "creating new BouncerUser in session with ID="
			     + bUser.getID());
	    }
	    HttpSession thisSession = request.getSession(true);
	    thisSession.putValue(SESSION_KEY, bUser); 
	}

	try {
	    redirectToLogin(requestURL, response, bUser.getID());
	} catch(Exception e) {
	    response.setHeader(LOGIN_REDIRECT_HEADER_NAME,
			       LOGIN_REDIRECT_HEADER_VALUE);
	    response.sendRedirect(transientErrorLoginServiceMsg);
	    logger.write(1, PREFIX_LOG + 
			 "transient error in communicating with "+
			 "login service" + e.getMessage());
	}
    }

    private void respondWithAuthNeededMsg(HttpServletResponse response) throws IOException {
	response.setHeader(LOGIN_REDIRECT_HEADER_NAME,
			   LOGIN_REDIRECT_HEADER_VALUE);
	response.sendRedirect(authenticationNeededMsg);
	if(logger.getLevel() >= 2) {
	    logger.write(2,PREFIX_LOG +
			 "Authentication needed; redirecting to msgURL="
			 + authenticationNeededMsg);
	}
    }

    private void respondWithCannotRedirectNonGetMethodMsg(HttpServletResponse response) throws IOException {
	response.setHeader(LOGIN_REDIRECT_HEADER_NAME,
			   LOGIN_REDIRECT_HEADER_VALUE);
	response.sendRedirect(cannotRedirectMsg);
	if(logger.getLevel() >= 2) {
	    logger.write(2, PREFIX_LOG + 
			 "cannot redirect to LoginService- non GET request; redirecting to msgURL=" + cannotRedirectMsg);
	}
    }
    
    private void redirectToLogin(String requestURL, 
				 HttpServletResponse response,
				 String id) 
	throws IOException {

	String urlEncodedRequestURL = URLEncoder.encode(requestURL);
	StringBuffer redirectURLBuff = 
	    new StringBuffer(String.valueOf(loginServiceURL));
	redirectURLBuff.append("?").
	    append(redirectParam).append("=").
	    append(urlEncodedRequestURL).append("&").
	    append(idParam).append("=").
	    append(id);

	String redirectURL = redirectURLBuff.toString();
	response.setHeader(LOGIN_REDIRECT_HEADER_NAME,
			   LOGIN_REDIRECT_HEADER_VALUE);
	response.sendRedirect(redirectURL);
	if(logger.getLevel() >= 2) {
	    logger.write(2,PREFIX_LOG + "redirected to URL="
			 + redirectURL);
	}
    }

    private String queryLoginService(String id, String loginServiceURL)
	throws IOException {
	
	String userName = null;

	StringBuffer argBuff = 
	    new StringBuffer((URLEncoder.encode(idParam)));
	argBuff.append("=").append(URLEncoder.encode(id));
	String argStr = argBuff.toString();
	if(logger.getLevel() >= 2) {
	    logger.write(2,PREFIX_LOG +"querying LoginService with argStr="
			 +argStr);
	}

	URL url = new URL(loginServiceURL);
	URLConnection urlConn = url.openConnection();
	try {
	    urlConn.setDoInput(true);
	    urlConn.setDoOutput(true);
	    urlConn.setUseCaches(false);
	    urlConn.setRequestProperty
		("Content-Type",
		 "application/x-www-form-urlencoded");

	    OutputStream out = urlConn.getOutputStream();
	    BufferedWriter servletinput = 
		new BufferedWriter(new OutputStreamWriter(out));
	    servletinput.write(argStr);
	    servletinput.flush();

	    InputStream inp = urlConn.getInputStream();
	    BufferedReader servletOutput = 
		new BufferedReader(new InputStreamReader(inp));
	    userName = servletOutput.readLine();
	} finally {
	    ((HttpURLConnection)urlConn).disconnect();
	}

	if(logger.getLevel() >= 2) {
	    logger.write(2, PREFIX_LOG + "query to LoginService for argStr="+
			 argStr+" returned="+userName);
	}

	return userName;
    }

    private String makeUniqueID() {

	long timeMillis = System.currentTimeMillis();
	double aRand = ID_RANDOM.nextDouble();

	StringBuffer idBuff = new StringBuffer(Double.toString(aRand));
	idBuff.append(Long.toString(timeMillis));
	
	return idBuff.toString();
    }

    private String getReqStrWithWWWHost(String origURL, String wwwHost) {

	String newURL = origURL;

	int slashesIx = origURL.indexOf("//");
	if(slashesIx > -1) {

	    int replaceIx = origURL.indexOf("/", slashesIx+2);
	    if(replaceIx > -1)
		newURL = wwwHost + origURL.substring(replaceIx);
	    else
		newURL = wwwHost;
	}

	return newURL;
    }

    /**
     * removes the port information if the port
     * is 80 for http or 443 for https
     * There is a ":" in the hostName if the port
     * information is specified
     *
     * @param possibleHostWithPort The string which is the hostname
     * and may have the port information as well.
     */
    private String getWWWHostWithoutDefaultPort(String possibleHostWithPort) {

	// Is the hostName in the form
	// http[s]://host[:port]
	possibleHostWithPort = possibleHostWithPort.trim();
	String hostName = possibleHostWithPort;
	int defaultPortIndex = -1;
	if(possibleHostWithPort.startsWith("http:") && possibleHostWithPort.endsWith(":80")) {
	    defaultPortIndex = possibleHostWithPort.lastIndexOf(":80");
	} else if(possibleHostWithPort.startsWith("https:") && possibleHostWithPort.endsWith(":443")) {
	    defaultPortIndex = possibleHostWithPort.lastIndexOf(":443");
	}

	// We found the host name's port to be 80(or 443)- remove it
	if(defaultPortIndex != -1) {
	    hostName = possibleHostWithPort.substring(0, defaultPortIndex);
	}
	return hostName;

    }

}
