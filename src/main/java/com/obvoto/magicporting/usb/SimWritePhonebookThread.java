package com.obvoto.magicporting.usb;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Writes Jug.SimContact (keys "1", "2", … in order) into the new SIM: the 2G phonebook file
 * first and, on USIM cards, then the file under 5F3A, as far as the slots read by
 * SimReadHeaderPhonebookThread go. contactWrited counts the contacts written so far,
 * TotalnumberContact how many are to be written.
 */
public class SimWritePhonebookThread extends Thread {
	private final String TAG = "SimWritePhonebookThread";
	Activities caller;
	private int requestID = 0;
	HashMap<String, String> output;
	private ProgressBar pbCount;
	private TextView tvCount;

	private static boolean threadRunning = false;
	public static int contactWrited = 0;
	public static int TotalnumberContact = 0;

	public SimWritePhonebookThread(Activities activity, int id, ProgressBar pg, TextView tv) {
		caller = activity;
		requestID = id;
		pbCount = pg;
		tvCount = tv;
	}

	@Override
	public void run() {
		if (threadRunning) {
			Jug.Log(TAG, "SimWritePhonebookThread already running.");
			return;
		}

		Jug.Log(TAG, "SimWritePhonebookThread Start");
		threadRunning = true;

		output = new HashMap<String, String>();
		output.put("reqID", requestID + "");
		output.put("result", "1");
		output.put("error", "0");

		byte[] gsmdata;
		int contact_index = 1;
		contactWrited = 0;

		int recordSize = ProfileSIM.get2GRecordSize();
		int numberContact = ProfileSIM.get2GSlot();
		// Contacts beyond the new SIM's slots are left out (the user chose so in step 3).
		TotalnumberContact = Jug.SimContact == null ? 0 : Math.min(Jug.SimContact.size(), ProfileSIM.getAllSlot());

		if (recordSize <= 0 || numberContact <= 0) {
			output.put("error", "1");
			returnOutput(requestID, output);
			return;
		}

		// 1. Select 3F00 -> 0xA0 0xA4 0x00 0x00 0x02 0x3F 0x00
		gsmdata = SIMReader.APDU_Select((byte) 0x3F, (byte) 0x00);
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock((byte) 0,
				gsmdata));
		output = SmartCardInterface.readResponse(output);

		if (!SIMReader.verifySelect(output.get("data"))) {
			Jug.Log(TAG, "Error select 3f 00");
			output.put("error", "2");
			returnOutput(requestID, output);
			return;
		}

