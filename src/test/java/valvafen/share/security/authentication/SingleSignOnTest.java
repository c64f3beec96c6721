/*
 * Runs the webpageservice HttpService from a copied server root, with the in-memory directory and
 * a password file, and drives it over HTTP with a small cookie-keeping client. Setup adds
 * servlets, protections, ACL files, a Plain realm and two altered copies of ITRealm. One copy has
 * login=true changed to false; the other has its login URL on a port with no server. The tests
 * follow the login round trip from a guarded page through the form and back, and check error
 * pages, status codes and access rules. One server and one directory serve all tests.
 */
package valvafen.share.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.server.http.HttpService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvafen.testing.TestFixtures;

/**
 * The shipped service run by the host stand-in, with the directory, driven as a browser would.
 */
public class SingleSignOnTest {
    private static String base;
    private static File root;
    private static InMemoryDirectoryServer directory;
    private static Server server;

    /** A client with a cookie jar that follows no redirects. */
    static class Browser {
        /**
         * Keyed by cookie name, each value holding name=value as sent. A later Set-Cookie with the
         * same name replaces the earlier one.
         */
        Map<String, String> cookies = new LinkedHashMap<>();
        /**
         * status, location and body describe only the last request; each request overwrites them.
         */
        int status;
        String location;
        String body;

