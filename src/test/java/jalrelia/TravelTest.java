/*
 * Tests the settings screen's two flags, the travel mode list of cities, leaving the presets, a
 * failed or malformed cities answer, and the About screen. The constructor sets the answers every
 * test shares. These are a cities list of two names, each with a stream URL on the emulator, the
 * top list Gtop holding camera C1, South City's own top list, and a video record for C1. Tests
 * pass the licence and then drive the main canvas with commands and key presses, reading its
 * private fields to check the list, the state and the texts.
 */
package jalrelia;

import static jalrelia.Emulator.command;
import static jalrelia.Emulator.errorText;
import static jalrelia.Emulator.findCommand;
import static jalrelia.Emulator.get;
import static jalrelia.Emulator.pause;
import static jalrelia.Emulator.press;
import static jalrelia.Emulator.screen;
import static jalrelia.Emulator.waitForList;
import static jalrelia.Emulator.listId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import unnamed.Generation;
import unnamed.PersistentStore;

public class TravelTest {

	/**
	 * These mirror the canvas's screenState values that the tests compare against: 1 shows the
	 * lists, 2 the presets and 5 an error.
	 */
	private static final int LISTS = 1;
	private static final int PRESETS = 2;
	private static final int ERROR = 5;

	private final Emulator emulator;

	public TravelTest() throws Exception {
		emulator = new Emulator();
		// The answer alternates a name and its stream URL, separated by ';', so this one lists two
		// cities.
		emulator.answer("/cities", "North City;" + emulator.url() + "/north;South City;" + emulator.url() + "/south");
		emulator.answer("/ts Gtop", new Emulator.Records()
				.list("Gtop", "Traffic Cams", "Gtop", 0, new String[] { "C1", "Main St" }).camera("C1", "Gtop", "Main St", "", "").bytes());
		emulator.answer("/south Gtop", new Emulator.Records()
				.list("Gtop", "South City", "Gtop", 0, new String[] { "C9", "Harbour" }).camera("C9", "Gtop", "Harbour", "", "").bytes());
		emulator.answer("/ts C1", new Emulator.Records().video("v1", 1, 100, 80).bytes());
	}

	@After
	public void stop() throws Exception {
		emulator.stop();
	}

	/** Starts with travel mode on, as stored by an earlier run. */
	private Displayable startInTravelMode() throws Exception {
		// The update answer "1" lets start-up reach the main canvas. The flag is written before
		// Continue, so it is already stored when the canvas appears.
		emulator.answer("/ota_handler.php", "5");
		emulator.answer("/update_handler.php", "1");
		emulator.start();
		PersistentStore.writeFlag("travel_mode", true);
		command(screen("RegistrationForm"), "Continue");
		return screen("JalreLiaCanvas");
	}

	@Test
	public void settingsShowAndSaveTheFlags() throws Exception {
		Displayable canvas = emulator.startBehindLicence();
		waitForList(canvas, "Gtop");
		command(canvas, "Settings");
		ChoiceGroup flags = (ChoiceGroup) get(screen("SettingsScreen"), "flags");
		// Index 0 is auto reload and index 1 is travel mode, as the stored records at the end of
		// the test show. By default auto reload is on and travel mode is off.
		assertTrue(flags.isSelected(0));
		assertFalse(flags.isSelected(1));
		command(screen("SettingsScreen"), "Back");
		assertEquals(canvas, screen("JalreLiaCanvas"));
		assertEquals("Gtop", listId(canvas));

		// travel mode turned on while a camera plays fetches the cities and shows them
		command(canvas, "Select");
		// Selecting the first entry of Gtop requests camera C1.
		emulator.request("&to=C1&");
		pause(1000);
		command(canvas, "Settings");
		((ChoiceGroup) get(screen("SettingsScreen"), "flags")).setSelectedIndex(1, true);
		command(screen("SettingsScreen"), "Save");
		assertEquals(canvas, screen("JalreLiaCanvas"));
		// Saving with travel mode on replaces the playing camera with the cities list, and no
		// error follows.
		waitForList(canvas, "GTravelMode");
		assertEquals("Available Cities", ((Generation) get(canvas, "currentList")).getTitle());
		pause(1000);
		assertEquals(Boolean.FALSE, get(canvas, "errorState"));

		command(canvas, "Settings");
		((ChoiceGroup) get(screen("SettingsScreen"), "flags")).setSelectedIndex(0, false);
		command(screen("SettingsScreen"), "Save");
		// Turning auto reload off leaves the current list in place and stores "0", while travel
		// mode stays "1".
		assertEquals("GTravelMode", listId(screen("JalreLiaCanvas")));
		assertEquals("0", PersistentStore.readRecord("auto_reload"));
		assertEquals("1", PersistentStore.readRecord("travel_mode"));
	}

