package valvafen.share.servlet.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class IRHttpUtils {
    /**
     * Marks the request that comes back after a test cookie was set
     */
    public static final String COOKIE_TEST_PARAM = "cookietest";

    public static void sendHTML(HttpServletResponse resp, String html) throws IOException {
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();
        out.print(html);
        out.flush();
    }

    /**
     * Method and URL, then each parameter as a name=value line, then each header
     */
    public static String requestToString(HttpServletRequest req) {
        StringBuffer buf = new StringBuffer(req.getMethod()).append(" ")
            .append(HttpUtils.getRequestURL(req)).append("\n");
        for (Enumeration e = req.getParameterNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            String[] values = req.getParameterValues(name);
            for (int i = 0; i < values.length; i++) {
                buf.append(name).append("=").append(values[i]).append("\n");
            }
        }
        for (Enumeration e = req.getHeaderNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            buf.append(name).append(": ").append(req.getHeader(name)).append("\n");
        }
        return buf.toString();
    }

    /**
     * Returns true when the client sends cookies. Else the client is sent a test cookie and back
     * to the same URL, marked; if it comes back marked and still without cookies, it is sent to
     * msgURL. Returns false when it has answered.
     */
    public static boolean doesClientAcceptCookies(HttpServletRequest req, HttpServletResponse res,
                                                  String msgURL) throws IOException {
        if (req.getCookies() != null && req.getCookies().length > 0) {
            return true;
        }
        if (req.getParameter(COOKIE_TEST_PARAM) != null) {
            res.sendRedirect(msgURL);
        } else {
            Cookie cookie = new Cookie(COOKIE_TEST_PARAM, "1");
            cookie.setPath("/");
            res.addCookie(cookie);
            String query = req.getQueryString();
            res.sendRedirect(req.getRequestURI() + "?" + (query == null ? "" : query + "&")
                             + COOKIE_TEST_PARAM + "=1");
        }
        return false;
    }
}
