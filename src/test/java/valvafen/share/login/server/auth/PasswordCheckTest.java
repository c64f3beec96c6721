/*
 * Checks the password-file login checks: the Test command and UPAuthenticateUser. Before each test
 * a temporary file is written with two user:password lines, the second with a third field, and
 * password.file names it. The file is deleted after each test. Both tests also delete it midway,
 * to show that a missing file is reported as an error rather than as a wrong password.
 */
package valvafen.share.login.server.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

import valvafen.score.security.authentication.UPAuthenticateUser;
import valvafen.share.security.authentication.AuthenticateUserException;
import valvafen.testing.TestFixtures;

public class PasswordCheckTest {
    private File passwords;

    @Before
    public void writePasswordFile() throws Exception {
        passwords = File.createTempFile("passwords", "");
        TestFixtures.write(passwords, "alice:alice123\nbob:bob123:default\n");
        System.setProperty("password.file", passwords.getPath());
    }

    @After
    public void removePasswordFile() {
        passwords.delete();
    }

    /**
     * Runs Test.main and returns what it printed. Test here is this package's class, which is why
     * the JUnit annotation is written out in full.
     */
    private String test(String... args) throws Exception {
        return TestFixtures.output(() -> Test.main(args));
    }

    @org.junit.Test
    public void commandChecksPasswords() throws Exception {
        assertEquals("Password valid.", test("alice", "alice123"));
        // The third field after bob's password does not stop it from matching.
        assertEquals("Password valid.", test("bob", "bob123"));
        assertEquals("Password invalid.", test("alice", "wrong"));
        assertEquals("Password invalid.", test("nobody", "alice123"));
        // A single argument prints the usage line instead of a verdict.
        assertEquals("Usage java Test sunId password", test("alice"));
        passwords.delete();
        try {
            test("alice", "alice123");
            fail("service error not reported");
        } catch (Exception e) {
            // The failure must be thrown, not printed as a Password line.
            assertFalse(e.getMessage().startsWith("Password"));
        }
    }

    @org.junit.Test
    public void upAuthenticateUserValidatesConfiguredParameters() throws Exception {
        UPAuthenticateUser authenticate = new UPAuthenticateUser();
        Properties config = new Properties();
        // These name the request parameters that hold the user and the password, which is why
        // credentials fills login and secret.
        config.setProperty("uploginservlet.user.param", "login");
        config.setProperty("uploginservlet.password.param", "secret");
        authenticate.init(config);
        assertTrue(authenticate.validate(credentials("alice", "alice123")));
        assertTrue(authenticate.validate(credentials("bob", "bob123")));
        assertFalse(authenticate.validate(credentials("alice", "bob123")));
        passwords.delete();
        try {
            authenticate.validate(credentials("alice", "alice123"));
            fail("service error not reported");
        } catch (AuthenticateUserException e) {
        }
    }

    private static Properties credentials(String login, String secret) {
        Properties props = new Properties();
        props.setProperty("login", login);
        props.setProperty("secret", secret);
        return props;
    }
}
