/*
 * Drives the app through its lists and cameras against the emulator's local server: the
 * constructor answers the top list Gtop, two lists under it and three camera videos, and each test
 * starts past the licence, then checks key navigation, frame playback and reload, slider browsing,
 * presets kept across a restart, the connection error and what ContentLoader makes of each record
 * type. State is read straight from the canvas' private fields, so the tests depend on their names
 * and values.
 */
package jalrelia;

import static jalrelia.Emulator.command;
import static jalrelia.Emulator.errorText;
import static jalrelia.Emulator.exit;
import static jalrelia.Emulator.get;
import static jalrelia.Emulator.pause;
import static jalrelia.Emulator.press;
import static jalrelia.Emulator.restart;
import static jalrelia.Emulator.screen;
import static jalrelia.Emulator.waitFor;
import static jalrelia.Emulator.waitForCamera;
import static jalrelia.Emulator.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

import unnamed.CacheEntry;
import unnamed.CameraInfo;
import unnamed.ContentLoader;
import unnamed.Generation;
import unnamed.PersistentStore;

public class CameraTest {

	/**
	 * Values of the canvas' screenState field; they must match the numbers the canvas itself uses.
	 */
	private static final int VIDEO = 0;
	private static final int LISTS = 1;
	private static final int PRESETS = 2;
	private static final int ERROR = 5;

	private final Emulator emulator;
	private final byte[] top;

	public CameraTest() throws Exception {
		emulator = new Emulator();
		// Besides the list, the top answer carries a user id record, an ads record and an empty
		// image: image(0, 0) writes a zero 3-byte length and no bytes.
		top = new Emulator.Records().record('U', new String[] { "u42" }).record('A', new String[] { "no-ads" }).image(0, 0)
				.list("Gtop", "Traffic Cams", "Gtop", 0, new String[] { "G1", "North", "G2", "South" }).bytes();
		emulator.answer("/ts Gtop", top);
		// G1's cameras form a chain C1, C2, C3 through their previous and next ids, with empty ids
		// at the ends.
		emulator.answer("/ts G1", new Emulator.Records()
				.list("G1", "North", "Gtop", 0, new String[] { "C1", "Main St", "C2", "Bridge", "C3", "Airport" })
				.camera("C1", "G1", "Main St", "", "C2").camera("C2", "G1", "Bridge", "C1", "C3")
				.camera("C3", "G1", "Airport", "C2", "").bytes());
		emulator.answer("/ts G2", new Emulator.Records().list("G2", "South", "Gtop", 0, new String[] { "C4", "Harbour" })
				.camera("C4", "G2", "Harbour", "", "").bytes());
		// C1 sends two frames side by side in one 200x80 image, C2 one.
		emulator.answer("/ts C1", new Emulator.Records().video("v1", 2, 100, 80).bytes());
		emulator.answer("/ts C2", new Emulator.Records().video("v2", 1, 100, 80).bytes());
		// With 0 frames, video() still writes a count of 1 but an empty image, giving a camera
		// without frames.
		emulator.answer("/ts C3", new Emulator.Records().video("v3", 0, 0, 0).bytes());
	}

	@After
	public void stop() throws Exception {
		emulator.stop();
	}

	/**
	 * Maps a game action to the key code this canvas uses for it, for press().
	 */
	private static int key(Displayable canvas, int gameAction) {
		return ((Canvas) canvas).getKeyCode(gameAction);
	}

	/** Opens the camera from the North list and waits for its frames. */
	private Displayable camera(String id) throws Exception {
		Displayable canvas = emulator.startBehindLicence();
		waitForList(canvas, "Gtop");
		command(canvas, "Select");
		waitForList(canvas, "G1");
		((Generation) get(canvas, "currentList")).select(id);
		command(canvas, "Select");
		waitForCamera(canvas, id);
		return canvas;
	}

	@Test
	public void startLoadsTheTopList() throws Exception {
		Displayable canvas = emulator.startBehindLicence();
		// Right after start, before Gtop arrives, the status line shows the initializing text.
		assertTrue(((String) get(canvas, "statusText")).startsWith("Initializing"));
		waitForList(canvas, "Gtop");
		assertEquals(LISTS, get(canvas, "screenState"));
		// The first list request has an empty from and asks for Gtop with four frames.
		emulator.request("/ts from=&to=Gtop&browse=null&frames=4");
		// the server's user id is stored and sent with the later requests
		assertEquals("u42", PersistentStore.readRecord("id"));
		command(canvas, "Select");
		// Opening a list adds the delay, quality, video and width settings to the request, and the
		// stored id rides along as user=u42.
		emulator.request("&to=G1&browse=null&frames=4&delay=0.3&quality=35&video=&width=");
		assertTrue(emulator.request("&to=G1").indexOf("&user=u42&") > 0);
		exit(canvas);
	}