        Browser request(String method, String url, String form) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so tests can check the status and Location of each hop.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            if (!cookies.isEmpty()) {
                // All kept cookies go out in one Cookie header, separated by semicolons.
                conn.setRequestProperty("Cookie", String.join("; ", cookies.values()));
            }
            // The form is written as ISO-8859-1 bytes before getResponseCode, which sends the
            // request.
            if (form != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("ISO-8859-1"));
                }
            }
            status = conn.getResponseCode();
            location = conn.getHeaderField("Location");
            List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
                // Only the part before the first ; is kept, dropping attributes such as Path; the
                // cookie's name is the text before its first =.
                String cookie = setCookies.get(i).split(";")[0];
                cookies.put(cookie.split("=")[0], cookie);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // For 400 and above the body is in the error stream. Either stream may be null, and
            // then the body stays empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            for (int b; in != null && (b = in.read()) != -1; ) {
                bytes.write(b);
            }
            // ISO-8859-1 maps each byte to one character.
            body = bytes.toString("ISO-8859-1");
            return this;
        }

        Browser get(String path) throws Exception {
            // Absolute URLs, as taken from Location headers, are used as given; paths are put
            // after base.
            return request("GET", path.startsWith("http") ? path : base + path, null);
        }

        Browser post(String path, String form) throws Exception {
            return request("POST", base + path, form);
        }

        /** Goes to the page, is sent through the login service to its form, and posts it. */
        Browser logIn(String path, String user, String password) throws Exception {
            get(path);
            // The guarded page redirects to the login service with URL set to the encoded page
            // address and an ID parameter. Only the part up to &ID= is compared, since the test
            // does not fix the ID value.
            assertEquals(base + "/login?URL=" + URLEncoder.encode(base + path, "UTF-8") + "&ID=",
                         location.substring(0, location.indexOf("&ID=") + 4));
            get(location);
            // The login service then sends the browser to its form page, which must post back to
            // /login.
            assertEquals(base + "/login/login.html", location);
            assertTrue(get(location).body.contains("<form method=\"post\" action=\"/login\">"));
            // Posting the credentials is the last hop; callers check where it redirects.
            return post("/login", "user=" + user + "&password=" + password);
        }

        void assertRedirect(String path) {
            // The body goes into the failure message when the status is not 302.
            assertEquals(body, 302, status);
            assertEquals(base + path, location);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The first port serves HTTP and goes into base; the second is for the directory.
        int httpPort = TestFixtures.freePort();
        int ldapPort = TestFixtures.freePort();
        base = "http://localhost:" + httpPort;
        root = TestFixtures.copyServerRoot(httpPort, ldapPort);
        // Three accounts. carol can log in, but the staff ACL refuses her in loginServiceErrors.
        TestFixtures.write(new File(root, "passwords"), "alice:alice123\nbob:bob123:default\ncarol:carol123\n");
        System.setProperty("password.file", new File(root, "passwords").getPath());
        // who2 and who3 are added as servlets. uploginservlet logs up to level 3, because Logger
        // writes a message only when its level is at most the log's level.
        TestFixtures.append(new File(root, "webpageservice.properties"),
            "\nservlet.who2.code=valvafen.site.WhoAmIServlet\nservlet.who3.code=valvafen.testing.OpenWhoAmIServlet\n"
            + "log.uploginservlet.level=3\n");
        // open is for everyone and far for one host. basic uses the Basic scheme on the Plain
        // realm, and nologin the NoLogin copy. Servlets of class WhoAmIServlet need staff.
        TestFixtures.append(new File(root, "webpageservice.acl.properties"),
            "\nopen=Cookie:ITRealm:everyone\nfar=Cookie:ITRealm:far\nbasic=Basic:Plain:users\nnologin=Cookie:NoLogin:default\n"
            + "Servlet.valvafen.site.WhoAmIServlet=Cookie:ITRealm:staff\n");
        // everyone lets any principal GET; far lets only the host elsewhere.invalid GET.
        TestFixtures.write(new File(root, "realms/ITRealm/everyone.acl"), "all * GET\n");
        TestFixtures.write(new File(root, "realms/ITRealm/far.acl"), "host elsewhere.invalid GET\n");
        // Plain names its own realm class, and its one ACL, users, lets alice GET.
        TestFixtures.write(new File(root, "realms/Plain/realm.properties"), "realm.class=valvafen.testing.PlainRealm\n");
        TestFixtures.write(new File(root, "realms/Plain/users.acl"), "user alice GET\n");
        // NoLogin has login=true set to false. FarLogin's login URL moves to a free port with no
        // server, and farlogin is protected by it.
        copyRealm("NoLogin", "login=true", "login=false");
        copyRealm("FarLogin", base + "/login", "http://localhost:" + TestFixtures.freePort() + "/login");
        TestFixtures.append(new File(root, "webpageservice.acl.properties"), "\nfarlogin=Cookie:FarLogin:default\n");
        // Each folder gets an index.html whose text is the folder name, so an allowed GET has a
        // page to return.
        for (String folder : new String[] { "open", "far", "basic", "nologin", "farlogin" }) {
            TestFixtures.write(new File(root, "docs/" + folder + "/index.html"), folder);
        }
        // The directory is listening before the service starts.
        directory = TestFixtures.startDirectory(ldapPort);
        server = new HttpService("webpageservice").start();
    }

    /** A copy of the shipped realm under another name, with one setting changed. */
    private static void copyRealm(String name, String setting, String changed) throws Exception {
        // Only default.acl and the edited realm.properties are copied, so the copy has the default
        // ACL alone.
        File dir = new File(root, "realms/" + name);
        dir.mkdirs();
        Files.copy(new File(root, "realms/ITRealm/default.acl").toPath(), new File(dir, "default.acl").toPath());
        TestFixtures.write(new File(dir, "realm.properties"), new String(Files.readAllBytes(
            new File(root, "realms/ITRealm/realm.properties").toPath()), "ISO-8859-1").replace(setting, changed));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        directory.shutDown(true);
    }

    @Test
    public void logInReachGuardedPagesAndLogOut() throws Exception {
        Browser alice = new Browser();
        // Logging in ends with a redirect back to the page first asked for, which the kept cookies
        // then reach.
        alice.logIn("/private/", "alice", "alice123").assertRedirect("/private/");
        alice.get("/private/");
        assertEquals(200, alice.status);
        assertTrue(alice.body.contains("Private page"));
        alice.get("/whoami");
        // The whoami page shows the user name as its heading and her commonName.
        assertTrue(alice.body, alice.body.contains("<h1>alice</h1>") && alice.body.contains("Alice Archer"));
        assertTrue(alice.get("/who3").body.contains("<h1>alice</h1>"));
        // The login servlet's log holds the request with the password masked as #####, and never
        // the password itself.
        String log = new String(Files.readAllBytes(new File(root, "logs/webpageservice.uploginservlet.log").toPath()));
        assertTrue(log.contains("\npassword=#####\n") && !log.contains("alice123"));
        alice.get("/login").assertRedirect("/login/already_logged_in.html");
        alice.get("/logout");
        assertTrue(alice.body.contains("Logout successful"));
        // After logout the guarded page sends the browser to the login service again. A browser
        // with no session gets Logout failed.
        alice.get("/private/");
        assertTrue(alice.location, alice.location.startsWith(base + "/login?URL="));
        assertTrue(new Browser().get("/logout").body.contains("Logout failed"));

        // bob's password line has a third field, yet he logs in and is admitted to private.
        Browser bob = new Browser();
        bob.logIn("/private/", "bob", "bob123").assertRedirect("/private/");
        assertEquals(200, bob.get("/private/").status);
    }

    @Test
    public void loginServiceErrors() throws Exception {
        // A wrong password and a post without a password each get their own page. An unknown ID
        // gets the plain body nulluser.
        new Browser().logIn("/private/", "alice", "wrong").assertRedirect("/login/login_failed.html");
        new Browser().post("/login", "user=alice").assertRedirect("/login/bad_request.html");
        assertEquals("nulluser", new Browser().post("/login", "ID=unknown").body);
        // A POST to a guarded page cannot be sent round the login service, so it goes to
        // cannot_redirect.html.
        new Browser().post("/private/", "x=1").assertRedirect("/bouncer/cannot_redirect.html");
        // As in doesClientAcceptCookies: a cookieless request is sent back marked with
        // cookietest=1. A fresh Browser coming back marked still has no cookies, so it goes to
        // cookies_unsupported.html.
        new Browser().get("/login").assertRedirect("/login?cookietest=1");
        new Browser().get("/login?cookietest=1").assertRedirect("/login/cookies_unsupported.html");
        new Browser().get(base.replace("localhost", "127.0.0.1") + "/private/").assertRedirect("/private/");

        Browser alice = new Browser();
        alice.logIn("/private/", "alice", "alice123").assertRedirect("/private/");
        // A failed login still goes to login_failed.html even when the browser is already logged
        // in.
        alice.post("/login", "user=carol&password=wrong").assertRedirect("/login/login_failed.html");
        // An unknown ID sends a logged-in browser to the form, while a fresh browser posting it
        // gets nulluser.
        alice.get("/login?ID=other").assertRedirect("/login/login.html");
        assertEquals("nulluser", new Browser().post("/login", "ID=other").body);

        Browser farLogin = new Browser();
        // The first visit is only checked for being a redirect. The second, now with cookies, goes
        // to loginservice_transient_error.html because FarLogin's login service is unreachable.
        assertEquals(302, farLogin.get("/farlogin/").status);
        farLogin.get("/farlogin/").assertRedirect("/bouncer/loginservice_transient_error.html");

        Browser carol = new Browser();
        carol.logIn("/private/", "carol", "carol123").assertRedirect("/private/");
        // carol is authenticated but not in staff, so the page answers 403.
        assertEquals(403, carol.get("/private/").status);

        String passwords = System.getProperty("password.file");
        // With password.file pointing at a missing file, the login service fails and sends the
        // browser to loginservice_error.html. finally restores the setting for the other tests.
        System.setProperty("password.file", passwords + ".gone");
        try {
            new Browser().logIn("/private/", "alice", "alice123").assertRedirect("/login/loginservice_error.html");
        } finally {
            System.setProperty("password.file", passwords);
        }
    }

    @Test
    public void accessRules() throws Exception {
        Browser browser = new Browser();
        // This client connects through localhost, which the intranet ACL admits; far's host rule
        // does not.
        assertEquals(200, browser.get("/intranet/").status);
        assertEquals(403, browser.get("/far/").status);
        assertEquals(200, browser.get("/open/").status);
        assertEquals(200, browser.get("/index.html").status);
        // PUT and DELETE on the root page are refused although GET is allowed.
        assertEquals(403, browser.request("PUT", base + "/index.html", "x").status);
        assertEquals(403, browser.request("DELETE", base + "/index.html", null).status);
        // The Basic scheme asks for credentials with 401 instead of redirecting.
        assertEquals(401, browser.get("/basic/").status);
        // who2 runs WhoAmIServlet under another name, so the class entry still guards it and sends
        // the browser to login.
        browser.get("/who2");
        assertTrue(browser.location, browser.location.startsWith(base + "/login?URL="));
        browser.post("/open/", "x=1").assertRedirect("/bouncer/cannot_redirect.html");
        // With login disabled in NoLogin, an unauthenticated request goes to
        // authentication_needed.html.
        browser.get("/nologin/").assertRedirect("/bouncer/authentication_needed.html");
        // who3's servlet class has no protection, and its page says that it needs one.
        assertTrue(browser.get("/who3").body.contains("This resource needs to be protected"));
    }

    @Test
    public void directoryDownSendsToItsErrorPage() throws Exception {
        // With the directory down, password login still succeeds, but the realm user cannot be
        // looked up, so the page goes to ldap_transient_error.html. startListening brings the
        // directory back for the other tests.
        directory.shutDown(true);
        try {
            Browser bob = new Browser();
            bob.logIn("/private/", "bob", "bob123").assertRedirect("/private/");
            bob.get("/private/").assertRedirect("/bouncer/ldap_transient_error.html");
        } finally {
            directory.startListening();
        }
    }
}
