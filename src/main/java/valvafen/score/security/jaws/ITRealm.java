package valvafen.score.security.jaws;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.sun.server.realm.util.FileAclInfo;

import java.io.File;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import valvafen.score.security.util.PropExpander;
import valvafen.share.log.Logger;
import valvafen.share.security.realm.GroupHandler;
import valvafen.share.security.realm.UserHandler;
import valvafen.share.server.util.ServerInfo;
import valvafen.share.servlet.http.InvalidateSessionIfUnbound;

/**
 * Users and groups go to handlers whose class names come from the realm properties. ACLs are
 * stored in files through FileAclInfo. The user resolved for a request is cached in the HTTP
 * session under SESSION_KEY.
 */
public final class ITRealm extends com.sun.server.realm.Realm {

    private final static String PREFIX_LOG = "ITRealm - ";
    private final static String EXCEPTION_PREFIX = "ITRealm - ";
    private final static String ADMIN_USER_NAME = "admin";

    // The key used to hold the current user in the session
    public final static String SESSION_KEY = "user";
    // classes to instantiate keys
    public final static String USER_HANDLER_CLASSNAME_KEY = 
                                                "itrealm.userhandler.class";
    public final static String GROUP_HANDLER_CLASSNAME_KEY =
                                                "itrealm.grouphandler.class";
    public final static String BOUNCER_CLASSNAME_KEY = 
                                                "itrealm.bouncer.class";
    /**
     * Names the users file inside the realm directory; when the property is absent it is "users".
     */
    public final static String USER_FILENAME_KEY = "itrealm.users.filename";


    /**
     * Wraps a User and is stored in the session under the "user" key.
     * Equality, hashCode and the User methods are forwarded to the wrapped
     * user. If the same RealmUser is bound more than once, the session it
     * is bound to is invalidated.
     */
    public static class RealmUser extends InvalidateSessionIfUnbound 
                                    implements User {

        private User user;
        /**
         * Only RealmUsers carrying the exact key object of the ITRealm that created them are
         * accepted by that realm.
         */
        private Object ownerKey;
        /**
         * Counts valueBound calls on this instance; see valueBound.
         */
        private int bindCount;
        private ITRealm realm;

        // standard methods for Object
        public boolean equals(Object x) {
            // Equality is whatever the wrapped user's equals says.
            return user.equals(x);
        }
        public String getName() {
            return user.getName();
        }

        public int hashCode() {
            return user.hashCode();
        }

        public String toString() {
            return user.toString();
        }

        // And forward all the User method calls to the embedded User object
        RealmUser(ITRealm realm, Object ownerKey, User user) {
            this.realm = realm;
            this.ownerKey = ownerKey;
            this.user = user;
        }

        public boolean verifyOwnerKey(Object ownerKey) {
            // This is a reference comparison, not equals, so a RealmUser made by a different
            // ITRealm instance never matches.
            if (this.ownerKey != ownerKey)
                return false;
            return true;
        }

        // just forward the calls without additional logic
        public Object getAttribute(java.lang.String name) { 
            return user.getAttribute(name); 
        }
        public java.util.Enumeration getAttributeNames() {
            return user.getAttributeNames();
        }

        public com.sun.server.realm.Realm getRealm( ) {
            return user.getRealm();
        }
        public boolean isAuthenticationEnabled( ) {
            return user.isAuthenticationEnabled();
        }

        /**
         * A clone would start with its own bind count of zero, and so could be bound to a second
         * session without tripping the check in valueBound.
         */
        protected final Object clone() throws CloneNotSupportedException {
          // Cloning the RealmUser is not allowed. Cloning enables RealmUsers
          // to be bound to more than one session.
          throw new CloneNotSupportedException("Not allowed to Clone RealmUser");
        }

      public void valueBound(HttpSessionBindingEvent event)
      {
        // The first bind is allowed. Any later bind of the same instance invalidates the session
        // that is receiving it, so one wrapper cannot serve two sessions.
        if (++bindCount > 1) {
          HttpSession session = event.getSession();
          if (session != null)
            session.invalidate();
        }
      }
    }

