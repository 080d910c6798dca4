package jalrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import unnamed.CameraInfo;
import unnamed.Generation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet in MicroEmulator's Headless mode against this test's own local server, which
 * answers each request with what the test gave for its path (a post to /ts: for its "to" too).
 */
public final class Emulator implements HttpHandler {

	private final HttpServer server;
	private final Hashtable answers = new Hashtable();
	/**
	 * Every request in arrival order, as its URI, a space and its posted body.
	 */
	public final Vector requests = new Vector();
	/** How long the server waits before it answers. */
	public volatile long delay;

	public Emulator() throws IOException {
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context receives every path.
		server.createContext("/", this);
		server.start();
	}

	/** What the server answers for the key; no answer, a 404, when null. */
	public final void answer(String key, byte[] answer) {
		if (answer == null) {
			answers.remove(key);
		} else {
			answers.put(key, answer);
		}
	}

	public final void answer(String key, String answer) {
		answer(key, answer.getBytes());
	}

	public final void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			body.write(b);
		}
		String posted = body.toString();
		// The delay comes before the request is recorded, so request() and count() do not see it
		// during the wait.
		pause(delay);
		requests.addElement(exchange.getRequestURI() + " " + posted);
		// The to value runs from "&to=" to the next '&', so another parameter must follow it.
		int to = posted.indexOf("&to=");
		String page = to < 0 ? "" : posted.substring(to + 4, posted.indexOf('&', to + 1));
		// The lookup order is the path with its to value, then the path alone, then "/ad" for any
		// path under /ad/. For example, a post to /ts with &to=C1& looks up "/ts C1".
		byte[] answer = (byte[]) answers.get(path + " " + page);
		if (answer == null) {
			answer = (byte[]) answers.get(path);
		}
		if (answer == null && path.startsWith("/ad/")) {
			answer = (byte[]) answers.get("/ad");
		}
		if (answer == null) {
			// -1: a response with no body.
			exchange.sendResponseHeaders(404, -1);
		} else {
			// For HttpServer a length of 0 means chunked, so an empty answer is sent as no body
			// with -1.
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		}
		exchange.close();
	}

	public final String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Stops the server and the MIDlet, which saves what it keeps in its own record stores. */
	public final void stop() throws Exception {
		// 0: do not wait for exchanges that are still open.
		server.stop(0);
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	/** Starts the MIDlet with a descriptor that points every server at this one. */
	public final void start() throws IOException {
		// A new descriptor is written for each start, since the port differs per Emulator.
		File jad = File.createTempFile("jalrelia", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		// OTA, TS, TM and AD all point at this server. Download-ID and MIDlet-Version reappear as
		// did and v in the register request.
		w.write("MIDlet-Name: Live Mobile Traffic Cam\nMIDlet-Vendor: Example Vendor, Inc.\nMIDlet-Version: 2.1.1\n"
				+ "OTA: " + url() + "\nTS: " + url() + "/ts\nTM: " + url() + "/cities\nAD: " + url() + "/ad\n"
				+ "Download-ID: 77\nSupport-Number: 555-0199\n");
		w.close();
		Headless.main(new String[] { "--usesystemclassloader", "jalrelia.JalreLiaMidlet", "--propertiesjad", jad.getPath() });
		// after an exit the launcher offers the MIDlet again, on the same record stores
		Launcher.removeMIDletEntries();
		Launcher.addMIDletEntry(new MIDletEntry("Live Mobile Traffic Cam", JalreLiaMidlet.class));
	}

	/** Exits from the screen, as its Exit command does. */
	public static void exit(Displayable d) {
		command(d, "Exit");
		// After Exit the launcher's List is shown.
		screen("List");
	}

	/** Starts the MIDlet again from the launcher, after an exit. */
	public static void restart() {
		command(screen("List"), "Start");
	}

	/** Starts, skips the registration and passes the licence check: the camera screen opens. */
	public final Displayable startBehindLicence() throws IOException {
		// "5" is the licence key the OTA answer gives. "1" is the update answer that lets the
		// camera screen open.
		answer("/ota_handler.php", "5");
		answer("/update_handler.php", "1");
		start();
		command(screen("RegistrationForm"), "Continue");
		return screen("JalreLiaCanvas");
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the current screen is of the named class. */
	public static Displayable screen(String className) {
		// About 5 s of polling. The class name is matched by its ending, so "lcdui.Form" is needed
		// to avoid matching RegistrationForm.
		for (int i = 0; i < 100; i++) {
			Displayable d = display().getCurrent();
			if (d != null && d.getClass().getName().endsWith(className)) {
				return d;
			}
			pause(50);
		}
		fail("expected " + className + ", shown: " + display().getCurrent());
		return null;
	}

	/** Waits until the field of the object shows the value. */
	public static void waitFor(Object o, String field, Object value) {
		for (int i = 0; i < 100; i++) {
			// Compared as strings, so an Integer matches its value and null matches "null".
			if (String.valueOf(value).equals(String.valueOf(get(o, field)))) {
				return;
			}
			pause(50);
		}
		fail(field + " expected <" + value + "> but was <" + get(o, field) + ">");
	}

	/** How many requests contained the text. */
	public final int count(String text) {
		int n = 0;
		for (int r = 0; r < requests.size(); r++) {
			// Counts matching requests, not occurrences inside a request.
			if (((String) requests.elementAt(r)).indexOf(text) >= 0) {
				n++;
			}
		}
		return n;
	}

	/** Waits for a request that contains the text. */
	public final String request(String text) {
		for (int i = 0; i < 100; i++) {
			for (int r = 0; r < requests.size(); r++) {
				if (((String) requests.elementAt(r)).indexOf(text) >= 0) {
					// Returns the first match, which may be a request made before this call.
					return (String) requests.elementAt(r);
				}
			}
			pause(50);
		}
		fail("no request with " + text + " in " + requests);
		return null;
	}

	/** The id of the list the canvas shows, or null. */
	public static String listId(Displayable canvas) {
		Generation list = (Generation) get(canvas, "currentList");
		return list == null ? null : list.id;
	}

	public static void waitForList(Displayable canvas, String id) {
		for (int i = 0; i < 100 && !id.equals(listId(canvas)); i++) {
			pause(50);
		}
		assertEquals(id, listId(canvas));
	}

	public static void waitForCamera(Displayable canvas, String id) {
		for (int i = 0; i < 100; i++) {
			CameraInfo camera = (CameraInfo) get(canvas, "currentCamera");
			// The camera is null while it is loading.
			if (camera != null && camera.id.equals(id)) {
				return;
			}
			pause(50);
		}
		assertEquals(id, ((CameraInfo) get(canvas, "currentCamera")).id);
	}

	/** Waits for the canvas' error screen and gives its lines as one text. */
	public static String errorText(Displayable canvas) {
		for (int i = 0; i < 100 && get(canvas, "errorLines") == null; i++) {
			pause(50);
		}
		String[] lines = (String[]) get(canvas, "errorLines");
		// The lines are joined with single spaces, and the ends are trimmed.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]).append(' ');
		}
		return text.toString().trim();
	}

	public static void command(Displayable d, String label) {
		Command c = findCommand(d, label);
		if (c == null) {
			fail("no command " + label + " on " + d);
		}
		display().commandAction(c, d);
	}

	/** The command with that label that the screen shows, or null. */
	public static Command findCommand(Displayable d, String label) {
		try {
			// getCommands is not public on Displayable, so it is reached by reflection. The first
			// command with the label wins.
			Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
			m.setAccessible(true);
			Object[] commands = ((Vector) m.invoke(d, new Object[0])).toArray();
			for (int i = 0; i < commands.length; i++) {
				if (((Command) commands[i]).getLabel().equals(label)) {
					return (Command) commands[i];
				}
			}
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The key is held for hold ms, then 200 ms are allowed for the MIDlet to react. Tests use 1000
	 * for a long press.
	 */
	public static void press(int keyCode, long hold) {
		display().keyPressed(keyCode);
		pause(hold);
		display().keyReleased(keyCode);
		pause(200);
	}

	public static Object get(Object o, String name) {
		// Walks up the superclasses so fields declared in parents are found. The nearest
		// declaration wins.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The content server's records, as ContentLoader reads them. */
	public static final class Records {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(bytes);

		public final Records string(String s) throws IOException {
			// One length byte, so lengths above 255 wrap. writeBytes keeps only the low byte of
			// each char.
			out.write(s.length());
			out.writeBytes(s);
			return this;
		}

		public final Records record(char type, String[] strings) throws IOException {
			// The type goes out as a single byte.
			out.write(type);
			for (int i = 0; i < strings.length; i++) {
				string(strings[i]);
			}
			return this;
		}

		/** A list: its items are id and name pairs. */
		public final Records list(String id, String title, String parent, int selection, String[] items) throws IOException {
			record('G', new String[] { id, title, parent });
			// The selection and the item count are one byte each. The count is in pairs: 6 strings
			// give 3.
			out.write(selection);
			out.write(items.length / 2);
			for (int i = 0; i < items.length; i++) {
				string(items[i]);
			}
			return this;
		}

		public final Records camera(String id, String parent, String name, String previous, String next) throws IOException {
			return record('C', new String[] { id, parent, name, previous, next });
		}

		/** Frames side by side in one image; no image when frames is 0. */
		public final Records video(String hint, int frames, int width, int height) throws IOException {
			record('V', new String[] { hint });
			// Two frames of 100×80 make one 200×80 image. With 0 frames the width is 0, so no
			// image is written.
			out.write(Math.max(frames, 1));
			return image(width * frames, height);
		}

		/** An image with its 3-byte size; none when the width is 0. */
		public final Records image(int width, int height) throws IOException {
			byte[] image = width == 0 ? new byte[0] : png(width, height);
			// A 3-byte big-endian size using the low 24 bits: 1000 is written as 0, 3, 232.
			out.write(image.length >> 16);
			out.write(image.length >> 8);
			out.write(image.length);
			out.write(image);
			return this;
		}

		public final byte[] bytes() {
			return bytes.toByteArray();
		}
	}

	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black RGB image of the given size.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
