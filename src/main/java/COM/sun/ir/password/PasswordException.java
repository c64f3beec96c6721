/*
 * Checked exception thrown by the native password operations, with or without a message.
 */
package COM.sun.ir.password;

public class PasswordException extends Exception {

    public PasswordException(){
    }

    public PasswordException(String message){
	super(message);
    }
}
