/*
 * Checked exception that AuthenticateUser.validate may throw, with or without a message.
 */
package valvafen.share.security.authentication;

public class AuthenticateUserException extends Exception {
  public AuthenticateUserException(){
    super();
  }

  public AuthenticateUserException(String str){
    super(str);
  }
}
