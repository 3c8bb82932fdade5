package pcloud.device;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import link.util.system.PlayerSettings;
import pcloud.core.store.ConfigStore;

/**
 * Starts the device service: embedded Jetty with Jersey's ServletContainer at /api/pCloud/device/*
 * over the package pcloud.device.service.
 * Settings (system properties): pcloud.host (bind address, default 127.0.0.1), pcloud.port (default 8080,
 * the port that peers are reached at), pcloud.forwardPort (default 16716, the port on localhost that hands the
 * local player the contents of peers) and pcloud.data (the data folder, see PlayerSettings).
 */
public class DeviceServer {
	private static Logger logger;

	public static Server start(String host, int port) throws Exception {
		File log4jConfig = new File(PlayerSettings.log4jConfigPath);
		if (!log4jConfig.isFile()) {
			log4jConfig.getParentFile().mkdirs();
			try (InputStream in = DeviceServer.class.getResourceAsStream("/log4j.properties")) {
				Files.copy(in, log4jConfig.toPath());
			}
		}
		new File(PlayerSettings.cacheDir).mkdirs();
		ConfigStore.getKey(); // makes the install key on the first start
		System.setProperty("pcloud.data", PlayerSettings.dataDir);
		PropertyConfigurator.configureAndWatch(log4jConfig.getPath(), 2000);
		logger = LoggerFactory.getLogger(DeviceServer.class);

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(host);
		connector.setPort(port);
		server.addConnector(connector);
		// The local player gets a peer's contents at http://localhost:<forward port>/api/pCloud/forward/...
		ServerConnector forward = new ServerConnector(server);
		forward.setHost("localhost");
		forward.setPort(Integer.getInteger("pcloud.forwardPort", 16716));
		server.addConnector(forward);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		ServletHolder jersey = new ServletHolder(new ServletContainer());
		jersey.setInitParameter("com.sun.jersey.config.property.packages", "pcloud.device.service");
		context.addServlet(jersey, "/api/pCloud/device/*");
		// Peers fetch contents/file/... at the server root, the player api/pCloud/forward/...
		ServletHolder root = new ServletHolder(new ServletContainer());
		root.setInitParameter("com.sun.jersey.config.property.resourceConfigClass",
				"com.sun.jersey.api.core.ClassNamesResourceConfig");
		root.setInitParameter("com.sun.jersey.config.property.classnames",
				"pcloud.device.service.ContentsService;pcloud.device.service.response.JsonProvider;"
						+ "pcloud.core.playback.StreamingHandler");
		context.addServlet(root, "/*");
		server.setHandler(context);
		server.start();
		System.setProperty("pcloud.forwardPort", String.valueOf(forward.getLocalPort()));
		logger.info("device service listens at http://" + host + ":" + connector.getLocalPort() + "/api/pCloud/device/");
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(System.getProperty("pcloud.host", "127.0.0.1"), Integer.getInteger("pcloud.port", 8080)).join();
	}
}
