/*
 * Asks the user whether to register and, for "Register now", also collects age, sex and zip code.
 * On Continue it rebuilds a GET URL from application properties and the answers, shows an animated
 * "Registering..." canvas, and sends a RegistrationMessage through the midlet's messenger. The
 * form is itself a messenger listener, and onResponse closes the loop. A network error or a zero
 * result code shows an alert. Any other result is stored as the license key and opens the update
 * canvas.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import jalrelia.JalreLiaMidlet;

public final class RegistrationForm extends Form implements CommandListener, MessageListener, ItemStateListener {
	private Displayable screen;
	private JalreLiaMidlet midlet;
	private StringBuffer requestUrl;
	private int requestUrlLength;
	private RegisteringScreen registeringScreen;

	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final ChoiceGroup registerChoice;
	private final ChoiceGroup ageChoice;
	private final ChoiceGroup sexChoice;
	private final TextField zipField;

	public RegistrationForm(JalreLiaMidlet jalreLiaMidlet) {
		super(null);
		midlet = jalreLiaMidlet;
		// Marks screen 1 so that a resume shows this form again.
		midlet.setActiveScreen((byte) 1);

		registerChoice = new ChoiceGroup("First, tell us a little about yourself:", Choice.EXCLUSIVE, new String[] { // texts
						"Ask me later", "Register now"
				}, null);

		screen = this;
		// The form stays registered until a successful response, so onResponse receives every
		// message the messenger finishes and casts each one to RegistrationMessage.
		midlet.getMessanger().addListener(this);

		registeringScreen = new RegisteringScreen();

		requestUrl = new StringBuffer();
		requestUrl.append(midlet.getAppProperty("OTA") + "/ota_handler.php?action=register");
		requestUrl.append("&did=" + midlet.getAppProperty("Download-ID"));
		requestUrl.append("&v=" + midlet.getAppProperty("MIDlet-Version"));
		// An existing non-empty license key is sent as id, so a user who chose "Ask me later"
		// earlier is identified again.
		if (PersistentStore.readRecord("licensekey").length() > 0)
			requestUrl.append("&id=" + PersistentStore.readRecord("licensekey"));
		// Records the length of the base URL; each Continue truncates back to it, so a retry after
		// an alert does not pile up age, sex and zip parameters from earlier attempts.
		requestUrlLength = requestUrl.length();

		ageChoice = new ChoiceGroup("Age: ", Choice.POPUP, new String[] { // texts
				"Please Choose...", "0-18",
				"18-30",
				"30+"
		}, null);
		ageChoice.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
						| Item.LAYOUT_VCENTER | Item.LAYOUT_LEFT);
		ageChoice.setFont(0, font);
		ageChoice.setSelectedIndex(0, true);

		sexChoice = new ChoiceGroup("Sex: ", Choice.POPUP, new String[] { // texts
				"Please Choose...", "Male",
				"Female"
		}, null);
		sexChoice.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
						| Item.LAYOUT_VCENTER | Item.LAYOUT_LEFT);
		sexChoice.setFont(0, font);
		sexChoice.setSelectedIndex(0, true);

		zipField = new TextField("Zip code: ", "", 15,
				TextField.ANY);
		zipField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
						| Item.LAYOUT_VCENTER | Item.LAYOUT_LEFT);

		// Index 0 is "Ask me later"; only this choice is on the form at first, and
		// itemStateChanged adds the other fields.
		registerChoice.setSelectedIndex(0, true);

		append(registerChoice);
		addCommand(new Command("Continue", Command.OK, 1));
		addCommand(new Command("Exit", Command.EXIT, 2));
		setCommandListener(this);
		setItemStateListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {

		if (command.getCommandType() == Command.OK) {
			requestUrl.setLength(requestUrlLength);
			// "Ask me later" sends the base URL with no personal fields and still goes through the
			// full registration exchange.
			if (registerChoice.getSelectedIndex() <= 0) {
				registeringScreen.startAnimation();
				Display.getDisplay(midlet).setCurrent(registeringScreen);
				sendRegistration();
				return;
			}

			// Index 0 of each popup is the "Please Choose..." placeholder, so a value of 0 or less
			// means nothing was picked; a zip code that is blank after trimming is also refused.
			// The alert's OK returns to this form.
			if (ageChoice.getSelectedIndex() <= 0 || sexChoice.getSelectedIndex() <= 0 || zipField.getString().trim().length() < 1) {
				Alert alert = new Alert("Missing data:", "All fields must be filled before submitting.", null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				alert.addCommand(new Command("Ok", Command.OK, 0));
				alert.setCommandListener(new CommandListener() {
					public final void commandAction(Command command, Displayable alert) {
						Display.getDisplay(midlet).setCurrent(screen);
					}
				});
				Display.getDisplay(midlet).setCurrent(alert);
			}

			else {
				// Age is sent as the choice index, 1 to 3, not as its text.
				requestUrl.append("&a=" + ageChoice.getSelectedIndex());
				// Sex is sent as the first letter of the chosen label, "M" or "F".
				requestUrl.append("&s=" + sexChoice.getString(sexChoice.getSelectedIndex()).charAt(0));
				requestUrl.append("&z=");
				// Percent-encodes the zip bytes: ASCII letters and digits pass unchanged and every
				// other byte becomes % plus two lowercase hex digits.
				byte[] zip = zipField.getString().trim().getBytes();
				for (int i = 0; i < zip.length; i++) {
					// Masking turns the signed byte into 0..255, so non-ASCII bytes are not
					// negative. OR-ing 0x100 before toHexString keeps a leading zero: a space
					// (0x20) gives "120", which becomes "%20", and 0x0A gives "10a", which becomes
					// "%0a".
					int c = zip[i] & 0xFF;
					if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
						requestUrl.append((char) c);
					else
						requestUrl.append('%').append(Integer.toHexString(0x100 | c).substring(1));
				}
				registeringScreen.startAnimation();
				Display.getDisplay(midlet).setCurrent(registeringScreen);
				sendRegistration();
			}
		} else if (command.getCommandType() == Command.EXIT)
			midlet.destroyApp(true);
	}

	public final void itemStateChanged(Item item) {
		if (item instanceof ChoiceGroup)
			if (item.getLabel().startsWith("First")) {
				int selection = registerChoice.getSelectedIndex();
				// The form is emptied and rebuilt so that the register choice always comes first.
				// The selection is read before clearing and set again when the choice is
				// re-appended.
				while (0 < size())
					delete(0);

				if (selection == 1) { // yes
					registerChoice.setSelectedIndex(1, true);
					append(registerChoice);
					append(ageChoice);
					append(sexChoice);
					append(zipField);
				} else { // no
					registerChoice.setSelectedIndex(0, true);
					append(registerChoice);
				}
			}
	}

	private void sendRegistration() {
		midlet.getMessanger().send(new RegistrationMessage(requestUrl.toString()));
	}

	/**
	 * Called for each message the messenger finishes, whether or not the request succeeded. It
	 * stops the animation first.
	 */
	public final void onResponse(Message response) {
		registeringScreen.stopAnimation();
		RegistrationMessage registrationMessage = (RegistrationMessage) response;

		Displayable displayable = null;

		// A non-empty errorText means the request failed; this alert has only an Exit command,
		// which destroys the application.
		if (registrationMessage.errorText != null && registrationMessage.errorText.length() > 0) {
			Alert alert = new Alert("Failed to connect", "Could not connect to the Internet, please check your Internet settings and try again. Error code NET0408RR.", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			alert.addCommand(new Command("Exit", Command.EXIT, 0));

			alert.setCommandListener(new CommandListener() {
				public final void commandAction(Command command, Displayable displayable) {
					if (command.getLabel().equals("Retry"))
						return;
					else if (command.getLabel().equals("Exit"))
						midlet.destroyApp(true);
				}
			});
			displayable = alert;
		} else if (registrationMessage.resultCode == 0) {
			Alert alert1 = new Alert("Problem when registering",
							"There were some problems when registering. Please try again.", null, AlertType.INFO);
			alert1.setTimeout(Alert.FOREVER);
			alert1.addCommand(new Command("Retry", Command.OK, 0));
			alert1.addCommand(new Command("Exit", Command.EXIT, 1));
			alert1.setCommandListener(new CommandListener() {
				public final void commandAction(Command command, Displayable displayable) {
					if (command.getCommandType() == Command.OK)
						Display.getDisplay(midlet).setCurrent(screen);
					else
						midlet.destroyApp(true);
				}
			});
			displayable = alert1;
		} else {
			// On success the form stops listening. The "registered" flag is written only for
			// "Register now", so "Ask me later" users see this form again on the next launch but
			// keep the license key, for example "1234" from resultCode 1234.
			midlet.getMessanger().removeListener(this);
			if (registerChoice.getSelectedIndex() == 1)
				PersistentStore.writeRecord("registered", "1");
			PersistentStore.writeRecord("licensekey", Integer.toString(registrationMessage.resultCode));

			displayable = new UpdateCanvas(midlet);
		}

		Display.getDisplay(midlet).setCurrent(displayable);
		return;
	}

	/**
	 * Waiting screen that shows the splash image centred at the top and an animated "Registering"
	 * line at the bottom.
	 */
	final class RegisteringScreen extends Canvas implements CommandListener {
		private Image logoImage;

		private Timer animationTimer;
		private int dotCount;

		public RegisteringScreen() {
			dotCount = 3;

			addCommand(new Command("Exit", Command.EXIT, 0));
			setCommandListener(this);

			logoImage = PersistentStore.loadSplashImage();
		}

		/**
		 * Each call creates a new Timer that repaints right away and then every 400 ms;
		 * stopAnimation cancels only the most recent one.
		 */
		public final void startAnimation() {
			animationTimer = new Timer();
			animationTimer.schedule(new TimerTask() {
				public final void run() {
					repaint();
				}
			}, 0, 400);
		}

		public final void stopAnimation() {
			if (animationTimer != null)
				animationTimer.cancel();
		}

		public final void paint(Graphics gc) {

			gc.setColor(0xEFEBEF);	
			gc.fillRect(0, 0, getWidth(), getHeight());

			gc.setFont(Font.getFont(Font.FACE_SYSTEM,
							Font.STYLE_PLAIN, Font.SIZE_SMALL));

			if (logoImage != null)
				gc.drawImage(logoImage, (getWidth() / 2) - (logoImage
								.getWidth() / 2), 0, Graphics.TOP | Graphics.LEFT);

			String msg = "Registering...";

			gc.setColor(0x000000);
			// dotCount characters are cut from the end, so 3 shows "Registering" and 0 shows
			// "Registering..."; each paint moves the cycle 3, 2, 1, 0, then back to 3.
			gc.drawString((msg.substring(0, msg.length() - dotCount)), 1, getHeight()
							- gc.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);

			if (dotCount > 0)
				dotCount--;
			else
				dotCount = 3;
		}

		/**
		 * The timer is cancelled before the application is destroyed, so no repaint task keeps
		 * running.
		 */
		public final void commandAction(Command command, Displayable displayable) {
			if (animationTimer != null)
				animationTimer.cancel();
			midlet.destroyApp(true);
		}

	}

}
