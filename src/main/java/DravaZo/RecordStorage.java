package DravaZo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 *  The RecordStorage is a helper that stores and reads string values in an
 *  RMS record store.
 */
public class RecordStorage {

	/**
	 * The record store
	 */
	private RecordStore recstore = null;

	/**
	 * Construct a RecordStorage Instance with the specify name
	 * 
	 * @param name
	 *            the name of the RecordStore to be opened or created
	 */
	public RecordStorage(String name) {
		try {
			// Passing true creates the store if it does not exist yet.
			recstore = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException ex) {
			System.out.println("[RMS] " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Close the RMS
	 */
	public void close() {
		// close the RS
		try {
			recstore.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println("[RMS] " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Append a value to the end of the database
	 * 
	 * @param value
	 *            the value to be saved
	 */
	public void append(String value) {
		// Prepare storage
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// write the data to the buffer
		try {
			// writeUTF prefixes a two-byte length, so readUTF reads back exactly this one value.
			dos.writeUTF(value);
		} catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}
		byte[] b = baos.toByteArray();
		// write the data to the recordstore.
		try {
			// Each call adds a new record; readLast and overwriteLast only address the newest one.
			recstore.addRecord(b, 0, b.length);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Read the last entry
	 * 
	 * @return the string value of the last entry
	 */
	public String readLast() {
		byte[] b = new byte[0];

		try {
			// The newest record is taken to be the one whose ID is one below the next ID to be
			// assigned.
			int id = recstore.getNextRecordID() - 1;

			// load the data from the db
			b = recstore.getRecord(id);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}

		// prepare to read the data
		ByteArrayInputStream bais = new ByteArrayInputStream(b);

		DataInputStream dis = new DataInputStream(bais);

		// Returned unchanged when the record cannot be decoded.
		String value = "";
		// unpack the data

		try {
			value = dis.readUTF();
		} catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Overwrite the last entry in the database
	 * 
	 * @param value
	 *            the value to be overwritten
	 */
	public void overwriteLast(String value) {
		// Prepare storage
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// write the data to the buffer
		try {
			dos.writeUTF(value);
		} catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}
		byte[] b = baos.toByteArray();
		// replace the last entry to the recordstore.
		try {
			int id = recstore.getNextRecordID() - 1;
			// setRecord replaces the content in place, so the record count stays the same.
			recstore.setRecord(id, b, 0, b.length);
		} catch (InvalidRecordIDException ex) {
			// The newest record is gone, so the value is added as the new newest one.
			append(value);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Obtain the number of records
	 * 
	 * @return the number of records in the database
	 */
	public int getRecordCount() {
		int ret = 0;
		try {
			// Any failure, including a store that did not open, reports 0 records.
			ret = recstore.getNumRecords();
		} catch (Exception e) {

		}
		return ret;
	}
}