	@Test
	public void autoReloadTurnedOnReloadsThePlayingCamera() throws Exception {
		Displayable canvas = emulator.startBehindLicence();
		// Auto reload is stored as off before the list loads, so C1 is fetched only once while it
		// plays.
		PersistentStore.writeFlag("auto_reload", false);
		waitForList(canvas, "Gtop");
		command(canvas, "Select");
		emulator.request("&to=C1&");
		pause(1000);
		assertEquals(1, emulator.count("&to=C1&"));
		command(canvas, "Settings");
		((ChoiceGroup) get(screen("SettingsScreen"), "flags")).setSelectedIndex(0, true);
		command(screen("SettingsScreen"), "Save");
		// Once reload is turned on, the camera is asked for again with the video's frame, delay
		// and quality settings.
		emulator.request("&to=C1&browse=null&frames=4&delay=0.3&quality=35&video=v1&");
	}

	@Test
	public void travelModeOpensACityAndLeftGoesBackToTheCities() throws Exception {
		Displayable canvas = startInTravelMode();
		// This status text shows while the cities are being fetched.
		assertEquals("Getting list of cities...", get(canvas, "statusText"));
		waitForList(canvas, "GTravelMode");
		Generation cities = (Generation) get(canvas, "currentList");
		assertEquals(2, cities.size());
		assertEquals("North City", cities.getName(0));

		// DOWN moves to the second city, so Select opens South City's stream and its top list.
		press(((Canvas) canvas).getKeyCode(Canvas.DOWN), 0);
		command(canvas, "Select");
		waitForList(canvas, "Gtop");
		assertEquals("South City", ((Generation) get(canvas, "currentList")).getTitle());
		emulator.request("/south from=&to=Gtop&");
		// opening the top list asks for it again; its answer comes before Left
		emulator.request("/south from=Gtop&to=Gtop&");
		pause(300);

		// LEFT from a city's top list goes back to the cities.
		press(((Canvas) canvas).getKeyCode(Canvas.LEFT), 0);
		waitForList(canvas, "GTravelMode");
	}

	@Test
	public void cancelOnThePresetsGoesBackToTheCities() throws Exception {
		Displayable canvas = startInTravelMode();
		waitForList(canvas, "GTravelMode");
		// Presets switches the state to 2. Cancel returns to 1 on the same list and swaps the
		// Cancel command back for Exit.
		command(canvas, "Presets");
		assertEquals(PRESETS, get(canvas, "screenState"));
		command(canvas, "Cancel");
		assertEquals(LISTS, get(canvas, "screenState"));
		assertEquals("GTravelMode", listId(canvas));
		assertNull(findCommand(canvas, "Cancel"));
		assertNotNull(findCommand(canvas, "Exit"));
		command(canvas, "Select");
		// Nothing was moved, so Select opens the first city, North.
		emulator.request("/north from=&to=Gtop&");
	}

	@Test
	public void emptyCitiesAnswerShowsTheErrorAndResumeAsksAgain() throws Exception {
		// An empty cities answer gives the error text and the error state.
		emulator.answer("/cities", "");
		Displayable canvas = startInTravelMode();
		assertEquals("Failed to get list of cities, please try again later.", errorText(canvas));
		assertEquals(ERROR, get(canvas, "screenState"));

		// an odd answer: the name left without its stream is dropped
		emulator.answer("/cities", "North City;" + emulator.url() + "/north;South City");
		// Resume fetches the cities again, which makes two requests. The name left without a
		// stream is dropped, so one city remains.
		command(canvas, "Resume");
		waitForList(canvas, "GTravelMode");
		assertEquals(2, emulator.count("/cities"));
		assertEquals(1, ((Generation) get(canvas, "currentList")).size());
	}

	@Test
	public void aboutShowsItsLinesAndGoesBack() throws Exception {
		Displayable canvas = emulator.startBehindLicence();
		waitForList(canvas, "Gtop");
		command(canvas, "About");
		Form about = (Form) screen("AboutScreen");
		assertEquals("About", about.getTitle());
		// The About form holds four string items, the first with the name and version and the last
		// with the web address.
		assertEquals(4, about.size());
		assertEquals("Live Mobile Traffic Cam v2.1.1\n", ((StringItem) about.get(0)).getText());
		assertEquals("www.vendor.example\n", ((StringItem) about.get(3)).getText());
		command(about, "Back");
		assertEquals(canvas, screen("JalreLiaCanvas"));
	}
}
