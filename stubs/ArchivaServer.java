/*
 * Stand-in for the artifact repository (an Apache Archiva server), run as a single source file:
 *   java ArchivaServer.java PORT FOLDER
 * It serves the artifacts of FOLDER, laid out as a Maven repository, through the three requests
 * that ArchivaConnector makes: the versions of an artifact, the download information of a
 * version, and the download itself.
 */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers every request from one handler that chooses among three routes by path prefix. Folders
 * under root are listed in sorted order. A missing folder yields an empty list, and any
 * IOException or RuntimeException, like any unknown path, turns into a 404 with no body.
 */
public class ArchivaServer {

	private static final String BROWSE = "/restServices/archivaServices/browseService/";
	private static final String DOWNLOAD = "/repository/internal/";

	private static File root;

	public static void main(final String[] args) throws IOException {
		root = new File(args[1]);
		final HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", ArchivaServer::handle);
		server.start();
		System.out.println("Repository stand-in serving " + root + " on port " + args[0]);
	}

	private static void handle(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith(BROWSE + "versionsList/")) {
				final String[] ga = path.substring((BROWSE + "versionsList/").length()).split("/");
				final StringBuilder xml = new StringBuilder("<versionsList>");
				for (final String version : list(artifactFolder(ga[0], ga[1]))) {
					xml.append("<versions>").append(version).append("</versions>");
				}
				answer(exchange, 200, xml.append("</versionsList>").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith(BROWSE + "artifactDownloadInfos/")) {
				final String[] gav = path.substring((BROWSE + "artifactDownloadInfos/").length()).split("/");
				final File folder = new File(artifactFolder(gav[0], gav[1]), gav[2]);
				final String prefix = gav[1] + "-" + gav[2];
				final String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + DOWNLOAD
						+ gav[0].replace('.', '/') + "/" + gav[1] + "/" + gav[2] + "/";
				final StringBuilder xml = new StringBuilder("<artifacts>");
				for (final String name : list(folder)) {
					if (name.startsWith(prefix + "-") || name.startsWith(prefix + ".")) {
						final String rest = name.substring(prefix.length());
						final String classifier = rest.startsWith("-") ? rest.substring(1, rest.indexOf('.')) : "";
						xml.append("<artifact><classifier>").append(classifier).append("</classifier><packaging>")
								.append(rest.substring(rest.indexOf('.') + 1)).append("</packaging><url>").append(base).append(name)
								.append("</url><size>").append(size(new File(folder, name).length())).append("</size></artifact>");
					}
				}
				answer(exchange, 200, xml.append("</artifacts>").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith(DOWNLOAD) && !path.contains("..")) {
				answer(exchange, 200, Files.readAllBytes(new File(root, path.substring(DOWNLOAD.length())).toPath()));
			} else {
				answer(exchange, 404, new byte[0]);
			}
		} catch (final IOException | RuntimeException e) {
			answer(exchange, 404, new byte[0]);
		}
	}

	private static File artifactFolder(final String groupId, final String artifactId) {
		return new File(new File(root, groupId.replace('.', '/')), artifactId);
	}

	private static String[] list(final File folder) {
		final String[] names = folder.list();
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}

	/** Written as the repository writes it: "512 B", "12.3 K", "4.5 M". */
	private static String size(final long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		return bytes < 1024 * 1024 ? String.format(Locale.ROOT, "%.1f K", bytes / 1024.0)
				: String.format(Locale.ROOT, "%.1f M", bytes / (1024.0 * 1024));
	}

	private static void answer(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
