/*
 * Replaces each ${name} in a string with the Java system property of that name, and ${/} with the
 * platform file separator; main prints the expansion of its first argument.
 */
package valvafen.score.security.util;

import java.io.File;

public
class
PropExpander {
	public PropExpander() {
	}

	public static
	String
	expand(String s) {
		if (s == null) {
			return null;
		}

		// Text with no ${ is returned as the same object.
		int start = s.indexOf("${", 0);

		if (start == -1) {
			return s;
		}

		StringBuffer expandedBuffer = new StringBuffer(s.length());
		int length = s.length();
		int end = 0;

		// For example, "${user.home}${/}a" becomes the home directory, the separator and "a".
		while (start < length) {
			if (start > end) {
				expandedBuffer.append(s.substring(end, start));
				end = start;
			}

			end = start + 2;

			while (end < length && s.charAt(end) != '}') {
				++end;
			}

			// An unclosed ${ and everything after it are copied unchanged.
			if (end == length) {
				expandedBuffer.append(s.substring(start, end));

				break;
			}

			String propertyName = s.substring(start + 2, end);

			if (propertyName.equals("/")) {
				expandedBuffer.append(File.separatorChar);
			} else {
				String value = System.getProperty(propertyName);

				// An undefined property throws rather than staying as text.
				if (value == null) {
					throw new RuntimeException(
						"unable to expand property " + propertyName);
				}

				expandedBuffer.append(value);
			}

			end = end + 1;
			start = s.indexOf("${", end);

			if (start == -1) {
				if (end < length) {
					expandedBuffer.append(s.substring(end, length));
				}

				break;
			}
		}

		return expandedBuffer.toString();
	}

	public static
	void
	main(String args[])
					throws Exception {
		System.out.println(expand(args[0]));
	}
}
