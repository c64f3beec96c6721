/*
 * Base servlet that passes a request to the normal HttpServlet dispatch only when the caller's
 * existing session holds an ITRealm.RealmUser under ITRealm.SESSION_KEY. Otherwise it redirects to
 * a URL read from the ITRealm properties, or writes a fixed HTML page when no URL is known.
 */
package valvafen.share.servlet.http;

import com.sun.server.realm.Realm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import valvafen.score.security.jaws.ITRealm;

public abstract class AuthHttpServlet extends HttpServlet
{
  private static final String PROTECTION_NEEDED_MSG_STR = "<html><head><title>Resource needs to be protected</title></head><body bgcolor=white><h1>This resource needs to be protected using the ITRealm</h1></body></html>";
    
  private static final String PROTECTION_NEEDED_MSG_KEY = "bouncer.protection.needed.url";

  /**
   * Static, so one successful lookup serves every subclass instance. It holds a redirect URL, and
   * it stays null when the realm or the property is unavailable, which makes each new instance try
   * the lookup again.
   */
  private static String protectionNeededMsg = null;
  
  public AuthHttpServlet() 
  {
    if (protectionNeededMsg==null) {
      try {
        ITRealm realm = (ITRealm)Realm.get("ITRealm");
        protectionNeededMsg = realm.getProperty(PROTECTION_NEEDED_MSG_KEY);
      }
      catch (Exception e) {
        // Try with Message String
      }
    }
  }

  public final void service(ServletRequest req, ServletResponse res) throws ServletException, IOException 
  {
      boolean authOk = false;
      // Passing false avoids creating a session for an unauthenticated caller.
      HttpSession session = ((HttpServletRequest) req).getSession(false);
      if (session != null) {
        Object key = session.getValue(ITRealm.SESSION_KEY);
        if ((key !=null) && (key instanceof ITRealm.RealmUser)) {
          authOk = true;
          super.service(req,res);
        }
      }
      // Also reached when a session exists but its attribute is missing or is of another type.
      if (authOk==false) {
        if (protectionNeededMsg!=null) {
            ((HttpServletResponse)res).sendRedirect(protectionNeededMsg);
        }
        else {
            IRHttpUtils.sendHTML(((HttpServletResponse)res), PROTECTION_NEEDED_MSG_STR);
        }
      }
  }
}
