/*
 * Reads an identity card through the smart-card reader on a background thread and hands the fields
 * to the caller as a string map. run powers the card, selects the card applet and then fetches
 * three fixed blocks: personal data, issue data and address. It gets each block with getIdData,
 * decodes it as TIS620 text and cuts fields at fixed character offsets; the photo area is fetched
 * only when loadPhoto is set. Every exit after the running check goes through returnOutput, which
 * clears the static flag and posts the map through caller.postExecSim. A second thread started
 * while one is running returns without posting anything.
 */
package com.obvoto.magicporting.usb;

import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.HashMap;

public class SimReadIdCardThread extends Thread {
	private final String TAG = "SimReadIdCardThread";
	Activities caller;
	int requestID = 1;
	HashMap<String, String> output;
	private boolean loadPhoto;

	/**
	 * Static, so it is shared by all instances; run sets it and only returnOutput clears it.
	 */
	private static boolean threadRunning = false;

	public SimReadIdCardThread(Activities act, int requestId, boolean photo) {
		caller = act;
		requestID = requestId;
		loadPhoto = photo;
	}

	@Override
	public void run() {
		if (threadRunning) {
			Jug.Log(TAG, "SimReadIdCardThread already running.");
			return;
		}
		threadRunning = true;

		Jug.Log(TAG, "SimReadIdCardThread Start");

		// Every reported key is preset to an empty string so the caller sees the same keys even
		// when a later step fails; "result" stays "1" on every path, and "error" carries the step
		// that failed.
		output = new HashMap<String, String>();

		output.put("reqID", requestID + "");
		output.put("result", "1");
		output.put("error", "0");
		output.put("idnumber", "");
		output.put("name_th", "");
		output.put("name_en", "");
		output.put("birthday", "");
		output.put("sex", "");
		output.put("request_id", "");
		output.put("issue_place", "");
		output.put("issue_person", "");
		output.put("issue_date", "");
		output.put("expired_date", "");
		output.put("card_type", "");
		output.put("address", "");
		output.put("photo_id", "");

		byte[] gsmdata;
		HashMap<String, String> output_temp;

		// Set Power
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_IccPowerOn(0));
		// A zero-length "data" after power-on means the reader got no answer, reported as error 1
		// before any other command is sent.
		output = SmartCardInterface.readResponse(output);
		if (output.get("data").length() <= 0) {
			output.put("error", "1");
			returnOutput(requestID, output);
			return;
		}

