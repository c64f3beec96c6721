package valvafen.score.security.jaws;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.util.FileGroupInfo;

import java.io.File;
import java.io.FileInputStream;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import valvafen.share.security.realm.GroupHandler;

/**
 * This class implements the GroupHandler interface.
 * See GroupHandler for details.
 *
 * Group configuration is done in two ways:
 * 1. Default Group - Named "allsun" and cannot be modified
 * 2. Configuration file, default name "groupimpls"
 * Format of configuration file :
 * GroupName = GroupClassName
 *
 */
public class GroupHandlerImpl implements GroupHandler {

    /**
     * Prepended to every exception message raised here, including those thrown by DefaultGroup.
     */
    private final static String EXCEPTION_PREFIX = "GroupHandlerImpl - ";
    /**
     * A reserved name. getGroup answers it with DefaultGroup before the groups file or
     * FileGroupInfo is consulted, while addGroup and removeGroup reject it.
     */
    private final static String DEFAULT_GROUP_NAME = "allsun";
    // Property Default Names
    public final static String GROUP_FILE_NAME_KEY = "itrealm.groups.filename";
    public final static String GROUP_FILE_NAME_DEFAULT = "groupimpls";
    public final static String CUSTOM_GROUP_CLEANUP_COUNT_KEY =
                                "itrealm.groups.custom.groupimpl.cleanup.count";
    /**
     * Used when the cleanup count property is absent or is not an integer.
     */
    private static final int CUSTOM_GROUP_CLEANUP_COUNT_DEFAULT = 5;

    // Fields filled in by the init() call
    private ITRealm realm;
    private FileGroupInfo groupInfo;
    /**
     * The path is built once in init. The file itself is reread on every call, so edits take
     * effect without a restart.
     */
    private String groupMatrixFilePath;
    // A hashtable to maintain custom group instances keyed by groupname
    private Hashtable customGroupImpls;
    // How many times getGroupNames was called before a cleanup of
    // customGroupImpls is performed to remove entries.
    private int customGroupImplCleanupCount = CUSTOM_GROUP_CLEANUP_COUNT_DEFAULT;
    // Fields associated with the clean up of customGroupImpls
    private int customGroupCleanupIteration;

    // Default group instantiated and kept by GroupHandlerImpl
    private DefaultGroup defaultGroup;

    /**
     * Default constructor
     */
    public GroupHandlerImpl() {
    }

    /**
     * Initializer method to be called by the instantiating class
     *
     */
    public void init(Realm theRealm, java.util.Properties props) {
        // The realm must be an ITRealm; any other Realm fails here with ClassCastException.
        realm = (ITRealm) theRealm;
        String groupFileName = props.getProperty(GROUP_FILE_NAME_KEY,
                                             GROUP_FILE_NAME_DEFAULT);

        // For example, a realm directory "/r/realm" with the default name gives
        // "/r/realm/groupimpls" on Unix.
        groupMatrixFilePath = new StringBuffer(
                    theRealm.getRealmDir().getPath())
                .append(File.separatorChar).append(groupFileName).toString();
        // FileGroupInfo to enable site to handle groups as static files
        groupInfo = new FileGroupInfo(theRealm);
        // Init the customGroupImpls
        customGroupImpls = new Hashtable();
        // Check if a customGroupImplCleanupCount has been specified
        String cleanup = props.getProperty(CUSTOM_GROUP_CLEANUP_COUNT_KEY);
        if (cleanup != null) {
            try {
                // Any integer is accepted. A value of 0 or below makes every getGroupNames call
                // run the cleanup, because the counter is at least 1 when it is compared.
                customGroupImplCleanupCount = Integer.parseInt(cleanup);
            } catch (NumberFormatException nfe) {
                // Just use the default if a bogus number was sent in the config
            }
        }
    }

