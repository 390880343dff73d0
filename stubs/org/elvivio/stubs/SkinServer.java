package org.elvivio.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the skin server (PneWidgetSkinManagerPropertiesSkm3's main and alternate addresses)
 * on 127.0.0.1 (a free port), over a folder holding one folder per list: "official", "beta" or a
 * user's name, each with name.png or name.zip skins and their name_preview.png.
 * skins.php?a=package&amp;t=beta|user answers the list XML SkinManager parses (t absent: official;
 * a skin's version is its file's modification time in seconds); resources/package/file serves a
 * skin file from any list, both under skins_manager/. Repeated slashes in paths are accepted.
 */
public class SkinServer {

	private final HttpServer server;
	private final File root;

	public SkinServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/skins_manager/", this::handle);
		server.start();
	}

	/** http://127.0.0.1:port/skins_manager/, laid out as the real server's address */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/skins_manager/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/skins_manager".length()).replaceAll("/+", "/");
		String query = exchange.getRequestURI().getQuery();
		byte[] body = null;
		if (path.equals("/skins.php")) {
			String type = "official";
			for (String param : (query == null ? "" : query).split("&")) {
				if (param.startsWith("t=") && param.length() > 2)
					type = param.substring(2);
			}
			body = list(type).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/resources/") && path.split("/").length == 4) {
			File[] lists = root.listFiles();
			for (int i = 0; lists != null && i < lists.length && body == null; i++) {
				File file = new File(lists[i], path.split("/")[3]);
				if (file.isFile())
					body = Files.readAllBytes(file.toPath());
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String list(String type) {
		String listType = type.equals("official") || type.equals("beta") ? type.toUpperCase() : type;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list type=\"" + listType + "\">\n");
		File[] files = new File(root, type).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (!name.endsWith(".png") && !name.endsWith(".zip") || name.endsWith("_preview.png"))
				continue;
			String shortName = name.substring(0, name.length() - 4);
			xml.append("<background zip_name=\"").append(shortName).append("\" long_name=\"").append(shortName)
					.append("\" version=\"").append(files[i].lastModified() / 1000)
					.append("\" file_type=\"").append(name.substring(name.length() - 3)).append("\"/>\n");
		}
		return xml.append("</list>\n").toString();
	}
}
