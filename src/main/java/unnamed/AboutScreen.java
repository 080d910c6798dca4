/*
 * Shows a form of text lines, one StringItem per element of lines with a newline added, and puts
 * the given canvas back on the display when its Back command fires.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AboutScreen extends Form implements CommandListener {

	private final Display display;
	private final JalreLiaCanvas canvas;

	public AboutScreen(Display display, JalreLiaCanvas canvas, String title, Object[] lines) {
		super(title);
		this.display = display;
		this.canvas = canvas;
		for (int i = 0; i < lines.length; i++) {
			append(new StringItem(null, lines[i] + "\n"));
		}
		addCommand(new Command("Back", Command.BACK, 0));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Back is the only command added, so any command lands here and just shows the canvas
		// again.
		display.setCurrent(canvas);
	}
}
