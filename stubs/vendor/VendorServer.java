/*
 * Working replacement, on loopback, for the vendor's servers, none of which is reachable here:
 * the API (index.aspx, by func), the QR-code host (api.aspx?func=21, reached through the HTTP
 * proxy settings, so requests may carry an absolute URL) and the download server (files under a
 * folder, with Range). Purchases stay unpaid unless a test's own call records one.
 */
package vendor;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {
	/* the product, its price and the lessons (lid -> cids) this server holds */
	private static final int PRODUCT_LID = 5004;
	private static final int PRODUCT_PRICE = 15;
	private static final Map<Integer, Set<Integer>> LESSONS = new HashMap<Integer, Set<Integer>>();
	static {
		for (int lid : new int[] { 45, 49 }) {
			Set<Integer> cids = new HashSet<Integer>();
			for (int cid = 1; cid <= 5; cid++) {
				cids.add(cid);
			}
			LESSONS.put(lid, cids);
		}
	}

	private final HttpServer server;
	private final File files;
	private final Map<String, String> sns = new HashMap<String, String>();
	private final Set<String> bought = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	private int orders = 0;

	/** files: the download server's folder */
	public VendorServer(File files) throws IOException {
		this.files = files;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", new byte[0]);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public String apiUrl() {
		return url() + "index.aspx";
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A test's own call: the device with this uuid has bought the product. */
	public void recordPurchase(String uuid) {
		bought.add(uuid);
	}

	/** The usage reports (func=60) received, as their query strings. */
	public List<String> reports() {
		return reports;
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (path.endsWith(".aspx")) {
			api(ex, q);
		} else if (path.startsWith("/video/")) {
			send(ex, 200, "video/mp4", ("lesson " + path).getBytes(StandardCharsets.UTF_8));
		} else {
			file(ex, new File(files, path.substring(1)));
		}
	}

	private void api(HttpExchange ex, Map<String, String> q) throws Exception {
		String func = q.get("func");
		String uuid = q.containsKey("uuid") ? q.get("uuid") : "";
		int lid = q.containsKey("lid") ? Integer.parseInt(q.get("lid")) : 0;
		String text;
		if ("52".equals(func)) {
			synchronized (sns) {
				if (!sns.containsKey(uuid)) {
					sns.put(uuid, String.valueOf(100001 + sns.size()));
				}
				text = sns.get(uuid);
			}
		} else if ("53".equals(func)) {
			text = PRODUCT_LID + "," + (bought.contains(uuid) ? 1 : 0) + "\n";
		} else if ("61".equals(func)) {
			text = lid == PRODUCT_LID ? PRODUCT_PRICE + "\n" : "";
		} else if ("51".equals(func)) {
			int cid = Integer.parseInt(q.get("cid"));
			boolean held = LESSONS.containsKey(lid) && LESSONS.get(lid).contains(cid);
			text = held ? url() + "video/" + lid + "_" + cid + ".mp4" : "";
		} else if ("60".equals(func)) {
			reports.add(ex.getRequestURI().getRawQuery());
			text = "OK";
		} else if ("5".equals(func)) {
			if (bought.contains(uuid)) {
				text = "DUP";
			} else {
				synchronized (this) {
					orders++;
				}
				text = "CZ" + orders + "," + lid + "," + PRODUCT_PRICE + "," + uuid;
			}
		} else if ("21".equals(func)) {
			String link = "http://www.vendor.example/pay?sn=" + q.get("sn") + "&lid=" + lid;
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 164, 164), "PNG", png);
			send(ex, 200, "image/png", png.toByteArray());
			return;
		} else {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** A file of the download server; "Range: bytes=a-b" gives 206 and that part. */
	private void file(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		long len = f.length();
		long start = 0;
		long end = len - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (m != null && m.matches()) {
			start = Long.parseLong(m.group(1));
			if (m.group(2).length() > 0) {
				end = Math.min(end, Long.parseLong(m.group(2)));
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		byte[] body = new byte[(int) (end - start + 1)];
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			raf.seek(start);
			raf.readFully(body);
		} finally {
			raf.close();
		}
		send(ex, status, "application/octet-stream", body);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}
}
