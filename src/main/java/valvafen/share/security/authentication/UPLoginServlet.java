/*
 * Runs a login service. GET requests either confirm an already authenticated session or store the
 * Bouncer's temporary id and return URL in a session-held LoginUser and redirect to the login
 * form. POST requests either submit user and password from that form or ask which user a temporary
 * id belongs to. Credentials are checked by an AuthenticateUser implementation loaded by class
 * name in init, which also reads page paths and parameter names from the service's properties. A
 * shared users table maps each temporary id to an authenticated name; entries are added on login
 * or on a GET from an already authenticated session, and removed when the Bouncer queries the id,
 * when the id is replaced or when the LoginUser is unbound from its session.
 */
package valvafen.share.security.authentication;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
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
 * UPLoginServlet provides a user/password authentication service. UPLoginServlet
 * authenticates the user through the configured AuthenticateUser class to validate
 * the sunid and password. UPLoginServlet maintains a hashtable to translate the
 * temporary id from the Bouncer to the user name.
 */
public final class UPLoginServlet extends HttpServlet  {

        /**
         * Prefix for log lines; EXCEPTION_PREFIX holds the same text for ServletException messages
         * raised in init.
         */
        static private final String PREFIX_LOG = "UPLoginServlet - ";
        static private final String EXCEPTION_PREFIX = "UPLoginServlet - ";

        /**
         * Name written back to the Bouncer when a temporary id has no entry in users, for example
         * an id that never completed a login or one already queried.
         */
        static private final String INVALID_USER_NAME = "nulluser";

        /**
         * Key under which the LoginUser is kept in the session
         */
        static private final String SESSION_KEY = "valvafen.share.security.authentication.uploginservlet.user";

        /**
         * Key for property to specify the login servlet URL
         */
        static private final String LOGIN_SERVLET_URL_KEY = "uploginservlet.login.url";

        /**
         * Selects this service's properties in init and doubles as the default logger name; every
         * key built below starts with it.
         */
        public static final String PROPERTIES_MATCHING_PREFIX = "uploginservlet";

        /**
         * Key for property naming the AuthenticateUser class
         */
        public static final String AUTHENTICATE_USER_CLASS_NAME_KEY =
          PROPERTIES_MATCHING_PREFIX + ".authenticateuser.class";

        /**
         * Key for property to specify the name of the service
         * logger to use.
         */
        public static final String LOG_NAME_KEY = PROPERTIES_MATCHING_PREFIX + ".log";

        /**
         * Key for property which specifies the host name this server
         * should match in its URL - a login from another URL will
         * cause a redirect with this host in the URL
         */
        public static final String HOST_KEY = PROPERTIES_MATCHING_PREFIX + ".host";

        /**
         * Property naming the request parameter that carries the Bouncer's temporary id; without
         * it idParam keeps its default.
         */
        public static final String ID_PARAM_KEY = PROPERTIES_MATCHING_PREFIX + ".id.param";

        /**
         * Property naming the request parameter that carries the URL to return to after login.
         */
        public static final String URL_PARAM_KEY = PROPERTIES_MATCHING_PREFIX + ".url.param";

        /**
         * Property naming the user parameter; the same name keys the user value in the Properties
         * passed to validate.
         */
        public static final String USER_PARAM_KEY = PROPERTIES_MATCHING_PREFIX + ".user.param";

        /**
         * Property naming the password parameter; the same name keys the password in validate's
         * Properties and is the text masked in request logs.
         */
        public static final String PASSWORD_PARAM_KEY = PROPERTIES_MATCHING_PREFIX + ".password.param";

        /**
         * Like the other MSG_KEY entries, its value is a path passed to sendRedirect, not message
         * text.
         */
        public static final String LOGIN_FORM_MSG_KEY = PROPERTIES_MATCHING_PREFIX + ".login.form.url";

        public static final String LOGIN_SUCCESS_MSG_KEY = PROPERTIES_MATCHING_PREFIX + ".login.welcome.url";

        public static final String LOGIN_WRONG_UP_MSG_KEY = PROPERTIES_MATCHING_PREFIX + ".login.wrongup.url";