    /**
     * Return an enumeration of the custom group names, the default group
     * name and the file based group names
     *
     * @exception BadRealmException is thrown if the group configuration file
     * cannot be read
     *
     * @return Enumeration
     */
    public synchronized Enumeration getGroupNames() throws BadRealmException {
        Enumeration names = null;
        Vector groups = new Vector();
        // Increment the cleanup iteration count
        customGroupCleanupIteration++;

        // Custom groups first
        // Use the Properties class to load the file enumerate the returned
        // groups
        java.util.Properties props = getGroupMatrix(groupMatrixFilePath);
        // A missing groups file gives null and adds no custom names, while a read failure
        // propagates as BadRealmException.
        if (props != null) {
            names = props.propertyNames();
            while (names.hasMoreElements()) {
                groups.addElement(names.nextElement());
            }
        }

        // If the cleanup iteration count has been reached
        if (customGroupCleanupIteration >=
            customGroupImplCleanupCount) {
            // The cleanup must run before the default and file group names are appended, so at
            // this point groups holds only the names from the groups file. Any cached instance
            // whose name has left the file is dropped. With the default count of 5, every fifth
            // call prunes.
            cleanupCustomGroupImpls(groups);
            // Reset the iteration count
            customGroupCleanupIteration = 0;
        } 
        // Default group
        groups.addElement(DEFAULT_GROUP_NAME);

        // Get the filegroups
        names = groupInfo.getGroupNames();
        // FileGroupInfo may return null, which adds nothing.
        while (names != null && names.hasMoreElements()) {
            groups.addElement(names.nextElement());
        }
        // Duplicates are kept, so a name present in both the groups file and FileGroupInfo is
        // listed twice.
        return groups.elements();
    }

    /**
     * Return a Group given its name.
     *
     * @exception NoSuchGroupException is thrown if thisHandler does not know
     * about the group requested.
     * @exception BadRealmException is thrown if the group configuration file
     * cannot be read or a custom group class cannot be instantiated.
     *
     * @param groupName
     * @return Group
     */
    public synchronized Group getGroup(String groupName) throws
                                            NoSuchGroupException,
                                            BadRealmException {
        Group group = null;

        // A null groupName throws NullPointerException here.
        if(groupName.equals(DEFAULT_GROUP_NAME)) {
            // Created on first use and reused afterwards; the synchronized method ensures only one
            // is ever made.
            if (defaultGroup == null) {
                // Create the default group for the first time
                defaultGroup = new DefaultGroup(DEFAULT_GROUP_NAME);
            }
            group = defaultGroup;
        } else {
            // Try our custom groups
            // The properties file needs to be loaded in everytime to reflect
            // any dynamic changes made to it since the last load by the
            // servlet engine
            java.util.Properties props = getGroupMatrix(groupMatrixFilePath);
            // When the groups file is absent, no cached entry is evicted here; only the periodic
            // cleanup removes it.
            if (props != null) {
                String className = null;
                // The groups file takes precedence. A name listed there is resolved to its
                // configured class and is never looked up in FileGroupInfo.
                if ((className = props.getProperty(groupName)) != null) {
                    // Instances are cached by name. If the class name for a cached group changes,
                    // the old instance is still returned until its entry is removed.
                    group = (Group) customGroupImpls.get(groupName);
                    if (group == null) {
                        // Create a new instance of the group impl
                        try {
                            // The class needs a public no-argument constructor and must implement
                            // Group. Any failure, including the ClassCastException from the cast,
                            // becomes BadRealmException.
                            Class groupClass = Class.forName(className);
                            group = (Group) groupClass.newInstance();
                        } catch (Exception e) {
                            throw new BadRealmException(EXCEPTION_PREFIX
                                                        + e.getMessage());
                         }
                         customGroupImpls.put(groupName, group);
                    }
                } else {
                    // Remove the entry for this groupName in
                    // customGroupImpls
                    customGroupImpls.remove(groupName);
                }
            }
            // Group is not a custom group
            if (group == null) {
                // Reached only for names not listed in the groups file, or when the file is
                // absent.
                group = groupInfo.getGroup(groupName);
            }
        }

        // A null result from either path becomes NoSuchGroupException.
        if (group == null) {
            throw new NoSuchGroupException(groupName);
        }

        return group;

    }

