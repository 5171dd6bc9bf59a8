/*
 * Reads every phonebook record from the SIM on a background thread into the shared Jug.SimContact
 * map, then reports completion to the caller. run takes file, record and slot sizes from
 * ProfileSIM and selects 3F00, 7F10 and 6F3A in turn, reading each record. On USIM cards it then
 * selects a second path and reads its records as well, numbering contacts from 1 across both
 * passes. A static AtomicBoolean allows one read at a time; returnOutput clears it and posts the
 * map through caller.postExecSim. Progress is pushed to the given ProgressBar and TextView through
 * runOnUiThread.
 */
package com.obvoto.magicporting.usb;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class SimReadPhonebookThread extends Thread {
	private final String TAG = "SimReadPhonebookThread";
	Activities caller;
	private int requestID = 0;
	HashMap<String, String> output;
	private ProgressBar pbCount;
	private TextView tvCount;

	/**
	 * compareAndSet claims the flag in one atomic step, so two threads starting together cannot
	 * both pass; the loser returns without posting a result.
	 */
	private static final AtomicBoolean threadRunning = new AtomicBoolean(false);
	private int TotalnumberContact;

	public SimReadPhonebookThread(Activities act, int requestId, ProgressBar pg, TextView tv) {
		caller = act;
		requestID = requestId;
		pbCount = pg;
		tvCount = tv;
	}

	@Override
	public void run() {
		if (!threadRunning.compareAndSet(false, true)) {
			Jug.Log(TAG, "GetICCIDThread already running.");
			return;
		}

		Jug.Log(TAG, "SimReadPhonebookThread Start");

		output = new HashMap<String, String>();

		output.put("reqID", requestID + "");
		output.put("result", "1");
		output.put("error", "0");

		byte[] gsmdata;
		int contact_index = 1;
		// A fresh map on each run drops contacts from any earlier read; keys are "1", "2" and so
		// on, in read order.
		Jug.SimContact = new HashMap<String, SimContact>();

		int fileSize = ProfileSIM.get2GFileSize();
		int recordSize = ProfileSIM.get2GRecordSize();
		// This total of all slots is the progress maximum; updateCounter reads it from the UI
		// thread.
		TotalnumberContact = ProfileSIM.getAllSlot();
		int numberContact = ProfileSIM.get2GSlot();

		// Any zero or negative file size, record size or 2G slot count stops the read with error 1
		// before any card command is sent.
		if (fileSize <= 0 || recordSize <= 0 || numberContact <= 0) {
			output.put("error", "1");
			returnOutput(requestID, output);
			return;
		}

		// 1. Select 3F00 -> 0x00 0xA4 0x00 0x00 0x02 0x3F 0x00
		gsmdata = SIMReader.APDU_Select((byte) 0x3F, (byte) 0x00);
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
				gsmdata));
		output = SmartCardInterface.readResponse(output);

		if (!SIMReader.verifySelect(output.get("data"))) {
			Jug.Log(TAG, "Error select 3f 00");
			output.put("error", "2");
			returnOutput(requestID, output);
			return;
		}

		// 2. Select 7F10 -> 0x00 0xA4 0x00 0x00 0x02 0x7F 0x10
		gsmdata = SIMReader.APDU_Select((byte) 0x7F, (byte) 0x10);
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
				gsmdata));
		output = SmartCardInterface.readResponse(output);

		if (!SIMReader.verifySelect(output.get("data"))) {
			Jug.Log(TAG, "Error select 7F 10");
			output.put("error", "3");
			returnOutput(requestID, output);
			return;
		}

		// 3. Select 6F3A -> 0x00 0xA4 0x00 0x00 0x02 0x6F 0x3A
		gsmdata = SIMReader.APDU_Select((byte) 0x6F, (byte) 0x3A);
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
				gsmdata));
		output = SmartCardInterface.readResponse(output);

		if (!SIMReader.verifySelect(output.get("data"))) {
			Jug.Log(TAG, "Error select 6F 3A");
			output.put("error", "4");
			returnOutput(requestID, output);
			return;
		}

		// 4. start read all record
		for (int i = 1; i <= numberContact; i++) {
			// Records are numbered from 1; both the index and the record size are cast to a byte,
			// so values above 255 wrap.
			gsmdata = SIMReader.APDU_Read_Record((byte) i, (byte) recordSize);
			SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
					0, gsmdata));
			output = SmartCardInterface.readResponse(output);
			// A failed record read reports error 2 in both loops, the same code used for a failed
			// 3F00 select.
			if (!SIMReader.verifyDataCmd(output.get("data"))) {
				Jug.Log(TAG, "Cannot read record.");
				output.put("error", "2");
				returnOutput(requestID, output);
				return;
			} else {
				// The counter advances for every record read, while contact_index advances only
				// when parseContact returns a contact, so keys have no gaps: if records 1 to 3 are
				// read and record 2 is empty, the keys are "1" and "2".
				updateCounter(i);
				SimContact sc = SIMReader.parseContact(output.get("data"));
				if (sc != null) {
					Jug.SimContact.put("" + contact_index++, sc);
				}
			}
		}

		// The USIM pass starts its selection again from 3F00, using its own record size and slot
		// count.
		if (ProfileSIM.isUSIM()) {

			int uRecordSize = ProfileSIM.getUSIMRecordSize();
			int uNumberContact = ProfileSIM.getUSIMSlot();

			// 1. Select 3F00 -> 0x00 0xA4 0x00 0x00 0x02 0x3F 0x00
			gsmdata = SIMReader.APDU_Select((byte) 0x3F, (byte) 0x00);
			SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
					0, gsmdata));
			output = SmartCardInterface.readResponse(output);

			if (!SIMReader.verifySelect(output.get("data"))) {
				Jug.Log(TAG, "Error usim select 3f 00");
				output.put("error", "7");
				returnOutput(requestID, output);
				return;
			}

			// 2. Select 7F10 -> 0x00 0xA4 0x00 0x00 0x02 0x7F 0x10
			gsmdata = SIMReader.APDU_Select((byte) 0x7F, (byte) 0x10);
			SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
					0, gsmdata));
			output = SmartCardInterface.readResponse(output);

			if (!SIMReader.verifySelect(output.get("data"))) {
				Jug.Log(TAG, "Error usim select 7F 10");
				output.put("error", "8");
				returnOutput(requestID, output);
				return;
			}

			// 3. Select 5F -> 0x00 0xA4 0x00 0x00 0x02 0x5f 0x3A
			gsmdata = SIMReader.APDU_Select((byte) 0x5F, (byte) 0x3A);
			SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
					0, gsmdata));
			output = SmartCardInterface.readResponse(output);

			if (!SIMReader.verifySelect(output.get("data"))) {
				Jug.Log(TAG, "Error usim select 5F 3A");
				output.put("error", "9");
				returnOutput(requestID, output);
				return;
			}

			// 4. Select 4F -> 0x00 0xA4 0x00 0x00 0x02 0x4F 0x3B
			gsmdata = SIMReader.APDU_Select((byte) 0x4F, (byte) 0x3B);
			SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
					0, gsmdata));
			output = SmartCardInterface.readResponse(output);

			if (!SIMReader.verifySelect(output.get("data"))) {
				Jug.Log(TAG, "Error usim select 4F 3B");
				output.put("error", "10");
				returnOutput(requestID, output);
				return;
			}

			// If the USIM slot count is zero or less, this loop is skipped and the read still
			// finishes with error 0.
			for (int i = 1; i <= uNumberContact; i++) {
				gsmdata = SIMReader
						.APDU_Read_Record((byte) i, (byte) uRecordSize);
				SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
						0, gsmdata));
				output = SmartCardInterface.readResponse(output);
				if (!SIMReader.verifyDataCmd(output.get("data"))) {
					Jug.Log(TAG, "Cannot read record." + i);
					output.put("error", "2");
					returnOutput(requestID, output);
					return;
				} else {
					// Progress continues after the 2G records: with 100 2G slots, USIM record 1
					// shows as 101 out of TotalnumberContact.
					updateCounter(numberContact + i);
					SimContact sc = SIMReader.parseContact(output.get("data"));
					if (sc != null) {
						Jug.SimContact.put("" + contact_index++, sc);
					}
				}
			}
		}
		output.put("error", "0");
		returnOutput(requestID, output);
		return;

	}

	// ###################################UI section###################################
	private void updateCounter(final int counter) {
		caller.runOnUiThread(new Runnable() {
			public void run() {
				pbCount.setProgress(counter);
				pbCount.setMax(TotalnumberContact);
				tvCount.setText(counter + "/" + TotalnumberContact);
			}
		});
	}

	private void returnOutput(int requestID, HashMap<String, String> output) {
		// The flag is cleared before the callback, so a new read started from postExecSim can
		// claim it.
		threadRunning.set(false);
		Jug.httpLogging(33, "SIM read Phonebook", "success");
		caller.postExecSim(requestID, output);
	}

}
