// Stand-in for the JDK API java.security.acl (removed in Java 14): the members the project calls.
package java.security.acl;

public interface Permission {
}
