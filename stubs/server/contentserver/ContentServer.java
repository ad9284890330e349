/*
 * Stand-in for the app's content service (not available here): a small HTTP server on loopback
 * that answers from the catalogue in stubs/server/catalogue.json. Categories, product lists
 * (paged, with DVD and Blu-ray filters), search, images, the sunset message and the plain web
 * pages (with /gp/aw/rl redirecting to the rental list) are computed from each request.
 * Run: see README.md.
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ContentServer {

	public static final int DEFAULT_PORT = 8765;
	public static final String DEFAULT_CATALOGUE = "stubs/server/catalogue.json";
	private static final int PAGE_SIZE = 5;
	/** A small blue-grey PNG: the one placeholder image for every product. */
	private static final byte[] IMAGE = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAYAAAAICAIAAABVpBlvAAAAEUlEQVR4XmNIqO1GQwyDQQgAA7RDgUqTrPUAAAAASUVORK5CYII=");

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode catalogue;
	private final HttpServer server;

	public ContentServer(int port, File catalogueFile) throws IOException {
		catalogue = mapper.readTree(catalogueFile);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new ContentServer(port, new File(args.length > 1 ? args[1] : DEFAULT_CATALOGUE));
		System.out.println("Content server on http://localhost:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
			if (!cookies.contains("session-id="))
				exchange.getResponseHeaders().add("Set-Cookie", "session-id=" + UUID.randomUUID() + "; Path=/");

			if (path[0].equals("images")) {
				send(exchange, 200, "image/png", IMAGE);
			} else if (path[0].equals("ap")) {
				sendPage(exchange, "Sign in", "<a href=\"x-com-velrevel://success\">Sign in</a>");
			} else if (path[0].equals("gp")) {
				webPage(exchange, base, path, cookies);
			} else if (catalogue.has(path[0])) {
				marketplace(exchange, base, path, query, catalogue.get(path[0]));
			} else {
				sendText(exchange, 404, "text/plain", "Not Found");
			}
		} catch (RuntimeException e) {
			sendText(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private void marketplace(HttpExchange exchange, String base, String[] path, Map<String, String> query, JsonNode market)
			throws IOException {
		String prefix = base + "/" + path[0];
		String resource = path.length > 1 ? path[1] : "";
		if (resource.equals("categories") && path.length == 2) {
			ArrayNode roots = mapper.createArrayNode();
			for (JsonNode root : market.path("roots"))
				roots.add(category(root, prefix + "/categories/" + root.path("id").asText()));
			sendJson(exchange, mapper.createObjectNode().set("categories", roots));
		} else if (resource.equals("categories")) {
			ArrayNode categories = mapper.createArrayNode();
			for (JsonNode root : market.path("roots"))
				if (root.path("id").asText().equals(path[2]))
					for (JsonNode category : root.path("categories"))
						categories.add(category(category, prefix + "/products/" + category.path("id").asText()));
			sendJson(exchange, mapper.createObjectNode().set("categories", categories));
		} else if (resource.equals("products") && path.length == 3) {
			List<JsonNode> products = new ArrayList<JsonNode>();
			for (JsonNode product : market.path("products"))
				for (JsonNode id : product.path("categories"))
					if (id.asText().equals(path[2]))
						products.add(product);
			sendJson(exchange, listing(base, prefix + "/products/" + path[2] + "?", products, query));
		} else if (resource.equals("search")) {
			String words = query.getOrDefault("q", "").toLowerCase();
			List<JsonNode> products = new ArrayList<JsonNode>();
			for (JsonNode product : market.path("products"))
				if (product.path("title").asText().toLowerCase().contains(words))
					products.add(product);
			sendJson(exchange, listing(base, prefix + "/search?q=" + encode(words) + "&", products, query));
		} else if (resource.equals("sunset") && market.has("sunset")) {
			sendJson(exchange, market.get("sunset"));
		} else {
			sendText(exchange, 404, "text/plain", "Not Found");
		}
	}

	private ObjectNode category(JsonNode entry, String url) {
		ObjectNode category = mapper.createObjectNode();
		category.put("key", entry.path("key").asText(entry.path("id").asText()));
		category.put("label", entry.path("label").asText(entry.path("text").asText()));
		category.put("text", entry.path("text").asText());
		category.put("url", url);
		category.put("hot", entry.path("hot").asBoolean());
		return category;
	}

	/**
	 * One page of products (of one storage format when the query names one), the DVD and Blu-ray
	 * filters of the same list and the address of the next page.
	 */
	private ObjectNode listing(String base, String listURL, List<JsonNode> all, Map<String, String> query) {
		String format = query.get("format");
		List<JsonNode> products = new ArrayList<JsonNode>();
		for (JsonNode product : all)
			if (format == null || product.path("storageformat").asText().equals(format))
				products.add(product);
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		String formatParameter = format == null ? "" : "format=" + encode(format) + "&";

		ObjectNode listing = mapper.createObjectNode();
		ArrayNode items = listing.putArray("products");
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, products.size()); i++) {
			ObjectNode product = products.get(i).deepCopy();
			product.remove("categories");
			product.put("imageurl", base + "/images/" + product.path("asin").asText() + ".jpg");
			product.put("detailurl", base + "/gp/aw/d/" + product.path("asin").asText());
			items.add(product);
		}
		ArrayNode filters = listing.putArray("filters");
		filters.add(filter("FilterDvdKey", "DVD", listURL));
		filters.add(filter("FilterBluRayKey", "Blu-ray", listURL));
		if (page * PAGE_SIZE < products.size())
			listing.put("next", listURL + formatParameter + "page=" + (page + 1));
		else
			listing.putNull("next");
		return listing;
	}

	private ObjectNode filter(String key, String format, String listURL) {
		ObjectNode filter = mapper.createObjectNode();
		filter.put("key", key);
		filter.put("label", format);
		filter.put("text", format);
		filter.put("url", listURL + "format=" + encode(format));
		return filter;
	}

	private void webPage(HttpExchange exchange, String base, String[] path, String cookies) throws IOException {
		String page = String.join("/", path);
		String country = cookies.contains("marketplace=de") ? "de" : "uk";
		if (page.equals("gp/aw/rentallist/nativeAppEntrypoint.html")) {
			StringBuilder list = new StringBuilder("<ul>");
			for (JsonNode asin : catalogue.path(country).path("rentals"))
				for (JsonNode product : catalogue.path(country).path("products"))
					if (product.path("asin").equals(asin))
						list.append("<li><a href=\"").append(base).append("/gp/aw/d/").append(asin.asText()).append("\">")
								.append(product.path("title").asText()).append("</a></li>");
			sendPage(exchange, "My rental list", list.append("</ul>").toString());
		} else if (page.startsWith("gp/aw/d/") && path.length == 4) {
			for (JsonNode market : catalogue)
				for (JsonNode product : market.path("products"))
					if (product.path("asin").asText().equals(path[3])) {
						String trailer = base + "/trailers/" + path[3] + ".mp4";
						sendPage(exchange, product.path("title").asText(), "<p>" + product.path("directors").asText() + "</p>"
								+ "<a href=\"x-com-velrevel://play?url=" + encode(encode(trailer)) + "\">Play trailer</a> "
								+ "<a href=\"" + base + "/ap/signin\">Sign in to rent</a>");
						return;
					}
			sendText(exchange, 404, "text/plain", "Not Found");
		} else if (page.equals("gp/aw/rl")) {
			exchange.getResponseHeaders().set("Location", base + "/gp/aw/rentallist/nativeAppEntrypoint.html");
			sendText(exchange, 302, "text/plain", "Found");
		} else if (page.equals("gp/aw/help/about")) {
			sendPage(exchange, "About", "<p>Films and TV by post.</p>");
		} else if (page.equals("gp/aw/help/legal")) {
			sendPage(exchange, "Legal notices", "<p>Terms of use and privacy notice.</p>");
		} else {
			sendText(exchange, 404, "text/plain", "Not Found");
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private void sendJson(HttpExchange exchange, JsonNode body) throws IOException {
		send(exchange, 200, "application/json", mapper.writeValueAsBytes(body));
	}

	private static void sendPage(HttpExchange exchange, String title, String body) throws IOException {
		sendText(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>");
	}

	private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
		send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
