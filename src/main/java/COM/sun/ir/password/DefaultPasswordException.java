/*
 * Checked subtype of PasswordException, declared by Password.checkPassword alongside its parent.
 */
package COM.sun.ir.password;

public class DefaultPasswordException extends PasswordException {

    public DefaultPasswordException(){
    }

    public DefaultPasswordException(String message) {
	super(message);
    }
}