	@Test
	public void keysMoveThroughTheLists() throws Exception {
		Displayable canvas = emulator.startBehindLicence();
		waitForList(canvas, "Gtop");
		Generation top = (Generation) get(canvas, "currentList");
		press(key(canvas, Canvas.DOWN), 0);
		assertEquals(1, top.selectedIndex);
		press(key(canvas, Canvas.UP), 0);
		assertEquals(0, top.selectedIndex);

		// 2 selects the second row and opens it; the list shows the placeholder until it comes
		emulator.delay = 500;
		press(Canvas.KEY_NUM2, 0);
		assertEquals(1, top.selectedIndex);
		assertSame(Generation.PLACEHOLDER, get(canvas, "currentList"));
		waitForList(canvas, "G2");
		emulator.delay = 0;

		// Left goes back with the row it came from selected
		press(key(canvas, Canvas.LEFT), 0);
		waitForList(canvas, "Gtop");
		assertEquals(1, ((Generation) get(canvas, "currentList")).selectedIndex);
		// Up then Right opens the first row, G1, and Fire later does the same from Gtop.
		press(key(canvas, Canvas.UP), 0);
		press(key(canvas, Canvas.RIGHT), 0);
		waitForList(canvas, "G1");
		press(key(canvas, Canvas.LEFT), 0);
		waitForList(canvas, "Gtop");
		press(key(canvas, Canvas.FIRE), 0);
		waitForList(canvas, "G1");
	}

	@Test
	public void cameraFramesPlayAndReload() throws Exception {
		Displayable canvas = emulator.startBehindLicence();
		waitForList(canvas, "Gtop");
		command(canvas, "Select");
		waitForList(canvas, "G1");
		// A 300 ms server delay holds the Loading status long enough to check it.
		emulator.delay = 300;
		command(canvas, "Select");
		assertEquals("Loading Main St", get(canvas, "statusText"));
		waitForCamera(canvas, "C1");
		emulator.delay = 0;
		CameraInfo camera = (CameraInfo) get(canvas, "currentCamera");
		assertEquals(2, camera.frameCount);
		assertEquals(VIDEO, get(canvas, "screenState"));
		// the frames play in turn, and auto reload asks for the next ones with the video hint
		int frame = 0;
		// Polls the frame task's counter every 100 ms, up to 4 s, until both frames of C1 have
		// played.
		for (int i = 0; i < 40 && frame < 2; i++) {
			pause(100);
			frame = ((Integer) get(get(canvas, "frameTask"), "frame")).intValue();
		}
		assertEquals(2, frame);
		// The automatic reload sends C1's video hint v1 back with the next request.
		emulator.request("&to=C1&browse=null&frames=4&delay=0.3&quality=35&video=v1&");

		// Camera goes back to the camera's list
		command(canvas, "Camera");
		waitForList(canvas, "G1");
		exit(canvas);
	}

	@Test
	public void withoutAutoReloadSelectAsksAgain() throws Exception {
		Displayable canvas = emulator.startBehindLicence();
		PersistentStore.writeFlag("auto_reload", false);
		waitForList(canvas, "Gtop");
		command(canvas, "Select");
		waitForList(canvas, "G1");
		command(canvas, "Select");
		waitForCamera(canvas, "C1");
		pause(1000);
		// With auto_reload off, C1 stays at one request after a second, until Select asks again
		// with the hint v1.
		assertEquals(1, emulator.count("&to=C1&"));
		command(canvas, "Select");
		emulator.request("&to=C1&browse=null&frames=4&delay=0.3&quality=35&video=v1&");
	}

	@Test
	public void cameraWithoutImageIsUnavailable() throws Exception {
		Displayable canvas = camera("C3");
		// C3's empty image leaves its CameraInfo with null frames.
		assertNull(((CameraInfo) get(canvas, "currentCamera")).frames);
		exit(canvas);
	}

	@Test
	public void sliderBrowsesAndTunesTheNeighbours() throws Exception {
		Displayable canvas = camera("C2");
		// C2 is the middle one of G1's three cameras.
		assertEquals(3, get(canvas, "itemCount"));
		assertEquals(1, get(canvas, "currentIndex"));
		// Left and Right only browse, shown in the status line; Fire tunes to the browsed camera.
		press(key(canvas, Canvas.LEFT), 0);
		assertEquals("Browse: Airport", get(canvas, "statusText"));
		press(key(canvas, Canvas.RIGHT), 0);
		press(key(canvas, Canvas.RIGHT), 0);
		assertEquals("Browse: Main St", get(canvas, "statusText"));
		press(key(canvas, Canvas.FIRE), 0);
		waitForCamera(canvas, "C1");
	}

