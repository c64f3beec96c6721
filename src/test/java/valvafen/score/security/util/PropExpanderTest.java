/*
 * Checks that PropExpander replaces ${name} with the system property, with ${/} giving the file
 * separator. Other text is left as it is, and unknown names throw.
 */
package valvafen.score.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import valvafen.testing.TestFixtures;

public class PropExpanderTest {

    @Test
    public void commandPrintsTheExpandedString() throws Exception {
        // main prints the expansion of its argument.
        String out = TestFixtures.output(() -> PropExpander.main(new String[] { "${user.home}${/}x" }));
        assertEquals(System.getProperty("user.home") + File.separator + "x", out);
    }

    @Test
    public void literalTextStaysAndUnknownNamesThrow() {
        String user = System.getProperty("user.name");
        assertEquals("[" + user + "|" + user + "]", PropExpander.expand("[${user.name}|${user.name}]"));
        // A ${ with no closing brace stays literal.
        assertEquals("a${user.name", PropExpander.expand("a${user.name"));
        assertEquals("plain", PropExpander.expand("plain"));
        try {
            PropExpander.expand("${no.such.property}");
            fail("unknown name expanded");
        } catch (RuntimeException e) {
            assertEquals("unable to expand property no.such.property", e.getMessage());
        }
    }
}