        public static final String LOGIN_ALREADY_AUTHENTICATED_MSG_KEY = PROPERTIES_MATCHING_PREFIX + ".login.already.authenticated.url";

        public static final String LOGIN_BAD_REQUEST_MSG_KEY = PROPERTIES_MATCHING_PREFIX + ".bad.request.url";

        public static final String NO_COOKIE_SUPPORT_MSG_KEY = PROPERTIES_MATCHING_PREFIX + ".no.cookie.support.url";

        public static final String LOGIN_SERVICE_ERROR_MSG_KEY = PROPERTIES_MATCHING_PREFIX + ".loginservice.error.url";

        /**
         * Used when LOG_NAME_KEY is absent from the properties.
         */
        public static final String LOG_NAME_DEFAULT = PROPERTIES_MATCHING_PREFIX;

        //========================================================================
        private static class LoginUser extends InvalidateSessionIfUnbound
                implements Principal {
                private UPLoginServlet servlet;
                private String name;
                /**
                 * Temporary id most recently seen for this session; on unbind it names the users
                 * entry to drop.
                 */
                private String id;
                /**
                 * Page to return to after a successful login; the servlet clears it once it has
                 * redirected there.
                 */
                private String originalURL;
                /**
                 * Capability checked by identity (!=), so only the very object passed to the
                 * constructor unlocks the setters, not an equal one.
                 */
                private Object ownerKey;
                private UPLoginServlet loginServlet;
                /**
                 * Counts valueBound calls on this object; reaching 2 invalidates the session of
                 * that event.
                 */
                private int bindCount;
                /**
                 * Set only through setAuthenticated; processLoginCredentials clears it before
                 * every validation.
                 */
                private boolean authenticated;
                private final String InvalidKeyMsg =
                        "UPLoginServlet: attempt to modify LoginUser using invalid key";

                /**
                 * Starts unauthenticated with null name, id and URL; the servlet passes itself for
                 * both servlet arguments and its own OwnerKey.
                 */
                public LoginUser(UPLoginServlet servlet, Object ownerKey,
                                 UPLoginServlet loginServlet) {
                        this.servlet = servlet;
                        authenticated = false;
                        this.ownerKey = ownerKey;
                        this.loginServlet = loginServlet;
                }

                /**
                 * Equality is by principal name: another Principal with the same getName value is
                 * equal to this one.
                 */
                public boolean equals(Object other) {
                        return other != null && ((Principal) other).getName().equals(name);
                }

                /**
                 * Consistent with equals because both use the name; the name must be set before
                 * hashing.
                 */
                public int hashCode() {
                        return name.hashCode();
                }

                public String getName() {
                        return name;
                }

                /**
                 * Throws SecurityException unless the caller presents the owner key; the same
                 * guard applies to every setter below.
                 */
                public void setName(Object key, String name) {
                        if (key != ownerKey) {
                                throw new SecurityException(InvalidKeyMsg);
                        }
                        this.name = name;
                }

                /**
                 * Appends only the non-null fields; e.g. id null and name bob give "LoginUser-,
                 * name: bob".
                 */
                public String toString() {
                        StringBuffer buf = new StringBuffer(300);
                        buf.append("LoginUser-");
                        if (id != null) buf.append(" id: ").append(id);
                        if (name != null) buf.append(", name: ").append(name);
                        if (originalURL != null) buf.append(", originalURL: ").append(originalURL);
                        return buf.toString();
                }

                /**
                 * Identity test the servlet uses to tell its own LoginUser from one made with
                 * another key; unlike the setters it returns false instead of throwing.
                 */
                public boolean verifyOwnerKey(Object key) {
                        if (key != ownerKey) return false;
                        return true;
                }

                public boolean isAuthenticated() {
                        return authenticated;
                }

                public void setAuthenticated(Object key, boolean truth) {
                        if (key != ownerKey) {
                                throw new SecurityException(InvalidKeyMsg);
                        }
                        authenticated = truth;
                }

                public String getID() {
                        return id;
                }

                public void setID(Object key, String id) {
                        if (key != ownerKey) {
                                throw new SecurityException(InvalidKeyMsg);
                        }
                        this.id = id;
                }

                /**
                 * Accepts null, which processLoginCredentials uses to clear the URL after
                 * redirecting to it.
                 */
                public void setOriginalURL(Object key, String url) {
                        if (key != ownerKey) {
                                throw new SecurityException(InvalidKeyMsg);
                        }
                        originalURL = url;
                }

                public String getOriginalURL() {
                        return originalURL;
                }

                /**
                 * Called by the container when this object is put into a session; after the
                 * parent's handling, the second and any later bind of the same object invalidate
                 * that session.
                 */
                public void valueBound(HttpSessionBindingEvent e) {
                        super.valueBound(e);
                        ++bindCount;
                        if (bindCount > 1) {
                                HttpSession session = e.getSession();
                                if (session != null) session.invalidate();
                        }
                }

                /**
                 * Called when the object leaves a session, including on invalidation; drops its
                 * temporary id from the users table so a later Bouncer query for it gets nulluser.
                 */
                public void valueUnbound(HttpSessionBindingEvent e) {
                        super.valueUnbound(e);
                        loginServlet.removeUserEntry(id);
                }

                /**
                 * Copies are refused so the owner key and authenticated flag stay with the one
                 * bound object.
                 */
                protected final Object clone() throws CloneNotSupportedException {
                        throw new CloneNotSupportedException("Not allowed to Clone LoginUser");
                }
        }

