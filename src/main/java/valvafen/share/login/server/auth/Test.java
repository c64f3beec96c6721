/*
 * Command-line check of an id and password through Password.checkPassword that prints valid or
 * invalid; a DefaultPasswordException still counts as valid.
 */
package valvafen.share.login.server.auth;

import COM.sun.ir.password.DefaultPasswordException;
import COM.sun.ir.password.Password;
import COM.sun.ir.password.PasswordException;

public class Test {
  static public void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.out.println("Usage java Test sunId password");
      return;
    }
    boolean ok = false;
    try {
      Password.checkPassword(args[0], args[1]);
      ok = true;
    } catch (DefaultPasswordException e) {
      ok = true;
    } catch (PasswordException e) {
      // A PasswordException whose message starts with "Password" leaves ok false and prints
      // invalid; any other is rethrown.
      if (!e.getMessage().startsWith("Password"))
        throw new Exception(e.getMessage());
    }
    if (ok)
      System.out.println("Password valid.");
    else
      System.out.println("Password invalid.");
  }
}
