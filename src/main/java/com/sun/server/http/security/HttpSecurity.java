package com.sun.server.http.security;

import com.sun.server.ServiceParameters;
import com.sun.server.ServletManager;
import com.sun.server.http.AccessConfigException;
import com.sun.server.http.FilterHttpServletRequest;
import com.sun.server.http.HttpService;
import com.sun.server.http.HttpServiceParameters;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.util.FileAcl;
import com.sun.server.realm.util.HostAclEntryImpl;
import com.sun.server.realm.util.HostImpl;
import com.sun.server.security.acl.PermissionImpl;
import com.sun.server.servlet.http.HttpRequest;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.LocalStringManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvafen.score.security.jaws.ITRealm;

/** Provides security functions to check whether the servlet can
 * be invoked by the client.
 */
public class HttpSecurity {
  
    /** The service whose resources are guarded. */
    private HttpService service;
    private String serviceRoot;
    //properties of <group name = "acl">
    private ExProperties configProperties; 
    private HttpServiceParameters params; //from httpservice impl
    private Hashtable permissionCache;
    private Properties servletProps;  //all servlet properties 
	
    //map: resource name -> guard
    private ResourceManager resourceManager;

    //configuration group holding the ACL settings
    private static final String ACL_PROPERTY_GROUP = "acl";
    private static LocalStringManagerImpl ls = new LocalStringManagerImpl(HttpSecurity.class);

    /**
     * Constructor.
     */
 
    public HttpSecurity(HttpService service) throws IOException {
	ServiceParameters config = service.getParameters();
	this.service = service;
	resourceManager = new ResourceManager();
	params =  (HttpServiceParameters)config;
	permissionCache = new Hashtable();
	serviceRoot = config.getServiceRoot();
	configProperties =
	    service.getConfiguration().getGroupProperties(ACL_PROPERTY_GROUP);          
    }
	

    /**
     * Determine whether the client is authorized to access the servlet.
     * 0. If ACLs are disabled, return true.
     * 1. If the object has no guard and the method is PUT
     * 		or DELETE, it will not allow.
     */
    public boolean checkAccess(String name,
			       HttpServletRequest req,
			       HttpServletResponse resp, 
			       ServletManager sm)
	throws IOException
    {
	if(!params.getEnableAcls()) { 
	    return true;
	}

	Guard g = null;
	Servlet s = null;
      
	s = sm.getServlet(name);

	if (s instanceof ResourceIdentifier) {
	    // security mechanisms that protect particular resources
	    String protectId = ((ResourceIdentifier)s).getResourceName(req);

	    if (protectId == null) {
		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	    }
	    try {
	       //works as a "lookup" operation to canonicalize file paths.
		File f = new File(protectId);
		// Guards are keyed by the canonical paths that checkIfExists returns, so the requested
		// path must be canonicalized the same way to match. A path that cannot be resolved is
		// refused.
		protectId = f.getCanonicalPath();
	    }
	    catch (Exception ee) {
		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	    }
	    g = resourceManager.getProtection(protectId);
	} else {
	    // For the invoker, the guard is looked up by the first segment of the path info, e.g.
	    // "/foo" and "/foo/bar" become "foo". With no path info, "invoker" itself is used.
	    if (name.equals("invoker")) { //the invoked servlet is named by the path info
		if(req.getPathInfo() != null)
		    name = req.getPathInfo().substring(1).split("/")[0];
	    }
	    g=getServletProtection(name,sm); //protectid = servlet.name
	}

	if (g == null) { //not guarded
	    // Unguarded resources are open except to PUT and DELETE, which are refused unless the
	    // servlet is named "error".
	    if ( (req.getMethod().equals("PUT")) 
		 || (req.getMethod().equals("DELETE")) ) {
		if (! name.equals("error")) {
		    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		    return false;
		}
	    }
	    return true; // don't guard it
	}	  
	if (!checkResourceAccess(req,resp,g)) {
	    // The remote user in this message is only set once authentication has succeeded in
	    // checkAccessConfiguration.
	    log(1, 
			   ls.getLocalString
			   ("httpsecurity.authorization_denied",
			    "Authorization denied for {0} {1}",
			    new Object[] { g.getRealm(),
					   req.getRemoteUser() }));
	    return false;
	}else{ 
	    log(ls.getLocalString
			   ("httpsecurity.access_check_passed",
			    "Access check passed."));
	    return true;
	}
    }

