/*
 * A list's ids and names sit in parallel fixed-size arrays filled by setItem, with selectedIndex
 * marking the current entry. Labels are cut to a width shared by every instance through the static
 * font and width given to setFont.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// one list of the server's menu: lists and cameras under a title
public final class Generation {

	// shown while a list loads
	public static final Generation PLACEHOLDER = new Generation("", "Loading...", "", 0, 0);

	private static Font font;
	private static int labelWidth;

	public final String id;
	public final String parentId;
	public int selectedIndex;

	private final String title;
	private final String[] ids;
	private final String[] names;

	public Generation(String id, String title, String parentId, int selectedIndex, int count) {
		this.id = id;
		this.title = title;
		this.parentId = parentId;
		this.selectedIndex = selectedIndex;
		ids = new String[count];
		names = new String[count];
	}

	public static void setFont(Font f, int width) {
		font = f;
		labelWidth = width;
	}

	// the name cut to the width given to setFont
	static String shorten(String name) {
		// With no font set, nothing is cut. Otherwise the end moves back one character at a time
		// until the prefix plus "..." fits; if even "..." alone is too wide, only "..." is
		// returned.
		if (font == null || font.stringWidth(name) <= labelWidth) {
			return name;
		}
		int end = name.length();
		while (end > 0 && font.stringWidth(name.substring(0, end) + "...") > labelWidth) {
			end--;
		}
		return name.substring(0, end) + "...";
	}

	public final void setItem(int i, String id, String name) {
		ids[i] = id;
		names[i] = name;
	}

	public final int size() {
		return ids.length;
	}

	public final String getId(int i) {
		return ids[i];
	}

	public final String getName(int i) {
		return names[i];
	}

	public final String getLabel(int i) {
		return shorten(names[i]);
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * If no id matches, selectedIndex keeps its old value; if several match, the last one wins.
	 */
	public final void select(String id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(id)) {
				selectedIndex = i;
			}
		}
	}
}
