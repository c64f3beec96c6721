/*
 * Checks how the HTTP service's security reads, lists, adds and deletes ACL protections, guards
 * servlets reached through the invoker, and refuses bad settings. Before each test the shipped
 * server root is copied afresh, and the service's acl group properties are loaded into a new
 * HttpSecurity. Protections are stored as scheme:realm:acl values. getAclConfig renders those of
 * one realm as resources= followed by a scheme line and an acl line for each resource.
 */
package com.sun.server.http.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.server.ServiceParameters;
import com.sun.server.ServletManager;
import com.sun.server.http.AccessConfigException;
import com.sun.server.http.HttpService;
import com.sun.server.realm.Realm;
import com.sun.server.util.ExProperties;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

import valvafen.testing.TestFixtures;

public class HttpSecurityTest {
    private ServiceParameters params;
    private HttpSecurity security;

    @Before
    public void parseShippedConfiguration() throws Exception {
        // Two free ports are passed to the copy. In SingleSignOnTest the first serves HTTP and the
        // second the directory.
        TestFixtures.copyServerRoot(TestFixtures.freePort(), TestFixtures.freePort());
        HttpService service = new HttpService("webpageservice");
        params = service.getParameters();
        security = new HttpSecurity(service);
        // Loads the shipped protections; without this the listing below would hold no ITRealm
        // resources.
        security.updateProperties(params.getGroupProperties("acl"));
    }

    @Test
    public void configurationIsListedAddedAndDeleted() throws Exception {
        // The listing always starts with resources=. A realm with nothing protected yields just
        // that, as the Other check shows.
        String config = security.getAclConfig("ITRealm");
        assertTrue(config, config.startsWith("resources="));
        assertTrue(config, config.contains("\nprivate.scheme=Cookie\nprivate.acl=staff"));
        assertTrue(config, config.contains("\nServlet.whoami.scheme=Cookie\nServlet.whoami.acl=staff"));
        assertTrue(config, config.contains("\nintranet.scheme=Cookie\nintranet.acl=localhost"));
        assertEquals("resources=", security.getAclConfig("Other"));

        // The trailing slash of login/ is dropped. The stored value names the Cookie scheme
        // although Basic was passed, as the next assertion checks.
        security.addConfig("login/", "Basic", Realm.get("ITRealm"), "default");
        assertEquals("Cookie:ITRealm:default", params.getGroupProperties("acl").getProperty("login"));
        assertTrue(security.getAclConfig("ITRealm").contains("\nlogin.scheme=Cookie\nlogin.acl=default"));
        security.deleteConfig("login");
        assertNull(params.getGroupProperties("acl").getProperty("login"));
        // The protection is added while the docs folder exists, and the folder is then removed, so
        // the protection no longer resolves. Deleting it must throw AccessConfigException and
        // leave it listed.
        File gone = new File(params.getServiceRoot(), "docs/gone");
        gone.mkdir();
        security.addConfig("gone", "Cookie", Realm.get("ITRealm"), "default");
        gone.delete();
        try {
            security.deleteConfig("gone");
            fail("unresolved protection deleted");
        } catch (AccessConfigException e) {
        }
        assertTrue(security.getAclConfig("ITRealm").contains("\ngone.acl=default"));
        assertEquals("Cookie:ITRealm:staff", params.getGroupProperties("acl").getProperty("private"));
        // Adding with an ACL the realm lacks must fail; the test accepts any exception type.
        try {
            security.addConfig("private", "Cookie", Realm.get("ITRealm"), "nosuch");
            fail("unknown ACL accepted");
        } catch (Exception e) {
        }
    }

    @Test
    public void invokedServletIsGuardedByTheFirstSegmentOfThePathInfo() throws Exception {
        // For the invoker, the guard comes from the first path-info segment. /who maps through
        // servlet.who.code to WhoAmIServlet, whose Servlet. entry requires the localhost ACL.
        ExProperties config = new ExProperties();
        config.setProperty("Servlet.valvafen.site.WhoAmIServlet", "Cookie:ITRealm:localhost");
        security.updateProperties(config);
        Properties servlets = new Properties();
        servlets.setProperty("servlet.who.code", "valvafen.site.WhoAmIServlet");
        ServletManager sm = new ServletManager(servlets);
        sm.addServlet("invoker", new HttpServlet() { });
        // Request proxy: getPathInfo gives /who/extra and getMethod gives GET. Every other method
        // returns elsewhere.invalid, which is not the localhost the ACL allows.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, method, args) ->
                method.getName().equals("getPathInfo") ? "/who/extra"
                : method.getName().equals("getMethod") ? "GET" : "elsewhere.invalid");
        // Every response call returns null, so whatever refusal checkAccess sends has no effect.
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletResponse.class }, (proxy, method, args) -> null);
        // false means access was refused.
        assertFalse(security.checkAccess("invoker", req, resp, sm));
    }

    /**
     * Fails the test unless updateProperties rejects the single setting with an IOException.
     */
    private void assertRefused(String resource, String value) {
        ExProperties config = new ExProperties();
        config.setProperty(resource, value);
        try {
            security.updateProperties(config);
            fail(value + " accepted");
        } catch (IOException e) {
        }
    }

    @Test
    public void configurationErrors() throws Exception {
        // Each of these must be refused: a value with only two fields, an unknown ACL, an unknown
        // scheme and an unknown realm.
        assertRefused("private", "Cookie:ITRealm");
        assertRefused("private", "Cookie:ITRealm:nosuch");
        assertRefused("private", "Kerberos:ITRealm:staff");
        assertRefused("private", "Cookie:NoRealm:staff");
        // A resource that does not exist is accepted in the same update, and the valid private
        // entry replaces the staff ACL.
        ExProperties config = new ExProperties();
        config.setProperty("missing.html", "Cookie:ITRealm:staff");
        config.setProperty("private", "Cookie:ITRealm:default");
        security.updateProperties(config);
        assertTrue(security.getAclConfig("ITRealm").contains("\nprivate.acl=default"));
    }
}
