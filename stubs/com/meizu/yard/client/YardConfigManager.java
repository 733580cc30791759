package com.meizu.yard.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's config service client, which no registry serves. The config of
 * (serviceName, module, version) is the properties file {serviceName}/{module}/{version}.properties
 * under the folder named by the system property "yard.config.dir". Its listeners get the
 * properties at create, and again each time the file changes.
 */
public class YardConfigManager {

	public static final String DIR_PROPERTY = "yard.config.dir";

	private static final Logger logger = Logger.getLogger(YardConfigManager.class);
	private static final long POLL_MILLIS = 200;

	private final File file;
	private final ConfigListener[] listeners;
	private byte[] content;

	private YardConfigManager(File file, ConfigListener[] listeners) {
		this.file = file;
		this.listeners = listeners;
	}

	public static YardConfigManager create(String serviceName, String module, String version, ConfigListener[] listeners) {
		File file = new File(new File(new File(System.getProperty(DIR_PROPERTY, "."), serviceName), module), version + ".properties");
		final YardConfigManager manager = new YardConfigManager(file, listeners);
		manager.poll();
		Thread watcher = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(POLL_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
					manager.poll();
				}
			}
		}, "Yard config watcher " + file);
		watcher.setDaemon(true);
		watcher.start();
		return manager;
	}

	/**
	 * Hands the file's properties to every listener when its bytes differ from those last read.
	 */
	private void poll() {
		try {
			byte[] read = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
			if (Arrays.equals(read, content)) {
				return;
			}
			content = read;
			Properties properties = new Properties();
			properties.load(new ByteArrayInputStream(read));
			for (ConfigListener listener : listeners) {
				listener.receiveConfigKV(properties);
			}
		} catch (IOException e) {
			logger.error("Read config error: " + file, e);
		}
	}
}
