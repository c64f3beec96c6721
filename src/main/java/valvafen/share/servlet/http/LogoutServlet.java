/*
 * Ends the caller's current session on GET or POST and reports the outcome. It redirects to a URL
 * taken from the servlet's init parameters or, when that parameter is absent, writes a built-in
 * HTML page. init must run before requests are handled so that the URL fields are read. Success
 * and failure each have their own URL and their own page.
 */
package valvafen.share.servlet.http;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogoutServlet extends HttpServlet
{
  public static final String LOGOUT_FAILED_URL_KEY = "logoutfailed.url.key"; 
  public static final String LOGOUT_SUCCEEDED_URL_KEY = "logoutsucceeded.url.key"; 

  private String logoutSucceededMsg = "<html><head><title>Logout succeeded(D)</title></head><body bgcolor=white><h1>Logout successful</h1></body></html>";
  private String logoutFailedMsg = "<html><head><title>Logout failed (D)</title></head><body bgcolor=white><h1>Logout failed, there was no active session</h1></body></html>";
  private String logoutFailedURL;
  private String logoutSucceededURL;

  public LogoutServlet()
  {
  } 

  public void init(ServletConfig config) throws ServletException 
  {
      super.init(config);
      // getInitParameter returns null when the parameter is not configured, and a null value
      // selects the HTML fallback in doGet.
      logoutFailedURL = config.getInitParameter(LOGOUT_FAILED_URL_KEY);
      logoutSucceededURL = config.getInitParameter(LOGOUT_SUCCEEDED_URL_KEY);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) 
  throws ServletException, IOException
  {
      // Passing false means no session is created here, so a caller without one gets the failure
      // response instead of having an empty session ended.
      HttpSession clientSession = request.getSession(false);
      if (clientSession!=null) {
          clientSession.invalidate();
          if (logoutSucceededURL!=null)
              response.sendRedirect(logoutSucceededURL);
          else
              IRHttpUtils.sendHTML(response, logoutSucceededMsg);
      } else {
          if (logoutFailedURL!=null)
              response.sendRedirect(logoutFailedURL);
          else
              IRHttpUtils.sendHTML(response, logoutFailedMsg);
	  }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) 
  throws ServletException, IOException
  {
      doGet(request, response);
  }
    
  public String getServletInfo() 
  {
    return "LogoutServlet";
  }
}
