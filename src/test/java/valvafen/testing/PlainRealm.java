/*
 * A realm whose ACLs are read through FileAclInfo for this realm and which has no groups.
 */
package valvafen.testing;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.util.FileAclInfo;

import java.security.acl.Acl;
import java.security.acl.Group;

/** A realm that is no ITRealm: ACL files, no groups. */
public class PlainRealm extends Realm {
    public Acl getAcl(String name) throws NoSuchAclException, BadRealmException {
        // A fresh FileAclInfo is made on every call, so nothing is cached here.
        return new FileAclInfo(this).getAcl(name);
    }

    public Group getGroup(String name) throws NoSuchGroupException {
        // Every group name is reported missing.
        throw new NoSuchGroupException(name);
    }
}
