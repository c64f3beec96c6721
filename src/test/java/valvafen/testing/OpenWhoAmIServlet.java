package valvafen.testing;

import valvafen.site.WhoAmIServlet;

/** The example servlet under a class name that no ACL entry guards. */
public class OpenWhoAmIServlet extends WhoAmIServlet {
}
