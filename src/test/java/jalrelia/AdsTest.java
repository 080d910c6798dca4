/*
 * Checks the ads on the camera screen against the emulator's local server: tests set what /ad
 * answers, or leave it unset, open camera C1 from the top list, then follow the ad's slide, its
 * link command, its phone number form or its absence. The emulator falls back to the /ad answer
 * for any /ad/ path, so one answer serves both the ad fetches and the click reports.
 */
package jalrelia;

import static jalrelia.Emulator.command;
import static jalrelia.Emulator.findCommand;
import static jalrelia.Emulator.get;
import static jalrelia.Emulator.pause;
import static jalrelia.Emulator.press;
import static jalrelia.Emulator.screen;
import static jalrelia.Emulator.waitForCamera;
import static jalrelia.Emulator.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import unnamed.CameraInfo;
import unnamed.FetchResult;
import unnamed.PersistentStore;

public class AdsTest {

	private final Emulator emulator;

	public AdsTest() throws Exception {
		emulator = new Emulator();
		// Gtop lists two cameras that name each other as neighbours, so Left then Fire on C1 tunes
		// to C2; both answer with one 100x80 frame.
		emulator.answer("/ts Gtop", new Emulator.Records()
				.list("Gtop", "Traffic Cams", "Gtop", 0, new String[] { "C1", "Main St", "C2", "Bridge" })
				.camera("C1", "Gtop", "Main St", "", "C2").camera("C2", "Gtop", "Bridge", "C1", "").bytes());
		emulator.answer("/ts C1", new Emulator.Records().video("v1", 1, 100, 80).bytes());
		emulator.answer("/ts C2", new Emulator.Records().video("v2", 1, 100, 80).bytes());
	}

	@After
	public void stop() throws Exception {
		emulator.stop();
	}

	/**
	 * Writes an ad answer: id, title and url as writeUTF strings, the clickable flag set, then the
	 * bytes of a 100x80 PNG; an empty url makes the ad ask for a phone number.
	 */
	private static byte[] ad(String id, String title, String url) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(id);
		out.writeUTF(title);
		out.writeUTF(url);
		out.writeBoolean(true);
		out.write(Emulator.png(100, 80));
		return bytes.toByteArray();
	}

	/** Opens the first camera of the top list once the ad fetched in advance has come. */
	private Displayable camera() throws Exception {
		Displayable canvas = emulator.startBehindLicence();
		// Waiting for this request first shows the ad is fetched before any camera opens.
		emulator.request("/ad/5/ads/next?width=");
		waitForList(canvas, "Gtop");
		pause(300);
		command(canvas, "Select");
		waitForCamera(canvas, "C1");
		return canvas;
	}

	@Test
	public void adSlidesInOverTheVideoAndAwayWithTheFrames() throws Exception {
		emulator.answer("/ad", ad("a1", "Visit Motors", "http://motors.example"));
		Displayable canvas = camera();
		assertEquals("a1", ((FetchResult) get(canvas, "currentAd")).id);
		// By the time C1's frames show, /ads/next has been asked twice: the fetch in advance and
		// one more.
		assertEquals(2, emulator.count("/ads/next"));

		// tuned from the camera screen, the ad slides in and waits for the frames
		emulator.delay = 1500;
		// A slow server keeps C2's frames away long enough to see the ad resting over the video,
		// its slide target equal to videoX.
		press(((Canvas) canvas).getKeyCode(Canvas.LEFT), 0);
		press(((Canvas) canvas).getKeyCode(Canvas.FIRE), 0);
		int videoX = ((Integer) get(canvas, "videoX")).intValue();
		int videoWidth = ((Integer) get(canvas, "videoWidth")).intValue();
		assertEquals(new Integer(videoX), get(get(canvas, "adSlide"), "to"));
		assertNotNull(get(canvas, "adImage"));
		emulator.delay = 0;
		waitForCamera(canvas, "C2");
		// Once C2's frames come, the slide target becomes videoX minus videoWidth, off to the left
		// of the video, and a third ad is fetched.
		assertEquals(new Integer(videoX - videoWidth), get(get(canvas, "adSlide"), "to"));
		assertEquals(3, emulator.count("/ads/next"));
	}

	@Test
	public void adWithALinkReportsTheClickAndOpensIt() throws Exception {
		emulator.answer("/ad", ad("a1", "Visit Motors", "http://motors.example"));
		Displayable canvas = camera();
		command(canvas, "Visit Motors");
		Alert launch = (Alert) screen("Alert");
		assertEquals("Launching Browser", launch.getTitle());
		// Cancel in the browser alert returns to the canvas without reporting a click.
		command(launch, "Cancel");
		assertEquals(canvas, screen("JalreLiaCanvas"));
		assertEquals(0, emulator.count("/clicks"));

		command(canvas, "Visit Motors");
		command(screen("Alert"), "Ok");
		// The space ends the URI in the recorded request, so id=a1 must be its last parameter.
		emulator.request("/ad/5/clicks?id=a1 ");
		assertEquals(canvas, screen("JalreLiaCanvas"));
	}

	@Test
	public void adWithoutALinkAsksForThePhoneNumber() throws Exception {
		emulator.answer("/ad", ad("a2", "Get Insurance", ""));
		Displayable canvas = camera();
		// A stored msisdn prefills the number field.
		PersistentStore.writeRecord("msisdn", "5550001");
		press(((Canvas) canvas).getKeyCode(Canvas.FIRE), 0);
		Form form = (Form) screen("lcdui.Form");
		StringItem text = (StringItem) form.get(0);
		TextField number = (TextField) form.get(1);
		assertEquals("5550001", number.getString());

		number.setString("");
		// An empty number is refused: the form stays and its text asks for the number.
		command(form, "Ok");
		assertEquals("Please enter your cellphone number to receive details on Get Insurance:", text.getText());
		number.setString("5550002");
		command(form, "Ok");
		// The number goes with the click report and replaces the stored msisdn.
		emulator.request("/ad/5/clicks?id=a2&cellphone=5550002 ");
		assertEquals("5550002", PersistentStore.readRecord("msisdn"));
		assertEquals("Thank you for your interest, you will be sent an SMS with details on Get Insurance", text.getText());
		command(form, "Done");
		assertEquals(canvas, screen("JalreLiaCanvas"));
	}

	@Test
	public void failedAdAnswerShowsNoAd() throws Exception {
		Displayable canvas = camera();
		// With no /ad answer the server returns 404, so no ad, image or title command appears,
		// while the camera's frames still load.
		assertNull(get(canvas, "currentAd"));
		assertNull(get(canvas, "adImage"));
		assertNull(findCommand(canvas, "Visit Motors"));
		assertTrue(((CameraInfo) get(canvas, "currentCamera")).frames != null);
		command(canvas, "Camera");
		waitForList(canvas, "Gtop");
	}
}
