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

		contactWrited = 0;

		int recordSize = ProfileSIM.get2GRecordSize();
		int numberContact = ProfileSIM.get2GSlot();
		// Contacts beyond the new SIM's slots are left out (the user chose so on the third phonebook screen).
		TotalnumberContact = Jug.SimContact == null ? 0 : Math.min(Jug.SimContact.size(), ProfileSIM.getAllSlot());

		if (recordSize <= 0 || numberContact <= 0) {
			output.put("error", "1");
			returnOutput(requestID, output);
			return;
		}

		// the 2G phonebook 3F00/7F10/6F3A, then on a USIM the one under 3F00/7F10/5F3A/4F3B
		if (!selectPath(2, 0x3F00, 0x7F10, 0x6F3A) || !writeRecords(numberContact, recordSize)) {
			return;
		}
		if (ProfileSIM.isUSIM() && contactWrited < TotalnumberContact) {
			if (!selectPath(7, 0x3F00, 0x7F10, 0x5F3A, 0x4F3B)
					|| !writeRecords(ProfileSIM.getUSIMSlot(), ProfileSIM.getUSIMRecordSize())) {
				return;
			}
		}
		output.put("error", "0");
		returnOutput(requestID, output);
	}

	/** Selects each file in turn; a refused select reports error firstError plus its place in the path. */
	private boolean selectPath(int firstError, int... files) {
		int refused = SmartCardInterface.selectPath(output, files);
		if (refused >= 0) {
			output.put("error", "" + (firstError + refused));
			returnOutput(requestID, output);
		}
		return refused < 0;
	}

	/** Writes the next contacts into the selected file's slots; a refused update reports error 5. */
	private boolean writeRecords(int slots, int recordSize) {
		for (int i = 1; i <= slots && contactWrited < TotalnumberContact; i++) {
			if (!writeRecord(i, recordSize, Jug.SimContact.get("" + (contactWrited + 1)))) {
				Jug.Log(TAG, "Cannot update record." + i);
				output.put("error", "5");
				returnOutput(requestID, output);
				return false;
			}
			updateCounter(++contactWrited);
		}
		return true;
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
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, gsmdata));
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
		final int id = requestID;
		final HashMap<String, String> result = output;
		caller.runOnUiThread(new Runnable() {
			public void run() {
				caller.postExecSim(id, result);
			}
		});
	}

}
