package valvafen.score.security.jaws;

import com.sun.server.realm.Realm;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * API for bouncer
 */
public interface Bouncer {

    /**
     * Initialize a bouncer
     *
     * @param realm The ITRealm this bouncer is working with
     * @param configProps The bouncer configuration properties
     */
    public void init(Realm realm, Properties configProps);

    public Principal getPrincipalAndRespondIfNull(HttpServletRequest request, HttpServletResponse response) 
	throws IOException;

}
