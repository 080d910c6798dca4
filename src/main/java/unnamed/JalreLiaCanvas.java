/*
 * A camera-viewing screen for a MIDP phone. It moves between a loading splash, lists of stations,
 * a video view that plays frames from a ContentLoader, a preset overlay with ten slots kept in a
 * record store, and an error screen. Key handlers, menu commands and messenger callbacks change
 * shared state: screenState, the current and sliding lists, the camera on show and the Animator
 * offsets. paint turns that state into a frame and keeps calling itself while any slide runs. A
 * private timer thread runs a queue of Runnables sorted by due time, such as frame ticks,
 * digit-hold detection and marquee repaints. The constructor loads the images and lays out the
 * screen, then sends a cities request or starts the stream; release stops the timer and the
 * loaders.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import jalrelia.JalreLiaMidlet;

/**
 * Registers itself as the listener for its own commands and, from the constructor, for the
 * midlet's messenger, so onResponse and onConnectionError arrive here.
 */
public final class JalreLiaCanvas extends Canvas implements CommandListener, MessageListener {

	/**
	 * Delay in milliseconds between the repaints that MarqueeTask posts for its own box while a
	 * label scrolls.
	 */
	private static int MARQUEE_REPAINT_MS = 300;
	/**
	 * Scrolling text moves one pixel for every 50 ms elapsed, so about 20 pixels per second.
	 */
	private static int MARQUEE_STEP_MS = 50;

	/**
	 * In landscape this is the x of the vertical dot slider; in portrait it is the y of the
	 * horizontal slider under the video.
	 */
	private int sliderX;

	/**
	 * Shared across instances; FIRE presses on the video screen open the ad at most once every
	 * 2000 ms.
	 */
	private static long lastAdClickTime = 0;

	/**
	 * Top-left of the video rectangle; the constructor computes it from the screen orientation.
	 */
	private int videoX;
	private int videoY;

	/**
	 * Size of the video rectangle; it is also sent as the requested ad size and passed to the
	 * stream through setSize.
	 */
	private int videoHeight;
	private int videoWidth;

	/**
	 * Title bar image built at full screen width; titleLeftWidth is also the x where the video
	 * status text starts.
	 */
	private Image titleBarImage;
	private int titleLeftWidth;
	private int titleRightWidth;

	/**
	 * Preset overlay header, composed at screen width from left, slice and right images in the
	 * same way as the title bar.
	 */
	private Image presetTitleImage;

	/**
	 * Height of one list row, taken from the list line image. It is also the width of the number
	 * column and of the clip used for each number cell.
	 */
	final private int rowHeight;
	private int headerHeight;
	/**
	 * Id of the last list shown; a newly loaded list preselects the row with this id, so going up
	 * lands on the child just left.
	 */
	private String lastStationName = "";

	/**
	 * Splash logo, drawn centred at the top of the loading screen when present.
	 */
	private Image logoImage;
	/**
	 * Vertical strip of number cells, one row high each. Drawing it at the list top and clipping
	 * it to row i shows cell i in that row.
	 */
	private Image numberImage;
	private Image selectedNumberImage;
	private Image arrowImage;

	/**
	 * Far end of the slider track, 10 pixels short of the screen edge along the track direction.
	 */
	private int sliderEnd;
	private Image listLineImage;
	/**
	 * Dot geometry of the slider; the constructor replaces these starting values with 12, 7 and 5.
	 */
	private int dotSpacing = 16;
	private int outerDotSize = 11;
	private int dotSize = 7;
	private Image selectionImage;

	private JalreLiaMidlet midlet;

	/**
	 * While true, paint draws only errorLine1 and errorLine2 on white; it is set by image load
	 * failures and by exceptions in paint.
	 */
	private boolean errorState = false;

	/**
	 * With errorLine2 null, paint shows a fixed three-line message instead of these lines.
	 */
	private String errorLine1 = null;
	private String errorLine2 = null;
	/**
	 * Screen that was active when showError ran; Resume uses it to choose which load to retry,
	 * then sets it back to SCREEN_LOADING.
	 */
	private int errorReturnState = SCREEN_LOADING;
	/**
	 * Wrapped message lines for the SCREEN_ERROR view; reloadTick clears them.
	 */
	private String[] errorLines = null;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Source of frames and of cached list and camera entries; startStream replaces it and shuts
	 * the old one down.
	 */
	private ContentLoader stream;
	private Display display;

	/**
	 * The list that takes key input and is drawn at the horizontal offset; tuneToCamera sets it to
	 * null so no list is drawn over the video.
	 */
	private Generation currentList;
	/**
	 * The list drawn one screen width beside currentList during a horizontal slide, so the old
	 * list moves out as the new one moves in.
	 */
	private Generation displayedList;
	/**
	 * List shown before the last openStation; resolvePending compares its parentId with the new
	 * list to pick the slide direction.
	 */
	private Generation previousList;

	/**
	 * Camera whose frames are on screen; it changes only when drawCamera receives a frame set
	 * whose id matches requestedCamera.
	 */
	private CameraInfo currentCamera;
	/**
	 * Id most recently passed to tuneToCamera; frame sets with any other id are ignored.
	 */
	private String requestedCamera;
	/**
	 * Time the last new camera was requested; drawCamera shows a placeholder once 20000 ms pass
	 * without frames.
	 */
	private long lastLoadTime;

	/**
	 * List id requested but not yet cached; resolvePending installs it once the stream has it.
	 */
	private String pendingStation;
	/**
	 * Camera id whose neighbour chain still has to be counted for the slider; it is handled only
	 * when no list is pending.
	 */
	private String pendingCamera;

	/**
	 * One of the SCREEN_ constants; it picks what paint draws, which key handler runs and which
	 * menu commands are shown.
	 */
	private int screenState = SCREEN_LOADING;
	/**
	 * Screen that was active when the preset overlay opened; Cancel returns to it.
	 */
	private int cancelState = SCREEN_LOADING;

	/**
	 * Extra ticks the last frame stays on screen before the frame loop starts again.
	 */
	private int frameGap = 2;
	/**
	 * Frame tick period in tenths of a second; it is multiplied by 100 when the frame task is
	 * posted.
	 */
	private int frameDelay = 3;

	/**
	 * Timer task that advances the frame counter; drawCamera reads currentFrame from it, and
	 * openStation cancels it.
	 */
	private FrameTask frameTask;

	/**
	 * Number of slider dots, which is the requested camera plus all cached neighbours on both
	 * sides.
	 */
	private int itemCount;
	/**
	 * Dot of the camera on show; it equals the count of cameras reached through nextId, so the
	 * next cameras take the lower indexes.
	 */
	private int currentIndex;
	/**
	 * Dot under the browse cursor; when it differs from currentIndex, FIRE tunes to the camera at
	 * that dot.
	 */
	private int cursorIndex;
	/**
	 * Line of text shown in the title bar on video and at the bottom of the splash; loading
	 * threads rewrite it to animate the dots.
	 */
	private String statusText;

	/**
	 * True from a camera request until its frames arrive; the status text is orange meanwhile and
	 * the slider is hidden.
	 */
	private boolean loading = false;
	/**
	 * Key events are ignored until a city list arrives or the first reloadTick after loading.
	 */
	private boolean inputEnabled = false;

	/**
	 * Command sets indexed by SCREEN_ value; setScreenState removes the old set and adds the new
	 * one.
	 */
	private Command[][] menuCommands;

	/**
	 * True while the travel-mode city list is shown. selectItem then starts a stream for the
	 * chosen city, and openStation skips cache lookups.
	 */
	private boolean citiesLoaded;

	/**
	 * City list built by loadCityList; each item has the city id as id and the city name as name.
	 */
	private Generation travelCities;

	/**
	 * Ten slots indexed by digit key, 0 to 9; a null slot is unassigned.
	 */
	private CacheEntry[] presets;

	/**
	 * Selected row in the preset overlay; row i stands for slot (i + 1) % 10, so row 0 is key 1
	 * and row 9 is key 0.
	 */
	private int presetCursor;

	/**
	 * Ad request built in the constructor; each new camera takes its latest response with
	 * takeResponse.
	 */
	private PendingRequest adLoader;

	/**
	 * Ad picture drawn inside the video rectangle at the adSlide x.
	 */
	private Image adImage;
	/**
	 * Empty placeholder; setScreenState replaces it with a command titled after a clickable ad.
	 */
	private Command adCommand = new Command("", Command.SCREEN, 5);
	/**
	 * Ad taken for the current camera; its clickable, title, url and id drive the ad command and
	 * the click flow.
	 */
	private FetchResult currentAd;

	/**
	 * Animators that give x or y offsets over time; paint reads them on each frame, and isSliding
	 * checks the five slide animators.
	 */
	private Animator sliderAnim;
	private Animator horizontalSlide;
	private Animator listSlide;
	private Animator adSlide;
	private Animator presetSlideX;
	private Animator presetSlideY;

	private Font font;

	/**
	 * Passed to callSerially on each paint while an animation runs, so another frame follows the
	 * current one.
	 */
	private RepaintTask repaintTask = new RepaintTask(this, -1, -1, -1, -1);

	/**
	 * True while any of the five slide animators runs; sliderAnim is left out, and the marquee
	 * stops posting its own repaints during slides.
	 */
	private boolean isSliding() {
		return	horizontalSlide.isRunning() ||
				listSlide.isRunning() ||
				presetSlideY.isRunning() ||
				presetSlideX.isRunning() ||
				adSlide.isRunning();
	}

	/**
	 * Tells a held digit from a tapped one: posted 600 ms after a press, it stores a preset if the
	 * key is still held.
	 */
	private DigitTask digitTask = new DigitTask();

	/**
	 * One marquee shared by lists and presets, so only the selected row of whichever is drawn
	 * scrolls.
	 */
	private MarqueeTask marqueeTask = new MarqueeTask();

	/**
	 * Screen states; each value is also the index into menuCommands.
	 */
	private static final int SCREEN_LISTS = 1;

	private static final int SCREEN_PRESETS = 2;

	private static final int SCREEN_LOADING = 3;

	private static final int SCREEN_EXIT = 4;

	private static final int SCREEN_ERROR = 5;

	/**
	 * Zero, so SCREEN_VIDEO is the first slot of menuCommands.
	 */
	private static final int SCREEN_VIDEO = 0;

	/**
	 * Created once, by the first startStream, to run runTimerLoop.
	 */
	private Thread timerThread;

	/**
	 * TimerEntry objects sorted by ascending due time; every access locks the vector itself.
	 */
	private Vector timerQueue = new Vector();

	/**
	 * Cleared by stopTimer; the timer loop exits once it sees false.
	 */
	private boolean timerRunning = true;

