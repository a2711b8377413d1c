package cz.sydetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the web servers that the app names and that can't be had here: www.news.example
 * (RSS feed, article pages, thumbnails), www.vehicle-shop.example and www.bikestore.example (the
 * catalog's JSON service and photos) and www.google.com (the connectivity probe). One HTTP server on
 * 127.0.0.1:80 answers them all, computed from the data in stubs/data; stubs/hosts routes the names
 * here. Photos are solid-colour JPEGs in each item's colour.
 */
public class WebServer {
	private static final int ARTICLES_PER_PAGE = 3;
	private static final String NEWS = "http://www.news.example";
	private static final String CATALOG = "http://www.bikestore.example";
	private static final Pattern RSS = Pattern.compile("/clanky/(\\d+)\\.rss/razeni/nove");
	private static final Pattern SEARCH = Pattern.compile("/json/katalog-motorek-skutru-a-ctyrkolek/1/?(.*)");
	private static final Pattern MEDIA = Pattern.compile("/media/(.+)-(p_[a-z_]+)\\.jpg");
	private static final Pattern PHOTO = Pattern.compile("/foto/(.+)-(thumb|full)\\.jpg");
	private static HttpServer server;

	private static JSONArray articles;
	private static JSONObject catalog;

	/** Starts the server once; a server already bound to the port is taken as this one. */
	public static synchronized void start() throws Exception {
		if (server != null) return;
		String dir = System.getProperty("stubs.data", "stubs/data");
		articles = new JSONArray(read(dir + "/articles.json"));
		catalog = new JSONObject(read(dir + "/catalog.json"));
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", WebServer::handle);
		server.start();
	}

	/** Stops the server, as when the web servers can't be reached; start() starts it again. */
	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		try {
			Matcher m;
			JSONObject item;
			if (path.equals("/")) {
				send(ex, 200, "text/html", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
			} else if ((m = RSS.matcher(path)).matches()) {
				send(ex, 200, "application/rss+xml; charset=utf-8", rss(Integer.parseInt(m.group(1))));
			} else if (path.startsWith("/clanky/") && (item = find(articles, "slug", path.substring(8))) != null) {
				send(ex, 200, "text/html; charset=utf-8", page(item));
			} else if ((m = MEDIA.matcher(path)).matches() && (item = find(articles, "slug", m.group(1))) != null) {
				send(ex, 200, "application/octet-stream", jpeg(item.getString("color")));
			} else if (path.equals("/ciselniky.json")) {
				send(ex, 200, "application/json", codeLists());
			} else if ((m = SEARCH.matcher(path)).matches()) {
				send(ex, 200, "application/json", search(m.group(1)));
			} else if (path.endsWith(".json") && (item = find(catalog.getJSONArray("models"), "link", path.substring(0, path.length() - 5))) != null) {
				send(ex, 200, "application/json", detail(item));
			} else if ((m = PHOTO.matcher(path)).matches() && (item = find(catalog.getJSONArray("models"), "photo", m.group(1))) != null
					&& hasPhoto(item, m.group(2))) {
				send(ex, 200, "application/octet-stream", jpeg(item.getString("color")));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The article's publication time: its "hours" before now. */
	private static Date published(JSONObject article) throws Exception {
		return new Date(System.currentTimeMillis() - article.getLong("hours") * 3600000L);
	}

	/** Page N of the articles, newest first; a page past the end has no items. */
	private static byte[] rss(int page) throws Exception {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><title>Novinky</title>\n");
		for (int i = (page - 1) * ARTICLES_PER_PAGE; i >= 0 && i < Math.min(page * ARTICLES_PER_PAGE, articles.length()); i++) {
			JSONObject a = articles.getJSONObject(i);
			xml.append("<item><title>").append(a.getString("title")).append("</title>\n")
				.append("<description><![CDATA[<img src=\"").append(NEWS).append("/media/").append(a.getString("slug"))
				.append("-p_article_detail_thumb.jpg\" alt=\"\" />").append(a.getString("text")).append("]]></description>\n")
				.append("<link>").append(NEWS).append("/clanky/").append(a.getString("slug")).append("</link>\n")
				.append("<pubDate>").append(rfc822.format(published(a))).append("</pubDate></item>\n");
		}
		return xml.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The item of the array whose key has this value, or null. */
	private static JSONObject find(JSONArray items, String key, String value) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString(key).equals(value)) return items.getJSONObject(i);
		}
		return null;
	}

	/** The article's web page, the article part between the markers that the app cuts at. */
	private static byte[] page(JSONObject a) throws Exception {
		String html = "<!DOCTYPE html><html><head><title>" + a.getString("title") + "</title></head><body>\n"
			+ "<div class=\"menu\"><a href=\"/\">Novinky</a></div>\n"
			+ "<!-- action container begin -->\n<h1>" + a.getString("title") + "</h1>\n"
			+ "<div class=\"article_magnifier right\"><a href=\"/media/x.jpg\">zvětšit</a></div>\n"
			+ "<p class=\"article_text\">" + a.getString("text") + "</p>\n"
			+ "<img alt=\"\" title=\"\" class=\"\" src=\"/media/" + a.getString("slug") + "-p_article_detail.jpg\" width=\"600\" height=\"400\" />\n"
			+ "<div class=\"article_after_text clearfix\">Diskuse</div>\n</body></html>\n";
		return html.getBytes(StandardCharsets.UTF_8);
	}

	/** ciselniky.json: the brand, category, year and cubage code lists. */
	private static byte[] codeLists() throws Exception {
		JSONObject json = new JSONObject();
		for (String key : new String[] { "znacka", "kategorie", "rok", "objem" }) {
			json.put(key, catalog.getJSONObject(key));
		}
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The models that match every filter segment: model/{text}, znacka/{id}, kategorie/{id}, rok/{year}, objem/{id}. */
	private static byte[] search(String segments) throws Exception {
		String[] parts = segments.isEmpty() ? new String[0] : segments.split("/");
		JSONObject result = new JSONObject();
		JSONArray models = catalog.getJSONArray("models");
		for (int i = 0; i < models.length(); i++) {
			JSONObject model = models.getJSONObject(i);
			boolean match = true;
			for (int p = 0; p + 1 < parts.length; p += 2) {
				String value = URLDecoder.decode(parts[p + 1], "UTF-8");
				if (parts[p].equals("model")) {
					match &= model.getString("name").toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
				} else {
					match &= model.optString(parts[p]).equals(value);
				}
			}
			if (match) result.put(model.getString("link"), model.getString("name"));
		}
		return new JSONObject().put("katalog", result).toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Whether the server has the model's photo of this size; the data lists the sizes it has. */
	private static boolean hasPhoto(JSONObject model, String size) throws Exception {
		JSONArray photos = model.getJSONArray("photos");
		for (int i = 0; i < photos.length(); i++) {
			if (photos.getString(i).equals(size)) return true;
		}
		return false;
	}

	/** {"moto": {...}}: every parameter of the model (null where it has none) and its photo URLs. */
	private static byte[] detail(JSONObject model) throws Exception {
		JSONObject moto = new JSONObject();
		JSONObject params = model.getJSONObject("moto");
		for (Iterator<String> it = params.keys(); it.hasNext();) {
			String key = it.next();
			moto.put(key, params.isNull(key) ? JSONObject.NULL : params.get(key));
		}
		String photo = CATALOG + "/foto/" + model.getString("photo");
		moto.put("main_photo", new JSONObject().put("thumb", photo + "-thumb.jpg").put("full", photo + "-full.jpg"));
		return new JSONObject().put("moto", moto).toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A small solid-colour JPEG. */
	private static byte[] jpeg(String rgb) throws IOException {
		BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(Integer.parseInt(rgb, 16)));
		g.fillRect(0, 0, 32, 24);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
