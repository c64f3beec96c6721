// Example site class (README): a servlet for realm users only.
package valvafen.site;

import com.sun.server.realm.User;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvafen.share.servlet.http.AuthHttpServlet;
import valvafen.share.servlet.http.IRHttpUtils;

/**
 * Shows the realm user of the session and a few of its directory attributes.
 */
public class WhoAmIServlet extends AuthHttpServlet {
    private static final String[] ATTRIBUTES = { "commonName", "eMail", "department", "hostDomain" };

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        User user = (User) req.getSession().getValue("user");
        StringBuffer html = new StringBuffer("<html><head><title>Who am I</title></head><body><h1>")
            .append(user.getName()).append("</h1><ul>");
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            html.append("<li>").append(ATTRIBUTES[i]).append(": ")
                .append(user.getAttribute(ATTRIBUTES[i])).append("</li>");
        }
        IRHttpUtils.sendHTML(res, html.append("</ul></body></html>").toString());
    }
}