        //========================================================================
        private String urlParam = "URL";
        /**
         * These parameter names and redirect paths are defaults; init replaces each one whose
         * property is present.
         */
        private String idParam = "ID";
        private String userParam = "user";
        private String passwordParam = "password";
        private String loginFormMsg = "/login/login.jsp";
        private String loginSuccessMsg = "/login/login_successful.jsp";
        private String wrongUPMsg = "/login/login_failed.jsp";
        private String alreadyAuthMsg = "/login/already_logged_in.jsp";
        private String badRequestMsg = "/login/bad_request.jsp";
        private String noCookieSupportMsg = "/login/cookies_unsupported.jsp";
        private String loginServiceErrorMsg = "/login/loginservice_error.jsp";
        /**
         * Default implementation class name, used when AUTHENTICATE_USER_CLASS_NAME_KEY is absent.
         */
        private String authenticateUserClassName = "valvafen.score.security.authentication.UPAuthenticateUser";
        /**
         * Created once in init and shared by all requests handled by this servlet.
         */
        private AuthenticateUser authenticateUser;

        /* server log */
        private Logger logger;

        /* bouncer user-bind map */
        private Hashtable users;

        /* name of host this server belongs to */
        private String host;

        /* URL of this login servlet with host name instead of localhost */
        private String loginURL;

