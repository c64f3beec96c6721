/*
 * Looks up one user in an LDAP directory and returns it as a realm User whose attributes are
 * renamed by a configurable mapping. init must run before getUser: it reads the context factory,
 * base DN, filter pattern and server list from config and builds the key-to-LDAP-attribute table.
 * getUser tries each server in turn and runs a subtree search with the escaped name put into the
 * filter. It flattens the first hit to lower-case attribute ids with one value each and renames
 * them through the mapping. The result is wrapped in the inner LDAPServiceUser, which serves those
 * renamed attributes.
 */
package valvafen.score.security.jaws;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import valvafen.share.security.realm.UserHandler;

/**
 * LDAPUserHandler gets the user information
 * from LDAP directory
 */
public 
class
LDAPUserHandler
			implements UserHandler {
	private static final String EXCEPTION_PREFIX = "LDAPUserHandler - ";
	/**
	 * ldap.context.factory			com.sun.jndi.ldap.LdapCtxFactory
	 */

	public static final String	CONTEXT_FACTORY_KEY = "ldap.context.factory";
	/**
	 * ldap.provider.url			whitespace-separated list of LDAP servers
	 */

	public static final String	PROVIDER_URL_KEY = "ldap.provider.url";

	/**
	 * Root entry under which getUser searches the whole subtree.
	 */
	public static final String	BASE_DN_KEY = "ldap.base.dn";
	/**
	 * ldap.query.string			(employeenumber={0})
	 */

	public static final String	QUERY_STRING_KEY = "ldap.query.string";
	/**
	 * ldap.massage.attribute.name.ID=employeenumber
	 * ldap.massage.attribute.name.Name=cn
	 * ldap.massage.attribute.name.Email=mail
	 */

	private static final String ATTRIBUTE_PREFIX_KEY = "ldap.massage.attribute.name.";
	/**
	 * ldap.attributes.mapping	Default
	 */

	private static final String ATTRIBUTES_MAPPING_KEY = "ldap.attributes.mapping";
	/**
	 * com.sun.jndi.ldap.LdapCtxFactory
	 */

	public static final String	CONTEXT_FACTORY_DEFAULT = "com.sun.jndi.ldap.LdapCtxFactory";

	public static final String BASE_DN_DEFAULT = "dc=corp,dc=example";
	/**
	 * (employeenumber={0})
	 */

	public static final String	QUERY_STRING_DEFAULT = "(employeenumber={0})";
	/**
	 * Indexes into DEFAULT_ATTRIBUTES_USER, chosen by the value "Default" or "Custom" of
	 * ldap.attributes.mapping; any other value makes init throw.
	 */
	private static final int 	DEFAULT_MAPPING = 0;
	private static final int	CUSTOM_MAPPING = 1;
	private static final String DEFAULT_MAPPING_KEY = "Default";
	private static final String CUSTOM_MAPPING_KEY = "Custom";

	/**
	 * Properties-file text loaded into the mapping in Default mode: each line maps a user-facing
	 * key, after the prefix, to an LDAP attribute id; several keys share one id, so employeenumber
	 * fills both ID and employeeNumber.
	 */
	private static final String DEFAULT_ATTRIBUTES_MAPPING =
		ATTRIBUTE_PREFIX_KEY + "ID=employeenumber\n"+
		ATTRIBUTE_PREFIX_KEY + "lastName=sn\n" +
		ATTRIBUTE_PREFIX_KEY + "firstName=givenname\n" +
		ATTRIBUTE_PREFIX_KEY + "userName=uid\n" +
		ATTRIBUTE_PREFIX_KEY + "department=departmentnumber\n" +
		ATTRIBUTE_PREFIX_KEY + "phone=telephonenumber\n" +

		ATTRIBUTE_PREFIX_KEY + "employeeNumber=employeenumber\n" +
		ATTRIBUTE_PREFIX_KEY + "commonName=cn\n" +
		ATTRIBUTE_PREFIX_KEY + "surName=sn\n" +
		ATTRIBUTE_PREFIX_KEY + "givenName=givenname\n" +
		ATTRIBUTE_PREFIX_KEY + "nickName=nickname\n" +
		ATTRIBUTE_PREFIX_KEY + "uid=uid\n" +
		ATTRIBUTE_PREFIX_KEY + "departmentNumber=departmentnumber\n" +
		ATTRIBUTE_PREFIX_KEY + "building=globallocation\n" +
		ATTRIBUTE_PREFIX_KEY + "mailStop=extendedaddress\n" +
		ATTRIBUTE_PREFIX_KEY + "userHost=host\n" +
		ATTRIBUTE_PREFIX_KEY + "mailHost=mailhost\n" +
		ATTRIBUTE_PREFIX_KEY + "calendar=calendar\n" +
		ATTRIBUTE_PREFIX_KEY + "extensionPhone=extensionphone\n" +

		ATTRIBUTE_PREFIX_KEY + "telephoneNumber=telephonenumber\n" +
		ATTRIBUTE_PREFIX_KEY + "faxNumber=facsimiletelephonenumber\n" +
		ATTRIBUTE_PREFIX_KEY + "roomNumber=roomnumber\n" +
		ATTRIBUTE_PREFIX_KEY + "reportsTo=reportsto\n" +
		ATTRIBUTE_PREFIX_KEY + "country=countrycode\n" +
		ATTRIBUTE_PREFIX_KEY + "emailAccount=preferredrfc822recipient\n";

	/**
	 * Built-in attribute mappings, indexed by DEFAULT_MAPPING / CUSTOM_MAPPING.
	 */
	private static final String DEFAULT_ATTRIBUTES_USER[] = {
		DEFAULT_ATTRIBUTES_MAPPING,

		"",
	};

	/**
	 * User built by getUser; equality needs the very same realm object and an equal name, and the
	 * hash is taken from name, a slash and the realm name, e.g. "jdoe/r1".
	 */
	private class LDAPServiceUser implements User {
		private String		name;
		private Realm		realm;
		private Properties	attributes;
	
		LDAPServiceUser(Realm realm, String name, Properties attributes) {
			this.name = name;
			this.realm = realm;
			this.attributes = attributes;
		}

		public boolean equals(Object userObject) {
			User user = (User) userObject;

			if (user != null && user.getRealm() == realm &&
		    	user.getName().equals(getName())) {
				return true;
			}

			return false;
		}

		public String getName() { return name; }

		public int hashCode() {
			return new StringBuffer(String.valueOf(name)).
				append("/").
				append(realm.getName()).
				toString().
				hashCode();
		}

		public String toString() { return getName(); }

		/**
		 * Returns null both for an unmapped key and when no attribute table was given.
		 */
		public Object getAttribute(String attribute) {
			String userAttribute = null;

			if (attributes != null) {
				userAttribute = attributes.getProperty(attribute);
			} 

			return userAttribute;
		}

		public Enumeration getAttributeNames() {
			Enumeration userAttributeNames = null;

			if (attributes != null) {
				userAttributeNames = attributes.propertyNames();
			}

			return userAttributeNames;
		}

		public Realm getRealm() { return realm; }

		public boolean isAuthenticationEnabled() {
			return true;
		}
	}
 
	private Properties config;
	private String		 contextFactory;
	private String		 baseDN;
	private String		 queryString;
	/**
	 * LDAP server URLs in configured order; getUser tries them in this order and stops at the
	 * first that completes a search.
	 */
	private Vector		 servers;

	/**
	 * DEFAULT_MAPPING or CUSTOM_MAPPING; selects both the built-in text loaded in init and the
	 * post-processing step in getUser.
	 */
	private int			attributesMapping;
	/**
	 * Keys are full prefixed names such as ldap.massage.attribute.name.phone; values are LDAP
	 * attribute ids.
	 */
	private Properties	mapping;
	/**
	 * JNDI environment holding only the context factory; getUser adds the server URL on a clone
	 * for each attempt.
	 */
	Hashtable 			env;
	private ITRealm		realm;

	public void init(
		Realm		realm,
		Properties 	config ) {

		Enumeration keys;
		String 		mappingName;
		String 		key;
		String		attribute;
		String		servername;

		// The realm must be an ITRealm; any other Realm makes this cast throw ClassCastException.
		this.realm = (ITRealm) realm;
		this.config = config;
	
		contextFactory = config.getProperty(
					CONTEXT_FACTORY_KEY,
					CONTEXT_FACTORY_DEFAULT);

		baseDN = config.getProperty(
				BASE_DN_KEY,
				BASE_DN_DEFAULT);

		queryString = config.getProperty(
				QUERY_STRING_KEY,
				QUERY_STRING_DEFAULT);

		// A missing key means Default; the value is trimmed, so " Custom " is accepted, but case
		// must match exactly.
		mappingName = config.getProperty(ATTRIBUTES_MAPPING_KEY);

		if (mappingName != null) {
			mappingName = mappingName.trim();

			if (mappingName.equals(DEFAULT_MAPPING_KEY)) {
				attributesMapping = DEFAULT_MAPPING;
			} else if (mappingName.equals(CUSTOM_MAPPING_KEY)) {
				attributesMapping = CUSTOM_MAPPING;
			} else {
				throw new IllegalArgumentException(EXCEPTION_PREFIX +
						"Invalid " + ATTRIBUTES_MAPPING_KEY +
						": " +
						mappingName);
			}
		} else {
			attributesMapping = DEFAULT_MAPPING;
		}

		mapping = new Properties();
		keys = config.keys();

		// Copies every prefixed key from the config, so a site can add mappings in either mode.
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();

			if (key.startsWith(ATTRIBUTE_PREFIX_KEY)) {
				attribute = config.getProperty(key);

				mapping.put(key, attribute);
			}
		}

		// Loaded after the config copy, so in Default mode a built-in line replaces a config entry
		// with the same key; in Custom mode the entry is empty and nothing is added.
		try {
			StringBufferInputStream attributesStream;
		
			attributesStream =
				new StringBufferInputStream(DEFAULT_ATTRIBUTES_USER[attributesMapping]);

			mapping.load(attributesStream);
		} catch (IOException e) {

		}

		servername = config.getProperty(PROVIDER_URL_KEY);

		if (servername == null) {
			throw new IllegalArgumentException(EXCEPTION_PREFIX +
					"Property: " + PROVIDER_URL_KEY +
					" not specified");
		}

		servers = new Vector();

		StringTokenizer tokens = new StringTokenizer(servername);

		while (tokens.hasMoreTokens()) {
			servername = tokens.nextToken();
			servers.addElement(servername.trim());
		}

		if (servers.isEmpty()) {
			throw new IllegalArgumentException(EXCEPTION_PREFIX +
					"No LDAP server(s) specified");
		}

		// Built once here. getUser adds PROVIDER_URL to a copy of this shared table for each
		// server it tries.
		env = new Hashtable();
		env.put(	Context.INITIAL_CONTEXT_FACTORY,
					contextFactory); 
	}
    /**
     * Get the user with the specified username.
     *
     * @param userName The name of the user to return.
     */
    public User getUser(String userName) throws BadRealmException {
        String 				serverUrl;
        InitialDirContext 	context;
        Enumeration 		e;
		User 				user;
		Properties 			userInfo;
		boolean				connected;

		context = null;
		user = null;
		userInfo = null;	
		connected = false;

		// The loop ends at the first server where the search completes, whether or not it found
		// the user.
		for (	e = servers.elements();
			e.hasMoreElements() && connected != true; ) 
		{
			serverUrl = (String) e.nextElement(); 
			// Cloned so the shared env never carries one server's URL into the next attempt or
			// another call.
			Hashtable serverEnv = (Hashtable) env.clone();
			serverEnv.put(Context.PROVIDER_URL, serverUrl);

			try {
		    	context = new InitialDirContext(serverEnv);
			
		    	SearchControls controls;
		    	controls = new  SearchControls();
			
		    	controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		    	// Subtree scope with a limit of one: only the first matching entry is used.
		    	controls.setCountLimit(1);
			
		    	// The name is escaped before substitution so characters like * or ( in it cannot
		    	// change the filter; with the default pattern, user 123 gives
		    	// (employeenumber=123). MessageFormat also treats apostrophes and braces in the
		    	// configured pattern as syntax.
		    	String queryArguments[]= { escapeFilterValue(userName) }; 
		    	String query = MessageFormat.format(queryString, queryArguments);
	
		    	NamingEnumeration results = context.search(	baseDN,
									query,
									controls);
			
		    	// An empty result still counts as connected, so the call ends with "User does not
		    	// exist" rather than trying the next server.
		    	if (results.hasMore()) {
					userInfo = getLDAPUserInfo((SearchResult) results.next());

					switch (attributesMapping) {
						case DEFAULT_MAPPING:
							userInfo = getDefaultUserInfo(userInfo);

							break;

						case CUSTOM_MAPPING:
							userInfo = getCustomUserInfo(userInfo);

							break;
					}
		    	}

				// Reached only when the search finished. The CommunicationException and
				// ServiceUnavailableException handlers leave connected false so the loop tries the
				// next server; they sit before the NamingException handler because both are
				// subclasses of it. Any other naming error ends the call at once.
				connected = true;
			} catch (CommunicationException e1) {
			} catch (ServiceUnavailableException e2) {
			} catch (NamingException e3) {
				throw new BadRealmException(
							EXCEPTION_PREFIX + e3.toString());
			} finally {
				// Closed on every path so each attempt releases its connection before the next
				// server is tried.
				if (context != null) {
					try {
						context.close();
					} catch (Exception ee) { }
				}
			}
		}

		// No server completed a search.
		if (connected == false) {
			throw new BadRealmException(EXCEPTION_PREFIX +
					"not able to connect to specified ldap server(s)");
		}

		if (userInfo != null) {	
			user = new LDAPServiceUser(realm, userName, userInfo);  
		} else {
			throw new BadRealmException(
				EXCEPTION_PREFIX +
				"User does not exist in LDAP: " + userName);
		}

		return user;
    }  

	/**
	 * Escapes the characters that are special in an LDAP search filter.
	 */
	private static String escapeFilterValue(String value) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}

		StringBuffer escaped = new StringBuffer(value.length());

		// Replaces the five characters special in an LDAP filter with a backslash and two hex
		// digits, e.g. "a*(b)" becomes "a\2a\28b\29"; all other characters are copied as they are.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			switch (c) {
				case '\\':	escaped.append("\\5c");	break;
				case '*':	escaped.append("\\2a");	break;
				case '(':	escaped.append("\\28");	break;
				case ')':	escaped.append("\\29");	break;
				case '\0':	escaped.append("\\00");	break;
				default:	escaped.append(c);		break;
			}
		}

		return escaped.toString();
	}
	
	private Properties getLDAPUserInfo(SearchResult searchResult)
		throws NamingException {
		Properties 			userInfo = new Properties();
		Attributes 			userAttributes = searchResult.getAttributes();

		if (userAttributes != null) {
			NamingEnumeration userAttributesEnum = userAttributes.getAll();

			while (userAttributesEnum.hasMoreElements()) {
				Attribute attribute = (Attribute) userAttributesEnum.next();
				// Attribute IDs are case-insensitive; keys are kept in lower case, and the later
				// lookups lower the mapped names too.
				String attributeName = attribute.getID().toLowerCase() ;
				Enumeration values = attribute.getAll();
				// Only the first value of a multi-valued attribute is kept; the break leaves the
				// loop after one put.
				while (values.hasMoreElements()) {
					String value = (String) values.nextElement();
					userInfo.put(attributeName, value);
					break;
				}
			}
		}

		return userInfo;
	}

	/**
	 * Splits list at the first occurrence of tag into the text before it and the text up to the
	 * next occurrence; with "." and "mail1.corp.example" it stores mail1 and corp. Nothing is
	 * added when list is null or lacks the tag. The substring skips one character, so tag is taken
	 * to be one character long.
	 */
	private void splitAndAdd(	String list,
								String tag,
								String firstKey,
								String secondKey,
								Properties info) {
		if (list != null) {
			int div = list.indexOf(tag);

			if (div > -1) {
				String first = list.substring(0, div);
				String second = list.substring(div + 1);
				int end = second.indexOf(tag);

				if (end > -1) {
					second = second.substring(0, end);
				}

				info.put(firstKey, first);
				info.put(secondKey, second);
			}
		}
	}

	private Properties getDefaultUserInfo(Properties info) {
		Properties userInfo = getCustomUserInfo(info);

			splitAndAdd(info.getProperty("host"),
						".",
						"host",
						"hostDomain",
						userInfo);

			splitAndAdd(info.getProperty("mailhost"),
						".",
						"mailServer",
						"mailDomain",
						userInfo);

			String emailAccount = userInfo.getProperty("emailAccount");

			if (emailAccount != null &&
					emailAccount.
						toLowerCase().
						endsWith(".corp.example") == true) {
				userInfo.put(	"eMail",
								emailAccount.substring(
									0,
									emailAccount.length() -
									".corp.example".length()));

			}

		return userInfo;
	}

	/**
	 * Walks the mapping: for each prefixed key, looks up its LDAP id in lower case among the raw
	 * values and, if present, stores it under the key without the prefix. For example,
	 * ldap.massage.attribute.name.phone=telephonenumber yields phone. Raw attributes that no key
	 * names are dropped.
	 */
	private Properties getCustomUserInfo(Properties info) {
		Properties userInfo = new Properties();
		Enumeration keys = mapping.keys();
		String 		key;
		String		attributeName;
		String		attribute;

		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if (key.startsWith(ATTRIBUTE_PREFIX_KEY)) {
				attributeName = mapping.getProperty(key);
				if (attributeName != null) {
					attribute = info.getProperty(attributeName.toLowerCase());
					if (attribute != null) {
						userInfo.put(
								key.substring(
											ATTRIBUTE_PREFIX_KEY.length()),
								attribute);
					}
				}
			}
		}

		return userInfo;
	}
}
