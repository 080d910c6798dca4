/*
 * Drives the midlet's start-up through the emulator, from the registration form through the
 * registration request to the OTA handler and then the update and licence check. Each test first
 * sets what each handler path answers and only then starts the app or sends the command that makes
 * the request. The tests then assert which screens appear, which requests were sent and which
 * records the persistent store holds.
 */
package jalrelia;

import static jalrelia.Emulator.command;
import static jalrelia.Emulator.exit;
import static jalrelia.Emulator.get;
import static jalrelia.Emulator.restart;
import static jalrelia.Emulator.screen;
import static jalrelia.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.PersistentStore;

public class StartTest {

	/**
	 * JUnit builds a new instance for every test, so each test gets its own emulator, and stop()
	 * ends it after that test.
	 */
	private final Emulator emulator;

	public StartTest() throws Exception {
		emulator = new Emulator();
	}

	@After
	public void stop() throws Exception {
		emulator.stop();
	}

	/**
	 * Registers with answer "5" and then passes the form. An update answer of "3" leads to a plain
	 * lcdui.Form, the phone number form, and any other answer leads to UpdateCanvas.
	 */
	private Displayable updateScreen(String answer) throws Exception {
		emulator.answer("/ota_handler.php", "5");
		emulator.answer("/update_handler.php", answer);
		emulator.start();
		command(screen("RegistrationForm"), "Continue");
		return screen(answer.equals("3") ? "lcdui.Form" : "UpdateCanvas");
	}

	@Test
	public void askMeLaterRegistersThenTheLicenceCheckRefuses() throws Exception {
		// The update answer is the digit '4', which refuses the licence, followed by a 20x10 PNG
		// that becomes the splash image.
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write('4');
		answer.write(Emulator.png(20, 10));
		emulator.answer("/update_handler.php", answer.toByteArray());
		emulator.answer("/ota_handler.php", "5");
		emulator.start();
		command(screen("RegistrationForm"), "Continue");
		Displayable update = screen("UpdateCanvas");
		emulator.request("/ota_handler.php?action=register&did=77&v=2.1.1 ");
		String check = emulator.request("/update_handler.php?action=update_available");
		// The licence check carries the key from the registration answer (5) and the version, plus
		// w and h, which ask for a splash image of the screen's size.
		assertTrue(check, check.indexOf("&key=5&version=2.1.1&w=") > 0 && check.indexOf("&h=") > 0);
		waitFor(update, "message", "Your license key is invalid. An SMS will be sent to your phone with installation instructions.");
		assertEquals("5", PersistentStore.readRecord("licensekey"));
		// The form was left at its default choice, so the registered record stays empty even
		// though the key was stored.
		assertEquals("", PersistentStore.readRecord("registered"));

		// not registered: the form again, and the splash image that came back is shown
		exit(update);
		// The registered record is still empty, so restart shows the form again.
		restart();
		command(screen("RegistrationForm"), "Continue");
		update = screen("UpdateCanvas");
		assertNotNull(get(update, "splashImage"));
		// The second check still sends key 5, which it reads from the record stored on the first
		// run.
		emulator.request("update_available&key=5&version=2.1.1 ");
	}

	@Test
	public void registerNowSendsTheDataAndARegisteredPhoneSkipsTheForm() throws Exception {
		// The registration answer "0" would be refused, but the first Continue below fails on the
		// empty fields before any request is sent.
		emulator.answer("/ota_handler.php", "0");
		emulator.answer("/update_handler.php", "4");
		emulator.start();
		Displayable form = screen("RegistrationForm");
		ChoiceGroup register = (ChoiceGroup) get(form, "registerChoice");
		// Setting the selection in code does not notify the form's ItemStateListener, so the call
		// is made by hand. Choosing index 1 grows the form to 4 items.
		register.setSelectedIndex(1, true);
		((ItemStateListener) form).itemStateChanged(register);
		assertEquals(4, ((javax.microedition.lcdui.Form) form).size());

		command(form, "Continue");
		Displayable missing = screen("Alert");
		assertEquals("Missing data:", ((Alert) missing).getTitle());
		command(missing, "Ok");
		screen("RegistrationForm");

		((ChoiceGroup) get(form, "ageChoice")).setSelectedIndex(2, true);
		((ChoiceGroup) get(form, "sexChoice")).setSelectedIndex(2, true);
		((TextField) get(form, "zipField")).setString(" SW1A 1AA ");
		// With the answer still "0", registering fails and an alert offers Retry, which returns to
		// the form.
		command(form, "Continue");
		// a retry sends the same data once more, the zip encoded
		command(screen("Alert"), "Retry");
		// From here registration is answered with key 9, so the next Continue succeeds.
		emulator.answer("/ota_handler.php", "9");
		command(screen("RegistrationForm"), "Continue");
		exit(screen("UpdateCanvas"));
		// The same URL is counted twice, once for each attempt. Index 2 of the choices yields a=2
		// and s=F, and the zip is trimmed and its space sent as %20.
		assertEquals(2, emulator.count("/ota_handler.php?action=register&did=77&v=2.1.1&a=2&s=F&z=SW1A%201AA "));
		assertEquals("1", PersistentStore.readRecord("registered"));
		assertEquals("9", PersistentStore.readRecord("licensekey"));

		// Once the registered record is "1", the form is skipped and the app goes straight to the
		// update screen.
		restart();
		screen("UpdateCanvas");
	}

