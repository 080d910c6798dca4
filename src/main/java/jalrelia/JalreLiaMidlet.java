/*
 * Runs the application lifecycle. On first start it picks a frame count from the heap size, starts
 * the shared messenger, loads store defaults, and shows the update canvas if the stored
 * "registered" flag is "1", otherwise the registration form. Each screen records itself through
 * setActiveScreen, so a resume after pauseApp shows that screen again instead of rebuilding state.
 * startFetcher creates the fetch canvas and routes its commands through commandAction here. Exit
 * saves the fetch canvas presets and releases it before the MIDlet is destroyed.
 */
package jalrelia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import jalrelia.io.IMessenger;

import unnamed.PersistentStore;
import unnamed.RegistrationForm;
import unnamed.RequestDispatcher;
import unnamed.JalreLiaCanvas;
import unnamed.UpdateCanvas;

public class JalreLiaMidlet extends MIDlet implements CommandListener {

	public final static String STAMP_RELEASE_FLAG = "TRUE";
	public final static String STAMP_ABOUT_MESSAGE = "Live Mobile Traffic Cam v2.1.1";

	private IMessenger messenger = null;
	private int frameCount;

	private boolean paused = false;
	private byte activeScreen = 0;

	private JalreLiaCanvas fetchScreen = null;

	private UpdateCanvas updateScreen = null;
	private RegistrationForm registerScreen = null;

	public void startApp() {
		// paused is set only by pauseApp, so this branch runs only on a resume; if activeScreen is
		// still 0, no screen is set.
		if (paused) {
			paused = false;
			if (activeScreen == 1) {
				Display.getDisplay(this).setCurrent(registerScreen);
			} else if (activeScreen == 2) {
				Display.getDisplay(this).setCurrent(updateScreen);
			} else if (activeScreen == 3) {
				Display.getDisplay(this).setCurrent(fetchScreen);
			}
		} else {
			long heapSize = Runtime.getRuntime().totalMemory() / 1024;
			// The heap is measured in KB, and both branches below 1049 KB give 1, so only 1049 KB
			// or more gives 4; for example, 2048 KB of total memory gives 4 frames.
			frameCount = (heapSize < 816) ? 1 : ((heapSize >= 816 && heapSize < 1049) ? 1 : 4);
			messenger = new RequestDispatcher();
			messenger.start();

			PersistentStore.initDefaults();

			// Only the exact stored string "1" counts as registered; any other value sends the
			// user to the registration form.
			if (PersistentStore.readRecord("registered").equals("1")) {
				if (null == updateScreen)
					updateScreen = new UpdateCanvas(this);
				Display.getDisplay(this).setCurrent(updateScreen);
			} else {
				if (null == registerScreen)
					registerScreen = new RegistrationForm(this);
				Display.getDisplay(this).setCurrent(registerScreen);
			}
		}
	}

	public void startFetcher() {
		fetchScreen = new JalreLiaCanvas(this);
		fetchScreen.setCommandListener(this);
		Display.getDisplay(this).setCurrent(fetchScreen);
	}

	public int getFrameCount() {
		return this.frameCount;
	}

	public IMessenger getMessanger() {
		return this.messenger;
	}

	public void pauseApp() {
		this.paused = true;
		// Presets are saved on pause so that they survive if the application is killed while
		// paused.
		if (fetchScreen != null)
			fetchScreen.savePresets();
	}

	public void destroyApp(boolean unconditional) {
		if (fetchScreen != null) {
			fetchScreen.savePresets();
			fetchScreen.release();
		}
		this.notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {
		if (null == c)
			return;
		if (null == c.getLabel())
			return;

		// Commands are matched by label, so any command labelled "Exit" ends the application;
		// every other command goes to the fetch canvas and is dropped if none exists yet.
		if (c.getLabel().equals("Exit")) {
			destroyApp(true);
		} else {
			if (null != fetchScreen)
				fetchScreen.commandAction(c, d);
		}

	}

	/**
	 * Values used by startApp on resume are 1 for the registration form, 2 for the update canvas
	 * and 3 for the fetch canvas.
	 */
	public void setActiveScreen(byte activeScreen) {
		this.activeScreen = activeScreen;
	}

}
