/*
 * Holds one camera record and reads or writes it as five modified-UTF strings in a fixed order:
 * id, parentId, name, previous id, next id. A missing neighbour is written as an empty string and
 * read back as null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// one camera, with the ids of its list and of the cameras before and after it (null: none)
public final class CacheEntry {

	public final String id;
	public final String parentId;
	public final String name;
	public final String previousId;
	public final String nextId;

	public CacheEntry(String id, String parentId, String name, String previousId, String nextId) {
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.previousId = previousId;
		this.nextId = nextId;
	}

	/**
	 * Fields are read in the same order write emits them, so the two must change together; an
	 * empty previous or next string becomes null.
	 */
	public CacheEntry(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		id = data.readUTF();
		parentId = data.readUTF();
		name = data.readUTF();
		String previous = data.readUTF();
		String next = data.readUTF();
		previousId = previous.length() == 0 ? null : previous;
		nextId = next.length() == 0 ? null : next;
	}

	public final void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeUTF(id);
		data.writeUTF(parentId);
		data.writeUTF(name);
		data.writeUTF(previousId == null ? "" : previousId);
		data.writeUTF(nextId == null ? "" : nextId);
		// Flushing the wrapper also flushes out, so the whole record has been passed to the stream
		// when the method returns.
		data.flush();
	}

	public final String getLabel() {
		return Generation.shorten(name);
	}
}