        /**
         * Reads the properties matching the prefix for this servlet's service name, starts the
         * logger, loads the AuthenticateUser, then reads host and the remaining settings; a
         * logger, class or missing-host failure aborts with ServletException, and users is created
         * last.
         */
        public void init(ServletConfig config) throws ServletException {
                super.init(config);
                ServerInfo info = ServerInfo.getServerInfo();
                String serviceName = info.getServiceNameFor(this);
                Properties props = info.getMatchingProperties(serviceName, PROPERTIES_MATCHING_PREFIX);

                /* start up logger */
                logger = info.getServiceLogger(serviceName,
                                               props.getProperty(LOG_NAME_KEY, LOG_NAME_DEFAULT));
                // The first write confirms the logger works; a failure stops init before the
                // AuthenticateUser class is loaded.
                try {
                        logger.write(1, PREFIX_LOG + "initializing");
                } catch (Exception e) {
                        throw new ServletException(EXCEPTION_PREFIX + "logger failed to start");
                }
                authenticateUserClassName = props.getProperty(AUTHENTICATE_USER_CLASS_NAME_KEY,
                  authenticateUserClassName);

                try {
                  // The class needs a public no-argument constructor; the instance then gets the
                  // same matching properties so it can read its own settings.
                  authenticateUser = (AuthenticateUser) Class.forName(authenticateUserClassName).newInstance();
                  authenticateUser.init(props);
                }
                catch (ClassNotFoundException cnfe) {
                  throw new ServletException(EXCEPTION_PREFIX + "AuthenticateUser class " + authenticateUserClassName + " not found");
                }
                catch (Exception e) {
                  throw new ServletException(EXCEPTION_PREFIX + "AuthenticateUser class " + authenticateUserClassName + " exception: " + e.getMessage());
                }

                // Host is mandatory: doGet compares every request URL against it and redirects
                // builds use it.
                host = PropExpander.expand(props.getProperty(HOST_KEY));
                if (host == null) {
                        throw new ServletException(EXCEPTION_PREFIX + "property " + HOST_KEY + " not found");
                }
                idParam = props.getProperty(ID_PARAM_KEY, idParam);
                urlParam = props.getProperty(URL_PARAM_KEY, urlParam);
                userParam = props.getProperty(USER_PARAM_KEY, userParam);
                passwordParam = props.getProperty(PASSWORD_PARAM_KEY, passwordParam);
                // No default: when absent, redirectBackWithFullyQualifiedHostNameInReq rebuilds
                // the URL from the request's scheme, host, port and URI.
                loginURL = props.getProperty(LOGIN_SERVLET_URL_KEY);
                loginFormMsg = props.getProperty(LOGIN_FORM_MSG_KEY, loginFormMsg);
                loginSuccessMsg = props.getProperty(LOGIN_SUCCESS_MSG_KEY, loginSuccessMsg);
                wrongUPMsg = props.getProperty(LOGIN_WRONG_UP_MSG_KEY, wrongUPMsg);
                alreadyAuthMsg = props.getProperty(LOGIN_ALREADY_AUTHENTICATED_MSG_KEY, alreadyAuthMsg);
                badRequestMsg = props.getProperty(LOGIN_BAD_REQUEST_MSG_KEY, badRequestMsg);
                noCookieSupportMsg = props.getProperty(NO_COOKIE_SUPPORT_MSG_KEY, noCookieSupportMsg);
                loginServiceErrorMsg = props.getProperty(LOGIN_SERVICE_ERROR_MSG_KEY, loginServiceErrorMsg);

                /* maps bouncer id to sunid */
                users = new Hashtable();
                // The users table exists only from here on, after all settings are read.
                logger.write(1, PREFIX_LOG + "initialized");
        }

        public void destroy() {
                logger.write(1, PREFIX_LOG + "stopped");
                super.destroy();
        }

        public String getServletInfo() {
                return "UPLoginServlet";
        }

        /**
         * One key per servlet instance, handed to each LoginUser it creates; a LoginUser carrying
         * any other key fails verifyOwnerKey and is treated as missing.
         */
        private final Object OwnerKey = new Object();

        /**
         * GET path: redirect to the configured host if the URL names another, then require cookie
         * support, then handle the session in processDoGet. processLoginCredentials also falls
         * back to this method when a POST cannot be handled.
         */
        public void doGet(HttpServletRequest req, HttpServletResponse res)
                throws ServletException, IOException {
                // At level 3 or more the whole request is logged with the password masked;
                // otherwise only a level 2 line is written.
                if (logger.getLevel() >= 3) {
                        writeReqDetailToLog(req);
                } else {
                        logger.write(2, PREFIX_LOG + "doGet invoked");
                }

                //check if requestURL contains the fully qualified hostname
                String requestURL = HttpUtils.getRequestURL(req).toString();
                if (!requestURL.regionMatches(true, requestURL.indexOf("//") + 2, host,
                                              0, host.length())) {
                        // Returning here keeps the redirect as the only response for this request.
                        redirectBackWithFullyQualifiedHostNameInReq(req, res, requestURL);
                        return;
                }

                if (logger.getLevel() >= 2) {
                        logger.write(2, PREFIX_LOG + "requestURL= " + requestURL +
                                " contains the fully" + " qualified hostname");
                }
                //make sure client accepts cookies
                if (IRHttpUtils.doesClientAcceptCookies(req, res,
                                                        noCookieSupportMsg)) {
                        // Reached only when the cookie check, given noCookieSupportMsg as its
                        // page, returns true.
                        processDoGet(req, res);
                }
        }

