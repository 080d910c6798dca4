/*
 * Wraps the MIDP record store so that each named store holds one string, or one image, in record
 * 1. Reads open without creating the store and fall back to an empty string or null, while writes
 * create the store and either add or overwrite record 1. Every exception is swallowed, and each
 * opened store is closed in a finally block. The splash image is saved with a length prefix, and
 * its save and load share a static lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PersistentStore {
	
	/**
	 * Guards only the splash image store; the string records are read and written without locking.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Seeds the two flag stores only while they are empty, so values already saved survive later
	 * calls.
	 */
	public static void initDefaults() {
		RecordStore recordStore = null;
		try {
            recordStore = RecordStore.openRecordStore("auto_reload", true);
			byte[] bytes = "1".getBytes();
			if(recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes,0,bytes.length);
			}			
		} catch(Exception ex) {
			// Consume
		} finally {
			try {
				if(recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch(Exception ex) {
				// Consume
			}
		}
		try {
            recordStore = RecordStore.openRecordStore("travel_mode", true);
			byte[] bytes = "0".getBytes();
			if(recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes,0,bytes.length);
			}			
		} catch(Exception ex) {
			// Consume
		} finally {
			try {
				if(recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch(Exception ex) {
				// Consume
			}
		}
	}
	
	/**
	 * Returns the text of record 1, or an empty string when the store is missing, empty or
	 * unreadable; opening with create set to false throws for a missing store.
	 */
	public static String readRecord(String recordName) {
		String val = "";
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			if(recordStore != null) {
				if(recordStore.getNumRecords() > 0) {
					// MIDP record ids start at 1, and these writers put their only record there.
					byte[] data = recordStore.getRecord(1);
					val = new String(data);
				}
			}
		} catch(Exception ex) {
			// Consume
		} finally {
			try {
				if(recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch(Exception ex) {
				// Consume
			}
		}
		return val;		
	}
	
	public static void writeRecord(String recordName, String value) {
		RecordStore recordStore = null;
		try {
            recordStore = RecordStore.openRecordStore(recordName,true);
			byte[] bytes = value.getBytes();
			// An empty store gets its first record through add; later writes overwrite record 1 in
			// place.
			if(recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes,0,bytes.length);
			} else {
				recordStore.setRecord(1,bytes,0,bytes.length);
			}
		} catch(Exception ex) {
			// Consume
		} finally {
			try {
				if(recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch(Exception ex) {
				// Consume
			}
		}
	}
	
	/**
	 * Flags are stored as "1" or "0", which is the form parseFlag reads back.
	 */
	public static void writeFlag(String name,boolean val) {
		writeRecord(name,(val) ? "1" : "0");
	}
	
	public static void saveSplashImage(byte[] image) {
		RecordStore recordStore = null;
		try {
			synchronized(lock) {
				recordStore = RecordStore.openRecordStore("splash_image", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// Length prefix first: for example, a 1200 byte image becomes 4 + 1200 = 1204
				// bytes in the record.
				dos.writeInt(image.length);
				dos.write(image);
				dos.flush();
				dos.close();
				if (recordStore.getNumRecords() == 0) {
					byte[] bytes = baos.toByteArray();
					recordStore.addRecord(bytes,0,bytes.length);
				} else {
					byte[] bytes = baos.toByteArray();
					recordStore.setRecord(1,bytes,0,bytes.length);
				}				
			}
		} catch(Exception ex) {
			// Consume
		} finally {
			try {
				if(recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch(Exception ex) {
				// Consume
			}
		}	
	}
	
	public static Image loadSplashImage() {
		Image image = null;
		RecordStore recordStore = null;
		try { 
			synchronized(lock) {
				recordStore = RecordStore.openRecordStore("splash_image", false);
				if(recordStore.getNumRecords() > 0) {
					byte[] data = recordStore.getRecord(1);
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);
					// The prefix sizes the buffer; a record shorter than it makes readByte throw,
					// which the catch turns into a null result.
					int size = dis.readInt();
					byte[] bytes = new byte[size];
					int index = 0;
					while(index < bytes.length) {
						bytes[index] = dis.readByte();
						index++;
					}
					// createImage throws on data it cannot decode, which also ends in null.
					image = Image.createImage(bytes,0,bytes.length);
					dis.close();
					bais.close();
				}				
			}
		} catch(Exception ex) {
			// Consume
		} finally {
			try {
				if(recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch(Exception ex) {
				// Consume
			}
		}	
		return image;
	}
	
	/**
	 * Checks existence by listing the stores instead of opening one; the list is null when the
	 * suite owns no stores.
	 */
	public static boolean hasRecordStore(String name) {
		String[] recordStores = RecordStore.listRecordStores();
		if(recordStores != null) {
			for(int i=0; i < recordStores.length; i++) {
				if(recordStores[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only exactly "1" is true; null, "0" and the empty string from a failed read are all false.
	 */
	public static boolean parseFlag(String s) {
		return s != null && s.equals("1");
	}
	
}
