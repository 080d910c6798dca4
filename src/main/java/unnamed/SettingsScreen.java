/*
 * Edits two stored flags, auto reload and travel mode, in a multiple-choice group filled from
 * PersistentStore. Save writes both flags back and then acts only on flags switched on since the
 * screen was built. Back just reactivates the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsScreen extends Form implements CommandListener {

	private final Display display;
	private final JalreLiaCanvas canvas;
	private final ChoiceGroup flags;
	/**
	 * Values as read at construction, compared on Save to find which flags were newly turned on.
	 */
	private final boolean autoReload;
	private final boolean travelMode;

	public SettingsScreen(Display display, JalreLiaCanvas canvas) {
		super("Settings");
		this.display = display;
		this.canvas = canvas;
		autoReload = PersistentStore.parseFlag(PersistentStore.readRecord("auto_reload"));
		travelMode = PersistentStore.parseFlag(PersistentStore.readRecord("travel_mode"));

		flags = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Auto reload", "Travel mode" }, null);
		flags.setSelectedIndex(0, autoReload);
		flags.setSelectedIndex(1, travelMode);
		append(flags);
		addCommand(new Command("Save", Command.OK, 0));
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Back, or any other non-OK command, reactivates the canvas with false and writes nothing.
		if (command.getCommandType() != Command.OK) {
			canvas.activate(false);
			return;
		}
		PersistentStore.writeFlag("auto_reload", flags.isSelected(0));
		PersistentStore.writeFlag("travel_mode", flags.isSelected(1));

		// the canvas stops its stream before it is shown again in travel mode
		boolean travelTurnedOn = !travelMode && flags.isSelected(1);
		// Only a newly enabled travel mode makes this screen set the canvas as current.
		canvas.activate(travelTurnedOn);
		if (travelTurnedOn) {
			display.setCurrent(canvas);
		}
		// A reload happens only when auto reload goes from off to on; turning either flag off
		// triggers nothing here.
		if (!autoReload && flags.isSelected(0)) {
			canvas.reloadCamera();
		}
	}
}