        /**
         * POST path: a Bouncer status query (id only) is answered directly, a login form post
         * (user and password) goes through the cookie check to processLoginCredentials, and
         * anything else is redirected to the bad request page.
         */
        public void doPost(HttpServletRequest req, HttpServletResponse res)
                throws ServletException, IOException {
                if (logger.getLevel() >= 3) {
                        writeReqDetailToLog(req);
                } else {
                        logger.write(2, PREFIX_LOG + "doPost invoked");
                }

                // True unless the POST has an id alone or user and password without an id; e.g. id
                // plus user, or user without password, is a bad request.
                boolean badRequest;
                String id = req.getParameter(idParam);
                String user = req.getParameter(userParam);
                String password = req.getParameter(passwordParam);

                //If for some reason the User-Agent presents malformed data
                //then treat it as a bad request.
                badRequest = (((id != null) && (user == null) && (password == null))
                    || ((id == null) && (user != null) && (password != null))) ?
                    false : true;

                if (!badRequest) {
                        if (logger.getLevel() >= 2)
                                logger.write(2, PREFIX_LOG + "request type identified");
                        if (id != null) {
                                // Bouncer queries skip the cookie check and are answered in the
                                // response body rather than by redirect.
                                respondToBouncerAuthCheck(res, id);
                                return;
                        } else {
                                //make sure client accepts cookies
                                if (IRHttpUtils.doesClientAcceptCookies(req, res, noCookieSupportMsg)) {
                                        // Login posts need a session to find the LoginUser, hence
                                        // the cookie check first.
                                        processLoginCredentials(req, res, user, password);
                                        return;
                                }
                        }
                } else {
                        if (logger.getLevel() >= 2)
                                logger.write(2, PREFIX_LOG + "invalid request type, redirecting to msgURL=" + badRequestMsg);
                        // Redirect target is the configured path as given.
                        res.sendRedirect(badRequestMsg);
                }
        }

        /**
         * Removes hash table entry
         */
        public void removeUserEntry(String id) {
                // A LoginUser that never received an id unbinds with a null id, which is ignored
                // here.
                if (id != null) {
                        if (logger.getLevel() >= 2) {
                                logger.write(2, PREFIX_LOG + "trying to remove from users hash for id=" + id);
                        }

                        try {
                                // Any exception is swallowed, so callers such as valueUnbound
                                // never see one.
                                users.remove(id);
                        } catch (Exception e) {
                        }
                }        
        }
                
        /**
         * Fully qualify host name in request URL
         */
        private void redirectBackWithFullyQualifiedHostNameInReq(HttpServletRequest req, HttpServletResponse res, String requestURL) throws IOException {
                String redirectURL = null;
                if (loginURL != null) {
                        redirectURL = loginURL;
                        String queryStr = req.getQueryString();
                        if (queryStr != null) {
                                // Keeps the id and URL parameters so the redirected GET carries
                                // the same temporary id and return URL.
                                redirectURL += "?" + queryStr;
                        }
                } else {
                        //create fully qualified hostname
                        String scheme = req.getScheme();
                        String port = Integer.toString(req.getServerPort());
                        String reqURI = req.getRequestURI();

                        if ((scheme.equals("http") && port.equals("80")) || (scheme.equals("https") && port.equals("443"))) {
                                //do not include the port here
                                redirectURL = scheme + "://" + host + reqURI;
                        } else {
                                redirectURL = scheme + "://" + host + ":" + port + reqURI;
                        }                                
                }
                
                //redirect request back to correct hostname
                if (logger.getLevel() >= 2) {
                        logger.write(2, PREFIX_LOG + "requestURL= " + requestURL + 
                                     " does not contain " + "the fully qualified hostname; redirecting to= " + redirectURL);
                }
                // The rebuilt URL in the else branch holds only the request URI, without the query
                // string.
                res.sendRedirect(redirectURL);             
        }
        