    /**
     * Update the security table. The table should only be modified 
     * as a result of configuration changes.
     */
    public void updateProperties(ExProperties config)
	throws IOException
    {
	configProperties.replace(config);
	try {
	    // A missing protected file is only logged and does not fail the update. Any other error is
	    // logged and rethrown as IOException.
	    parseConfiguration();
	} catch (FileNotFoundException e) {
	    ErrorMessages.error(e.getMessage()); //log only
	    log(e.getMessage());
	} catch (Exception e) {
	    String msg = ls.getLocalString
		("httpsecurity.acl_config_error","ACL configuration error: {0}.",
		 new Object[] { e.toString() } );
	    ErrorMessages.error(msg, e);
	    throw new IOException(msg);
	}
    }

    /**
     * Get the ACL config of the resources protected by the given realm.
     */
    public synchronized String getAclConfig(String realmName) {

	StringBuffer buf = new StringBuffer();
	Enumeration names = configProperties.keys();
	StringBuffer resourceNames = new StringBuffer("resources=");

	String sep0 = "";
	String sep1 = "";
	while (names.hasMoreElements()) {
	    String name = (String)names.nextElement();
	    String value = (String)configProperties.get(name);
	    // Each value must hold scheme:realm:acl. Fewer tokens throw NoSuchElementException, even
	    // for entries of other realms, because tokenizing comes before the realm test.
	    StringTokenizer tokenizer = new StringTokenizer(value, ":");
	    String scheme = (String) tokenizer.nextElement();
	    String realm  = (String) tokenizer.nextElement();
	    String acl = (String) tokenizer.nextElement();
	    if (realmName == null || !realmName.equals(realm)) {
		continue;
	    }	  

	    resourceNames.append(sep0);
	    resourceNames.append(name);
	    sep0 = ",";
			  
	    buf.append(sep1);
	    buf.append(name);
	    buf.append(".scheme=");
	    buf.append(scheme);
	    sep1 = "\n";
	    buf.append(sep1);
	    buf.append(name);
	    buf.append(".acl=");
	    buf.append(acl);
	}
	// Output for realm R with /a=Basic:R:x and /b=Cookie:R:y is
	// "resources=/a,/b\n/a.scheme=Basic\n/a.acl=x\n/b.scheme=Cookie\n/b.acl=y". If nothing
	// matches, it is just "resources=". Order follows the key order of the properties.
	resourceNames.append(sep1);
	resourceNames.append(buf);	
	return resourceNames.toString();
    }

    /**
     * Used by server admin to add resource protection.
     */
    public synchronized void addConfig(String resourceName,
				       String schemeName,
				       Realm realm,
				       String aclName)
	throws IOException,
	       BadRealmException,
	       AccessConfigException,
	       NoSuchSchemeException,
	       NoSuchRealmException,
	       NoSuchAclException
    {
      //resources of an ITRealm always use cookie authentication
      if (realm instanceof ITRealm) {
          schemeName = "Cookie";
      }
      
      // The guard is built first, so a bad scheme, realm, ACL or path throws before anything is
      // stored or saved.
      addAccessConfiguration(resourceName,
							 schemeName,
							 realm,
							 aclName);

      if (resourceName.endsWith(File.separator) 
	      && (!resourceName.equals(File.separator))) {
	resourceName = resourceName.substring(0, resourceName.length()-1);
      }
      // The value is stored in the same scheme:realm:acl form that parseConfiguration splits.
      configProperties.put(resourceName,
						   new StringBuffer(schemeName)
						     .append(":")
						     .append(realm)
						     .append(":")
						     .append(aclName).toString());
      saveAclConfig();
    }
    
    public synchronized void deleteConfig(String vpath)
	throws AccessConfigException
    {
	try { //update the config and remove the guard
	    // The path is resolved before the property is removed. If resolution fails, the entry,
	    // the guard and the saved config all stay as they were.
	    String resourceName = checkIfExists(vpath);
	    configProperties.remove(vpath);
	    resourceManager.unprotect(resourceName);
	    saveAclConfig(); 
	} catch (Exception e) {
	    throw new AccessConfigException(e.getMessage());
	}
    }

