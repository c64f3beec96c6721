/*
 * Exercises the ITRealm loaded from the shipped realms/ITRealm folder: its users, default ACL
 * owner and settings, a configurable bouncer class, its kinds of groups, and groups and ACLs kept
 * as files. The realm is loaded once for the class and shared by all tests. A test that adds a
 * group or ACL therefore removes it again before it ends. Realm.get is expected to return the same
 * instance for a name.
 */
package valvafen.score.security.jaws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.server.http.security.CookieAuthentication;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.util.HostImpl;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import valvafen.testing.TestFixtures;

public class ITRealmTest {
    private static File realmDir;
    private static ITRealm realm;

    @BeforeClass
    public static void loadShippedRealm() throws Exception {
        // The setting is appended before the realm is first loaded, so its ${server.root} and ${/}
        // can be checked expanded below.
        File root = TestFixtures.copyServerRoot(TestFixtures.freePort(), TestFixtures.freePort());
        realmDir = new File(root, "realms/ITRealm");
        TestFixtures.append(new File(realmDir, "realm.properties"), "\nsite.logs=${server.root}${/}logs\n");
        realm = (ITRealm) Realm.get("ITRealm");
    }

    /** A bouncer that is no BouncerImpl; it knows nobody. */
    public static class NobodyBouncer implements Bouncer {
        /**
         * Ignores its configuration; only its class matters to the test.
         */
        public void init(Realm realm, Properties configProps) {
        }

        /**
         * Never yields a principal and never writes a response.
         */
        public Principal getPrincipalAndRespondIfNull(HttpServletRequest request, HttpServletResponse response) {
            return null;
        }
    }

    /**
     * Copies an enumeration into a list so it can be compared by toString or by containment.
     */
    private static List names(java.util.Enumeration e) {
        return Collections.list(e);
    }

    @Test
    public void usersFileDefaultOwnerAndProperties() throws Exception {
        assertSame(realm, Realm.get("ITRealm"));
        // The exact order of the user names is part of the check.
        assertEquals(names(realm.getUserNames()).toString(), "[admin, alice, bob, carol]");
        assertEquals("alice", realm.getUser("alice").getName());
        try {
            realm.getUser("zed");
            fail("unknown user found");
        } catch (NoSuchUserException e) {
        }
        assertEquals("admin", realm.getDefaultAclOwner().getName());
        // The appended site.logs comes back expanded: ${server.root} to the system property and
        // ${/} to the file separator.
        assertEquals(System.getProperty("server.root") + File.separator + "logs", realm.getProperty("site.logs"));
    }

    @Test
    public void anyConfiguredBouncerClassIsUsed() throws Exception {
        // A second realm, Nobody, is built from the shipped settings with BouncerImpl swapped for
        // NobodyBouncer. The nested class is named by its binary name with $.
        File dir = new File(realmDir.getParentFile(), "Nobody");
        TestFixtures.write(new File(dir, "realm.properties"), new String(Files.readAllBytes(
            new File(realmDir, "realm.properties").toPath()), "ISO-8859-1")
            .replace("jaws.BouncerImpl", "jaws.ITRealmTest$NobodyBouncer"));
        ITRealm nobody = (ITRealm) Realm.get("Nobody");
        assertTrue(nobody.getBouncer() instanceof NobodyBouncer);
        // Building a CookieAuthentication on that realm must not throw.
        new CookieAuthentication(nobody);
    }

    @Test
    public void groupKindsAndMembership() throws Exception {
        List groups = names(realm.getGroupNames());
        assertTrue(groups.toString(), groups.containsAll(java.util.Arrays.asList("engineering", "allsun", "staff")));
        Group allsun = realm.getGroup("allsun");
        assertTrue(allsun.isMember(realm.getUser("carol")));
        // allsun admits the user carol, but neither a host principal nor the group itself.
        assertFalse(allsun.isMember(new HostImpl("*")));
        assertFalse(allsun.isMember(allsun));
        assertTrue(realm.getGroup("staff").isMember(realm.getUser("alice")));
        assertFalse(realm.getGroup("staff").isMember(realm.getUser("carol")));
        assertEquals("engineering", realm.getGroup("engineering").getName());
        // EngineeringGroup admits only a User whose department attribute is engineering. The
        // principal returned here for alice is not admitted.
        assertFalse(realm.getGroup("engineering").isMember(realm.getUser("alice")));
        try {
            realm.getGroup("nosuch");
            fail("unknown group found");
        } catch (NoSuchGroupException e) {
        }
    }

    @Test
    public void fileGroupsAreAddedAndRemovedButNotDefaultOrCustomOnes() throws Exception {
        // A file group is written as NAME.group in the realm folder and is listed at once.
        realm.addGroup("ops");
        assertTrue(new File(realmDir, "ops.group").exists());
        assertTrue(names(realm.getGroupNames()).contains("ops"));
        try {
            realm.addGroup("ops");
            fail("group added twice");
        } catch (InUseException e) {
        }
        // Removing returns true and deletes the file. A second removal throws
        // NoSuchGroupException.
        assertTrue(realm.removeGroup("ops"));
        assertFalse(new File(realmDir, "ops.group").exists());
        try {
            realm.removeGroup("ops");
            fail("missing group removed");
        } catch (NoSuchGroupException e) {
        }
        // engineering is a custom group, so its name counts as taken.
        try {
            realm.addGroup("engineering");
            fail("custom group added");
        } catch (InUseException e) {
        }
        // Neither allsun nor the custom group can be removed, and adding allsun fails the same
        // way.
        for (String name : new String[] { "allsun", "engineering" }) {
            try {
                realm.removeGroup(name);
                fail(name + " removed");
            } catch (IllegalArgumentException e) {
            }
        }
        try {
            realm.addGroup("allsun");
            fail("allsun added");
        } catch (IllegalArgumentException e) {
        }
        // The groupimpls file is still present after the refused changes.
        assertTrue(new File(realmDir, "groupimpls").exists());
    }

    @Test
    public void aclsAreFiles() throws Exception {
        assertTrue(names(realm.getAclNames()).containsAll(java.util.Arrays.asList("default", "staff", "localhost")));
        Principal carol = realm.getUser("carol");
        // getAcl with no name gives the default ACL, which lets carol GET; the staff ACL does not.
        assertTrue(realm.getAcl().checkPermission(carol, new com.sun.server.security.acl.PermissionImpl("GET")));
        assertFalse(realm.getAcl("staff").checkPermission(carol, new com.sun.server.security.acl.PermissionImpl("GET")));
        // An ACL added with the default owner becomes NAME.acl and starts with no entries.
        // Removing it deletes the file, and later lookups throw NoSuchAclException.
        realm.addAcl("temp", realm.getDefaultAclOwner());
        assertTrue(new File(realmDir, "temp.acl").exists());
        assertFalse(realm.getAcl("temp").entries().hasMoreElements());
        realm.removeAcl("temp");
        assertFalse(new File(realmDir, "temp.acl").exists());
        try {
            realm.getAcl("temp");
            fail("removed ACL found");
        } catch (NoSuchAclException e) {
        }
    }
}