	@Test
	public void registrationProblemsOfferRetryOrExit() throws Exception {
		emulator.answer("/ota_handler.php", "0");
		emulator.start();
		Displayable form = screen("RegistrationForm");
		command(form, "Continue");
		Alert problem = (Alert) screen("Alert");
		assertEquals("Problem when registering", problem.getTitle());
		command(problem, "Retry");
		screen("RegistrationForm");

		// A null answer makes the connection fail, which gives a different alert from a refused
		// registration.
		emulator.answer("/ota_handler.php", (byte[]) null);
		command(form, "Continue");
		Alert failed = (Alert) screen("Alert");
		assertEquals("Failed to connect", failed.getTitle());
		exit(failed);
	}

	@Test
	public void newVersionOffersTheDownload() throws Exception {
		Displayable update = updateScreen("2");
		// The update answer "2" means a newer version; the message is final only once the checking
		// flag turns false.
		waitFor(update, "checking", Boolean.FALSE);
		assertTrue(((String) get(update, "message")).startsWith("A newer version of Live Mobile Traffic Cam"));
		command(update, "Ok");
		screen("List");
	}

	@Test
	public void phoneNumberFormSendsTheDownloadRequest() throws Exception {
		Displayable form = updateScreen("3");
		StringItem text = (StringItem) ((javax.microedition.lcdui.Form) form).get(0);
		TextField number = (TextField) ((javax.microedition.lcdui.Form) form).get(1);
		command(form, "Ok");
		// Ok with an empty number keeps the form and puts a prompt containing "VALID" into the
		// text item.
		assertTrue(text.getText().indexOf("VALID") > 0);

		number.setString("5551234");
		command(form, "Ok");
		// The number goes out as msisdn together with the stored key 5 and is saved. The form then
		// drops the field and keeps only its text.
		emulator.request("/update_handler.php?action=download&key=5&msisdn=5551234");
		assertEquals("5551234", PersistentStore.readRecord("msisdn"));
		assertTrue(text.getText().indexOf("555-0199 option 0") > 0);
		assertEquals(1, ((javax.microedition.lcdui.Form) form).size());
		exit(form);
	}

	@Test
	public void noAnswerCannotContactTheServer() throws Exception {
		// No update answer is set, and in the second half the answer "0" gives the same error
		// message.
		emulator.answer("/ota_handler.php", "5");
		emulator.start();
		command(screen("RegistrationForm"), "Continue");
		Displayable update = screen("UpdateCanvas");
		waitFor(update, "message", "Cannot contact server. Error Code: UPDATE30234. Please try again later.");
		exit(update);

		emulator.answer("/update_handler.php", "0");
		restart();
		command(screen("RegistrationForm"), "Continue");
		waitFor(screen("UpdateCanvas"), "message", "Cannot contact server. Error Code: UPDATE30234. Please try again later.");
	}

	@Test
	public void pauseAndResumeComeBackToTheSameScreen() throws Exception {
		emulator.answer("/ota_handler.php", "5");
		emulator.start();
		Displayable form = screen("RegistrationForm");
		// Pause and resume must return the same Displayable instance, not a rebuilt screen.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(form, screen("RegistrationForm"));

		emulator.answer("/update_handler.php", "4");
		command(form, "Continue");
		Displayable update = screen("UpdateCanvas");
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(update, screen("UpdateCanvas"));
		exit(update);
		restart();
		// The app was never registered, so after restart the form appears again.
		exit(screen("RegistrationForm"));
	}
}