    /**
     * Add a Group to the group handler, given its name.
     *
     * @exception InUseException is thrown when there is already a group with
     * name groupName known to the group handler.
     * @exception BadRealmException is thrown if the Realm is somehow broker and
     * thisHandler cannot get enough info to answer the addGroup request, but
     * this shouldn't happen in this simple group handler
     *
     * @param groupName
     *
     * @return Group
     */
    public synchronized Group addGroup(String groupName) throws
                                            InUseException,
                                            BadRealmException {
        // Just bail if an attempt is made to add the default group
        if (groupName.equals(DEFAULT_GROUP_NAME)) {
            // This is an unchecked exception rather than InUseException, so callers that handle
            // only the declared exceptions will not catch it.
            throw new IllegalArgumentException(EXCEPTION_PREFIX + "Group: "
                                               + DEFAULT_GROUP_NAME
                                               + " already exists");
        }
        // Check if group already exists
        // The properties file needs to be loaded in everytime to reflect
        // any dynamic changes made to it since the last load by the
        // servlet engine
        java.util.Properties props = getGroupMatrix(groupMatrixFilePath);
        // Look for groupName in props
        if ((props != null) && (props.getProperty(groupName) != null)) {
            // Bail out - Group already exists
            throw new InUseException(groupName + " already exists!");
        }
        // Make a group if it does not already exist in custom groups
        // Go to FileGroupInfo for this
        Group group = groupInfo.makeGroup(groupName);
        // Only the groups file is checked above. A name already held by FileGroupInfo is passed to
        // makeGroup unchanged.
        return group;
    }

    /**
     * Remove the group named groupName from the group handler.
     *
     * @exception InUseException is thrown when there is still a group to be
     * deleted but thisHandler is somehow procluded from deleting it.
     * @exception NoSuchGroupException is thrown when there is no group named
     * groupName known to thisHandler
     * @exception BadRealmException is thrown if the Realm is really broker and
     * not even a delete can follow, but thisHandler cannot tell, because it
     * can't even tell if there is such a group, but this shouldn't happen in this
     * simple group handler
     *
     * @param groupName
     */
    public synchronized boolean removeGroup(String groupName) throws
                                            InUseException,
                                            NoSuchGroupException,
                                            BadRealmException {

        // Bail if trying to remove the default group
        if (groupName.equals(DEFAULT_GROUP_NAME)) {
            // Unchecked, like the rejection in addGroup.
            throw new IllegalArgumentException(EXCEPTION_PREFIX + "Group: "
                                               + DEFAULT_GROUP_NAME
                                               + " cannot be removed!");
        }
        // Bail out if trying to delete a custom group - there has to be a
        // specific way to tackle this
        // The properties file needs to be loaded in everytime to reflect
        // any dynamic changes made to it since the last load by the
        // servlet engine
        // First check for existence in property groups
        java.util.Properties props = getGroupMatrix(groupMatrixFilePath);
        // Names listed in the groups file are removed only by editing the file. A match raises
        // IllegalArgumentException, nothing is deleted, and the cached instance stays.
        if (props != null) {
            Enumeration names = props.propertyNames();
            // look for the groupName in names
            while (names != null && names.hasMoreElements()) {
                String propElement = (String) names.nextElement();
                if (propElement.equals(groupName)) {
                    // This is a custom group, handle appropiately!
                    throw new IllegalArgumentException(EXCEPTION_PREFIX +
                        "Cannot remove group from " + groupMatrixFilePath +
                        " ;edit file directly!");
                }
            }
        }

        // Proceed with the File based delete for any group
        // Let the FileGroupInfo get the group first and then delete it
        return groupInfo.deleteGroup(groupName);
    }

