import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * RecordStore-backed key/value store.
 *
 * Each entry is one RecordStore record holding the UTF string
 * "key value".  The constructor loads all records unless mode is -1.
 * With a non-zero mode the keys are numeric ids, and `maxKey` is seeded
 * with the highest id seen so newly created ids never collide.
 *
 * Public API:
 *   get(field)                : raw value, "" if absent
 *   getInt / hasPositiveValue : numeric helpers
 *   saveInt / saveBoolean / save : add or update an entry
 *   listValues                : keys in descending numeric order and their values
 *   remove(field)             : remove an entry and its record
 *   clear()                   : drop all data and delete the store
 */
public final class RecordStorePrefs {
	private Hashtable values = null; // key to value
	public Hashtable recordIds = null; // key to RecordStore record id
	private String storeName = null; // RecordStore name
	private int mode = 0; // -1 = do not load on construction; non-zero = numeric keys
	private int maxKey = 0; // highest numeric key in use

	public RecordStorePrefs(String store, int mode) {
		values = new Hashtable();
		recordIds = new Hashtable();
		maxKey = 0;
		storeName = new StringBuffer().append("").append(store).toString();
		this.mode = mode;
		if (mode != -1)
			read();
	}

	private void read() {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			rs.getSizeAvailable();
			if (rs == null)
				return;
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re == null)
				return;
			try {
				while (re.hasNextElement()) {
					int recordId = re.nextRecordId();
					ByteArrayInputStream baos = new ByteArrayInputStream(rs.getRecord(recordId));
					DataInputStream strg = new DataInputStream(baos);
					String value = strg.readUTF();
					int i2 = value.indexOf(" ");
					if (i2 != -1) {
						values.put(value.substring(0, i2), value.substring(i2 + 1));
						recordIds.put(value.substring(0, i2), Integer.toString(recordId));
						if (mode != 0) {
							int i3 = Integer.parseInt(value.substring(0, i2));
							if (maxKey < i3)
								maxKey = i3;
						}
					}
					strg.close();
					baos.close();
				}
				rs.closeRecordStore();
			} catch (Exception e) {
				ByteUtil.logError("", e);
			}
		} catch (Exception ex) {
			ByteUtil.logError("", ex);
		}
	}

	public final String get(String format) {
		return values.containsKey(format) ? (String) values.get(format) : "";
	}

	public final int getInt(String format) {
		return values.containsKey(format) ? ByteUtil.parseInt(get(format)) : 0;
	}

	public final boolean hasPositiveValue(String format) {
		return values.containsKey(format) && ByteUtil.parseInt(get(format)) > 0;
	}

	public final String saveInt(String format, int value) {
		return save(format, Integer.toString(value));
	}

	public final String saveBoolean(String format, boolean bool) {
		return save(format, Integer.toString(bool ? 1 : 0));
	}

	/**
	 * Stores value under format.  A null key gets a new numeric id.  With a
	 * non-zero mode and a null value, the existing entry is moved to a new
	 * id.  Returns the key that was used.
	 */
	public final String save(String format, String value) {
		String savedKey = format;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream str = new DataOutputStream(baos);
			if (format == null) {
				format = Integer.toString(++maxKey);
				savedKey = format;
			}
			if (mode != 0 && value == null) {
				value = (String) values.get(format);
				values.remove(format);
				String newKey = Integer.toString(++maxKey);
				String recordId = (String) recordIds.get(format);
				recordIds.remove(format);
				recordIds.put(newKey, recordId);
				format = newKey;
				savedKey = newKey;
			}
			str.writeUTF(String.valueOf(format) + " " + String.valueOf(value));
			if (recordIds.containsKey(format)) {
				rs.setRecord(Integer.parseInt((String) recordIds.get(format)), baos.toByteArray(), 0, baos.toByteArray().length);
				values.put(format, value);
			} else {
				int recordId = rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
				values.put(format, value);
				recordIds.put(format, Integer.toString(recordId));
			}
			str.close();
			baos.close();
			rs.closeRecordStore();
		} catch (Exception ex) {
			ByteUtil.logError("", ex);
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return savedKey;
	}

	public final void listValues(Vector keys, Vector values2) {
		try {
			for (Enumeration e = values.keys(); e.hasMoreElements();)
				keys.addElement((String) e.nextElement());
			// sort keys in descending numeric order
			int k = 0;
			for (int i = 0; i < keys.size() - 1; i++) {
				k = Integer.parseInt((String) keys.elementAt(i));
				int pos = i;
				for (int l = i + 1; l < keys.size(); l++)
					if (Integer.parseInt((String) keys.elementAt(l)) > k) {
						k = Integer.parseInt((String) keys.elementAt(l));
						pos = l;
					}
				keys.setElementAt(keys.elementAt(i), pos);
				keys.setElementAt(Integer.toString(k), i);
			}
			for (int i2 = 0; i2 < keys.size(); i2++)
				values2.addElement(values.get((String) keys.elementAt(i2)));
		} catch (Exception ex) {
			ByteUtil.logError("", ex);
		}
	}

	public final void clear() {
		try {
			values.clear();
			recordIds.clear();
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ex) {
			ByteUtil.logError("4", ex);
		}
	}

	public final void remove(String field) {
		if (recordIds.containsKey(field)) {
			deleteRecord2(2, (String) recordIds.get(field));
			recordIds.remove(field);
			values.remove(field);
		}
	}

	private String deleteRecord2(int mode, String recordId) {
		String deletedIds;
		deletedIds = "";
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			rs.deleteRecord(ByteUtil.parseInt(recordId));
			rs.closeRecordStore();
		} catch (Exception ex) {
			ByteUtil.logError("", ex);
		}
		return deletedIds;
	}

}