	@Test
	public void presetsAreStoredRecalledAndKept() throws Exception {
		Displayable canvas = camera("C1");
		// holding 3 stores the camera, a short press tunes to it
		press(Canvas.KEY_NUM3, 1000);
		// The one-second hold makes the press long; the status line names the slot and the camera.
		assertEquals("3: Main St", get(canvas, "statusText"));
		// The digit is the index into presets, so 3 fills presets[3].
		assertEquals("C1", ((CacheEntry[]) get(canvas, "presets"))[3].id);
		command(canvas, "Camera");
		waitForList(canvas, "G1");
		press(key(canvas, Canvas.DOWN), 0);
		command(canvas, "Select");
		waitForCamera(canvas, "C2");
		press(Canvas.KEY_NUM3, 0);
		waitForCamera(canvas, "C1");

		// the Presets screen tunes to the row under the cursor; Cancel goes back
		command(canvas, "Presets");
		assertEquals(PRESETS, get(canvas, "screenState"));
		command(canvas, "Cancel");
		assertEquals(VIDEO, get(canvas, "screenState"));
		command(canvas, "Camera");
		waitForList(canvas, "G1");
		press(key(canvas, Canvas.DOWN), 0);
		command(canvas, "Select");
		waitForCamera(canvas, "C2");
		command(canvas, "Presets");
		// Up puts the cursor on 1; Down and Select then tune back to C1.
		press(key(canvas, Canvas.UP), 0);
		assertEquals(1, get(canvas, "presetCursor"));
		press(key(canvas, Canvas.DOWN), 0);
		command(canvas, "Select");
		waitForCamera(canvas, "C1");

		// kept across an exit and a new start
		exit(canvas);
		// The restart reopens the MIDlet on the same record stores, so slot 3 still names Main St.
		restart();
		command(screen("RegistrationForm"), "Continue");
		canvas = screen("JalreLiaCanvas");
		assertEquals("Main St", ((CacheEntry[]) get(canvas, "presets"))[3].name);

		// the preset's camera answers without its list: Camera asks for the list
		waitForList(canvas, "Gtop");
		command(canvas, "Presets");
		// Two Downs from where the cursor starts reach the C1 preset here.
		press(key(canvas, Canvas.DOWN), 0);
		press(key(canvas, Canvas.DOWN), 0);
		command(canvas, "Select");
		waitForCamera(canvas, "C1");
		command(canvas, "Camera");
		waitForList(canvas, "G1");
	}

	@Test
	public void holdingADigitOnACameraWithoutItsEntryStoresNothing() throws Exception {
		// G2 is answered without camera records, so C4 has no entry to store.
		emulator.answer("/ts G2", new Emulator.Records().list("G2", "South", "Gtop", 0, new String[] { "C4", "Harbour" }).bytes());
		emulator.answer("/ts C4", new Emulator.Records().video("v4", 1, 100, 80).bytes());
		Displayable canvas = emulator.startBehindLicence();
		waitForList(canvas, "Gtop");
		press(Canvas.KEY_NUM2, 0);
		waitForList(canvas, "G2");
		command(canvas, "Select");
		waitForCamera(canvas, "C4");
		press(Canvas.KEY_NUM3, 1000);
		assertNull(((CacheEntry[]) get(canvas, "presets"))[3]);
		// the timer still runs the canvas's tasks
		assertTrue(((Thread) get(canvas, "timerThread")).isAlive());
	}

	@Test
	public void noServerShowsTheErrorAndResumeTriesAgain() throws Exception {
		// A null answer removes Gtop's key, so the server sends 404 and the canvas shows the
		// connection error.
		emulator.answer("/ts Gtop", (byte[]) null);
		Displayable canvas = emulator.startBehindLicence();
		assertTrue(errorText(canvas).startsWith("ERRSCONN01 - An error occurred while connecting to the server."));
		assertEquals(ERROR, get(canvas, "screenState"));
		emulator.answer("/ts Gtop", top);
		// With the answer back, Resume loads Gtop again.
		command(canvas, "Resume");
		waitForList(canvas, "Gtop");
	}

	@Test
	public void contentLoaderReadsEveryRecord() throws Exception {
		// This G1 answer adds an ads record, a 10x10 image, a selection of 2, cameras with empty
		// neighbour ids and a D record naming C2.
		emulator.answer("/ts G1", new Emulator.Records().record('A', new String[] { "ads-on" }).image(10, 10)
				.list("G1", "North", "Gtop", 2, new String[] { "C1", "Main St", "C2", "Bridge", "C3", "Airport" })
				.camera("C1", "G1", "Main St", "", "").camera("C2", "G1", "Bridge", "", "")
				.record('D', new String[] { "C2" }).bytes());
		Displayable canvas = emulator.startBehindLicence();
		waitForList(canvas, "Gtop");
		command(canvas, "Select");
		waitForList(canvas, "G1");
		ContentLoader stream = (ContentLoader) get(canvas, "stream");
		// The list keeps the selection the server sent, and empty neighbour ids read back as null.
		assertEquals(2, stream.getGeneration("G1").selectedIndex);
		assertEquals("Main St", stream.getItem("C1").name);
		assertNull(stream.getItem("C1").nextId);
		// After the D record C2 has no entry left.
		assertNull(stream.getEntry("C2"));

		// a list whose selection is past its count is refused
		emulator.answer("/ts G2", new Emulator.Records().list("G2", "South", "Gtop", 1, new String[] { "C4", "Harbour" }).bytes());
		press(key(canvas, Canvas.LEFT), 0);
		waitForList(canvas, "Gtop");
		press(Canvas.KEY_NUM2, 0);
		// G2 claims selection 1 with only one item, so opening it ends on the error screen and
		// stores nothing.
		waitFor(canvas, "screenState", new Integer(ERROR));
		assertNull(stream.getEntry("G2"));
	}
}