		// Select Applet 0xA0 0x00 0x00 0x00 0x54 0x48 0x00 0x01
		gsmdata = SIMReader.APDU_Select_Applet("A000000054480001");
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
				gsmdata));
		output = SmartCardInterface.readResponse(output);

		if (!SIMReader.verifyAppletIdCard(output.get("data"))) {
			Jug.Log(TAG, "Cannot select Applet.");
			output.put("error", "2");
			returnOutput(requestID, output);
			return;
		}

		// ส่ง 00 c0 00 00 0a
		gsmdata = SIMReader.getResponseApplet((byte) 0xa);
		// The pending reply must pass verifyDataCmd before any block read is attempted.
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
				gsmdata));
		output = SmartCardInterface.readResponse(output);

		if (!SIMReader.verifyDataCmd(output.get("data"))) {
			Jug.Log(TAG, "Cannot get response.");
			output.put("error", "3");
			returnOutput(requestID, output);
			return;
		}

		// Get Data
		// Data(1)
		output_temp = new HashMap<String, String>();
		// Block 1 is 226 bytes at offset 0. getIdData returns hex, and TIS620 is a single-byte
		// charset, so the decoded string has one character per byte and the offsets below are byte
		// offsets within the block.
		String data_1 = getIdData(output_temp, 0, 226);
		String data_11 = null;
		try {
			data_11 = new String(SIMReader.hexStringToByteArray(data_1), "TIS620");
		} catch (Exception e) {
			Jug.Log(TAG, "Decode Data 1 Error");
			output.put("error", "7");
			returnOutput(requestID, output);
			return;
		}
		output.put("data_1", data_11);
		// This tests the "data" that getIdData left in output_temp, after data_1 has already been
		// stored in output.
		if (output_temp.get("data").isEmpty()) {
			output.put("error", "4");
			returnOutput(requestID, output);
			return;
		} else {
			// Version
			String version = "";
			// Each field is taken only if the decoded block is long enough to hold it, so a short
			// block yields empty strings instead of an index exception; a 100-character block
			// gives version and idnumber but no names, birthday or sex.
			if (data_11.length() >= 4) {
				version = data_11.substring(0, 4).trim();
			}
			// idnumber
			String idnumber = "";
			if (data_11.length() >= 17) {
				idnumber = data_11.substring(4, 17).trim();
			}
			// Name
			String name_th = "";
			if (data_11.length() >= 117) {
				// Names are kept twice: parsed, with '#' separators turned into single spaces, and
				// raw, with the separators kept.
				name_th = parseHash(data_11.substring(17, 117)).trim();
			}
			String name_en = "";
			if (data_11.length() >= 217) {
				name_en = parseHash(data_11.substring(117, 217)).trim();
			}
			// birthday
			String birthday = "";
			if (data_11.length() >= 225) {
				birthday = data_11.substring(217, 225).trim();
			}
			// Sex
			String sex = "";
			if (data_11.length() >= 226) {
				sex = parseSex(data_11.substring(225, 226)).trim();
			}

			String name_th_raw = "";
			if (data_11.length() >= 117) {
				name_th_raw = data_11.substring(17, 117).trim();
			}
			String name_en_raw = "";
			if (data_11.length() >= 217) {
				name_en_raw = data_11.substring(117, 217).trim();
			}

			output.put("version", version);
			output.put("idnumber", idnumber);
			output.put("name_th", name_th);
			output.put("name_en", name_en);
			output.put("name_th_raw", name_th_raw);
			output.put("name_en_raw", name_en_raw);

			output.put("birthday", birthday);
			output.put("sex", sex);
		}

		// Data(2)
		String data_2 = getIdData(output_temp, 226, 151);
		String data_21 = null;
		try {
			data_21 = new String(SIMReader.hexStringToByteArray(data_2), "TIS620");
		} catch (Exception e) {
			Jug.Log(TAG, "Decode Data 2 Error");
			output.put("error", "8");
			returnOutput(requestID, output);
			return;
		}
		output.put("data_2", data_21);
		if (output_temp.get("data").isEmpty()) {
			output.put("error", "5");
			returnOutput(requestID, output);
			return;
		} else {
			// Request id
			String request_id = "";
			if (data_21.length() >= 20) {
				request_id = data_21.substring(0, 20).trim();
			}
			// Issue Place
			String issue_place = "";
			if (data_21.length() >= 120) {
				issue_place = data_21.substring(20, 120).trim();
			}
			// Issue Person
			String issue_person = "";
			if (data_21.length() >= 133) {
				issue_person = data_21.substring(120, 133).trim();
			}
			// Issue Date
			String issue_date = "";
			if (data_21.length() >= 141) {
				issue_date = data_21.substring(133, 141).trim();
			}
			// Expired Date
			String expired_date = "";
			if (data_21.length() >= 149) {
				expired_date = data_21.substring(141, 149).trim();
			}
			// Card type
			String card_type = "";
			if (data_21.length() >= 151) {
				card_type = data_21.substring(149, 151).trim();
			}

			output.put("request_id", request_id);
			output.put("issue_place", issue_place);
			output.put("issue_person", issue_person);
			output.put("issue_date", issue_date);
			output.put("expired_date", expired_date);
			output.put("card_type", card_type);
		}

		// Data address
		String data_addr = getIdData(output_temp, 5497, 174);
		String data_addr1 = null;
		try {
			data_addr1 = new String(SIMReader.hexStringToByteArray(data_addr), "TIS620");
		} catch (Exception e) {
			Jug.Log(TAG, "Decode Data Address Error");
			output.put("error", "9");
			returnOutput(requestID, output);
			return;
		}
		output.put("data_addr", data_addr1);
		if (output_temp.get("data").isEmpty()) {
			output.put("error", "6");
			returnOutput(requestID, output);
			return;
		} else {
			// Address
			String address = "";
			if (data_addr1.length() >= 160) {
				// parseHash already trims its result, while address_raw keeps all 160 characters,
				// padding included.
				address = parseHash(data_addr1.substring(0, 160));
			}
			String address_raw = "";
			if (data_addr1.length() >= 160) {
				address_raw = data_addr1.substring(0, 160);
			}
			// photo_id
			String photo_id = "";
			if (data_addr1.length() >= 174) {
				photo_id = data_addr1.substring(160, 174).trim();
			}

			output.put("address", address);
			output.put("address_raw", address_raw);
			output.put("photo_id", photo_id);
			// This is reached only when all three blocks decoded and were non-empty; an interrupt
			// during the photo loop can still set error 10 afterwards.
			output.put("error", "0");
		}

		if (loadPhoto) {
			String photo_raw = "";
			// Reads the photo area in 240-byte chunks starting at 377 for every i below 5497,
			// which is 22 requests with the last at 5417; a chunk whose read fails adds an empty
			// string.
			for (int i = 377; i < 5497; i = i + 240) {
				// Thread.interrupted clears the interrupt flag as it checks it; on interrupt the
				// chunks already read are still parsed below.
				if (Thread.interrupted()) {
					output.put("error", "10");
					break;
				}
				String photo_raw_s = getIdData(output_temp, i, 240);
				photo_raw = photo_raw + photo_raw_s;

				Jug.Log("photo_id", "i:" + i + " photo_raw:" + photo_raw_s);
			}

			// First two bytes of the photo block hold its size
			int size0 = photo_raw.length() >= 4 ? SIMReader.hexStringToInt(photo_raw.substring(0, 2)) : 0;
			int size1 = photo_raw.length() >= 4 ? SIMReader.hexStringToInt(photo_raw.substring(2, 4)) : 0;
			// The first byte is the high byte: size bytes 0x1A and 0x2B give 26 * 256 + 43 = 6699.
			int photo_size = size0 * 256 + size1;

			// photo is stored only when enough hex was read: it takes photo_size * 2 hex
			// characters after the 4-character size prefix, so 6699 bytes needs 13402 characters
			// in total.
			if (photo_raw.length() >= photo_size * 2 + 4) {
				output.put("photo", photo_raw.substring(4, photo_size * 2 + 4));
			}
		}

		returnOutput(requestID, output);
	}

	/**
	 * Sends a read for lenght bytes at offset and needs a reply starting with "61" before it sends
	 * the get-response. That reply must end in "9000", and the hex before that status is returned.
	 * On any failure it returns an empty string and sets "error" 1 or 2 in the map readResponse
	 * returned. lenght is cast to a single byte, so values above 255 wrap; every call here uses at
	 * most 240.
	 */
	public String getIdData(HashMap<String, String> output, int offset,
			int lenght) {

		String data = "";

		output.put("data", "");
		byte[] gsmdata_sub = SIMReader.APDU_GET_OFFSET(offset, lenght);
		byte[] gsmdata = SIMReader.Out_PC_to_RDR_XferBlock(0, gsmdata_sub);
		SmartCardInterface.sendData(gsmdata);
		HashMap<String, String> output_temp = SmartCardInterface
				.readResponse(output);

		if (output_temp.get("data").isEmpty()
				|| !output_temp.get("data").substring(0, 2).contentEquals("61")) {
			output_temp.put("error", "1");
			return data;
		}

		gsmdata = SIMReader.getResponseApplet((byte) (lenght & 0xFF));
		SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
				gsmdata));
		output_temp = SmartCardInterface.readResponse(output_temp);

		int len_data = output_temp.get("data").length();
		// Fewer than four hex characters cannot hold the status word, so an empty string is
		// returned.
		if (len_data < 4) {
			return data;
		}
		output_temp.put("data_s",
				output_temp.get("data").substring(len_data - 4, len_data));

		if (output_temp.get("data").isEmpty()
				|| !output_temp.get("data").substring(len_data - 4, len_data)
						.contentEquals("9000")) {
			output_temp.put("error", "2");
			return data;
		}

		// Strip the trailing status word
		data = output_temp.get("data").substring(0, len_data - 4);

		return data;
	}

	/**
	 * Splits on '#', drops empty pieces and joins the rest with single spaces: "Mr.#John##Doe"
	 * gives "Mr. John Doe".
	 */
	public String parseHash(String val) {
		String output = "";
		String temp[] = val.split("#");
		for (int i = 0; i < temp.length; i++) {
			if (!temp[i].isEmpty()) {
				output += temp[i] + " ";
			}
		}
		return output.trim();
	}

	public String parseSex(String val) {

		// Any code other than "1", including an empty one, is reported as Female.
		return val.contentEquals("1") ? "Male" : "Female";
	}

	private void returnOutput(int requestID, HashMap<String, String> output) {
		// The flag is cleared before the callback, so a new read started from postExecSim is not
		// rejected.
		threadRunning = false;
		Jug.httpLogging(35, "SIM Id Card", output);
		caller.postExecSim(requestID, output);
	}

}
