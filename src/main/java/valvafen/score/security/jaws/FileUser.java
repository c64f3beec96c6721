package valvafen.score.security.jaws;

import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

import java.util.Enumeration;
import java.util.Vector;

/**
 * getAttributeNames returns an empty Enumeration instead of null.
 * getAttributeNames should never return null.
 *
 * This implementation of a User has no attribute and hence
 * getAttribute on every input returns null and getAttributeNames
 * returns an empty enumeration.
 */
public class FileUser implements User {
  private Realm realm;
  private String name;
  private static Enumeration emptyEnum = (new Vector()).elements();

  public FileUser(Realm realm, String name){
    this.realm = realm;
    this.name = name;
  }

  /**
   * Returns the name of this user.
   */
  public String getName(){
    return name;
  }

  /**
   * Returns an attribute for the user or null if no such
   * attribute exists.
   */
  public Object getAttribute(String attributeName) {
    return null;
  }

  /**
   * Returns a list of the names of all attributes for
   * that user. If no attributes are found, an empty
   * enumeration is returned.
   */

  public Enumeration getAttributeNames(){
    return emptyEnum;
  }

  /**
   * Returns the Realm associated with this user.
   * @return the Realm associated with the user
   */
  public Realm getRealm(){
    return realm;
  }

  /**
   * true
   */
  public boolean isAuthenticationEnabled() {
    return true;
  }

  /**
   * Returns true if that supplied object is a User
   * and this.realm == User.realm &&
   * this.name.equals (User.name);
   * Returns false if that supplied object is null or it is
   * not an instance of user or (other.realm is different or
   * other.getName().equals(name) is false.
   * @param that object that should be compared
   */
  public boolean equals(Object that){
    boolean equal = false;
    if(that instanceof User){
      User other = (User)that;
      equal = other.getRealm() == realm && other.getName().equals(getName());
    }
    return equal;
  }

  /**
   * Returns a hashcode for the User computed from the
   * user name and the realm name.
   * @return a hashcode for the User
   */
  public int hashCode(){
    String str = new StringBuffer(String.valueOf(name)).append("/").append(realm.getName()).toString();
    return str.hashCode();
  }

  /**
   * Returns a printable representation of the user.
   * @return name of the user
   */
  public String toString(){
    return getName();
  }

}
