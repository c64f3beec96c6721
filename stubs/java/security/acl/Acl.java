// Stand-in for the JDK API java.security.acl (removed in Java 14): the members the project calls.
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Acl {
	public boolean checkPermission(Principal principal, Permission permission);

	public Enumeration entries();
}
