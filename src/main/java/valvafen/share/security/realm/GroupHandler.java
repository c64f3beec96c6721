/*
 * Declares the group operations that a realm hands off to a pluggable handler. The handler
 * receives the realm and its properties through init, then lists, looks up, adds and removes
 * groups by name, and any of these can report a BadRealmException.
 */
package valvafen.share.security.realm;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.Realm;

import java.util.Properties;

public interface GroupHandler 
{
  public void init(Realm realm, Properties properties);

  public java.util.Enumeration getGroupNames()
    throws BadRealmException;

  public java.security.acl.Group getGroup(String name)
    throws NoSuchGroupException, BadRealmException;

  public java.security.acl.Group addGroup(String name)
    throws InUseException, BadRealmException;

  public boolean removeGroup(String name)
    throws InUseException, NoSuchGroupException, BadRealmException;
}