    // Instance specific fields
    private String userHandlerClassName = 
                "valvafen.score.security.jaws.LDAPUserHandler";
    private String groupHandlerClassName =
                "valvafen.score.security.jaws.GroupHandlerImpl";
    private String bouncerClassName =
                "valvafen.score.security.jaws.BouncerImpl";
    private String userFileName = "users";
    private Bouncer bouncer;
    private UserHandler userHandler;
    private GroupHandler groupHandler;
    private FileUserInfo fileInfo;
    private FileAclInfo aclInfo;
    private User defaultAclOwner;
    private Properties props;
    private Logger logger;


    /**
     * A private token for each realm instance. A RealmUser found in a session counts as this
     * realm's only if it carries this token.
     */
    private final Object OwnerKey = new Object();

    /**
     * called to initialize the realm/
     */
    public void init (Properties props) throws BadRealmException, NoSuchRealmException {
        super.init(props);
        // keep a reference to props for later use
        this.props = props;

        try {

            // Each class name and the user file name keep their field default when the property is
            // absent.
            userHandlerClassName = props.getProperty(USER_HANDLER_CLASSNAME_KEY, 
                                         userHandlerClassName);
            groupHandlerClassName   = props.getProperty(GROUP_HANDLER_CLASSNAME_KEY, 
                                         groupHandlerClassName);
            bouncerClassName   = props.getProperty(BOUNCER_CLASSNAME_KEY, 
                                         bouncerClassName);
            userFileName   = props.getProperty(USER_FILENAME_KEY, userFileName);

            // Create the user and group handlers
            userHandler = (UserHandler)
                Class.forName(userHandlerClassName).newInstance();
            // Handlers are loaded by name and need public no-argument constructors. A load failure
            // or a failed cast lands in the catch below.
            groupHandler = (GroupHandler)
                Class.forName(groupHandlerClassName).newInstance();
            bouncer = (Bouncer)
                Class.forName(bouncerClassName).newInstance();

            fileInfo = new FileUserInfo (getRealmDir().getPath() +
                    File.separatorChar + 
                    userFileName);

            aclInfo = new FileAclInfo (this);
            // initialize the user, group, and bouncer handlers
            bouncer.init(this, props);
            // The group handler's init casts the realm back to ITRealm. All three handlers are
            // handed the same props.
            userHandler.init(this, props);
            groupHandler.init(this, props);

        } catch (Exception e) {
            // Whichever step failed, every handler and info object is reset to null before the
            // error is rethrown as BadRealmException.
            userHandler = null;
            groupHandler = null;
            bouncer = null;
            fileInfo = null;
            aclInfo = null;
            String msg = "ITRealm -  failed to initialize, " + 
                         " Exception: " + e.getMessage();
            throw new BadRealmException(EXCEPTION_PREFIX + msg);
        }

        // returns the SunServer instance 
        ServerInfo si = ServerInfo.getServerInfo ();

        // Defaults are "webpageservice" for the service and "itrealm" for the log.
        String serviceName = props.
                getProperty(BouncerImpl.BOUNCER_SERVICE_NAME_KEY,
                        BouncerImpl.BOUNCER_SERVICE_NAME_DEFAULT);
        String logName = props.
                getProperty(BouncerImpl.BOUNCER_LOG_NAME_KEY,
                        BouncerImpl.BOUNCER_LOG_NAME_DEFAULT);

        // the Logger instance that's there is user for all
        // the ITRealm logging
        logger = si.getServiceLogger(serviceName, logName);

        try {
          // If the first write fails, initialization is aborted with an unchecked exception
          // instead of BadRealmException.
          logger.write (1, PREFIX_LOG + "initializing");
        } catch (Exception e) {
          throw new RuntimeException(PREFIX_LOG + "logger failed to start");
        }
        // logs the initialization complete message at debug level 1
        logger.write (1, PREFIX_LOG + "initialized");
    }

    /**
     * Method that returns a reference to the Bouncer object (not
     * the Bouncer interface. To be used by clients that have access
     * to the ITRealm reference
     */
    public Bouncer getBouncer() {
        return bouncer;
    }

    public String getProperty(String property) {
        // Reads from the props given to init, so calling this before init throws
        // NullPointerException.
        String propertyValue = props.getProperty(property);
        return PropExpander.expand(propertyValue);
    }

