/*
 * Shows a splash screen with animated text while it asks the update server about this version and
 * license key, and then acts on the reply. The constructor builds the query url, registers for the
 * reply, sends it, and starts a timer whose repaints step the dots. onResponse stops the timer,
 * unregisters, and either starts the midlet's fetcher, sets a message for paint to wrap, offers an
 * Ok download command, or switches to a phone number form. commandAction opens the download url
 * through the platform and exits, or just exits.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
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

import jalrelia.JalreLiaMidlet;

public final class UpdateCanvas extends Canvas implements CommandListener, MessageListener {

	private JalreLiaMidlet midlet;
	private final String newVersionText;
	/**
	 * True until the server answers; paint switches from the splash view to the wrapped message at
	 * that point.
	 */
	private boolean checking = true;
	private String message;
	private Image splashImage = null;
	private final Command okCommand = new Command("Ok",Command.SCREEN,0);
	private final Timer animationTimer;
	/**
	 * Number of dots hidden from the end of the checking text; paint counts it down 3, 2, 1, 0 and
	 * then back to 3.
	 */
	private int dotCount = 3;
	
	public UpdateCanvas(JalreLiaMidlet midlet) {
		this.midlet = midlet;
		midlet.setActiveScreen((byte) 2);
		splashImage = PersistentStore.loadSplashImage();
		
		// Cache the text for a new version update
		newVersionText = "A newer version of " + midlet.getAppProperty("MIDlet-Name") + 
			" is available for download. " + 
			"Please select Ok from the menu to accept the download or select Exit to exit the application.";
		
		StringBuffer urlBuilder = new StringBuffer();
		urlBuilder.append(midlet.getAppProperty("OTA") + "/update_handler.php?action=update_available");
		urlBuilder.append("&key=" + PersistentStore.readRecord("licensekey"));
		urlBuilder.append("&version=" + midlet.getAppProperty("MIDlet-Version"));
		// The screen size is sent only while no splash image is stored yet; the height leaves one
		// small-font line plus a pixel, so a 176x208 screen with a 13 pixel font sends w=176 and
		// h=194.
		if(!PersistentStore.hasRecordStore("splash_image")) {
			urlBuilder.append("&w=" + getWidth());
			urlBuilder.append("&h=" + (getHeight() - Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL).getHeight() - 1));
		}
		midlet.getMessanger().addListener(this);
		midlet.getMessanger().send(new UpdateCheckMessage(urlBuilder.toString()));
		
		addCommand(new Command("Exit",Command.SCREEN,2));
		setCommandListener(this);
		
		animationTimer = new Timer();
		// Repaints start at once and repeat every 400 ms; since paint advances the dots, each
		// repaint moves the animation one step.
		animationTimer.schedule(new TimerTask() {
			public final void run() {
				repaint();
			}
		},0L,400L);	
	}
	
	public final void paint(Graphics g) {
		g.setColor(0xefebef);
		g.fillRect(0,0,getWidth(),getHeight());
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		
		if(checking) {
			if(splashImage != null) {
				g.drawImage(splashImage,getWidth() / 2 - (splashImage.getWidth() / 2),0,0);
			}
			g.setColor(0x000000);
			final String checkString = "Checking for updates...";
			// Anchor 0 draws top-left on the bottom text line; with dotCount 3 the text is
			// "Checking for updates", and with 0 all three dots show.
			g.drawString(
				checkString.substring(0,checkString.length() - dotCount),
				1,getHeight() - g.getFont().getHeight(),
				0
			);
			// The count changes inside paint, so any extra repaint also steps the animation.
			if(dotCount > 0) {
				dotCount--;	
			} else {
				dotCount = 3;	
			}
		} else {
			g.setColor(0x000000);
			// message stays null when the fetcher was started or the form shown; wrapText then
			// returns an empty vector and only the background is drawn.
			Vector lines = wrapText(message,' ',g.getFont(),getWidth());
			for(int i=0; i < lines.size(); i++) {
				// Lines are stacked one font height apart from 1 pixel below the top, with no
				// scrolling.
				g.drawString((String) lines.elementAt(i),1,i * g.getFont().getHeight() + 1,Graphics.LEFT|Graphics.TOP);
			}
		}
	}
	
	public final void onResponse(Message m) {
		if(animationTimer != null) {
			animationTimer.cancel();
		}
		int responseCode = ((UpdateCheckMessage) m).responseCode;
		midlet.getMessanger().removeListener(this);
		checking = false;
		// Code 1 starts the fetcher, 2 offers the download, 3 asks for a phone number, 4 reports a
		// bad license, and 0 or any unknown code shows the contact error.
		switch(responseCode) {
			case 0:
				message = "Cannot contact server. Error Code: UPDATE30234. Please try again later.";
				break;
			case 1:
				midlet.startFetcher();
				break;
			case 2:
				message = newVersionText;
				addCommand(okCommand);
				break;
			case 4:
				message = "Your license key is invalid. An SMS will be sent to your phone with installation instructions.";
				break;
			case 3:
				showMsisdnForm();
				break;
			default:
				message = "Cannot contact server. Error Code: UPDATE30234. Please try again later.";
				break;
		}
		repaint();
	}
	
	/**
	 * The form replaces this canvas on the display; Ok with a non-empty number sends a
	 * DownloadRequest, saves the number, and turns the form into a confirmation that has only
	 * Exit.
	 */
	private void showMsisdnForm() {
		final Form form = new Form(null);
		final StringItem text = new StringItem(null,"To receive an update, please enter your cellphone number to receive an SMS with a link to the update: ");
		final TextField msisdnField = new TextField(null,PersistentStore.readRecord("msisdn"),20,TextField.NUMERIC);
		final Command ok = new Command("Ok",Command.SCREEN,0);
		final Command cancel = new Command("Cancel",Command.SCREEN,1);
		form.append(text);
		final int fieldIndex = form.append(msisdnField);
		form.addCommand(ok);
		form.addCommand(cancel);
		form.setCommandListener(new CommandListener() {
        	public final void commandAction(Command c,Displayable d) {
        		// Commands are told apart by label, so Cancel and the later Exit both fall into
        		// the else branch and destroy the app.
        		if(c.getLabel().equals("Ok")) {
        			if(msisdnField.getString() == null || msisdnField.getString().length() < 1) {
						text.setText("To receive an update, please enter a VALID cellphone number to receive an SMS with a link to the update: ");
        				return;
        			}
					StringBuffer urlBuilder = new StringBuffer(midlet.getAppProperty("OTA") + "/update_handler.php?action=download");
					urlBuilder.append("&key=" + PersistentStore.readRecord("licensekey"));
					urlBuilder.append("&msisdn=" + msisdnField.getString().trim());
					Message download = new DownloadRequest(urlBuilder.toString());					
        			midlet.getMessanger().send(download);					
					PersistentStore.writeRecord("msisdn",msisdnField.getString().trim());
					text.setText("An SMS has been sent to you with a link to the installation. If you have any problems with the update, " +
						"please contact technical support on " + midlet.getAppProperty("Support-Number") + " option 0.");
					// Removing the field and both commands leaves no way to submit a second time.
					form.delete(fieldIndex);
					form.removeCommand(ok);
					form.removeCommand(cancel);
					form.addCommand(new Command("Exit",Command.SCREEN,1));
				} else {
					midlet.destroyApp(true);
				}
        	}
		});
		Display.getDisplay(midlet).setCurrent(form);		
	}
	
	/**
	 * Matches by label: Ok exists only after code 2, and Exit is added in the constructor.
	 */
	public final void commandAction(Command command,Displayable displayable) {
		if(command.getLabel().equals("Ok")) {
			try {
				StringBuffer urlBuilder = new StringBuffer(midlet.getAppProperty("OTA") + "/update_handler.php?action=download");
				urlBuilder.append("&key=" + PersistentStore.readRecord("licensekey"));
				urlBuilder.append("&version=" + midlet.getAppProperty("MIDlet-Version"));				midlet.platformRequest(urlBuilder.toString());
				midlet.destroyApp(true);				
			} catch(ConnectionNotFoundException e) {
				removeCommand(okCommand);
				message = "An upgrade to a new version failed. For further support please contact us at 555-555-0100 Option 0.";
				repaint();
			}
		} else if(command.getLabel().equals("Exit")) {
			midlet.destroyApp(true);
		}
	}
	
	/**
	 * Splits s on token into words, then fills lines greedily: a word plus a trailing space joins
	 * the line while the total stays strictly below width, otherwise it starts a new line. For
	 * example, with words 12 pixels wide including the space and a width of 30, two words fit (24)
	 * and the third starts line two.
	 */
	private static Vector wrapText(String s,char token,Font f,int width) {
		if((s != null) && (!s.equals(""))) {
			Vector lines = new Vector(5);
			int lineWidth = 0;
			Vector words = new Vector(10);
			StringBuffer word = new StringBuffer();
			int i = 0;
			while(i < s.length()) {
				int c;
				if(((c = s.charAt(i)) != token)) {
					word.append((char) c);
				} else {
					words.addElement(word.toString());
					word = new StringBuffer();
				}
				i++;
			}
			words.addElement(word.toString());
			StringBuffer line = new StringBuffer();
			for(i = 0; i < words.size(); i++) {
				// A word wider than width goes unbroken onto its own line; if it is the first
				// word, an empty line is added before it.
				word = new StringBuffer((String) words.elementAt(i));
				word.append(' ');
				int wordStringWidth;
				if((lineWidth + (wordStringWidth = f.stringWidth(word.toString()))) < width) {
					line.append(word.toString());
					lineWidth += wordStringWidth;
				} else {
					lines.addElement(line.toString());
					line = new StringBuffer();
					line.append(word.toString());
					lineWidth = wordStringWidth;
				}
			}
			// The last line holds at least the final word, so it is added after the loop.
			lines.addElement(line.toString());
			lines.trimToSize();
			return lines;
		} else {
			return new Vector(0);
		}
	}	
	
}
