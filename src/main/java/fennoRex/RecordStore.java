package fennoRex;

import javax.microedition.rms.RecordStoreException;

/**
 * The game's saved data: one MIDP record store whose records hold flags, bytes or ints.
 */
public class RecordStore {
	public static boolean created = false;
	private static javax.microedition.rms.RecordStore store = null;

	// Opens the game's store; it was just created when it holds fewer records than the game uses.
	public RecordStore(int records) {
		try {
			store = javax.microedition.rms.RecordStore.openRecordStore("fennoRex", true);
			created = store.getNumRecords() < records;
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	// Appends a zeroed record for count values of type 0 (boolean), 1 (byte) or 2 (int).
	public static void createRecord(byte type, byte count) {
		int size = type == 2 ? count * 4 : count;
		try {
			store.addRecord(new byte[size], 0, size);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private static void write(int id, byte[] data) {
		try {
			store.setRecord(id, data, 0, data.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	// A record that can't be read gives zeroes.
	private static byte[] read(int id, int size) {
		try {
			return store.getRecord(id);
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return new byte[size];
		}
	}

	public static void saveFlags(byte id, boolean[] values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) data[i] = (byte) (values[i] ? 1 : 0);
		write(id, data);
	}

	public static boolean[] readBooleans(int id, int count) {
		byte[] data = read(id, count);
		boolean[] values = new boolean[count];
		for (int i = 0; i < count; i++) values[i] = data[i] != 0;
		return values;
	}

	public static void saveBytes(byte id, byte[] values) {
		write(id, values);
	}

	public static byte[] loadBytes(int id, int count) {
		return read(id, count);
	}

	// Ints are stored as four bytes each, high byte first.
	public static void saveInts(byte id, int[] values) {
		byte[] data = new byte[values.length * 4];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (values[i >> 2] >> (24 - 8 * (i & 3)));
		write(id, data);
	}

	public static int[] loadInts(int id, int count) {
		byte[] data = read(id, count * 4);
		int[] values = new int[count];
		for (int i = 0; i < count * 4; i++) values[i >> 2] = (values[i >> 2] << 8) | (data[i] & 0xFF);
		return values;
	}
}