    /*
     * Return the Properties instance initialized from the file specified at
     * <code>filePath</code> or null if even the file could not be found
     *
     * @param filePath
     * @exception BadRealmException if an error occurs when reading the config
     * file
     * @return Properties
     */
    private Properties getGroupMatrix(String filePath)
                                        throws BadRealmException {
        // Returns null, not an empty Properties, when the file does not exist; every caller tests
        // for null.
        Properties props = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                props = new Properties();
                FileInputStream fis = new FileInputStream(file);
                try {
                    // Parsed by Properties.load as ISO 8859-1 key=value lines, each mapping a group
                    // name to a Group class name.
                    props.load(fis);
                } finally {
                    fis.close();
                }
            }
            return props;
        } catch (Exception e) {
            // Any failure while opening or parsing is rethrown as BadRealmException carrying only
            // the message.
            throw new BadRealmException(EXCEPTION_PREFIX + e.getMessage());
        }
    }

    /*
     * Cleanup any classes of old groups that have been deleted from the
     * groupMatrix file by them being absent from the passed in uptodate
     * List of groups
     *
     * @param groups
     *
     * @return void
     */
    private void cleanupCustomGroupImpls(Vector myGroups) {
        // Entries are removed while their keys are being walked. The key Enumeration of Hashtable
        // is not fail-fast, so this does not throw ConcurrentModificationException.
        Enumeration keys = customGroupImpls.keys();
        while (keys.hasMoreElements()) {
            String group = (String) keys.nextElement();
            // Vector.contains uses equals, so names must match exactly, including case.
            if (!myGroups.contains(group)) {
                customGroupImpls.remove(group);
            }
        }
    }

    /**
     * Handle the default groups group in the installation - This is the allsun
     * group. Users are implicitly members of this group if they have logged in
     * to authenticate to the realm. No one can be explicitly added to this
     * group.
     */
    private class DefaultGroup implements Group {
        private String name;
        private Enumeration emptyEnumeration;

        public DefaultGroup(String name) {
            // One shared enumeration with no elements, returned by every members() call.
            emptyEnumeration = (new Vector()).elements();
            this.name = name;
        }

        /**
         * Get the name of this Group instance.
         *
         * @return the name of this group.
         */
        public String getName() {
            return name;
        }

        /**
         * Members cannot be added to the default group; always throws an
         * IllegalArgumentException.
         *
         * @param user Principal - the principal to add to this group.
         */
        public boolean addMember(Principal user) {
            throw new IllegalArgumentException(EXCEPTION_PREFIX
                                           + "Cannot add users to the "
                                           + DEFAULT_GROUP_NAME + " group!");
        }

        /**
         * Members cannot be removed from the default group; always throws an
         * IllegalArgumentException.
         *
         * @param user Principal the principal to remove from this group.
         */
        public boolean removeMember(Principal user) {
            throw new IllegalArgumentException(EXCEPTION_PREFIX
                                           + "Cannot remove users from the "
                                           + DEFAULT_GROUP_NAME + " group!");
        }

        /**
         * Test a Principal for group membership. The principal must not be a
         * group and must not be an unauthenticated principal ("*") to be
         * considered a member; as such, only those users that have
         * logged in to the realm are deemed to be members by definition of
         * this group.
         *
         * @return true if the principal is a member of this group,
         *         false otherwise.
         */
        public boolean isMember(Principal user) {
            boolean isMember = false;
            if (!(user instanceof Group)) {
                // Groups and null are never members. Any other principal is a member unless its
                // name is "*".
                isMember = (user != null) && !(user.getName().equals("*"));
            }
            return isMember;
        }

        /**
         * The default group has no explicit members.
         *
         * @return an empty enumeration.
         */
        public Enumeration members() {
            return emptyEnumeration;
        }

        /**
         * Returns a String representation of this Group.
         *
         * @return the name of this group.
         */
        public String toString() {
            return name;
        }

        /**
         * Compare the specified object with this one to determine equality.
         * Only the group name is used in determining equality.
         *
         * @return true if g.toString().equals(this.toString()), false otherwise
         */
        public boolean equals(Group g) {
            return name.equals(g.toString());
        }

        /**
         * Get the hashcode of this Group instance.
         *
         * @return the hashcode.
         */
        public int hashCode() {
            // Derived from the name alone, matching the name-based equality above.
            return name.hashCode();
        }
    }
}
