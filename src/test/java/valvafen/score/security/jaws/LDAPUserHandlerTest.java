/*
 * Tests LDAPUserHandler against an in-memory directory started on the free port handed to the
 * copied server root. Each lookup builds a fresh handler from a new copy of realm.properties, so a
 * test can change one setting without affecting the file or the other tests. Covered: how
 * directory values map onto user attributes, configuration errors, trying several servers in turn,
 * refusing names that are not one user, and the realm keeping its user in the session.
 */
package valvafen.score.security.jaws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.FileInputStream;
import java.security.Principal;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvafen.testing.TestFixtures;

public class LDAPUserHandlerTest {
    private static int ldapPort;
    private static File root;
    private static InMemoryDirectoryServer directory;
    private static ITRealm realm;

    @BeforeClass
    public static void startDirectory() throws Exception {
        ldapPort = TestFixtures.freePort();
        root = TestFixtures.copyServerRoot(TestFixtures.freePort(), ldapPort);
        // The directory listens on the same port given to copyServerRoot.
        directory = TestFixtures.startDirectory(ldapPort);
        realm = (ITRealm) Realm.get("ITRealm");
    }

    @AfterClass
    public static void stopDirectory() {
        // true also closes connections that are still open.
        directory.shutDown(true);
    }

    /**
     * Reads the settings afresh on each call, so callers can change their copy freely.
     */
    private static Properties realmProperties() throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(root, "realms/ITRealm/realm.properties"))) {
            props.load(in);
        }
        return props;
    }

    /**
     * init must come before getUser; the handler takes its server and mapping settings from props.
     */
    private static User lookUp(Properties props, String name) throws Exception {
        LDAPUserHandler handler = new LDAPUserHandler();
        handler.init(realm, props);
        return handler.getUser(name);
    }

    /**
     * A user that cannot be found surfaces as BadRealmException.
     */
    private static void assertNotFound(Properties props, String name) throws Exception {
        try {
            lookUp(props, name);
            fail(name + " found");
        } catch (BadRealmException e) {
        }
    }

    @Test
    public void defaultMappingRenamesAndSplitsAttributes() throws Exception {
        // The shipped mapping renames attributes and fills several from one entry. commonName Bob
        // Baker comes with firstName Bob and lastName Baker. host ws2 comes with hostDomain eng,
        // and mailServer mail2 with mailDomain corp.
        User bob = lookUp(realmProperties(), "bob");
        assertEquals("bob", bob.getName());
        assertSame(realm, bob.getRealm());
        assertEquals("1002", bob.getAttribute("ID"));
        assertEquals("Bob", bob.getAttribute("firstName"));
        assertEquals("Bob Baker", bob.getAttribute("commonName"));
        assertEquals("Baker", bob.getAttribute("lastName"));
        assertEquals("engineering", bob.getAttribute("department"));
        assertEquals("ws2", bob.getAttribute("host"));
        assertEquals("eng", bob.getAttribute("hostDomain"));
        assertEquals("mail2", bob.getAttribute("mailServer"));
        assertEquals("corp", bob.getAttribute("mailDomain"));
        assertEquals("bob@eng", bob.getAttribute("eMail"));
        // carol's entry yields no eMail, so the attribute is null.
        assertNull(lookUp(realmProperties(), "carol").getAttribute("eMail"));
    }

    @Test
    public void customMappingUsesConfiguredNamesOnly() throws Exception {
        Properties props = realmProperties();
        // Custom mapping keeps only the attributes named by ldap.massage.attribute.name.X keys.
        // Here givenName becomes Name and nothing else is mapped.
        props.setProperty("ldap.attributes.mapping", "Custom");
        props.setProperty("ldap.massage.attribute.name.Name", "givenName");
        User bob = lookUp(props, "bob");
        assertEquals("[Name]", Collections.list(bob.getAttributeNames()).toString());
        assertEquals("Bob", bob.getAttribute("Name"));
    }

    @Test
    public void configurationErrors() throws Exception {
        Properties props = realmProperties();
        // An unknown mapping name and a missing ldap.provider.url both throw
        // IllegalArgumentException during lookUp.
        props.setProperty("ldap.attributes.mapping", "Other");
        try {
            lookUp(props, "bob");
            fail("invalid mapping accepted");
        } catch (IllegalArgumentException e) {
        }
        props = realmProperties();
        props.remove("ldap.provider.url");
        try {
            lookUp(props, "bob");
            fail("no server accepted");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void serversAreTriedInOrderAndMissingUsersRefused() throws Exception {
        Properties props = realmProperties();
        // No server listens on this free port, so connecting to it fails. Listing it first,
        // separated by a space, shows that the next URL is tried.
        String down = "ldap://localhost:" + TestFixtures.freePort();
        props.setProperty("ldap.provider.url", down + " ldap://localhost:" + ldapPort);
        assertEquals("Bob Baker", lookUp(props, "bob").getAttribute("commonName"));
        // An unknown name, a bare wildcard, a prefix wildcard and a name carrying a filter
        // fragment must all be refused rather than matched.
        assertNotFound(props, "zed");
        assertNotFound(props, "*");
        assertNotFound(props, "b*");
        assertNotFound(props, "bob)(uid=*");
        // With only the failing server listed, even bob is not found.
        props.setProperty("ldap.provider.url", down);
        assertNotFound(props, "bob");
    }

    @Test
    public void realmUserIsKeptInTheSession() throws Exception {
        HttpSession session = TestFixtures.session();
        Principal login = realm.getUser("bob");
        // The first call stores the realm user in the session under user, and the second call
        // returns that same object.
        Principal user = realm.getUser(session, login);
        assertSame(user, session.getValue("user"));
        assertSame(user, realm.getUser(session, login));
        assertEquals("bob", user.getName());
        // The session user is the directory user: engineering admits bob by department and staff
        // does not. The staff ACL still grants him POST.
        assertTrue(realm.getGroup("engineering").isMember(user));
        assertFalse(realm.getGroup("staff").isMember(user));
        assertTrue(realm.getAcl("staff").checkPermission(user, new com.sun.server.security.acl.PermissionImpl("POST")));
    }
}
