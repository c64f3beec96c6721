/*
 * Declares how a realm obtains its users: init supplies the realm and its properties, and getUser
 * looks a user up by name.
 */
package valvafen.share.security.realm;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

import java.util.Properties;

public interface UserHandler 
{
  public void init(Realm realm, Properties properties);

  public User getUser(String name)
    throws BadRealmException;
}
