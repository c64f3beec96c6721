package valvafen.share.security.authentication;

import java.util.Properties;

/**
 * AuthenticateUser provides methods for setting properties from
 * the server properties file as well as validating the user's
 * sun id and password credentials
 */
public interface AuthenticateUser {

  /**
   * Initialize instance data members with server properties
   *
   * @param props Properties Instance from server properties file
   */
  public void init(Properties props);


  /**
   * Validate the supplied userParam and passwordParam properties.
   * Retrieve userParam and passwordParam properties from the props
   * by calling Properties.getProperty(userParam) and
   * Properties.getProperty(passwordParam).
   *
   * @param props Properties containing the sunID and password credentials
   * @returns Boolean Indicating whether provided credentials are valid
   * @throws AuthenticateUserException
   */
  public boolean validate(Properties props) throws AuthenticateUserException;
}