        /**
         * Writes the request details to the log with the password value masked
         */
        private void writeReqDetailToLog(HttpServletRequest req) throws IOException {
               // Masks the value after the first occurrence of the password parameter up to the
               // next newline; e.g. "user=bob\npassword=pw\n" becomes
               // "user=bob\npassword=#####\n".
               String reqStr = IRHttpUtils.requestToString(req);
               int pwStart = reqStr.indexOf(passwordParam + "=");
               int pwEnd;
               if (pwStart > -1) {
                   pwEnd = reqStr.indexOf("\n", pwStart);
                   if (pwEnd > -1) {
                       reqStr = reqStr.substring(0, pwStart) + passwordParam + "=#####" + reqStr.substring(pwEnd);
                   } else {
                       // Without a later newline the password runs to the end of the text, so
                       // everything after it is replaced.
                       reqStr = reqStr.substring(0, pwStart) + passwordParam + "=#####";
                   }
               } 
               
               logger.write(3, PREFIX_LOG + reqStr);
         }
         
        /** 
         * Process GET request
         */
        private void processDoGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
                // Reads the temporary id and return URL, finds this servlet's LoginUser in the
                // session, and answers at once if it is already authenticated; otherwise starts
                // the login sequence.
                LoginUser loginUser = null;
                HttpSession session;
                Object attr;
                boolean isHandled = false;
                String id = req.getParameter(idParam);
                String origURL = req.getParameter(urlParam);
                // Creates a session if none exists, so the LoginUser made later has somewhere to
                // live.
                session = req.getSession(true);
                attr = session.getValue(SESSION_KEY);
                if (attr != null) {
                        loginUser = (LoginUser) attr;
                        // A LoginUser from another key cannot be modified by this servlet (its
                        // setters would throw), so it is not used.
                        if (loginUser.verifyOwnerKey(OwnerKey)) {
                                if (logger.getLevel() >= 2) {
                                        logger.write(2, PREFIX_LOG + "LoginUser exists in session, user=" + loginUser);
                                }
                                //check if user is already authenticated
                                isHandled = respondIfAlreadyAuthenticated(req, res, origURL, id, loginUser);
                        } else { //security violation
                                // With loginUser null, initAuthSequence creates a new one and
                                // stores it under the same session key, replacing the foreign one.
                                loginUser = null;
                        }
                }
                //User does not exist in session or user not authenticated; need to authenticate
                if (isHandled == false) {
                        // Reached when there is no usable LoginUser or it is not authenticated.
                        initAuthSequence(req, res, loginUser, session, id, origURL);
                }
        }
        
        /**
         * Respond to GET method to indicate authentication status
         * Returns true if user is already authenticated false otherwise
         */
         private boolean respondIfAlreadyAuthenticated(HttpServletRequest req, HttpServletResponse res, String origURL, String id, LoginUser loginUser) throws IOException {
                 // Records the incoming id even when the user is not authenticated, so the id is
                 // already on the LoginUser when the login form is later submitted.
                 boolean isAuthenticated = loginUser.isAuthenticated();
                 
                 if (id != null) {
                         String oldId = loginUser.getID();
                         // A different new id retires the old one: its users entry is removed
                         // before the new id is stored, so only the current id maps to this user.
                         if ((oldId != null) && (!id.equals(oldId))) {
                                 //need to clean it removing the old unused temporary ID and associated entry
                                 users.remove(oldId);         
                         }
                         //store the new temporary ID
                         loginUser.setID(OwnerKey, id);
                 }
                
                 if (isAuthenticated == true) { //if user is authenticated associate 'id' with subject from local session object and return
                         if (logger.getLevel() >= 2) {
                                 logger.write(2, PREFIX_LOG + "user=" + loginUser + " is already authenticated");
                         }
                         // Authenticated session with an id: the Bouncer can now resolve the id
                         // without another login.
                         if (id != null) {
                                 //map temporary ID to sunid/user name
                                 users.put(id, loginUser.getName());
                         }    
                         // The URL parameter takes priority over the already-logged-in page; the
                         // stored originalURL is not used or changed here.
                         if (origURL != null) {
                                 res.sendRedirect(origURL);
                                 if (logger.getLevel() >= 2) {
                                         logger.write(2, PREFIX_LOG + "user=" + loginUser
                                                      + " redirecting to originalURL=" + origURL);
                                 }
                         }
                         else {
                                 res.sendRedirect(alreadyAuthMsg);
                                 if (logger.getLevel() >= 2) {
                                         logger.write(2, PREFIX_LOG + "user=" + loginUser
                                                      + " redirecting to MsgURL=" + alreadyAuthMsg);
                                 }
                         }
                 }
                 // False leaves the response untouched so the caller can start the login sequence.
                 return isAuthenticated;
         }
          
         /**
          * Function to initialize authentication sequence
          */
         private void initAuthSequence(HttpServletRequest req, HttpServletResponse res, LoginUser loginUser, HttpSession session, String id, String origURL) throws IOException {
                 //Create a new LoginUser if none is valid in the session,
                 //set the tmp id, then redirect to login form
                 if (logger.getLevel() >= 2) {
                          logger.write(2, PREFIX_LOG + "authentication needed");
                 }
                 //create new LoginUser
                 if (loginUser == null) {
                         if (logger.getLevel() >= 2) {
                                 logger.write(2, PREFIX_LOG + "creating new LoginUser in session");
                         }
                         // Reached when the session held no LoginUser or one with a foreign key;
                         // the new one starts unauthenticated, and putValue binds it, its first
                         // counted bind.
                         loginUser = new LoginUser(this, OwnerKey, this);
                         //store LoginUser in session
                         session.putValue(SESSION_KEY, loginUser);
                 }
                 
                 //set temporary ID
                 if (id != null) {
                         if (logger.getLevel() >= 2) {
                             logger.write(2, PREFIX_LOG + "setting user tmpID=" + id);
                         }
                         // processLoginCredentials reads this id back through getID after a
                         // successful validation.
                         loginUser.setID(OwnerKey, id);
                         //NOTE: intentionally not performing users.put(id, loginUser.getName()) 
                         //because login may be unsuccessful
                 }
                 
                 //set original URL
                 if (origURL != null) {
                         if (logger.getLevel() >= 2) {
                             logger.write(2, PREFIX_LOG + "setting user originalURL=" + origURL); 
                         }
                         // Only set when the request carries a URL; an earlier stored URL
                         // otherwise stays in place.
                         loginUser.setOriginalURL(OwnerKey, origURL);
                 }
                 //redirect to login form
                 res.sendRedirect(loginFormMsg);
                 if (logger.getLevel() >= 2) {
                      logger.write(2, PREFIX_LOG + "redirecting to LoginFormURL="+loginFormMsg);
                 }
         }
         
         /**
          * Responds to Bouncer's query for logged in status
          */
         private void respondToBouncerAuthCheck(HttpServletResponse res, String id) throws IOException {
                 // Answers the Bouncer with the name mapped to this id, or nulluser; the id's
                 // entry is removed afterwards, so each id resolves only once and a repeat query
                 // gets nulluser.
                 String name = (String) users.get(id);        
                 if (name == null) {
                         name = INVALID_USER_NAME;
                 }
                 if (logger.getLevel() >= 2) {
                         logger.write(2, PREFIX_LOG + "sending bouncer query response=" + name);
                 }
                                             
                 //Always send a 200 response, return the user name
                 ServletOutputStream sos = res.getOutputStream();
                 // Written as plain text with the platform default charset and status 200,
                 // whatever the outcome.
                 BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(sos));
                 bw.write(name);
                 // Flushed before removing the entry so the name is sent even if the removal
                 // fails.
                 bw.flush();
                 //now that bouncer checked for status we can remove from map
                 users.remove(id);
         }
         
         /**
          * Process login form credentials
          */
         private void processLoginCredentials(HttpServletRequest req, HttpServletResponse res, String user, String password) throws ServletException, IOException {
                 // Validates the posted credentials against the session's LoginUser, then
                 // redirects to the original URL, the success page, the wrong-credentials page or
                 // the service-error page; without a usable LoginUser it falls back to doGet.
                 HttpSession session;
                 boolean isAuth = false;
                 Object attr = null;
                 LoginUser loginUser = null; 
                 boolean isHandled = false;  
                                  
                 //If a user logs in w/o going thru the Bouncer then we may
                 //not have a LoginUser in the session; getSession(false)
                 //returns null if no session exists
                 session = req.getSession(false);
                 // getSession(false) avoids creating a session here; a missing one leads to the
                 // doGet fallback below.
                 if (session != null) {
                         attr = session.getValue(SESSION_KEY);
                         if (attr != null) {
                                 loginUser = (LoginUser) attr;
                                 if (loginUser.verifyOwnerKey(OwnerKey) == true) {
                                         if (logger.getLevel() >= 2) {
                                                 logger.write(2, PREFIX_LOG + "LoginUser=" + loginUser + " exists in session," +
                                                              " setting name=" + user);
                                         }
                                         //setting the user bean name for further checks
                                         loginUser.setName(OwnerKey, user);
                                         // Name is set and authentication cleared before
                                         // validating, so a failed attempt also revokes an earlier
                                         // login in this session.
                                         loginUser.setAuthenticated(OwnerKey, false);
                                         
                                         //try to authenticate credentials
                                         Properties props = new Properties();
                                         // Keys are the configured parameter names, matching how
                                         // AuthenticateUser.validate looks up the values.
                                         props.put(userParam, user);
                                         props.put(passwordParam, password);
                                         try {
                                           // Any exception from the validator counts as a service
                                           // error, not as wrong credentials.
                                           isAuth = authenticateUser.validate(props);                                           
                                         }
                                         catch (Exception e) {
                                           logger.write(1,
                                             PREFIX_LOG + "Exception occured while validating user against LoginService: "
                                               + e.getMessage());
                                           //send to loginservice error page
                                           res.sendRedirect(loginServiceErrorMsg);
                                           // Marks the response as sent so neither the
                                           // wrong-credentials redirect nor the doGet fallback
                                           // runs; isAuth stays false.
                                           isHandled = true;
                                         }
                                         
                                         // Only true when validate returned true without throwing.
                                         if (isAuth == true) {
                                                 if (logger.getLevel() >= 2) {
                                                         logger.write(2, PREFIX_LOG + "user=" + user + " successfully validated");
                                                 }
                                                 loginUser.setAuthenticated(OwnerKey, true);
                                                 
                                                 String id = loginUser.getID();
                                                 if (id != null) {
                                                         //map temporary ID from Bouncer to sunid/user name
                                                         users.put(id, user);
                                                 }
                                                 
                                                 //Go to the original URL
                                                 String origURL = loginUser.getOriginalURL();
                                                 if (origURL != null) {
                                                         // The original URL branch leaves isHandled false,
                                                         // but isAuth being true still skips the doGet
                                                         // fallback.
                                                         res.sendRedirect(origURL);
                                                         if (logger.getLevel() >= 2) {
                                                                logger.write(2, PREFIX_LOG + "user=" + user
                                                                             + " redirecting to originalURL=" + origURL);
                                                         }
                                                         //reset original URL
                                                         loginUser.setOriginalURL(OwnerKey,null);
                                                 }
                                                 else { //send user to login successful page
                                                         // Used when no original URL was stored, or it was
                                                         // already consumed by an earlier login.
                                                         res.sendRedirect(loginSuccessMsg);
                                                         isHandled = true;
                                                 }
                                         }
                                         //user/pass validation failed (a service error was answered above), send to wrong user/password page
                                         else if (!isHandled) {
                                                 // Reached only when validate returned false without
                                                 // throwing.
                                                 if (logger.getLevel() >= 2) {
                                                         logger.write(2, PREFIX_LOG + "user validation failed for user=" + user + " , redirecting to msgURL=" + wrongUPMsg);
                                                 }
                                                 res.sendRedirect(wrongUPMsg);
                                                 isHandled = true;
                                         }
                                 }
                                 else { //security violation
                                         // A LoginUser with a foreign key is left in the session
                                         // untouched; the fallback below handles the request.
                                         attr = null;
                                 }
                         }
                 }
                 //Need to reset status and perhaps indicate failure,
                 //e.g. when the session timed out while the form was open
                 if ((isAuth == false) && (isHandled == false)) {
                         // Reached when there is no session, no LoginUser, or one with a foreign
                         // key.
                         if (logger.getLevel() >= 2) {
                                 logger.write(2, PREFIX_LOG + "user=" + user + " not authenticated, invoking doGet");
                         }
                         // doGet checks host and cookies and, through processDoGet, creates or
                         // replaces the LoginUser and redirects to the login form; the posted
                         // credentials are not reused.
                         doGet(req, res);
                 }
         }
}
