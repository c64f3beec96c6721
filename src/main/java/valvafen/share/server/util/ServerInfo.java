package valvafen.share.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.Servlet;

import valvafen.share.log.Logger;

/**
 * The server the plug-ins run in. Its root is the folder named by the system property
 * server.root; each service's settings are the file SERVICE.properties in it, and its logs are
 * logs/SERVICE.LOG.log there, at the level set by log.LOG.level (default 1).
 */
public class ServerInfo {
    public static final String SERVER_ROOT_KEY = "server.root";

    private static ServerInfo serverInfo = new ServerInfo();

    private Hashtable loggers = new Hashtable();

    public static ServerInfo getServerInfo() {
        return serverInfo;
    }

    private File getRoot() {
        return new File(System.getProperty(SERVER_ROOT_KEY, "."));
    }

    /**
     * Returns the settings of the service whose keys start with prefix; none when the service
     * has no settings file.
     */
    public Properties getMatchingProperties(String service, String prefix) {
        Properties all = new Properties();
        try (FileInputStream in = new FileInputStream(new File(getRoot(), service + ".properties"))) {
            all.load(in);
        } catch (IOException e) {
        }
        Properties matching = new Properties();
        for (Enumeration keys = all.propertyNames(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix)) {
                matching.put(key, all.getProperty(key));
            }
        }
        return matching;
    }

    public synchronized Logger getServiceLogger(String service, String log) {
        File file = new File(new File(getRoot(), "logs"), service + "." + log + ".log");
        Logger logger = (Logger) loggers.get(file.getAbsolutePath());
        if (logger == null) {
            String level = getMatchingProperties(service, "log.").getProperty("log." + log + ".level", "1");
            logger = new Logger(file, Integer.parseInt(level.trim()));
            loggers.put(file.getAbsolutePath(), logger);
        }
        return logger;
    }

    /**
     * The service a servlet runs in: its servlet context carries the service's name.
     */
    public String getServiceNameFor(Servlet servlet) {
        return servlet.getServletConfig().getServletContext().getServletContextName();
    }
}