		// 2. Select 7F10 -> 0xA0 0xA4 0x00 0x00 0x02 0x7F 0x10
		gsmdata = SIMReader.APDU_Select((byte) 0x7F, (byte) 0x10);
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock((byte) 0,
				gsmdata));
		output = SmartCardInterface.readResponse(output);

		if (!SIMReader.verifySelect(output.get("data"))) {
			Jug.Log(TAG, "Error select 7F 10");
			output.put("error", "3");
			returnOutput(requestID, output);
			return;
		}

		// 3. Select 6F3A -> 0xA0 0xA4 0x00 0x00 0x02 0x6F 0x3A
		gsmdata = SIMReader.APDU_Select((byte) 0x6F, (byte) 0x3A);
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock((byte) 0,
				gsmdata));
		output = SmartCardInterface.readResponse(output);

		if (!SIMReader.verifySelect(output.get("data"))) {
			Jug.Log(TAG, "Error select 6F 3A");
			output.put("error", "4");
			returnOutput(requestID, output);
			return;
		}

		// 4. write the contacts record by record
		for (int i = 1; i <= numberContact && contact_index <= TotalnumberContact; i++) {
			if (!writeRecord(i, recordSize, Jug.SimContact.get("" + contact_index))) {
				Jug.Log(TAG, "Cannot update record." + i);
				output.put("error", "5");
				returnOutput(requestID, output);
				return;
			}
			contactWrited = contact_index++;
			updateCounter(contactWrited);
		}

		if (ProfileSIM.isUSIM() && contact_index <= TotalnumberContact) {

			int uRecordSize = ProfileSIM.getUSIMRecordSize();
			int uNumberContact = ProfileSIM.getUSIMSlot();

			// 1. Select 3F00 -> 0xA0 0xA4 0x00 0x00 0x02 0x3F 0x00
			gsmdata = SIMReader.APDU_Select((byte) 0x3F, (byte) 0x00);
			SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
					(byte) 0, gsmdata));
			output = SmartCardInterface.readResponse(output);

			if (!SIMReader.verifySelect(output.get("data"))) {
				Jug.Log(TAG, "Error usim select 3f 00");
				output.put("error", "7");
				returnOutput(requestID, output);
				return;
			}

			// 2. Select 7F10 -> 0xA0 0xA4 0x00 0x00 0x02 0x7F 0x10
			gsmdata = SIMReader.APDU_Select((byte) 0x7F, (byte) 0x10);
			SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
					(byte) 0, gsmdata));
			output = SmartCardInterface.readResponse(output);

			if (!SIMReader.verifySelect(output.get("data"))) {
				Jug.Log(TAG, "Error usim select 7F 10");
				output.put("error", "8");
				returnOutput(requestID, output);
				return;
			}

			// 3. Select 5F3A -> 0xA0 0xA4 0x00 0x00 0x02 0x5F 0x3A
			gsmdata = SIMReader.APDU_Select((byte) 0x5F, (byte) 0x3A);
			SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
					(byte) 0, gsmdata));
			output = SmartCardInterface.readResponse(output);

			if (!SIMReader.verifySelect(output.get("data"))) {
				Jug.Log(TAG, "Error usim select 5F 3A");
				output.put("error", "9");
				returnOutput(requestID, output);
				return;
			}

			// 4. Select 4F3B -> 0xA0 0xA4 0x00 0x00 0x02 0x4F 0x3B
			gsmdata = SIMReader.APDU_Select((byte) 0x4F, (byte) 0x3B);
			SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(
					(byte) 0, gsmdata));
			output = SmartCardInterface.readResponse(output);

			if (!SIMReader.verifySelect(output.get("data"))) {
				Jug.Log(TAG, "Error usim select 4F 3B");
				output.put("error", "10");
				returnOutput(requestID, output);
				return;
			}

			for (int i = 1; i <= uNumberContact && contact_index <= TotalnumberContact; i++) {
				if (!writeRecord(i, uRecordSize, Jug.SimContact.get("" + contact_index))) {
					Jug.Log(TAG, "Cannot update usim record." + i);
					output.put("error", "5");
					returnOutput(requestID, output);
					return;
				}
				contactWrited = contact_index++;
				updateCounter(contactWrited);
			}
		}
		output.put("error", "0");
		returnOutput(requestID, output);
	}

	/**
	 * Updates record index of the selected file with the contact; a name longer than this card's
	 * name field is cut so it does not run into the number block.
	 */
	private boolean writeRecord(int index, int recordSize, SimContact sc) {
		SimContact fit = sc;
		if (sc.nameRaw.length > recordSize - 14) {
			fit = new SimContact();
			fit.numberRaw = sc.numberRaw;
			fit.nameRaw = Arrays.copyOf(sc.nameRaw, Math.max(recordSize - 14, 0));
		}
		byte[] gsmdata = SIMReader.APDU_Update_Record((byte) index, (byte) recordSize,
				SIMReader.parseWriteContact(fit, recordSize));
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock((byte) 0, gsmdata));
		output = SmartCardInterface.readResponse(output);
		return SIMReader.verifyCmd(output.get("data"));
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
		threadRunning = false;
		Jug.httpLogging(34, "SIM write Phonebook", contactWrited + "/" + TotalnumberContact);
		caller.postExecSim(requestID, output);
	}

}