    /**
     * Saves the configuration to persistent storage
     */
    synchronized void saveAclConfig()  throws AccessConfigException {
	try {
	    service.getConfiguration().setGroupProperties(ACL_PROPERTY_GROUP,
							  configProperties);
	} catch (Exception e) {
	    throw new AccessConfigException(e.getMessage());
	}
    }

    /**
     * Check the IP addr of the requester's host against the ACL.
     */
    private boolean checkHostAuthz(HttpServletRequest req, Acl acl) {
	Permission perm = null;
	String reqMethod = req.getMethod();

	// One Permission per method name is created once and reused. The cache is shared with
	// checkAuthz.
	if (permissionCache.containsKey(reqMethod))
	    perm = (Permission) permissionCache.get(reqMethod);
	else {
	    perm = new PermissionImpl(reqMethod);
	    permissionCache.put(reqMethod, perm);
	}

	HostImpl hr = new HostImpl(req.getRemoteHost());
	HostImpl ha = new HostImpl(req.getRemoteAddr());
	if (acl.checkPermission(hr, perm) || acl.checkPermission(ha, perm)) {
	    return true;
	}
	else {
	    return false;
	}
    }

    /**
     * Check whether the client is authorized to access the resource with the specified ACL.
     */
    private boolean checkAuthz(Principal p, HttpServletRequest req, Acl acl) {
	Permission perm = null;
	String reqMethod = req.getMethod();
	boolean hostEntry = false;

	// HEAD is checked as GET, so any ACL that grants GET also grants HEAD.
	if (reqMethod.equals("HEAD")) { 
	  // HEAD requests are treated the same as GET requests in authorization
	  reqMethod = "GET";
	}

	if (permissionCache.containsKey(reqMethod))
	    perm = (Permission) permissionCache.get(reqMethod);
	else {
	    perm = new PermissionImpl(reqMethod);
	    permissionCache.put(reqMethod, perm);
	}

	Enumeration e = acl.entries();
	while (e.hasMoreElements()) {
	    AclEntry ae = (AclEntry) e.nextElement();
	    if (ae instanceof HostAclEntryImpl) {
	      hostEntry = true;
	      break;
	    }
	}

	// When the ACL has any host entry, the client host (by name or by address) must pass before
	// the principal is checked. Both checks must succeed.
	if (hostEntry) {
	    HostImpl hr = new HostImpl(req.getRemoteHost());
	    HostImpl ha = new HostImpl(req.getRemoteAddr());
	    if (!acl.checkPermission(hr, perm) && !acl.checkPermission(ha, perm)) {
		return false;
	    }
	}

	if (acl.checkPermission(p, perm)) {
	    return true;
	}
	else 
	    return false;
    }


