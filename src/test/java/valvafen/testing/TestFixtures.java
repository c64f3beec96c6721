/*
 * Builds what the integration tests need: copyServerRoot clones the shipped server folder with
 * rewritten ports and points the server.root system property at the copy, startDirectory serves
 * the shipped LDIF on a chosen port, and session and output stand in for a servlet session and for
 * console capture. freePort supplies the ports for the first two. Code that reads server.root sees
 * the copy only after copyServerRoot has run. write and append use ISO-8859-1, which maps each
 * byte to one char, so file bytes pass through the text rewrite unchanged.
 */
package valvafen.testing;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpSession;

/**
 * Test helpers: a copy of the shipped server root on other ports, a directory loaded with its
 * LDIF, a session, and the output of a command.
 */
public class TestFixtures {
    public interface Body {
        void run() throws Exception;
    }

    /**
     * Binding port 0 lets the OS pick an unused port; the socket closes on return, so the port is
     * only likely to stay free.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Copies server/ (without its logs) to a new folder with the ports 8080 and 10389 replaced,
     * and makes it the server root.
     */
    public static File copyServerRoot(int httpPort, int ldapPort) throws IOException {
        Path from = Paths.get("server");
        Path to = Files.createTempDirectory("server");
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(from)) {
            // Any path whose text contains "logs" anywhere is skipped, which drops the logs folder
            // and everything below it.
            paths = walk.filter(p -> !p.toString().contains("logs")).collect(Collectors.toList());
        }
        // Files.walk lists a folder before its contents, so folders are created before their
        // files; write also creates parent folders.
        for (Path path : paths) {
            Path target = to.resolve(from.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(target);
            } else {
                String text = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
                // Plain text replacement in every file: with httpPort 51234, "localhost:8080"
                // becomes "localhost:51234".
                write(target.toFile(), text.replace("8080", "" + httpPort).replace("10389", "" + ldapPort));
            }
        }
        System.setProperty("server.root", to.toString());
        return to.toFile();
    }

    public static void write(File file, String text) throws IOException {
        // mkdirs does nothing for an existing folder; the file must have a parent path.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static void append(File file, String text) throws IOException {
        // Rewrites the whole file, which must already exist or readAllBytes throws.
        write(file, new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) + text);
    }

    public static InMemoryDirectoryServer startDirectory(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=example");
        // A null schema turns off schema checking, so LDIF entries are accepted whatever their
        // object classes.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        // true clears the base first; the path is relative to the working directory, not to the
        // copied server root.
        directory.importFromLDIF(true, "server/directory.ldif");
        directory.startListening();
        return directory;
    }

    /** A session that only keeps values. */
    public static HttpSession session() {
        final Map<Object, Object> values = new HashMap<>();
        return (HttpSession) Proxy.newProxyInstance(TestFixtures.class.getClassLoader(),
            new Class[] { HttpSession.class }, (proxy, method, args) -> {
                // A method whose name starts with put or set stores its first argument as key and
                // second as value, so setAttribute("u", x) followed by getAttribute("u") gives x;
                // every other method returns the value for its first argument, and a call without
                // arguments cannot be answered, since args is then null.
                if (method.getName().startsWith("put") || method.getName().startsWith("set")) {
                    return values.put(args[0], args[1]);
                }
                return values.get(args[0]);
            });
    }

    /** What the body prints on System.out. */
    public static String output(Body body) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on; the original stream comes back in finally even when the body throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            body.run();
        } finally {
            System.setOut(out);
        }
        // Decoded with the platform default charset and trimmed, so the trailing newline of
        // println is dropped.
        return bytes.toString().trim();
    }
}
