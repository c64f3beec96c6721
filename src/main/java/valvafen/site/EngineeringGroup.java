// Example site class (README): a custom group, listed in the realm's groups file.
package valvafen.site;

import com.sun.server.realm.User;

import java.security.Principal;

import valvafen.share.security.realm.ITRealmGroup;

/**
 * Members are the realm users whose department (LDAP departmentnumber) is engineering.
 */
public class EngineeringGroup extends ITRealmGroup {
    private static final String NAME = "engineering";

    public boolean isMember(Principal member) {
        return member instanceof User
            && NAME.equals(((User) member).getAttribute("department"));
    }

    public String getName() {
        return NAME;
    }

    public String toString() {
        return NAME;
    }

    public boolean equals(Object another) {
        return another instanceof EngineeringGroup;
    }

    public int hashCode() {
        return NAME.hashCode();
    }
}
