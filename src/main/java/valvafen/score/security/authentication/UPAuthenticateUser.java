/*
 * Checks a user name and password, read from request-parameter Properties, with
 * Password.checkPassword and maps the outcome to true, false or an AuthenticateUserException; call
 * init first to rename the parameter keys.
 */
package valvafen.score.security.authentication;

import COM.sun.ir.password.DefaultPasswordException;
import COM.sun.ir.password.Password;
import COM.sun.ir.password.PasswordException;

import java.util.Properties;

import valvafen.share.security.authentication.AuthenticateUser;
import valvafen.share.security.authentication.AuthenticateUserException;

/**
 * This is a User defined authentication module
 */
public final class UPAuthenticateUser implements AuthenticateUser {
    /**
     * Default parameter keys, kept when init is not called or lacks the overriding properties.
     */
    private String userParam = "user"; 
    private String passwordParam = "password";      
    
    public void init(Properties props) {
        userParam = props.getProperty("uploginservlet.user.param", userParam);
        passwordParam = props.getProperty("uploginservlet.password.param", 
                                              passwordParam);
    }
  
    /**
     * Validates the user and password parameters by calling
     * Password.checkPassword. A default password is accepted.
     */
    public boolean validate(Properties param) throws AuthenticateUserException {
        boolean validated = false;
        String user = param.getProperty(userParam);
        String password = param.getProperty(passwordParam);
    
        try {
            // Returning normally means the password was accepted.
            Password.checkPassword(user, password);
            validated = true;
        } catch(DefaultPasswordException dpe) {
            validated = true;
        } catch(PasswordException pe) {
            // A message starting with "Password" counts as plainly rejected credentials and gives
            // false; any other PasswordException is reported as a service error.
            if(pe.getMessage().startsWith("Password")) {
                // Not a service exception; just means that the password
                // didn't validate.
                validated = false;
            } else {
                throw new AuthenticateUserException(pe.getMessage());
            }
        } catch(Exception e) {
            // Other exceptions are wrapped, so callers see only a boolean or
            // AuthenticateUserException.
            throw new AuthenticateUserException(e.getMessage());
        }
    
        return validated;
    }
}