	/**
	 * Little-endian: b[0] is the lowest byte, so {1,0,0,0} gives 1 and {0,0,0,1} gives 16777216.
	 * The array needs at least four bytes.
	 */
	public static int bytesToInt(byte[] b) {
		return (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8
				| (b[0] & 0xFF);
	}

	/**
	 * Stops the timer thread and shuts down the frame and ad loaders, then unregisters from the
	 * messenger so no more responses arrive here.
	 */
	public final void release() {
		stopTimer();

		if (stream != null) {
			stream.shutdown();
		}
		if (adLoader != null) {
			adLoader.close();
		}

		midlet.getMessanger().removeListener(this);
	}

	/**
	 * With true, it drops the current stream, shows the loading splash and requests the city list
	 * again; loadCityList handles the reply through onResponse. With false, it only brings this
	 * canvas back to the front.
	 */
	public final void activate(boolean shown) {
		if (shown) {
			synchronized (this) {
				if (stream != null) {
					stream.shutdown();
				}
				statusText = "Getting list of cities...";
				setScreenState(SCREEN_LOADING);
				repaint();
			}

			// Sent outside the lock so the messenger reply can call the synchronized loadCityList
			// without waiting on this thread.
			midlet.getMessanger().send(new CitiesRequest(midlet.getAppProperty("TM")));
		} else {
			display.setCurrent(this);
		}
	}

	/**
	 * Builds the command sets and composed images, lays out video and slider for the orientation,
	 * then starts either the city request or the stream. An image failure leaves errorState set,
	 * so paint shows only the error lines.
	 */
	public JalreLiaCanvas(JalreLiaMidlet aMidlet) {
		// Six slots, one per SCREEN_ value from 0 to 5.
		menuCommands = new Command[6][];
		menuCommands[SCREEN_VIDEO] = new Command[]{
			new Command("Select",	Command.SCREEN,	0),
			new Command("Camera",	Command.BACK,			1),
			new Command("Presets",	Command.SCREEN,	2),
			new Command("Settings",	Command.SCREEN,	3),
			new Command("About",	Command.SCREEN,	4),
			new Command("Exit",		Command.EXIT,	5),
		};
		menuCommands[SCREEN_LISTS] = new Command[]{
			new Command("Select",	Command.SCREEN,	0),
			new Command("Presets",	Command.SCREEN,	1),
			new Command("Settings",	Command.SCREEN,	2),
			new Command("About",	Command.SCREEN,	3),
			new Command("Exit",		Command.EXIT,	4),
		};
		menuCommands[SCREEN_PRESETS] = new Command[]{
			new Command("Select",	Command.SCREEN,	0),
			new Command("Cancel",	Command.BACK,			1),
		};
		menuCommands[SCREEN_EXIT] = new Command[]{
			new Command("Done",	Command.SCREEN,	0),
			new Command("Next",	Command.SCREEN,	1),
		};
		menuCommands[SCREEN_LOADING] = new Command[]{
			new Command("Exit", Command.SCREEN, 0),
		};
		// Reuses the loading screen's Exit object, so both screens add and remove the same
		// command.
		menuCommands[SCREEN_ERROR] = new Command[]{
			menuCommands[SCREEN_LOADING][0],
			new Command("Resume",	Command.SCREEN,	1),
		};
		midlet = aMidlet;
		
		aMidlet.setActiveScreen((byte) 3);
		
		display = Display.getDisplay(aMidlet);

		// Size read once; the layout below never changes afterwards.
		screenWidth = getWidth();
		screenHeight = getHeight();

		listSlide = new Animator(0);
		horizontalSlide = new Animator(0);
		// The preset overlay starts one screen height above the top, out of sight.
		presetSlideY = new Animator(-screenHeight);
		presetSlideX = new Animator(0);
		sliderAnim = new Animator(0);
		adSlide = new Animator(1000);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Each composed image is a left cap, a slice drawn at every pixel column between the caps,
		// and a right cap at the right edge. With width 240 and caps 10 pixels wide, the slice is
		// drawn at x = 10 to 229.
		try {
			logoImage = PersistentStore.loadSplashImage();
			numberImage = Image.createImage("/jalrelia/img/listnumbers.png");
			selectedNumberImage = Image
					.createImage("/jalrelia/img/selnumbers.png");

			Image presetTitleLeft = Image
					.createImage("/jalrelia/img/preset_title_left.png");
			Image presetTitleSlice = Image
					.createImage("/jalrelia/img/preset_title_slice.png");
			Image presetTitleRight = Image
					.createImage("/jalrelia/img/preset_title_right.png");

			presetTitleImage = Image.createImage(getWidth(),
					presetTitleSlice.getHeight());

			Graphics g = presetTitleImage.getGraphics();

			int presetTitleWidth = getWidth();

			g.drawImage(presetTitleLeft, 0, 0, Graphics.LEFT | Graphics.TOP);
			int presetLeftWidth = presetTitleLeft.getWidth();
			int presetRightWidth = presetTitleRight.getWidth();
			int presetMiddleWidth = presetTitleWidth
					- (presetLeftWidth + presetRightWidth);

			for (int i = 0; i < presetMiddleWidth; ++i) {
				g.drawImage(presetTitleSlice, presetLeftWidth + i, 0,
						Graphics.LEFT | Graphics.TOP);
			}
			g.drawImage(presetTitleRight, presetTitleWidth - presetRightWidth,
					0, Graphics.LEFT | Graphics.TOP);

			Image titleSlice = Image.createImage("/jalrelia/img/titleslice.png");
			Image titleLeft = Image.createImage("/jalrelia/img/titleleft.png");
			Image titleRight = Image.createImage("/jalrelia/img/titleright.png");

			titleBarImage = Image.createImage(getWidth(), titleSlice.getHeight());

			g = titleBarImage.getGraphics();
			g.drawImage(titleLeft, 0, 0, Graphics.LEFT | Graphics.TOP);
			titleLeftWidth = titleLeft.getWidth();
			titleRightWidth = titleRight.getWidth();
			int titleMiddleWidth = screenWidth - (titleLeftWidth + titleRightWidth);

			for (int i = 0; i < titleMiddleWidth; ++i) {
				g.drawImage(titleSlice, titleLeftWidth + i, 0, Graphics.LEFT | Graphics.TOP);
			}
			g.drawImage(titleRight, screenWidth - titleRightWidth, 0, Graphics.LEFT | Graphics.TOP);

			Image listLineSlice = Image.createImage("/jalrelia/img/listlineslice.png");
			listLineImage = Image.createImage(getWidth(), listLineSlice.getHeight());

			g = listLineImage.getGraphics();

			// draw the list row background
			for (int i = 0; i < getWidth(); ++i) {
				g.drawImage(listLineSlice, i, 0, Graphics.LEFT | Graphics.TOP);
			}

			Image selectionSlice = Image
					.createImage("/jalrelia/img/listselectionslice.png");

			selectionImage = Image.createImage(getWidth(), selectionSlice
					.getHeight());

			// draw the selection row
			g = selectionImage.getGraphics();
			for (int i = 0; i < getWidth(); ++i) {
				g.drawImage(selectionSlice, i, 0, Graphics.LEFT | Graphics.TOP);
			}

			arrowImage = Image.createImage("/jalrelia/img/arrow.png");

			// Any missing piece puts the canvas into the two-line error state instead of drawing
			// the normal screens.
			if (titleSlice == null || titleLeft == null || titleRight == null
					|| presetTitleLeft == null || presetTitleSlice == null
					|| presetTitleRight == null || numberImage == null
					|| selectedNumberImage == null || selectionSlice == null
					|| listLineSlice == null || arrowImage == null) {
				errorState = true;
				errorLine1 = "Couldn't load an";
				errorLine2 = "Image resource";
			}

		} catch (IOException e) {

			errorState = true;
			errorLine1 = e.toString();
			errorLine2 = "Image not found.";

		}

		// Dot geometry used by drawSlider; these values replace the field starting values.
		outerDotSize = 7;
		dotSpacing = 12;
		dotSize = 5;

		// The header is one row high; lists and presets start their rows below it.
		rowHeight = listLineImage.getHeight();
		headerHeight = rowHeight;

		// Landscape: the video takes 90% of the width on the left and the vertical slider sits
		// centred in the strip to its right. For 320x240 with a 20-pixel title: videoWidth 288,
		// videoHeight 215, videoY 23, sliderX 304, sliderEnd 230.
		if (screenWidth > screenHeight) {

			videoWidth = (screenWidth * 90) / 100;
			videoHeight = ((screenHeight - titleBarImage.getHeight()) * 98) / 100;
			videoX = 1;

			videoY = (titleBarImage.getHeight() / 2) + screenHeight / 2 - videoHeight / 2;

			sliderX = screenWidth - ((screenWidth - videoWidth) / 2);

			sliderEnd = screenHeight - 10;

			new RepaintTask(this, sliderX - (dotSpacing / 2) - 2, 0, dotSpacing + 5, screenHeight);

		} else {

			// Portrait: the video is centred at 98% width under the title and the horizontal
			// slider is centred in the gap below it. For 240x320 with a 20-pixel title: videoWidth
			// 235, videoHeight 255, videoX 3, videoY 21, sliderX 298, sliderEnd 230.
			videoWidth = screenWidth * 98 / 100;
			videoHeight = ((screenHeight - titleBarImage.getHeight()) * 85) / 100;

			videoX = screenWidth / 2 - videoWidth / 2;
			videoY = titleBarImage.getHeight() + 1;

			sliderX = screenHeight - ((screenHeight - titleBarImage.getHeight() - videoHeight) / 2);

			sliderEnd = screenWidth - 10;

			new RepaintTask(this, 0, sliderX - (dotSpacing / 2) - 2, screenWidth, dotSpacing + 5);

		}

		new RepaintTask(this, videoX, videoY, videoWidth, videoHeight);

		// Registered before any request goes out, so the cities reply reaches onResponse.
		aMidlet.getMessanger().addListener(this);

		// A stored travel_mode of "1" starts with the city list; otherwise the stream named by the
		// TS property starts at once.
		if (PersistentStore.readRecord("travel_mode").equals("1")) {
			statusText = "Getting list of cities...";
			repaint();

			aMidlet.getMessanger().send(new CitiesRequest(aMidlet.getAppProperty("TM")));

		} else {
			startStream(aMidlet.getAppProperty("TS"));
		}

		// The ad address joins the AD property, the stored license key and the video size, so the
		// ad image is sized for the video rectangle.
		adLoader = new PendingRequest(aMidlet, new StringBuffer().append(aMidlet
				.getAppProperty("AD")).append("/").append(
				PersistentStore.readRecord("licensekey")).append("/ads/next")
				.append("?width=").append(videoWidth).append("&height=")
				.append(videoHeight).append("&use_cache=false").toString());

		// Label width is the screen minus 4-pixel margins on both sides and the number column,
		// which is one row height wide.
		Generation.setFont(font, screenWidth - 4 - (rowHeight) - 4);

		// Ten empty slots, which loadPresets then fills from the record store.
		presets = new CacheEntry[10];

		loadPresets();
	}

	/**
	 * Parses "name;id;name;id…" into travelCities, shows it as the current list and enables input.
	 * For "A;1;B;2" it makes two items, with name A and id 1, then name B and id 2. An odd token
	 * count leaves the last token unused. Empty or null data shows an error instead.
	 */
	private synchronized void loadCityList(String data) {

		if (data == null || data.length() < 1) {

			showError("Failed to get list of cities, please try again later.");

		} else {

			// the list alternates city names and ids, separated by ';'
			Vector cities = new Vector(10);
			// Characters up to each ';' form one token; the text after the last ';' is added after
			// the loop.
			StringBuffer current = new StringBuffer();
			for (int p = 0; p < data.length(); ++p) {
				if (data.charAt(p) == ';') {
					cities.addElement(current.toString());
					current = new StringBuffer();
					continue;
				}
				current.append(data.charAt(p));
			}
			cities.addElement(current.toString());
			cities.trimToSize();

			// Item count is half the token count, rounded down.
			travelCities = new Generation("GTravelMode", "Available Cities", "GTravelMode", 0,
					cities.size() / 2);

			for (int i = 0, c = 0; i < travelCities.size(); ++i) {
				String name = (String) cities.elementAt(c++);
				String id = (String) cities.elementAt(c++);

				travelCities.setItem(i, id, name);
			}

			// Must be set before openStation, which then shows the city list without asking the
			// stream.
			citiesLoaded = true;
			setScreenState(SCREEN_LISTS);
			currentList = travelCities;

			inputEnabled = true;

			openStation("Gtop");

		}
		repaint();

	}

	/**
	 * Replaces the frame loader with one for streamName and shows the loading splash. Input stays
	 * off until reloadTick runs. The timer thread is started only on the first call. A background
	 * thread animates the status dots until the state leaves SCREEN_LOADING.
	 */
	private synchronized void startStream(String streamName) {

		if (stream != null) {
			stream.shutdown();
		}

		// The previous loader is shut down above before this one replaces it.
		stream = new ContentLoader(streamName, midlet.getFrameCount());

		stream.listener = this;
		stream.setDelay(frameDelay);
		stream.setSize(videoWidth, videoHeight);

		// Clearing the camera and moving the list layer below the screen leave nothing but the
		// splash to draw.
		currentCamera = null;
		loading = true;
		inputEnabled = false;

		listSlide.setValue(screenHeight);
		horizontalSlide.setValue(0);

		// Only one timer thread is ever started; later streams reuse it.
		if (timerThread == null) {
			startTimerThread();
		}

		// After a city is chosen, the city list slides out beside the first station list.
		displayedList = travelCities;

		statusText = "Initializing...";
		citiesLoaded = false;

		setScreenState(SCREEN_LOADING);
		repaint();

		// In the error state neither the dot animation nor the stream starts, so the error screen
		// stays.
		if (!errorState) {
			new Thread(new Runnable() {
				public final void run() {
					String base = "Initializing";

					statusText = base;

					while (screenState == SCREEN_LOADING) {

						// "Initializing" has 12 characters, so the last dot sits at index 12, 13
						// and then 14. At 14 the text resets, which gives a cycle of no dots up to
						// three dots, one step every 300 ms.
						if (statusText.lastIndexOf('.') < base.length() + 2) {
							statusText = new StringBuffer().append(
									statusText).append('.').toString();
						} else {
							statusText = base;
						}
						repaint();

						try {
							Thread.sleep(300);
						} catch (Exception e) {
						}
					}
				}
			}).start();

			// Started after the state is SCREEN_LOADING, so its first reloadTick finds the loading
			// state and opens the top list.
			stream.start();
		}
	}

	/**
	 * Reads the "presets" record store. Each record is a version byte 1, then pairs of a slot byte
	 * and a serialized CacheEntry. Records with another version are deleted. Any exception,
	 * including a missing store, is swallowed and leaves the slots as they are.
	 */
	private void loadPresets() {

		try {
			// Opening with createIfNecessary false throws when the store does not exist; the catch
			// below turns that into no presets.
			RecordStore rs = RecordStore.openRecordStore("presets", false);
			if (rs == null) {
				return;
			}
			RecordEnumeration enumer = rs.enumerateRecords(null, null, false);
			while (enumer.hasNextElement()) {
				int id = enumer.nextRecordId();
				byte[] b = rs.getRecord(id);
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				int version = bais.read();
				// Deleting during enumeration needs rebuild so the enumeration skips the removed
				// record.
				if (version != 1) {
					rs.deleteRecord(id);
					enumer.rebuild();
					continue;
				}
				// A pair needs at least a slot byte and some entry bytes, so one or no bytes left
				// ends the record.
				while (bais.available() > 1) {
					int slot = bais.read();
					CacheEntry e = new CacheEntry(bais);
					presets[slot] = e;
				}
			}
			rs.closeRecordStore();

		} catch (Exception e) {
		}

	}

	/**
	 * Writes the occupied slots in the format loadPresets reads, into the first record of the
	 * store, creating store and record when absent. With slots 1 and 3 set, the data is 1, 1,
	 * entry, 3, entry. Failures are swallowed.
	 */
	public final void savePresets() {
		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(1);
			// Empty slots are left out, so loading leaves them null.
			for (int c = 0; c < presets.length; c++) {
				if (presets[c] == null) {
					continue;
				}

				bos.write(c & 0xff);
				presets[c].write(bos);
			}

			byte[] data = bos.toByteArray();

			RecordStore rs = RecordStore.openRecordStore("presets", true);
			RecordEnumeration enumer = rs.enumerateRecords(null, null, false);

			int needinsert = 1;
			int id = -1;
			// Only one record is kept; it is overwritten on each later save.
			if (enumer.hasNextElement()) {
				id = enumer.nextRecordId();
				needinsert = 0;
			}

			if (needinsert == 1) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(id, data, 0, data.length);
			}
			rs.closeRecordStore();

		} catch (Exception e) {
		}
	}

	/**
	 * Draws one frame in layers: the error overlay alone, or the splash, the error lines, the
	 * video, the presets overlay and then the lists, so later layers cover earlier ones during
	 * slides. Any exception turns into the error screen.
	 */
	public final void paint(Graphics g) {
		try {
			
			// Fixes the animation clock once, so every Animator and the marquee read the same time
			// for this frame.
			Animator.updateTime();
			
			if (errorState) {

				g.setColor(0x00ffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0x00000000);
				
				if (errorLine2 == null) {
					g.drawString("Sorry, this application", (screenWidth / 2),	30, Graphics.HCENTER | Graphics.BASELINE );
					g.drawString("has not yet been adapted", (screenWidth / 2),	50, Graphics.HCENTER | Graphics.BASELINE );
					g.drawString("for your phone.",			(screenWidth / 2),	70, Graphics.HCENTER | Graphics.BASELINE );
				} else {
					if (errorLine1 != null) {
						g.drawString(errorLine1, screenWidth / 2, 30, Graphics.HCENTER | Graphics.BASELINE );
					}
					
					if (errorLine2 != null) {
						g.drawString(errorLine2, screenWidth / 2, 50, Graphics.HCENTER | Graphics.BASELINE );
					}
				}
				
				return;
			}
			
			// horizontalOffset is the x of the current list; listSlide gives the y of the whole
			// list layer.
			int horizontalOffset = horizontalSlide.getValue();
			
			int horizontalPhase = listSlide.getValue();
			// The video is skipped only when the list layer rests at y 0 and fully covers it.
			boolean drawlists = horizontalPhase == 0 && 
								( (currentList != null && displayedList != null) ||
								 (currentList != null && horizontalOffset == 0) );

			if (screenState == SCREEN_LOADING) {
				drawSplash(g);
			}

			// The caller's clip is saved because the video and list drawing narrow it.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			
			if (screenState == SCREEN_ERROR) {
				drawErrorLines(g);
				return;
			}
			
			// The video is redrawn only when the clip overlaps the video rectangle, so small
			// repaints such as the marquee box skip it.
			if (screenState == SCREEN_VIDEO && !drawlists && clipY < videoY + videoHeight && clipY + clipH > videoY) {
				if (stream != null) {
					drawSlider(g);	
					drawTitleBar(g, 0, 0);
					
					// render status message

					g.setColor(loading ? 0x00ffa500 : 0x00ffff00);
					g.setFont(font);
					g.drawString(statusText, titleLeftWidth, 1, Graphics.LEFT | Graphics.TOP);
					
					// render camera frame and ad if available
					
					g.setClip(videoX, videoY, videoWidth, videoHeight);
					
					drawCamera(g);

					// The ad is drawn only while at least part of it lies inside the video
					// rectangle.
					int adSlideValue = adSlide.getValue();

					if (adSlideValue > (videoX - videoWidth) && adSlideValue < (videoX + videoWidth) && adImage != null) {
						g.drawImage(adImage, adSlideValue, videoY, Graphics.LEFT|Graphics.TOP);
					}
					
					g.setClip(clipX, clipY, clipW, clipH);	
				}
			}

			// The overlay is also drawn while it slides away after the state has already changed.
			if (screenState == SCREEN_PRESETS || presetSlideY.isRunning()) {
				drawPresets(g, presetSlideX.getValue(), presetSlideY.getValue());
			}

			// Lists are also drawn while the layer slides down after the state has left
			// SCREEN_LISTS.
			if (screenState == SCREEN_LISTS || listSlide.isRunning()) {
				if (currentList != null) {
					drawList(g, currentList, horizontalOffset, horizontalPhase);
				}
				if (displayedList != null) {
					// The old list sits one screen width to the side the new one comes from. With
					// width 240 and offset 100 it is at -140; with offset -100 it is at 140.
					// During a vertical slide both lists are at x 0.
					drawList(g, displayedList, horizontalPhase != 0 ? 0 : horizontalOffset < 0 ? horizontalOffset + screenWidth : horizontalOffset - screenWidth, horizontalPhase);
				}

			}

			// Keeps frames coming while anything animates; otherwise only repaint calls from other
			// code draw again.
			if (isSliding() || (sliderAnim.isRunning() && sliderX > 0)) {
				display.callSerially(repaintTask);
			}

		} catch (Exception ex) {
			// Showing ex.toString with a null second line makes the error overlay print the fixed
			// three-line message.
			errorState = true;
			errorLine1 = ex.toString();
			errorLine2 = null;
			
			setScreenState(SCREEN_ERROR);
			repaint();
		}
	}

	/**
	 * Light background, centred logo, and the status text one font height above the bottom edge.
	 */
	private void drawSplash(Graphics g) {

		g.setColor(0x00efebef);
		g.fillRect(0, 0, getWidth(), getHeight());

		// render the logo image
		if (logoImage != null) {
			g.drawImage(logoImage, getWidth() / 2 - logoImage.getWidth() / 2, 0, 0);
		}

		// render the status message
		if (statusText != null) {
			g.setFont(font);
			g.setColor(0);
			g.drawString(statusText, 1, getHeight() - g.getFont().getHeight(), 0);
		}
	}

	// draws the background and the slider of neighbouring cameras
	private void drawSlider(Graphics g) {

		// This fill clears the whole screen before the title bar and video are drawn on top.
		g.setColor(0x00efebef);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);

		// The slider is hidden while a camera loads and when no neighbours are known.
		if (!loading && sliderX > 0 && itemCount > 0 && screenState != SCREEN_EXIT) {
			int boxX;
			int boxY;

			if (screenWidth > screenHeight) {
				// vertical slider
				int top = titleBarImage.getHeight() + 10;
				// Track length spans the centres of the first and last dots.
				int length = (itemCount - 1) * dotSpacing;
				int offset = sliderAnim.getValue();
				// The cursor is kept at the track middle. When the dots do not fit, start is
				// clamped so the ends of the row stay on the track edges. When they fit, the row
				// is centred: with sliderEnd 230 and 5 dots spaced 12, the length is 48 and start
				// is 91.
				int start = (sliderEnd + top) / 2 - offset;
				if (length > sliderEnd - top) {
					if (start > top) {
						start = top;
					} else if (start + length < sliderEnd) {
						start = sliderEnd - length;
					}
				} else {
					start = (sliderEnd - length) / 2;
				}
				// The cursor box follows the animated offset, so it glides between dots. With
				// start 91 and offset 24 it sits at 115.
				int cursorPos = offset + start;
				// The track line covers only the part of the row that lies within the visible
				// track.
				int lineStart = Math.max(start, top);
				int lineEnd = Math.min(sliderEnd, start + length);
				g.fillRect(sliderX - 1, lineStart, 2, lineEnd - lineStart);

				// Dots beyond the track ends are skipped; the dot of the camera on show is yellow,
				// the others grey.
				for (int i = 0; i < itemCount; i++) {
					int dotPos = start + i * dotSpacing;
					if (dotPos >= top && dotPos <= sliderEnd) {
						g.setColor(0);
						g.fillArc(sliderX - (outerDotSize + 1) / 2, dotPos - (outerDotSize + 1) / 2, outerDotSize, outerDotSize, 0, 360);
						g.setColor(i == currentIndex ? 0x00ffff00 : 0x00adaead);
						g.fillArc(sliderX - (dotSize + 1) / 2, dotPos - (dotSize + 1) / 2, dotSize, dotSize, 0, 360);
					}
				}

				g.setColor(0);
				g.drawRect(sliderX - dotSpacing / 2, cursorPos - dotSpacing / 2, dotSpacing, dotSpacing);
				// The cursor frame is yellow on the current camera and white while browsing
				// another one.
				g.setColor(currentIndex == cursorIndex ? 0x00ffff00 : 0x00ffffff);
				g.drawRect(sliderX - dotSpacing / 2 - 1, cursorPos - dotSpacing / 2 - 1, dotSpacing, dotSpacing);

				boxX = sliderX - dotSpacing / 2 - 2;
				boxY = cursorPos;
			} else {
				// horizontal slider
				int length = (itemCount - 1) * dotSpacing;
				// Same layout as the vertical case, along x with 15-pixel margins and centred on
				// half the screen width.
				int offset = sliderAnim.getValue();
				int start = screenWidth / 2 - offset;
				// Dots overflow when the track is longer than the width minus both margins.
				if (length > screenWidth - 30) {
					if (start > 15) {
						start = 15;
					} else if (start + length < sliderEnd) {
						start = sliderEnd - length;
					}
				} else {
					start = (screenWidth - length) / 2;
				}
				int cursorPos = offset + start;
				int lineStart = Math.max(start, 15);
				int lineEnd = Math.min(sliderEnd, start + length);
				g.fillRect(lineStart, sliderX - 1, lineEnd - lineStart, 2);

				for (int i = 0; i < itemCount; i++) {
					int dotPos = start + i * dotSpacing;
					if (dotPos >= 15 && dotPos <= sliderEnd) {
						g.setColor(0);
						g.fillArc(dotPos - (outerDotSize + 1) / 2, sliderX - (outerDotSize + 1) / 2, outerDotSize, outerDotSize, 0, 360);
						g.setColor(i == currentIndex ? 0x00ffff00 : 0x00adaead);
						g.fillArc(dotPos - (dotSize + 1) / 2, sliderX - (dotSize + 1) / 2, dotSize, dotSize, 0, 360);
					}
				}

				g.setColor(0);
				g.drawRect(cursorPos - dotSpacing / 2, sliderX - dotSpacing / 2, dotSpacing, dotSpacing);
				g.setColor(currentIndex == cursorIndex ? 0x00ffff00 : 0x00ffffff);
				g.drawRect(cursorPos - dotSpacing / 2 - 1, sliderX - dotSpacing / 2 - 1, dotSpacing, dotSpacing);

				boxX = cursorPos - dotSpacing / 2 - 2;
				boxY = sliderX;
			}

			g.drawRect(boxX, boxY - dotSpacing / 2 - 2, dotSpacing, dotSpacing);
		}
	}

	/**
	 * Picks the frame to show and takes new frames from the stream only at the start of a frame
	 * cycle. A matching arrival becomes the current camera: the ad slides away, the frame task
	 * restarts and the slider count is refreshed. It then draws the frame, or an unavailable box
	 * when the frame image is null.
	 */
	private void drawCamera(Graphics g) {
		int viewPort;
		int frameCount = currentCamera == null ? 1 : currentCamera.frameCount;
		if (frameTask == null) {
			viewPort = frameCount - 1;
		} else {
			// Frame index cycles over frameCount + frameGap ticks. With 5 frames and a gap of 2,
			// ticks 0 to 6 show frames 0,1,2,3,4,4,4, so the last frame holds longer.
			viewPort = frameTask.currentFrame() % (frameCount + frameGap);
		}
		if (viewPort >= frameCount) {
			viewPort = frameCount - 1;
		}

		// New frames replace the old ones only at frame 0, so a clip always finishes before the
		// next one starts.
		if (viewPort == 0 || frameTask == null) {
			CameraInfo newCam = stream.takeFrame();
			// show a placeholder when nothing arrived within 20 seconds
			if (newCam == null && Animator.currentTime() - lastLoadTime > 20000L && adSlide.getValue() == videoX) {
				newCam = new CameraInfo(null, 1, "novideo", requestedCamera);
			}
			// Frames for an id other than the latest request are dropped.
			if (newCam != null && newCam.id.equals(requestedCamera)) {
				loading = false;
				currentCamera = newCam;
				// The ad moves out to the left over 1000 ms, showing the camera underneath.
				adSlide.animateTo(videoX - videoWidth, 1000);

				// A status set by browsing is left alone while the cursor is on another dot.
				if (cursorIndex == currentIndex) {
					statusText = describeStation(newCam.id);
				}

				// Restarting the frame task makes the new camera begin at frame 0.
				if (frameTask != null) {
					cancelTask(frameTask);
				}

				frameTask = new FrameTask(this, videoX, videoY, videoWidth, videoHeight);
				postDelayed(frameTask, frameDelay * 100);

				// With auto_reload "1" on the video screen, the camera goes straight back to the
				// stream through acceptResult.
				if (screenState == SCREEN_VIDEO && PersistentStore.readRecord("auto_reload").equals("1")) {
					stream.acceptResult(currentCamera);
				}


				// Recounts neighbours on each arrival, but resets the cursor only when the count
				// changed, so browsing is not snapped back. With 2 previous and 3 next, itemCount
				// is 6, currentIndex 3 and the slider offset 36.
				CacheEntry e = stream.getItem(stream.currentPage);
				if (e != null) {
					int prev = countPrevious(e);
					int next = countNext(e);

					if (1 + prev + next != itemCount) {
						itemCount = 1 + prev + next;
						currentIndex = next;
						cursorIndex = currentIndex;
						sliderAnim.setValue(cursorIndex * dotSpacing);						
					}
				}

				repaint();
			}
		}
		if (currentCamera != null) {
			Image frames = currentCamera.frames;

			// Draws a black box with "Camera" and "Unavailable" in yellow, one line on each side
			// of the centre.
			if (frames == null) {
				g.setColor(0);
				g.fillRect(videoX, videoY, videoWidth, videoHeight);
				g.setColor(0x00ffff00);
				g.drawString("Camera", videoX + videoWidth / 2, videoY + videoHeight / 2 - 1, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("Unavailable", videoX + videoWidth / 2, videoY + videoHeight / 2, Graphics.HCENTER | Graphics.TOP);
				return;
			}

			// the frames are laid out side by side in one image
			g.drawImage(frames, videoX - viewPort * videoWidth, videoY + videoHeight / 2, Graphics.VCENTER | Graphics.LEFT);
		}
	}

	/**
	 * Draws errorLines one default font height apart from the top left, or a single fixed line
	 * when none are set.
	 */
	private void drawErrorLines(Graphics g) {
		
		String[] lines = errorLines;
		// The default font is used both here and in showError's wrapping, so wrapped lines fit the
		// same width.
		Font font = Font.getDefaultFont();
		
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x00000000);
		
		if (lines != null && lines.length > 0) {
			
			for (int i = 0; i < lines.length; ++i) {
				g.drawString(lines[i], 1, 1 + i * font.getHeight() + 1, Graphics.LEFT | Graphics.TOP);
			}
			
		} else {
			g.drawString("Error occured", 1, 1, Graphics.LEFT | Graphics.TOP);
		}
		
	}	
	
	/**
	 * Counts cameras reachable through previousId links in the stream's cache, stopping at the
	 * first missing entry.
	 */
	private int countPrevious(CacheEntry entry) {
		int count = 0;
		CacheEntry current = entry;
		while (true) {
			CacheEntry e = stream.getItem(current.previousId);
			if (e == null) {
				break;
			}
			// Bounds the walk at 999 steps, so a chain that links back on itself still ends.
			if (++count >= 999) {
				break;
			}
			current = e;
		}
		return count;
	}

	/**
	 * Counts cameras reachable through nextId links, with the same 999 bound as countPrevious.
	 */
	private int countNext(CacheEntry entry) {
		int count = 0;
		CacheEntry current = entry;
		while (true) {
			CacheEntry e = stream.getItem(current.nextId);
			if (e == null) {
				break;
			}
			if (++count >= 999) {
				break;
			}
			current = e;
		}
		return count;
	}

	/**
	 * Draws the composed full-width title image; the x and y offsets let it slide with a list.
	 */
	private void drawTitleBar(Graphics g, int x, int y) {
		g.drawImage(titleBarImage, x, y, Graphics.LEFT | Graphics.TOP);
	}

	private void drawPresetTitle(Graphics g, int x, int y) {
		g.drawImage(presetTitleImage, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws a list at offset x,y with its title, a scrolling row area, number cells for the first
	 * ten rows, and a marquee on the selected row of the current list. A list entirely off-screen
	 * is skipped.
	 */
	private void drawList(Graphics g, Generation list, int x, int y) {

		if (x <= -screenWidth || x >= screenWidth || y >= screenHeight
				|| y <= -screenHeight) {
			
			return;
			
		}
		
		g.setColor(0x00aaaaaa);
		g.fillRect(x, y, screenWidth, screenHeight);

		drawTitleBar(g, x, y);

		g.setFont(font);
		g.setColor(0x00ffff00);
		g.drawString(list.getTitle(), x + screenWidth / 2, y + 1,Graphics.HCENTER | Graphics.TOP);

		g.setClip(x, y + headerHeight, screenWidth, screenHeight - headerHeight);

		// When rows overflow, the scroll offset is proportional to the selection, so row 0 sits at
		// the top and the last row at the bottom. With 20 rows of 20 pixels and 300 pixels free:
		// 19 × (300 − 400) / 19 = −100 for the last row.
		int scrollOff = 0;
		int totalListHeight = rowHeight * list.size();
		if (totalListHeight > screenHeight - headerHeight) {
			scrollOff = list.selectedIndex * (screenHeight - headerHeight - totalListHeight) / (list.size() - 1);
		}

		g.setColor(0);

		// Rows above the visible area are skipped, and the loop ends at the first row below it.
		for (int i = 0; i < list.size(); ++i) {
			
			if ((i + 1) * rowHeight + scrollOff < 0) {
				continue;
			}
			
			if (i * rowHeight + scrollOff > screenHeight - headerHeight) {
				break;
			}

			if (i == list.selectedIndex) {
				
				// selected row

				g.drawImage(selectionImage, x, y + scrollOff + headerHeight + i	* rowHeight, Graphics.LEFT | Graphics.TOP);
				
				// The selection arrow is left out during any list slide.
				if (!horizontalSlide.isRunning() && !listSlide.isRunning()) {
					g.drawImage(arrowImage, (screenWidth * 99) / 100 - arrowImage.getWidth(), y + scrollOff + headerHeight + i * rowHeight + (listLineImage.getHeight() * 25) / 100, 0);
				}
				// Only rows 0 to 9 get number cells. The clip is cut at the header so a cell never
				// draws over the title.
				if (i < 10) {
					

					// The strip is drawn at the list top with no row offset, so clipping to row i
					// shows its i-th cell.
					int top = y + scrollOff + headerHeight + i * rowHeight;
					int bottom = top + rowHeight;
					if (top < y + headerHeight) {
						top = y + headerHeight;
					}
					
					if (top < bottom) {
						g.setClip(x, top, rowHeight, bottom - top);
						g.drawImage(selectedNumberImage, x, y + scrollOff + headerHeight,
								Graphics.LEFT | Graphics.TOP);	
					}
				}
				
			} else {
				g.drawImage(listLineImage, x, y + scrollOff + headerHeight + i	* rowHeight, Graphics.LEFT | Graphics.TOP);
				
				if (i < 10) {
				
					int top = y + scrollOff + headerHeight + i * rowHeight;
					int bottom = top + rowHeight;
					if (top < y + headerHeight) {
						top = y + headerHeight;
					}
					
					if (top < bottom) {
						g.setClip(x, top, rowHeight, bottom - top);
						g.drawImage(numberImage, x, y + scrollOff + headerHeight,
								Graphics.LEFT | Graphics.TOP);	
					}
				}
			}
			
			// text
			
			g.setClip(x, y + headerHeight, screenWidth, screenHeight - headerHeight);

			// Only the selected row of the active list scrolls; the marquee restarts when the
			// selected name changes. Its width reserves two row heights for the number cell and
			// the arrow.
			if (i == list.selectedIndex && list == currentList) {			
		
				if (!list.getName(i).equals(marqueeTask.text)) {
					marqueeTask.start(g.getFont(), list.getName(i), screenWidth - 4 - (rowHeight * 2));
					marqueeTask.color = 0;
				}
				marqueeTask.draw(g, x + 4 + (rowHeight), y + scrollOff + headerHeight + i * rowHeight + 1);
			} else {
				g.setFont(font);
				g.drawString(list.getLabel(i), x + 4 + (rowHeight), y + scrollOff + headerHeight + i * rowHeight + 1,Graphics.LEFT | Graphics.TOP);
			}

		}

		// The full-screen clip is restored for whatever paint draws next.
		g.setClip(0, 0, screenWidth, screenHeight);

	}

	/**
	 * Swaps the menu to the commands of newState and adds a command titled after the current ad
	 * only on the video screen with a clickable ad. While cities are not loaded, a repeat of the
	 * same state only updates the ad command.
	 */
	private void setScreenState(int newState) {
		
		// Removed first on every change, so at most one ad command is ever present.
		removeCommand(adCommand);
		
		if (newState == SCREEN_VIDEO && currentAd != null
				&& currentAd.clickable) {
			
			adCommand = new Command(currentAd.title, Command.SCREEN, 5);
			addCommand(adCommand);
		}
		
		if (!citiesLoaded) {
			removeCommand(menuCommands[SCREEN_LOADING][0]);
		}
		
		if (newState == screenState && !citiesLoaded) {
			return;
		}

		// Commands are removed by reference, which is why SCREEN_ERROR shares its Exit object with
		// SCREEN_LOADING.
		Command[] old = menuCommands[screenState];

		for (int c = 0; c < old.length; ++c) {
			removeCommand(old[c]);
		}

		screenState = newState;

		old = menuCommands[screenState];

		for (int c = 0; c < old.length; ++c) {
			addCommand(old[c]);
		}
	}

	/**
	 * Dispatches on the command label, so commands with the same text act alike on every screen.
	 * Control reaches openAdLink only from Select on the video screen with a clickable ad, or from
	 * the ad command itself.
	 */
	public final void commandAction(Command aCommand, Displayable aDisplayable) {
		
		// Opens the parent list of the camera on show, or the top list when that camera is not
		// cached.
		if (aCommand.getLabel().equals("Camera")) {

			String newStation = "Gtop";

			if (currentCamera != null) {
				CacheEntry e = stream
						.getItem(currentCamera.id);

				if (e != null) {
					newStation = e.parentId;
				}
			}

			openStation(newStation);
			return;
			
		} else if (aCommand.getLabel().equals("Select")) {
			
			if (screenState == SCREEN_LISTS) {
				
				selectItem();
				return;
				
			}
			if (screenState == SCREEN_PRESETS) {
				
				tuneNextPreset();
				return;
				
			}
			if (screenState != SCREEN_VIDEO) {
				return;
			}

			// Reads as auto_reload "0" OR (cursor moved AND dots exist), since && binds tighter
			// than ||. In either case it tunes to the camera under the cursor instead of opening
			// the ad.
			if (PersistentStore.readRecord("auto_reload").equals("0") || cursorIndex != currentIndex && itemCount > 0) {
				tuneToCamera(findCursorStation(), false);
				return;
			}
			if (currentAd == null || !currentAd.clickable) {
				return;
			}
		} else if (aCommand.getLabel().equals("Back")) {

			goBack();
			return;

		} else if (aCommand.getLabel().equals("About")) {

			showAbout();
			return;

		} else if (aCommand.getLabel().equals("Cancel")) {

			// From the video screen it re-tunes the current camera with a transition so the
			// overlay slides away. Otherwise it reopens the current list.
			if (cancelState == SCREEN_VIDEO) {
				tuneToCamera(currentCamera == null ? null : currentCamera.id, true);
			} else {
				openStation(currentList.id);
			}
			return;

		} else if (aCommand.getLabel().equals("Presets")) {

			showPresets();
			return;

		} else if (aCommand.getLabel().equals("Add shortcut")) {

			showPresets();
			return;

		} else if (aCommand.getLabel().equals("Assign")) {

			return;

		} else if (aCommand.getLabel().equals("Done")) {

			tuneToCamera(currentCamera == null ? null : currentCamera.id, false);
			return;

		} else if (aCommand.getLabel().equals("Next")) {

			repaint();
			return;

		} else if (aCommand.getLabel().equals("Resume")) {
			
			// Clears every error field, then retries the load that failed, based on
			// errorReturnState. Each branch sets that field back to SCREEN_LOADING.
			errorState = false;
			errorLine1 = null;
			errorLine2 = null;
			errorLines = null;
			
			switch (errorReturnState) {
			case SCREEN_LISTS:
				errorReturnState = SCREEN_LOADING;
				setScreenState(SCREEN_LOADING);
				inputEnabled = false;
				// Same dot animation as in startStream; it ends once a list or video replaces the
				// loading state.
				new Thread(new Runnable() {
					public final void run() {
						String base = "Initializing";

						statusText = base;

						while (screenState == SCREEN_LOADING) {

							if (statusText.lastIndexOf('.') < base.length() + 2) {
								statusText = new StringBuffer().append(
										statusText).append('.').toString();
							} else {
								statusText = base;
							}
							repaint();

							try {
								Thread.sleep(300);
							} catch (Exception e) {
							}
						}
					}
				}).start();

				stream.requestPage("Gtop");
				break;
			case SCREEN_PRESETS:

				errorReturnState = SCREEN_LOADING;
				showPresets();
				break;
				
			// A failure during loading retries whatever the app starts with: the city list in
			// travel mode, else the top list.
			case SCREEN_LOADING:
				
				if (PersistentStore.readRecord("travel_mode").equals("1")) {
					
					errorReturnState = SCREEN_LOADING;
					setScreenState(SCREEN_LOADING);
					inputEnabled = false;
					midlet.getMessanger().send(new CitiesRequest(midlet.getAppProperty("TM")));
				} else {
					
					errorReturnState = SCREEN_LOADING;
					setScreenState(SCREEN_LOADING);
					inputEnabled = false;
					new Thread(new Runnable() {
						public final void run() {
							String base = "Initializing";

							statusText = base;

							while (screenState == SCREEN_LOADING) {

								if (statusText.lastIndexOf('.') < base.length() + 2) {
									statusText = new StringBuffer().append(
											statusText).append('.').toString();
								} else {
									statusText = base;
								}
								repaint();

								try {
									Thread.sleep(300);
								} catch (Exception e) {
								}
							}
						}
					}).start();

					stream.requestPage("Gtop");
				}
				break;
				
			default:
				break;
			}
			
			repaint();
			return;
			
		} else if (aCommand.getLabel().equals("Settings")) {

			display.setCurrent(new SettingsScreen(display, this));
			return;

		} else if (aCommand != adCommand) {
			
			// Any label not matched above is ignored unless it is the ad command.
			return;
		}

		openAdLink();
	}
	/**
	 * With an ad url, a confirm alert on OK reports the click and opens the url in the platform
	 * browser. Without a url, a form asks for a phone number, prefilled from the stored msisdn. OK
	 * sends the click with that number and saves it. The form then turns into a thank-you with a
	 * Done command. Any command other than Ok, including Done and Cancel, returns to this canvas.
	 */
	private void openAdLink() {

		boolean showNumberInput = true;

		if (currentAd.url != null && currentAd.url.length() > 0) {
			showNumberInput = false;

			Alert a = new Alert("Launching Browser", new StringBuffer()
					.append("Open browser for: ").append(currentAd.url).append(
							"? Note: On some devices browser may not open until "
									+ "application exits.").toString(), null,
					AlertType.WARNING);

			a.setTimeout(Alert.FOREVER);
			a.addCommand(new Command("Ok", Command.OK, 0));
			a.addCommand(new Command("Cancel", Command.CANCEL, 1));

			a.setCommandListener(new CommandListener() {
				public final void commandAction(Command command,
						Displayable displayable) {

					if (command.getCommandType() == Command.OK) {
						try {
							midlet.getMessanger().send(new ClickRequest(new StringBuffer().
							append(midlet.getAppProperty("AD")).append(
									"/").append(
									PersistentStore.readRecord("licensekey")).
									append("/clicks?id=").append(currentAd.id).
									toString()));
						
							
							// The canvas is made current before platformRequest, so the app shows
							// this screen again when it regains focus.
							Display.getDisplay(midlet).setCurrent(JalreLiaCanvas.this);

							midlet.platformRequest(currentAd.url);
						} catch (ConnectionNotFoundException e) {
						}
					} else {
						Display.getDisplay(midlet).setCurrent(JalreLiaCanvas.this);
					}

				}
			});

			Display.getDisplay(midlet).setCurrent(a);

		}
		if (showNumberInput) {
			final TextField numberField = new TextField("Number: ", PersistentStore.
					readRecord("msisdn"), 20, TextField.NUMERIC);

			final StringItem message = new StringItem(null, new StringBuffer().append(
					"For more details on ").append(currentAd.title).append(
					" please enter your number and click OK:").toString());

			final Form numberForm = new Form(null);

			final Command okCommand = new Command("Ok", Command.SCREEN, 1);
			final Command cancelCommand = new Command("Cancel", Command.SCREEN, 2);

			numberForm.append(message);
			final int fieldIndex = numberForm.append(numberField);

			numberForm.addCommand(okCommand);
			numberForm.addCommand(cancelCommand);

			numberForm.setCommandListener(new CommandListener() {
				public final void commandAction(Command command,
						Displayable displayable) {

					if (command.getLabel().equals("Ok")) {
						// An empty number keeps the form open and changes the message to a
						// reminder.
						if (numberField.getString() == null|| numberField.getString().length() < 1) {
							message.setText(new StringBuffer().append(
									"Please enter your cellphone number to receive details on ").
									append(currentAd.title).append(":").toString());
						} else {

							midlet.getMessanger().send(new ClickRequest(new StringBuffer().append(
									midlet.getAppProperty("AD")).append("/").
									append(PersistentStore.readRecord("licensekey")).
									append("/clicks?id=").append(currentAd.id).
									append("&cellphone=").append(numberField.getString()).toString()));

							PersistentStore.writeRecord("msisdn", numberField.getString().trim());

							message.setText(new StringBuffer().
									append("Thank you for your interest, you will be sent an SMS with details on ").
									append(currentAd.title).toString());

							// Removing the field and the Ok and Cancel commands leaves only the
							// message and Done.
							numberForm.delete(fieldIndex);

							numberForm.removeCommand(okCommand);
							numberForm.removeCommand(cancelCommand);

							numberForm.addCommand(new Command("Done", Command.SCREEN, 1));
						}
					} else {
						Display.getDisplay(midlet).setCurrent(JalreLiaCanvas.this);
					}
				}
			});

			Display.getDisplay(midlet).setCurrent(numberForm);
		}
	}

	/**
	 * Shows a separate about screen built from these lines; it gets this canvas so it can come
	 * back to it.
	 */
	private synchronized void showAbout() {
		Object[] lines = new Object[] { 
			"Live Mobile Traffic Cam v2.1.1",
			"(c) 2008", "Example Vendor, Inc.",
			"www.vendor.example", };

		display.setCurrent(new AboutScreen(display, this, "About", lines));
	}

	/**
	 * Opens the list or camera with the given id. In travel mode it only shows the city list. A
	 * cached camera is tuned at once. Otherwise it requests the page and, unless it is already
	 * cached, shows a placeholder that slides in while the page loads. A null id means the top
	 * list.
	 */
	private void openStation(String generationName) {
		if (frameTask != null) {
			cancelTask(frameTask);
			frameTask = null;
		}
		
		// Coming from another screen, the list layer rises from the bottom over 1000 ms.
		if (screenState != SCREEN_LISTS) {
			horizontalSlide.setValue(0);
			listSlide.setValue(screenHeight);
			listSlide.animateTo(0, 1000);
		}
		
		if (generationName == null) {
			generationName = "Gtop";
		}

		// City mode needs no stream lookup; zeroing listSlide overrides the rise set just above.
		if (citiesLoaded) {

			listSlide.setValue(0);
			horizontalSlide.setValue(screenWidth);
			
			previousList = currentList;
			displayedList = currentList;
			pendingStation = generationName;
			setScreenState(SCREEN_LISTS);

			return;
		}

		// A CacheEntry here is a camera, so the request becomes a tune instead of a list.
		Object o = stream.getEntry(generationName);

		if (o instanceof CacheEntry) {

			if (screenState == SCREEN_LISTS) {

				horizontalSlide.setValue(screenWidth);
				horizontalSlide.animateTo(0, 700);

			}
			tuneToCamera(generationName, false);
			return;
		}


		setScreenState(SCREEN_LISTS);
		stream.requestPage(generationName);
		previousList = currentList;
		displayedList = currentList;
		pendingStation = generationName;

		// A false result means the list is not cached yet. The placeholder slides in from the left
		// when going up to the parent of the displayed list, and from the right otherwise.
		if (!resolvePending()) {

			if (displayedList != null && displayedList.parentId.equals(pendingStation)) {

				horizontalSlide.setValue(-screenWidth);

			} else {

				horizontalSlide.setValue(screenWidth);
			}

			horizontalSlide.animateTo(0, 700);

			currentList = Generation.PLACEHOLDER;
		} else {
			// Resolved at once; the id is remembered so the next list can preselect it.
			if (currentList != null && currentList != Generation.PLACEHOLDER) {
				lastStationName = currentList.id;
			}
		}

		repaint();
	}

	/**
	 * Called after each request and on every reloadTick. It installs a pending list once cached,
	 * or turns a pending camera id into a tune. With no list pending, it recounts slider dots for
	 * a pending camera. It returns true only when a list or a dot count was resolved.
	 */
	private synchronized boolean resolvePending() {

		if (pendingStation != null) {
			
			Object o = stream.getEntry(pendingStation);
			// The pending id turned out to be a camera; it is tuned, and false is returned because
			// no list was installed.
			if (o instanceof CacheEntry) {
				String station = pendingStation;
				pendingStation = null;
				tuneToCamera(station, false);
				return false;
			}

			Generation g = (Generation) stream.getEntry(pendingStation);

			if (g != null) {

				// Replacing the placeholder: the new list preselects the row of the list last
				// shown, so going back highlights the child just left.
				if (currentList == Generation.PLACEHOLDER) {

					if (!g.id.equals(lastStationName)) {
						g.select(lastStationName);
						lastStationName = g.id;
					}

					pendingStation = null;
					currentList = g;
					repaint();

				} else {

					currentList = g;
					pendingStation = null;

					// When a different list was on screen, the new one slides in from the left
					// when the previous list is its child, and from the right otherwise.
					if (displayedList != null && displayedList != currentList) {

						if (displayedList == null || currentList == null
								|| !previousList.parentId.equals(currentList.id)) {
							horizontalSlide.setValue(screenWidth);
						} else {
							horizontalSlide.setValue(-screenWidth);
						}

						horizontalSlide.animateTo(0, 700);
					}
					repaint();
				}
				return true;
			}

		} else {

			if (pendingCamera != null) {

				CacheEntry e = (CacheEntry) stream.getEntry(pendingCamera);

				if (e != null) {

					pendingCamera = null;

					int prev = countPrevious(e);
					int next = countNext(e);

					// Dots are ordered next-first, so currentIndex equals the number of next
					// cameras. With 1 previous and 4 next: 6 dots, current index 4.
					itemCount = 1 + prev + next;
					currentIndex = next;
					cursorIndex = currentIndex;

					sliderAnim.setValue(cursorIndex * dotSpacing);
					repaint();

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Switches to the video screen for cameraId. With aTransition, or when the camera is already
	 * on show, lists or the preset overlay slide away. A new camera takes the next ad, sets the
	 * loading status, requests the page and tries to build the slider. The same camera is handed
	 * back through acceptResult.
	 */
	private synchronized void tuneToCamera(String cameraId, boolean aTransition) {
		boolean fromList = screenState == SCREEN_LISTS;
		boolean fromPresets = screenState == SCREEN_PRESETS;

		// Set first, so drawCamera takes only frames for this id from now on.
		requestedCamera = cameraId;

		// Starts the frame ticks if openStation cancelled them.
		if (frameTask == null) {
			frameTask = new FrameTask(this, videoX, videoY, videoWidth,
					videoHeight);
			postDelayed(frameTask, frameDelay * 100);
		}

		if (aTransition || (currentCamera != null && currentCamera.id.equals(cameraId))) {
			
			if (fromList) {
				horizontalSlide.setValue(screenWidth);
				listSlide.animateTo(screenHeight, 700);
				displayedList = currentList;
			} else if (fromPresets) {
				presetSlideX.setValue(0);
				presetSlideY.animateTo(-screenHeight, 700);
			}
		}

		// With no current list, paint and the list keys have nothing to draw or change.
		currentList = null;
		setScreenState(SCREEN_VIDEO);


		if (cameraId != null) {

			if (currentCamera != null && currentCamera.id.equals(cameraId)) {

				stream.acceptResult(currentCamera);

			} else {

				// Each new camera takes the latest ad response; with none, no ad is drawn.
				adImage = null;
				currentAd = adLoader.takeResponse();
				if (currentAd != null) {

					adImage = currentAd.image;

					// Called again now that currentAd is set, so the ad command is added.
					setScreenState(SCREEN_VIDEO);
				}

				// Tuning from the video screen slides the ad in from the right over 1200 ms. From
				// lists or presets the ad is already in place under the sliding layer.
				if (!fromList && !fromPresets) {
					adSlide.setValue(videoX + videoWidth);
					adSlide.animateTo(videoX, 1200);
				} else {
					adSlide.setValue(videoX);
				}
				
				lastLoadTime = System.currentTimeMillis();
				loading = true;
				
				statusText = new StringBuffer().append("Loading ").append(
						describeStation(cameraId)).toString();
				stream.requestPage(cameraId);
				pendingCamera = cameraId;

				// Until the neighbours are cached, zero dots hide the slider; reloadTick later
				// fills it in through resolvePending.
				if (!resolvePending()) {
					itemCount = 0;
				}
			}
		}
		repaint();
	}

	/**
	 * Shows a wrapped message on the error screen, remembers the previous screen for Resume and
	 * slides lists or presets out of the way.
	 */
	private void showError(String errorString) {
		
		boolean fromList = screenState == SCREEN_LISTS;
		boolean fromPresets = screenState == SCREEN_PRESETS;

		errorReturnState = screenState;
		
		setScreenState(SCREEN_ERROR);
		// Lines are wrapped to the video width with the default font that drawErrorLines also
		// uses.
		errorLines = wrapText(errorString.trim(), videoWidth, Font.getDefaultFont());
		statusText = "Error Occured";

		if (fromList) {
			horizontalSlide.setValue(screenWidth);
			listSlide.animateTo(screenHeight, 700);
			displayedList = currentList;
		} else if (fromPresets) {
			presetSlideX.setValue(0);
			presetSlideY.animateTo(-screenHeight, 700);
		}

		repaint();
	}

	/**
	 * Remembers the screen for Cancel, then drops the overlay from above over 700 ms.
	 */
	private void showPresets() {
		cancelState = screenState;
		presetSlideX.setValue(0);
		presetSlideY.setValue(-screenHeight);
		presetSlideY.animateTo(0, 700);

		setScreenState(SCREEN_PRESETS);
		repaint();
	}

	/**
	 * Returns the lowest slot holding an entry with this id, or −1.
	 */
	private int findPresetIndex(String id) {
		for (int i = 0; i < presets.length; ++i) {
			if (presets[i] != null && presets[i].id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Acts on the selected row. In city mode it starts the stream for that city. Otherwise an id
	 * starting with "C" tunes a camera and any other id opens a list. The loading placeholder is
	 * ignored.
	 */
	private synchronized void selectItem() {
		
		if (currentList == Generation.PLACEHOLDER) return;
		
		if (citiesLoaded) {
				
			startStream(travelCities.getId(travelCities.selectedIndex));
			
		} else {

			String id = currentList.getId(currentList.selectedIndex);
			// ids of cameras start with "C", everything else is a list
			if (id.startsWith("C")) {
			
				tuneToCamera(id, false);
				
			} else {
				
				openStation(id);
				
			}
			
		}
	}

	/**
	 * Ignores all keys until input is enabled, then routes the press by screen. Exceptions from
	 * handlers are swallowed.
	 */
	public final void keyPressed(int keyCode) {
		
		try {
			if (!inputEnabled) return;
			
			// # clears the two-line error overlay, so paint draws the normal screens again.
			if (keyCode == KEY_POUND && errorState) {
				errorState = false;
				errorLine1 = "";
				errorLine2 = "";
			}
			
			if (screenState == SCREEN_LISTS) {
				handleListKey(keyCode, true);
			} else if (screenState == SCREEN_VIDEO || screenState == SCREEN_LOADING) {
				handleKeyPress(keyCode);
			} else if (screenState == SCREEN_PRESETS) {
				handleKeyEvent(keyCode, true);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * A release completes the tap-or-hold choice begun on press; on the video screen that is
	 * recallPreset.
	 */
	public final void keyReleased(int keyCode) {
		
		try {
			if (!inputEnabled) return;
			
			if (screenState == SCREEN_LISTS) {
				
				handleListKey(keyCode, false);
				
			} else if (screenState == SCREEN_VIDEO || screenState == SCREEN_LOADING) {
				
				recallPreset(keyCode);
				
			} else if (screenState == SCREEN_PRESETS) {
				
				handleKeyEvent(keyCode, false);
				
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Digit presses select a row and the release opens it; arrows move the selection, left goes up
	 * a level and right, fire or a key named OK opens the row. Only digits act on release.
	 */
	private void handleListKey(int keyCode, boolean press) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// key 1 selects the first row, key 0 the tenth
			int sel = (keyCode - KEY_NUM0 + 9) % 10;
			// A digit past the end of the list does nothing; KEY_NUM5, for example, selects row 4
			// only when the list has at least five rows.
			if (sel < currentList.size()) {
				if (press) {
					currentList.selectedIndex = sel;
					repaint();
				} else {
					selectItem();
				}
				return;
			}
			return;
		}
		// All non-digit keys act on press only.
		if (!press) {
			return;
		}

		int action = getGameAction(keyCode);
		if (action == Canvas.UP && currentList != null && currentList.selectedIndex > 0) {
			currentList.selectedIndex -= 1;
			repaint();
			return;
		}
		if (action == Canvas.DOWN && currentList != null
				&& currentList.selectedIndex < currentList.size() - 1) {
			currentList.selectedIndex += 1;
			repaint();
			return;
		}

		if (action == Canvas.LEFT) {
			goBack();
			return;
		}
		if (action == Canvas.RIGHT || action == Canvas.FIRE || getKeyName(keyCode).equals("OK")) {
			selectItem();
		}
	}

	/**
	 * Called from outside to refetch the requested camera; it does nothing off the video screen.
	 */
	public final void reloadCamera() {
		if (screenState == SCREEN_VIDEO) {
			tuneToCamera(requestedCamera, true);
		}
	}

	/**
	 * Goes up one level. A list whose id equals its own parentId counts as a root. A root under
	 * Gtop in travel mode returns to the city list. Any other list preselects itself in its parent
	 * and opens that parent.
	 */
	private void goBack() {
		
		if (currentList == Generation.PLACEHOLDER) return;
		
		if (currentList == null || currentList.id == null || currentList.id.equals(currentList.parentId)) {
			if (currentList.parentId.equals("Gtop")) {
				if (PersistentStore.readRecord("travel_mode").equals("1")) {
					citiesLoaded = true;
					setScreenState(SCREEN_LISTS);
					currentList = travelCities;

					inputEnabled = true;

					openStation("Gtop");
					repaint();
				}
			}

		} else {

			// The parent may not be cached; openStation then requests it and shows the
			// placeholder.
			Generation parent = stream.getGeneration(currentList.parentId);
			if (parent != null) {
				parent.select(currentList.id);
			}
			openStation(currentList.parentId);
		}

	}

	/**
	 * Draws the ten preset rows like drawList at offset x,y. Empty slots show "unassigned" in
	 * grey, and the selected row scrolls its name with the marquee.
	 */
	private void drawPresets(Graphics g, int x, int y) {
		g.setColor(0x00aaaaaa);
		g.fillRect(x, y, screenWidth, screenHeight);

		drawPresetTitle(g, x, y);

		g.setFont(font);
		g.setColor(0x00ffff00);
		g.drawString("Presets (hold to set)", x + screenWidth / 2, y + 1,
				Graphics.HCENTER | Graphics.TOP);

		g.setClip(x, y + headerHeight, screenWidth, screenHeight - headerHeight);

		// Same proportional scrolling as drawList, driven by presetCursor over ten rows.
		int scrollOff = 0;
		int totalListHeight = rowHeight * presets.length;
		if (totalListHeight > screenHeight - headerHeight) {
			scrollOff = presetCursor * (screenHeight - headerHeight - totalListHeight)
			/ (presets.length - 1);
		}

		g.setColor(0);

		for (int i = 0; i < presets.length; ++i) {
			
			if ((i + 1) * rowHeight + scrollOff < 0) {
				continue;
			}
			
			if (i * rowHeight + scrollOff > screenHeight - headerHeight) {
				break;
			}

			if (i == presetCursor) {
				g.drawImage(selectionImage, x, y + scrollOff	+ headerHeight + i * rowHeight, Graphics.LEFT | Graphics.TOP);
	
				if (i < 10) {
					
					int top = y + scrollOff + headerHeight + i * rowHeight;
					int bottom = top + rowHeight;
					if (top < y + headerHeight) {
						top = y + headerHeight;
					}
					
					if (top < bottom) {
						
						g.setClip(x, top, rowHeight, bottom - top);
						
						g.drawImage(selectedNumberImage, x, y + scrollOff + headerHeight, Graphics.LEFT | Graphics.TOP);
							
					}
				}				
				
			} else {
				g.drawImage(listLineImage, x, y + scrollOff	+ headerHeight + i * rowHeight, Graphics.LEFT | Graphics.TOP);
				
				if (i < 10) {
					
					int top = y + scrollOff + headerHeight + i * rowHeight;
					int bottom = top + rowHeight;
					if (top < y + headerHeight) {
						top = y + headerHeight;
					}
					
					if (top < bottom) {
						
						g.setClip(x, top, rowHeight, bottom - top);
						
						g.drawImage(numberImage, x, y + scrollOff + headerHeight,
						Graphics.LEFT | Graphics.TOP);
					}
				}
			}

			// text
			
			g.setClip(x, y + headerHeight, screenWidth, screenHeight - headerHeight);			
			
			String name = null;
			String label = null;
			
			// row i shows the preset of key i + 1, the last row key 0
			if (presets[(i + 1) % presets.length] != null) {

				name = presets[(i + 1) % presets.length].name;
				label = presets[(i + 1) % presets.length].getLabel();
				g.setColor(0);

			} else {

				name = "unassigned";
				label = "unassigned";
				g.setColor(0x00a0a0a0);

			}

			// The marquee width also subtracts x, so the box shrinks as the overlay slides right.
			if (i == presetCursor) {

				if (!name.equals(marqueeTask.text)) {
					marqueeTask.start(g.getFont(), name, screenWidth - x - 4 - (rowHeight * 2));
					marqueeTask.color = 0;
				}
				marqueeTask.draw(g, x + 4 + (rowHeight), y + scrollOff + headerHeight + i * rowHeight + 1);
				
			} else {

				g.setFont(font);
				
				g.drawString(label, x + 4 + (rowHeight), y + scrollOff + headerHeight + i * rowHeight + 1,Graphics.LEFT | Graphics.TOP);
				
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);

	}

	/**
	 * Returns the status label for a camera. A preset camera gets its slot number in front. The
	 * slot under the preset cursor is checked first, so a camera stored twice shows the key last
	 * used. With the cursor on row 2 and the camera in slots 3 and 7, the label is "3: name".
	 */
	private String describeStation(String id) {

		if (id == null) {
			return "<fetching...>";
		}

		int index = -1;
		if (isPresetAt(id, (presetCursor + 1) % presets.length)) {
			index = (presetCursor + 1) % presets.length;
		} else {
			index = findPresetIndex(id);
		}

		// An uncached preset shows "Loading..." after its number; an uncached non-preset shows
		// "...".
		if (index >= 0) {
			if (stream.getItem(id) != null) {
				return new StringBuffer().append(index).append(": ").append(
						stream.getItem(id).name).toString();
			} else {
				return new StringBuffer().append(index).append(": ").append("Loading...").toString();
			}
		} else {
			if (stream.getItem(id) != null) {
				return stream.getItem(id).name;
			} else {
				return "...";
			}
		}
	}

	/**
	 * True when slot index holds an entry with this id.
	 */
	private boolean isPresetAt(String id, int index) {

		if (presets[index] != null && presets[index].id.equals(id)) {
			return true;
		}
		return false;

	}

	/**
	 * Tunes the slot under the preset cursor, row i meaning slot (i + 1) % 10, and slides the
	 * overlay left over 400 ms. An empty slot does nothing.
	 */
	private void tuneNextPreset() {

		CacheEntry preset = presets[(presetCursor + 1) % presets.length];

		if (preset != null) {
			presetSlideX.animateTo(-screenWidth, 400);
			// The stored entry is put into the stream's cache when absent, so tuning and
			// describeStation can find it.
			if (stream.getItem(preset.id) == null) {
				stream.putEntry(preset);
			}
			tuneToCamera(preset.id, false);
		}
	}

	/**
	 * Video screen keys. A digit press starts the 600 ms hold test. FIRE tunes to the cursor's
	 * camera when it has moved, else opens a clickable ad at most once per 2000 ms. Arrows step
	 * the cursor within the dots, animate the slider over 300 ms and show the browsed camera's
	 * name.
	 */
	private void handleKeyPress(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// holding a digit stores the current camera as preset
			digitTask.key = keyCode;
			postDelayed(digitTask, 600);
			return;
		}
		int action = getGameAction(keyCode);
		if (action == Canvas.FIRE || getKeyName(keyCode).equals("OK")) {

			// The cursor takes priority; the ad opens only when the cursor is on the camera
			// already shown.
			if (cursorIndex != currentIndex && itemCount > 0) {
				tuneToCamera(findCursorStation(), false);
				return;
			}

			if (currentAd != null && currentAd.clickable) {
				if ((System.currentTimeMillis() - lastAdClickTime) > 2000) {
					lastAdClickTime = System.currentTimeMillis();
					openAdLink();
				}
			}
			return;
		}

		if ((action == Canvas.LEFT || action == Canvas.UP) && cursorIndex > 0) {
			cursorIndex--;
		} else if ((action == Canvas.RIGHT || action == Canvas.DOWN) && cursorIndex < itemCount - 1) {
			cursorIndex++;
		}
		// Animates even when the cursor is at an end and did not move, so the slider settles on
		// the cursor.
		sliderAnim.animateTo(cursorIndex * dotSpacing, 300);

		if (cursorIndex == currentIndex) {
			statusText = describeStation(findCursorStation());
		} else {
			statusText = new StringBuffer().append("Browse: ").append(describeStation(findCursorStation())).toString();
		}

		// The browsed id goes to the stream's browse field; null is not sent.
		String selected = findCursorStation();
		if (selected != null) {
			stream.browse = selected;
		}
		repaint();
	}

	/**
	 * Preset overlay keys. A digit press moves the cursor to that key's row and starts the hold
	 * test; a release before it fires cancels it and tunes the slot. Right, fire or OK do the same
	 * for the cursor row. Up and down move the cursor within the ten rows.
	 */
	private void handleKeyEvent(int keyCode, boolean press) {
		int gameAction = getGameAction(keyCode);
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {

			if (!press) {

				// key is still set, so the hold has not fired: this release was a tap.
				if (digitTask.key != -1) {
					cancelTask(digitTask);
					digitTask.key = -1;

					tuneNextPreset();
				}

				return;
			}

			presetCursor = (keyCode - KEY_NUM0 + 9) % 10;
			digitTask.key = keyCode;
			postDelayed(digitTask, 600);
			repaint();
			return;
		}
		if (!press) {

			if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE || getKeyName(keyCode).equals("OK")) {

				if (digitTask.key != -1) {
					cancelTask(digitTask);
					digitTask.key = -1;

					tuneNextPreset();
				}

			}

			return;
		}

		if (gameAction == Canvas.UP && presetCursor > 0) {
			presetCursor -= 1;
			repaint();
			return;
		}
		if (gameAction == Canvas.DOWN && presetCursor < presets.length - 1) {
			presetCursor += 1;
			repaint();
			return;
		}

		if (gameAction == Canvas.LEFT) {
			return;
		}

		if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE || getKeyName(keyCode).equals("OK")) {

			// Maps the cursor row to its key: row 9 gives KEY_NUM0 and row 0 gives KEY_NUM1.
			int key = KEY_NUM0 + (presetCursor + 1) % presets.length;

			digitTask.key = key;
			postDelayed(digitTask, 600);

			repaint();

			return;
		}
	}

	/**
	 * Runs when a digit is held 600 ms. It stores the cached entry of the camera on show in that
	 * digit's slot and shows the slot in the status line. Slots change only in memory; savePresets
	 * writes them out.
	 */
	private void storePreset(int keyCode) {
		// Set first, so the release that follows sees the hold as done and does not recall.
		digitTask.key = -1;
		if (currentCamera == null || keyCode - KEY_NUM0 < 0 || keyCode - KEY_NUM0 > 9) {
			return;
		}
		CacheEntry e = stream.getItem(currentCamera.id);
		if (e == null) {
			return;
		}
		presets[keyCode - KEY_NUM0] = e;
		statusText = new StringBuffer().append(keyCode - KEY_NUM0).append(": ").append(e.name).toString();
		repaint();
	}

	/**
	 * A digit released before the hold fired recalls that slot. The entry is cached, the preset
	 * cursor moves to its row and the camera is tuned. An empty slot does nothing.
	 */
	private void recallPreset(int keyCode) {

		if (digitTask.key != -1) {
			cancelTask(digitTask);
			digitTask.key = -1;

			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				CacheEntry recall = presets[keyCode - KEY_NUM0];
				if (recall != null) {

					// Converts a key to its overlay row: key 1 gives row 0 and key 0 gives row 9.
					presetCursor = (keyCode - KEY_NUM0 + 9) % 10;
					stream.putEntry(recall);
					tuneToCamera(recall.id, false);
				}
			}
		}

	}

	/**
	 * Walks from the requested camera to the camera under the cursor. Since next cameras have the
	 * lower indexes, a cursor before currentIndex follows nextId and one after it follows
	 * previousId. With currentIndex 3 and cursorIndex 1, that is two nextId steps. A broken chain
	 * returns null.
	 */
	private String findCursorStation() {

		CacheEntry current = stream.getItem(requestedCamera);

		if (cursorIndex < currentIndex) {

			for (int i = 0; i < (currentIndex - cursorIndex); ++i) {
				if (current == null) {
					break;
				}
				current = stream.getItem(current.nextId);
			}

		} else {
			for (int i = 0; i < (cursorIndex - currentIndex); ++i) {
				if (current == null) {
					break;
				}
				current = stream.getItem(current.previousId);
			}
		}

		if (current == null) {
			return null;
		}

		return current.id;
	}

	/**
	 * Runs runTimerLoop on a new thread; startStream calls this only while no timer thread exists.
	 */
	private void startTimerThread() {
		timerThread = new Thread(new Runnable() {
			public final void run() {
				runTimerLoop();
			}
		});

		timerThread.start();
	}

	/**
	 * Wakes the loop from its wait so it sees the cleared flag and exits.
	 */
	private void stopTimer() {

		timerRunning = false;

		synchronized (timerQueue) {
			timerQueue.notifyAll();
		}
	}

	// runs queued tasks when their time has come; the queue is sorted by time
	public final void runTimerLoop() {
		// Waits for the head of the queue to fall due, removes it and runs it outside the lock, so
		// tasks and other threads can post or cancel while it runs.
		while (timerRunning) {
			TimerEntry next = null;
			synchronized (timerQueue) {
				while (timerRunning) {
					// With an empty queue the loop waits 4000 ms, then checks again.
					long time = 4000;
					if (timerQueue.size() > 0) {
						next = (TimerEntry) timerQueue.elementAt(0);
						time = next.time - System.currentTimeMillis();
					}

					// The wait ends early when an insert or remove changes the head, and the loop
					// then recomputes the delay.
					if (time > 0) {
						try {
							timerQueue.wait(time);
						} catch (InterruptedException e) {
						}
					} else {

						if (next != null) {
							timerQueue.removeElement(next);
							break;
						}
					}
				}
			}
			if (next != null) {
				next.fire();
			}
		}
	}

	/**
	 * Schedules r to run after aDelay ms, keeping at most one entry per Runnable. Posting it again
	 * can only move that time earlier; a later time is ignored and the earlier one stays.
	 */
	public final void postDelayed(final Runnable r, long aDelay) {
		TimerEntry e = findTimerEntry(r);
		long time = System.currentTimeMillis() + aDelay;
		
		if (e == null) {
			e = new TimerEntry(r, time);
		} else {
			// A moved entry is taken out and inserted again to keep the queue sorted.
			if (!e.moveEarlier(time)) {
				return;
			}
			removeTimerEntry(e);
		}
		insertTimerEntry(e);
	}

	/**
	 * Removes the queued entry of r, if any; a task that is already running is not stopped.
	 */
	private void cancelTask(Runnable r) {
		synchronized (timerQueue) {
			TimerEntry e = findTimerEntry(r);

			if (e != null) {
				removeTimerEntry(e);
			}
		}
	}

	/**
	 * The timer thread is woken only when the head changes, since only the head decides its wait.
	 */
	private void removeTimerEntry(TimerEntry e) {

		synchronized (timerQueue) {
			if (timerQueue.size() > 0 && e == timerQueue.elementAt(0)) {

				timerQueue.removeElement(e);
				timerQueue.notifyAll();

			} else {
				timerQueue.removeElement(e);
			}

		}
	}

	/**
	 * Inserts before the first entry that is due later, so entries with equal times keep the order
	 * they were posted. The timer thread is woken when the new entry becomes the head.
	 */
	private void insertTimerEntry(TimerEntry e) {

		synchronized (timerQueue) {
			for (int i = 0; i < timerQueue.size(); ++i) {
				TimerEntry o = (TimerEntry) timerQueue.elementAt(i);
				if (e.time < o.time) {
					timerQueue.insertElementAt(e, i);
					if (i == 0)
						timerQueue.notifyAll();
					return;
				}
			}
			timerQueue.addElement(e);

			if (timerQueue.size() == 1) {
				timerQueue.notifyAll();
			}
		}
	}

	/**
	 * Matches by identity, so each Runnable object has at most one queue entry.
	 */
	private TimerEntry findTimerEntry(Runnable r) {
		synchronized (timerQueue) {
			for (int i = 0; i < timerQueue.size(); ++i) {
				TimerEntry o = (TimerEntry) timerQueue.elementAt(i);
				if (o.task == r) {
					return o;
				}
			}
		}
		return null;
	}

	/**
	 * Called from outside on each refresh; it retries pending lists and cameras. The first call
	 * while loading enables input and opens the top list.
	 */
	public final void reloadTick() {

		errorLines = null;
		
		resolvePending();
		if (screenState == SCREEN_LOADING) {

			inputEnabled = true;
			openStation("Gtop");
			
		}
	}
	
	/**
	 * Splits txt at spaces into lines no wider than the limit minus 2 pixels. Taking one character
	 * as one unit with a limit of 7: "aa bb cc" grows to "aa bb", then adding "cc" is too wide, so
	 * the lines are "aa bb" and "cc". Text with no spaces becomes a single line.
	 */
	private static String[] wrapText(String txt, int screenWidth, Font f) {
		Vector v = new Vector();
		int start = 0;
		int pos = 0;
		while (true) {
			int index = txt.indexOf(' ', pos);
			if (index == -1)
				break;

			// a word wider than a whole line stays on a line of its own
			if (start != pos && f.substringWidth(txt, start, index - start) > screenWidth - 2) {

				// The line ends before the space at pos − 1, and the next line starts at the word
				// that did not fit.
				v.addElement(txt.substring(start, pos - 1));
				start = pos;
			} else {
				pos = index + 1;
			}
		}

		// start equal to pos means the last word already begins a new line, so the rest is taken
		// as it is.
		if (start == pos) {

			v.addElement(txt.substring(start, txt.length()));

		} else {

			// When the last word does not fit, it goes on a line of its own.
			if (f.substringWidth(txt, start, txt.length() - start) > screenWidth - 2) {
				v.addElement(txt.substring(start, pos - 1));
				v.addElement(txt.substring(pos, txt.length()));
			} else {
				v.addElement(txt.substring(start, txt.length()));
			}

		}

		String result[] = new String[v.size()];
		for (int i = 0; i < v.size(); ++i) {
			result[i] = (String) v.elementAt(i);
		}
		return result;

	}
	
	/**
	 * Connection errors are not shown while video plays; on other screens they open the error
	 * screen.
	 */
	public final void onConnectionError(String error) {
		if (screenState != SCREEN_VIDEO) {
			showError(error);
		}
	}
	
	/**
	 * Only city list replies are handled; other message types are ignored.
	 */
	public final void onResponse(Message message) {
		if (message instanceof CitiesRequest) {
			loadCityList(((CitiesRequest)message).data);
		}
	}

	/**
	 * Static accessors that give callers holding a canvas its frame task and frame delay.
	 */
	public static FrameTask getFrameTask(JalreLiaCanvas canvas) {
		return canvas.frameTask;
	}

	public static int getFrameDelay(JalreLiaCanvas canvas) {
		return canvas.frameDelay;
	}

	/**
	 * Hold detector for digit keys. key holds the pressed key code while a hold is pending and −1
	 * once it has fired or been cancelled.
	 */
	private final class DigitTask implements Runnable {
		public int key;

		public final void run() {
			storePreset(key);
		}
	}

	/**
	 * Queue item: a task and the absolute time in milliseconds when it should run.
	 */
	private static final class TimerEntry {
		public long time;
		public Runnable task;

		TimerEntry(Runnable task, long time) {
			this.task = task;
			this.time = time;
		}

		public final void fire() {
			task.run();
		}

		/**
		 * Moves the due time only to an earlier one and reports whether it changed; postDelayed
		 * uses this to keep the earliest request.
		 */
		public final boolean moveEarlier(long newTime) {
			if (newTime < time) {
				time = newTime;
				return true;
			}
			return false;
		}
	}

	/**
	 * Scrolls a label wider than its box after a 1500 ms pause, drawing a second copy 60 pixels
	 * behind the first so the text wraps around. It repaints only its own box and posts itself
	 * again while it scrolls and no slide is running.
	 */
	private final class MarqueeTask implements Runnable {
		public int y;
		public boolean scrolls;
		public long startTime;
		public int boxWidth;
		public int x;
		public int textHeight;
		public String text;
		public int textWidth;
		public int color;
		public final int wrapGap = 60;

		/**
		 * Resets the scroll for a new label. It starts 1500 ms from now and scrolls only when the
		 * text is wider than the box.
		 */
		public final void start(Font font, String newText, int newBoxWidth) {
			this.text = newText;
			this.textHeight = font.getHeight() + 1;
			this.textWidth = font.stringWidth(newText);
			this.boxWidth = newBoxWidth;
			this.startTime = System.currentTimeMillis() + 1500;
			this.scrolls = textWidth > newBoxWidth;
		}

		/**
		 * Repaints only the box drawn last, so the rest of the screen is left alone.
		 */
		public final void run() {
			repaint(x, y, boxWidth, textHeight);
		}
		
		/**
		 * Draws scrolling text within the given region rectangle
		 */
		public final void draw(Graphics g, int newX, int newY) {
			
			int clipx = g.getClipX();
			int clipy = g.getClipY();
			int w = g.getClipWidth();
			int h = g.getClipHeight();
			
			// The box position is taken from the latest draw, so run repaints wherever the row
			// currently is.
			x = newX;
			y = newY;
			
			// draw within the given region rect
			g.clipRect(x, y, boxWidth, textHeight);

			// Elapsed time is negative during the pause and is then clamped to zero, so the text
			// stays still.
			int elapsedTime = (int)(Animator.currentTime() - startTime);
			
			if (!scrolls || elapsedTime < 0) {
				elapsedTime = 0;
			}
			
			// Offset wraps every text width plus 60 pixels. With a text 200 pixels wide and 3000
			// ms elapsed, the text has moved 60 pixels; a full cycle takes 13 s.
			int translatedX = x - ((elapsedTime / MARQUEE_STEP_MS) % (textWidth + wrapGap));

			g.setColor(0);

			// A nonzero color draws a black shadow one pixel down and right, then the text in that
			// color; color 0 draws plain black text.
			if (color != 0) {
				g.drawString(text, translatedX + 1, y + 1, Graphics.LEFT|Graphics.TOP);
				g.setColor(color);
			}
			g.drawString(text, translatedX, y, Graphics.LEFT|Graphics.TOP);

			// A second copy starts once the end of the first plus the gap has moved inside the
			// box.
			if (scrolls && (-translatedX) + textWidth + wrapGap < boxWidth) {
				g.setColor(0);
				if (color != 0) {
					g.drawString(text, translatedX + textWidth + wrapGap + 1, y + 1, Graphics.LEFT|Graphics.TOP);
					g.setColor(color);
				}

				g.drawString(text, translatedX + textWidth + wrapGap, y, Graphics.LEFT|Graphics.TOP);
			}

			// The caller's clip is restored, since the row clip was narrowed above.
			g.setClip(clipx, clipy, w, h);

			// While a slide runs, paint already repaints on each frame, so no extra repaint is
			// posted.
			if (scrolls && !isSliding()) {
				postDelayed(this, MARQUEE_REPAINT_MS);
			}			
		}
	}
}