    private boolean checkResourceAccess(HttpServletRequest req, 
					HttpServletResponse resp,
					Guard g) {
	try {
	    Realm realm = g.getRealm();
	    Acl acl = g.getAcl();
	    if (!checkAccessConfiguration(req,resp,g)) {
		// With a host-only ACL, credentials cannot help, so the client gets 403 rather than a
		// challenge.
		if (acl instanceof FileAcl && 
		    ((FileAcl) acl).hasOnlyHostEntries()) {
		    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		    return false;
		}
		//requires authenticaton
		if (realm instanceof ITRealm) {
		    // ITRealm resources answer 403 instead of 401, so no WWW-Authenticate challenge is
		    // asked for. Any other realm gets 401 to prompt for credentials.
		    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		} else {
		    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		return false;
	    }
	} catch (Exception e) {
	    // On any exception, access is denied without sending a response here.
	    return false;
	}
	return true;
    }

    /**
     * Authenticates the client if needed and checks it against the guard's ACL.
     */
    private boolean checkAccessConfiguration(HttpServletRequest req, 
					     HttpServletResponse resp,
					     Guard g) {
	try {
	    Realm realm = g.getRealm();
	    HttpAuthenticator auth = null;
	    Acl acl = g.getAcl();
	    if (acl instanceof FileAcl) {
		FileAcl facl = (FileAcl) acl;
		if (facl.hasOnlyHostEntries() == true) {
		    // A host-only ACL is decided by client host alone, with no authentication.
		    return checkHostAuthz(req, acl);
		}
		String reqscheme = req.getMethod();
		//所有用户可以操作 
		if (facl.checkPermissionsForAllUsers(reqscheme, true) ) {
		    return true;
		}
	    }
	    auth = g.getAuthenticator();

		// Throws AuthenticationException when the user is not authenticated. That is caught below
		// and turned into a denial.
		Principal  principal = auth.getAuthenticatedPrincipal(req, resp);
	    // The request must be a FilterHttpServletRequest or an HttpRequest. Any other type fails
	    // the cast and is denied by the catch.
	    if (req instanceof FilterHttpServletRequest) {
		FilterHttpServletRequest httpreq =
		    (FilterHttpServletRequest) req;
		// Auth type and remote user are set before authorization, so later handlers and the log in
		// checkAccess see them.
		httpreq.setAuthType(auth.getScheme());
		httpreq.setRemoteUser(principal.getName());
	    } else {
		((HttpRequest)req).setAuthType(auth.getScheme());
		((HttpRequest)req).setRemoteUser(principal.getName());
	    }
		log(1,
			   ls.getLocalString("httpsecurity.authenticated_user",
					     "Authenticated user:{0}", new Object[] {req.getRemoteUser() }));
	    return checkAuthz(principal, req, g.getAcl());
	} catch (Exception e) {
		log(1,e.getMessage());
	    return false;
	}
    }

    /**
     * Puts a guard for the resource into the resource manager.
     */
    private void addAccessConfiguration(String resourceName,
					String schemeName,
					Realm realm,
					String aclName)
	throws IOException,
	       BadRealmException,
	       AccessConfigException,
	       NoSuchSchemeException,
	       NoSuchRealmException,
	       NoSuchAclException
    {	
	// All three parts are required. A missing one means the configuration entry was incomplete.
	if (schemeName == null || realm == null || aclName == null) {
	    String msg = ls.getLocalString("httpsecurity.acl_syntax_error",
					    "AclConfig: syntax error");
	    throw new AccessConfigException(msg);
	}
	String protectId = checkIfExists(resourceName);
	log( new StringBuffer("Protecting ").append(protectId).toString() );
	HttpAuthenticator auth = getAuthentication(realm, schemeName);

	Acl acl = realm.getAcl(aclName);
	if (acl == null) {
	    String msg = ls.getLocalString("httpsecurity.acl_syntax_error1", 
					   "{0}: syntax error", 
					   new Object[] { aclName });
	    throw new AccessConfigException(msg);

	} else {
	    //set guard and put it into resourceManager
	    Guard g = new Guard(realm, auth, acl);
	    // The guard is keyed by the canonical path or by the "Servlet." name that checkIfExists
	    // returns.
	    resourceManager.protect(protectId, g);
	}
    }

    private String checkIfExists(String resource) throws FileNotFoundException {
   
	// Names starting with "Servlet." are servlet guards, not files. They are returned unchanged
	// apart from a trailing separator.
	if (!resource.startsWith("Servlet.")) {
	    File f = new File(resource);
	    if(!f.isAbsolute()){
		// Relative names are resolved under the document root, with '/' turned into the platform
		// separator.
		f = new File(params.getDocRoot(null),
			     resource.replace('/',File.separatorChar));
	    }
	    if ( !f.exists() ) {
		String msg = ls.getLocalString("httpsecurity.cannot_find_object", 
					       "Protected file {0} does not exist",
					       new Object[] { resource });
		throw new FileNotFoundException(msg);
	    }
	    try {
		resource = f.getCanonicalPath();
	    } catch(IOException e) {
		String msg = ls.getLocalString("httpsecurity.cannot_find_file", 
					       "Cannot find protected file {0}",
					       new Object[] { resource });
		throw new FileNotFoundException(msg);
	    }
	}
	// e.g. "/docs/" becomes "/docs". The root separator itself is kept.
	if (resource.endsWith(File.separator) &&
	    (!resource.equals(File.separator))) {
	    resource = resource.substring(0, resource.length()-1);
	}
	return resource;
    }
    

    //parse the ACL configuration, one resource per property
    private void parseConfiguration()
	throws AccessConfigException, IOException, BadRealmException,
	       NoSuchRealmException, NoSuchGroupException, NoSuchUserException,
	       AccessConfigException, NoSuchSchemeException, NoSuchAclException
    {
	Enumeration names = configProperties.propertyNames();
	while (names.hasMoreElements()) { //每一行
	    String name = (String) names.nextElement();
	    String value = (String) configProperties.get(name);
	    StringTokenizer tokenizer = null;
	    String scheme = null;
	    String realmName = null;
	    String aclName = null;

	    try {
		tokenizer = new StringTokenizer(value, ":");
		// Realm.get runs before the ACL token is read. Too few tokens still end in
		// NoSuchElementException.
		scheme = tokenizer.nextToken();
		realmName  = tokenizer.nextToken();
		Realm realm = Realm.get(realmName);
		aclName = tokenizer.nextToken();//从realm里面取得acl 
		addAccessConfiguration(name, scheme, realm, aclName);
	    } catch (NoSuchElementException e) {
		String msg = ls.getLocalString("httpsecurity.acl_config_error1", 
					       "ACL configuration syntax error");
		ErrorMessages.error(msg, e);
		// A syntax error aborts all remaining entries. A missing file, caught below, skips only
		// its own entry.
		throw e;
	    } catch (FileNotFoundException fe) {
		ErrorMessages.error(fe.getMessage());
		log(fe.getMessage());
	    }
	}

    }
   
    private Guard getServletProtection(String servletName, 
				       ServletManager sm) {
	Guard g;
      
	// Servlet properties are read once on first use and reused after that.
	if (servletProps == null) { //只有一次机会执行
	    servletProps = sm.getServletProperties();
	}

	g = resourceManager.getProtection(new StringBuffer("Servlet.")
						  .append(servletName).toString());
	if (g == null) { //如果设置protection使用servlet alias
	    // Falls back to the servlet class, e.g. name "foo" with servlet.foo.code=FooServlet looks
	    // up "Servlet.FooServlet". Without a code property, the key becomes "Servlet.null".
	    String servletClass  = servletProps.getProperty((new StringBuffer("servlet.")).append(servletName)
						  .append(".code").toString());
	    g = resourceManager.getProtection(new StringBuffer("Servlet.")
						      .append(servletClass).toString());
	}
	return g;
    }

    /** 
     * @param realm the requested realm
     * @param scheme the http authorization scheme, e.g., BASIC,
     * @return an object of the Authentication class implementing this scheme
     * @see HttpAuthenticator
     */
    private HttpAuthenticator getAuthentication(Realm realm, String scheme)
	throws NoSuchSchemeException
    {
	HttpAuthenticator auth = null;
	//if scheme is null => bad request
	if (scheme == null) {
	    String  msg = ls.getLocalString("httpsecurity.unsupported_scheme", "Unsupported scheme: {0}", new Object[] { scheme });
	    throw new NoSuchSchemeException(msg);
	}
	// Scheme names match without regard to case. Each call creates a new authenticator.
	if (scheme.equalsIgnoreCase("Cookie")) {
	    auth = new CookieAuthentication(realm);
	} else if (scheme.equalsIgnoreCase("Basic")) {
	    auth = new BasicAuthentication(realm);
	} else if (scheme.equalsIgnoreCase("Digest")) {
	    auth = new DigestAuthentication(realm);
	} else if (scheme.equalsIgnoreCase("SSL")) {
	    auth = getSSLAuthentication(realm);
	} else {
	    String  msg = ls.getLocalString("httpsecurity.unsupported_scheme", "Unsupported scheme: {0}", new Object[] { scheme });
	    throw new NoSuchSchemeException(msg);
	}
	return auth;
    }

    private HttpAuthenticator getSSLAuthentication(Realm r) {
	return new SSLAuthentication(r);
    }

    private void log(String message) {
	// Messages without a level are written at level 3.
	log(3,message);
    }

    private void log(int loglevel,String message) {
		// Messages are dropped when the service has no event log.
		if (service.getEventLog()!=null)
	    service.getEventLog().write(loglevel, message);
    }
}
