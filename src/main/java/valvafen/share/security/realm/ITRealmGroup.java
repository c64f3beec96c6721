/*
 * Base for read-only groups whose membership is decided by the abstract isMember rather than a
 * stored list. Adding or removing a member always throws IllegalArgumentException, and members()
 * always returns the same empty enumeration.
 */
package valvafen.share.security.realm;

import java.security.acl.Group;

public abstract class ITRealmGroup implements Group
{
   /**
    * Shared by every instance and never filled, so members() yields nothing whatever isMember
    * answers.
    */
   private static java.util.Enumeration emptyEnumeration = new java.util.Vector().elements();

    public abstract boolean isMember(java.security.Principal member);

    public abstract String getName();
    
    public final boolean addMember(java.security.Principal principal) {
        throw new IllegalArgumentException("Cannot add a user to an ITRealmGroup class implementation!");
    }

    public final boolean removeMember(java.security.Principal principal) {
        throw new IllegalArgumentException("Cannot remove a user from an ITRealmGroup class implementation!");
    }

    public final java.util.Enumeration members() {
        return emptyEnumeration;
    }

    public abstract String toString();

    public abstract boolean equals(Object another);

    public abstract int hashCode();
}
