// Stand-in for the host web server's API (com.sun.server), not to be had: the members the plug-ins call.
package com.sun.server;

import com.sun.server.util.ExProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import valvafen.share.server.util.ServerInfo;

/**
 * A service's settings: SERVICE.properties in the server root (system property server.root).
 * A group of settings, such as "acl", is the file SERVICE.GROUP.properties beside it.
 */
public class ServiceParameters {
	private String serviceName;

	public ServiceParameters(String serviceName) {
		this.serviceName = serviceName;
	}

	public Properties getProperties() {
		return ServerInfo.getServerInfo().getMatchingProperties(serviceName, "");
	}

	public String getServiceRoot() {
		return System.getProperty("server.root", ".");
	}

	private File getGroupFile(String group) {
		return new File(getServiceRoot(), serviceName + "." + group + ".properties");
	}

	public ExProperties getGroupProperties(String group) throws IOException {
		ExProperties props = new ExProperties();
		File file = getGroupFile(group);
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	public void setGroupProperties(String group, Properties props) throws IOException {
		try (FileOutputStream out = new FileOutputStream(getGroupFile(group))) {
			props.store(out, group);
		}
	}
}
