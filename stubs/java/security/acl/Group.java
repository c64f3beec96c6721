// Stand-in for the JDK API java.security.acl (removed in Java 14): the members the project calls.
package java.security.acl;

import java.security.Principal;

public interface Group extends Principal {
	public boolean isMember(Principal member);
}
