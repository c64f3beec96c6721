package valvafen.score.security.jaws;

import com.sun.server.realm.BadRealmException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
* getUsers() returns an empty Enumeration instead of null.
* getUsers should never return null.
*
* Use this class to read user descriptions from a file.
*/
public class FileUserInfo {
  private String fileName;
  private static Enumeration emptyEnumeration = (new Vector()).elements();

  /**
  * Constructs a FileUserInfo for the user information stored in the
  * specified file.
  */

  public FileUserInfo(String fileName) {
    this.fileName = fileName;
  }

  /**
  * returns the users whose information is stored in the file; if no
  * information is found return an empty enumeration
  *
  * @exception BadRealmException if the file cannot be read
  */
  public synchronized Enumeration getUsers()
    throws com.sun.server.realm.BadRealmException {
      Enumeration usersEnum = FileUserInfo.emptyEnumeration;
      Vector users = getUserInfo(fileName);
      if (users != null) {
        usersEnum = users.elements();
      }
    return usersEnum;
  }

  /**
  * checks if the user is listed in this file
  * @param userName the name of the user
  * @exception BadRealmException if the file cannot be read
  */
  public synchronized boolean exists(String userName)
    throws com.sun.server.realm.BadRealmException {
      boolean exists = false;
      Vector users = getUserInfo(fileName);
      if (users != null) {
        exists = users.contains(userName);
      }
    return exists;
  }


  private Vector getUserInfo(String fileName)
    throws com.sun.server.realm.BadRealmException {
      Vector users = null;
      try {
      File thisFile = new File(fileName);
      if (thisFile.exists()) {
        users = new Vector();

        FileInputStream fis = new FileInputStream(thisFile);
        try {
          BufferedReader fileReader = new BufferedReader(new InputStreamReader(fis));
          String nextUserLine;
          while( (nextUserLine = fileReader.readLine()) != null ) {
            nextUserLine = nextUserLine.trim();
            if (!(nextUserLine.startsWith("#"))) {
              users.addElement(nextUserLine);
            }
          }
        } finally {
          fis.close();
        }
     }
      }
      catch (Exception e) {
        String errString = "FileUserInfo: Error reading- "+fileName;
        throw new BadRealmException(errString);
      }
    return users;
  }
}
