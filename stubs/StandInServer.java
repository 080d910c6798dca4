/*
 * Stand-in for the servers Live Mobile Traffic Cam talks to, none of which can be had here:
 * the OTA server (registration, update and licence check), the camera content server (TS),
 * the cities list (TM) and the ad server (AD), all on one port of this machine.
 * The licence check always refuses (answer 4). Run: java stubs/StandInServer.java 8080
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	// the stand-in's own catalogue: each city with its cameras; a camera marked offline sends no image
	static final String[] CITIES = { "Springfield", "Riverton", "Lakeside" };
	static final String[][] CAMERAS = {
		{ "Main St & 1st Ave", "Harbour Bridge", "Highway 9 at Exit 4", "Airport Road" },
		{ "River Bridge North", "Central Station", "Ring Road West" },
		{ "Lakeshore Drive", "Tunnel Entrance", "Old Town (offline)" } };

	static int port;
	static int nextDevice = 1000;
	static int nextUser = 1;
	static int nextAd = 0;

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		System.out.println("stand-in servers on http://localhost:" + port);
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		byte[] answer;
		try {
			if (path.equals("/ota_handler.php")) {
				System.out.println("register: " + query);
				answer = String.valueOf(nextDevice++).getBytes();
			} else if (path.equals("/update_handler.php") && "download".equals(query.get("action"))) {
				System.out.println("an SMS with the download link would go to " + query.get("msisdn"));
				answer = new byte[0];
			} else if (path.equals("/update_handler.php")) {
				// the licence check: always refused, with a blank splash image when asked for one
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write('4');
				if (query.containsKey("w") && query.containsKey("h")) {
					out.write(png(picture(Integer.parseInt(query.get("w")), Integer.parseInt(query.get("h")), 1, null)));
				}
				answer = out.toByteArray();
			} else if (path.equals("/cities")) {
				StringBuilder list = new StringBuilder();
				for (int i = 0; i < CITIES.length; i++) {
					list.append(i == 0 ? "" : ";").append(CITIES[i]).append(";http://localhost:" + port + "/ts/" + i);
				}
				answer = list.toString().getBytes();
			} else if (path.startsWith("/ts")) {
				answer = content(path.length() > 4 ? Integer.parseInt(path.substring(4)) : -1,
						parse(new String(exchange.getRequestBody().readAllBytes())));
			} else if (path.endsWith("/ads/next")) {
				answer = ad(Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height")));
			} else if (path.endsWith("/clicks")) {
				System.out.println("ad click: " + query);
				answer = new byte[0];
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream body = exchange.getResponseBody();
		body.write(answer);
		body.close();
	}

	static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	// the records the content loader reads: U, A, G, C and V; city -1 is the stream of all cities
	static byte[] content(int city, Map<String, String> request) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String to = request.getOrDefault("to", "Gtop");
		if (request.getOrDefault("user", "").isEmpty()) {
			out.write('U');
			string(out, "user" + nextUser++);
		}
		out.write('A');
		string(out, "no-ads");
		image(out, null);
		if (to.equals("Gtop") && city < 0) {
			out.write('G');
			string(out, "Gtop");
			string(out, "Traffic Cams");
			string(out, "Gtop");
			out.write(0);
			out.write(CITIES.length);
			for (int i = 0; i < CITIES.length; i++) {
				string(out, "G" + i);
				string(out, CITIES[i]);
			}
		} else if (to.equals("Gtop") || to.startsWith("G")) {
			int shown = to.equals("Gtop") ? city : Integer.parseInt(to.substring(1));
			list(out, to, shown, 0);
			cameras(out, shown, to);
		} else if (to.startsWith("C")) {
			// a camera comes with its list too, that camera selected, for a phone that tuned in from a preset
			int shown = Integer.parseInt(to.substring(1, to.indexOf('_')));
			int index = Integer.parseInt(to.substring(to.indexOf('_') + 1));
			String name = CAMERAS[shown][index];
			String parent = city < 0 ? "G" + shown : "Gtop";
			list(out, parent, shown, index);
			cameras(out, shown, parent);
			int frames = Integer.parseInt(request.getOrDefault("frames", "1"));
			out.write('V');
			string(out, "live");
			out.write(frames);
			image(out, name.endsWith("(offline)") ? null : picture(Integer.parseInt(request.get("width")), Integer.parseInt(request.get("height")), frames, name));
		}
		return bytes.toByteArray();
	}

	// the G record of a city's list of cameras
	static void list(DataOutputStream out, String id, int city, int selection) throws IOException {
		out.write('G');
		string(out, id);
		string(out, CITIES[city]);
		string(out, "Gtop");
		out.write(selection);
		out.write(CAMERAS[city].length);
		for (int i = 0; i < CAMERAS[city].length; i++) {
			string(out, "C" + city + "_" + i);
			string(out, CAMERAS[city][i]);
		}
	}

	// a C record for each camera of a city, with the cameras before and after it
	static void cameras(DataOutputStream out, int city, String parent) throws IOException {
		String[] names = CAMERAS[city];
		for (int i = 0; i < names.length; i++) {
			out.write('C');
			string(out, "C" + city + "_" + i);
			string(out, parent);
			string(out, names[i]);
			string(out, i == 0 ? "" : "C" + city + "_" + (i - 1));
			string(out, i == names.length - 1 ? "" : "C" + city + "_" + (i + 1));
		}
	}

	// ads in turn: one that opens a link, one that asks for the phone number
	static byte[] ad(int width, int height) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		boolean link = nextAd % 2 == 0;
		String title = link ? "Visit Example Motors" : "Get Example Insurance";
		out.writeUTF("ad" + nextAd++);
		out.writeUTF(title);
		out.writeUTF(link ? "http://www.vendor.example/motors" : "");
		out.writeBoolean(true);
		out.write(png(picture(width, height, 1, title)));
		return bytes.toByteArray();
	}

	static void string(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes();
		out.write(b.length);
		out.write(b);
	}

	static void image(DataOutputStream out, BufferedImage picture) throws IOException {
		byte[] b = picture == null ? new byte[0] : png(picture);
		out.write(b.length >> 16);
		out.write(b.length >> 8);
		out.write(b.length);
		out.write(b);
	}

	// frames side by side, each with the text and the time; a blank image when text is null
	static BufferedImage picture(int width, int height, int frames, String text) {
		BufferedImage picture = new BufferedImage(width * frames, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(0x30, 0x40, 0x60));
		g.fillRect(0, 0, width * frames, height);
		if (text != null) {
			String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
			for (int i = 0; i < frames; i++) {
				g.setColor(new Color(0x50 + 0x20 * i, 0x60, 0x40));
				g.fillRect(i * width + width / 4, height / 2, width / 2, height / 4);
				g.setColor(Color.WHITE);
				g.drawString(text, i * width + 4, 16);
				g.drawString(time + " #" + (i + 1), i * width + 4, 32);
			}
		}
		g.dispose();
		return picture;
	}

	static byte[] png(BufferedImage picture) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", out);
		return out.toByteArray();
	}
}
