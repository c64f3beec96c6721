/*
 * Declares static password operations with native bodies, which are bound once class
 * initialization has loaded the "password" library.
 */
package COM.sun.ir.password;

/** Password management functions implemented by the native "password" library. */
public class Password {
     
     static { System.loadLibrary("password"); }
     public static native boolean changePassword(String login, String oldpassword, String newpassword) throws PasswordException;
     public static native boolean overridePassword(String login, String oldpassword, String newpassword) throws PasswordException;
     public static native int	GETAPPS(String login, String[] errorMsg);
     /**
      * DefaultPasswordException is a subclass of PasswordException, so a caller handling both must
      * catch it first.
      */
     public static native boolean checkPassword(String username, String password) throws PasswordException, DefaultPasswordException;
}
