package valvafen.share.servlet.http;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A session value whose removal from its session ends that session.
 */
public abstract class InvalidateSessionIfUnbound implements HttpSessionBindingListener {

    public void valueBound(HttpSessionBindingEvent event) {
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        HttpSession session = event.getSession();
        try {
            if (session != null)
                session.invalidate();
        } catch (IllegalStateException e) {
            // already invalid
        }
    }
}