    /**
     * Getting the User
     */
    public java.security.Principal getUser (HttpSession session, 
         java.security.Principal userPrincipal) throws BadRealmException {

         User user = null;
         // get the user from the session
         RealmUser realmUser = (RealmUser) session.
                                getValue(ITRealm.SESSION_KEY);
         // If the user exists in the session return it
         if (realmUser != null && 
                realmUser.verifyOwnerKey(OwnerKey)) {
             return realmUser;
         }
         // Otherwise proceed to create a realmuser and 
         // return that
         try {
            // The lookup uses only the principal's name; the session plays no part in it.
            user = userHandler.getUser(userPrincipal.getName());
         } catch(BadRealmException bre) {
             logger.write (1, PREFIX_LOG +
                                   " Exception: " + bre.getMessage());
             throw bre;
         }

         if (logger.getLevel() >= 2) {
             logger.write (2, PREFIX_LOG + 
                           "creating new RealmUser in session for " +
                           userPrincipal.getName());
         }

        // A null result from the user handler is reported as the LDAP service being unreachable.
        if (user == null) {
            String msg = "LDAP Service not accessible!";
            logger.write(1, PREFIX_LOG + msg);
            throw new BadRealmException(msg);
        }

        realmUser = new RealmUser(this, OwnerKey, user); 
        // This is the wrapper's first bind, so bindCount becomes 1; binding the same instance
        // anywhere again would invalidate that session.
        session.putValue(ITRealm.SESSION_KEY, realmUser);
        
        return realmUser;
    }



    /**
     * getAcl
     */
    public Acl getAcl ( )
        throws BadRealmException {

        return aclInfo.getAcl();
    }

    public Acl getAcl (String aclName)
        throws NoSuchAclException, BadRealmException {

        return aclInfo.getAcl(aclName);
    }

    /**
     * addAcl
     */
    public Acl addAcl (String aclName, Principal owner)
        throws BadRealmException {

        return aclInfo.makeAcl(aclName, owner);
    }

    /**
     * removeAcl
     */
    public void removeAcl (String aclName)
        throws NoSuchAclException, BadRealmException {

        aclInfo.deleteAcl(aclName);
    }

    /**
     * getAclNames
     */
    public Enumeration getAclNames ( )
        throws BadRealmException {

        return aclInfo.getAclNames();
    }

    /**
     * getDefaultAclOwner
     */
    public Principal getDefaultAclOwner ( )
        throws BadRealmException {

        // Built on first request and then reused.
        if (defaultAclOwner == null)
            defaultAclOwner = new FileUser (this, ADMIN_USER_NAME);

        return defaultAclOwner;
    }

    /**
     * getUserNames
     */
    public Enumeration getUserNames ()
        throws BadRealmException {

        return fileInfo.getUsers();
    }

    /**
     * getUser
     */
    public User getUser (String name)
        throws NoSuchUserException, BadRealmException {

        User user = null;

        // Only names in the users file resolve here; the configured user handler is not consulted.
        if (fileInfo.exists(name))
            {
            user = new FileUser (this, name);
            }
        else
            {
            // user did not exist!
            throw new NoSuchUserException("User does not exist, name" + 
                                           name);
            }

        return user;
    }

    /**
     * deleteUser
     */
    public void deleteUser (String name)
        throws InUseException, BadRealmException, NoSuchUserException {

            // Always throws; none of the declared exceptions is ever raised.
            throw new IllegalArgumentException(EXCEPTION_PREFIX + 
                                "deleteUser() is not supported");
    }

    /**
     * getGroupNames
     */
    public Enumeration getGroupNames ()
        throws BadRealmException {
        // All group operations pass straight through to the configured GroupHandler.
        return groupHandler.getGroupNames();
    }


    /**
     * getGroup
     */
    public Group getGroup (String name)
        throws NoSuchGroupException, BadRealmException {
        return groupHandler.getGroup(name);
    }

    /**
     * addGroup
     */
    public Group addGroup (String name)
        throws InUseException, BadRealmException {
        return groupHandler.addGroup(name);
    }

    /**
     * removeGroup
     */
    public boolean removeGroup (String name)
        throws InUseException, BadRealmException, NoSuchGroupException {
        return groupHandler.removeGroup(name);
    }
}
