/*
 * Reads the size details of a file on the SIM on a background thread and stores them in
 * ProfileSIM. It does this once for the path 3F00/7F10/6F3A and, when ProfileSIM already marks the
 * card as USIM, again for 3F00/7F10/5F3A/4F3B. It powers the card on and verifies the stored PIN
 * if it is 4 characters. For each path it selects each level, asks for the file's details with a
 * get-response built from the select reply, and parses a file size and a record size from them.
 * Each reply comes back into one shared map whose "data" entry the next check reads. Except for a
 * start while another run holds the lock, each outcome is reported through returnOutput to the
 * caller's postExecSim with an error code.
 */
package com.obvoto.magicporting.usb;

import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SimReadHeaderPhonebookThread extends Thread {
    /**
     * A lock of its own, separate from SimGetICCIDThread's, so a run here is not held back by a
     * running ICCID thread; a second start here only logs and ends without a callback.
     */
    private static final AtomicBoolean threadRunning = new AtomicBoolean(false);
    /**
     * The default is overwritten by the constructor; the value is sent back as reqID and passed to
     * postExecSim.
     */
    int requestID = 2;
    Activities caller;
    HashMap<String, String> output;
    private final String TAG = "SimReadHeaderPhonebookThread";

    public SimReadHeaderPhonebookThread(Activities activity, int requestID) {
        this.caller = activity;
        this.requestID = requestID;
    }

    @Override
    public void run() {
        if (!threadRunning.compareAndSet(false, true)) {
            Jug.Log(TAG, "GetICCIDThread already running.");
        } else {
            Jug.Log(TAG, "SimReadHeaderPhonebookThread Start");

            // result is put at 1 and never changed in this class, so success is told by error 0.
            // The four size keys start at 0 and stay 0 for a path not read.
            output = new HashMap<String, String>();
            output.put("reqID", "" + requestID);
            output.put("result", "1");
            output.put("error", "0");
            output.put("fileSize", "0");
            output.put("recordSize", "0");
            output.put("uFileSize", "0");
            output.put("uRecordSize", "0");

            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_IccPowerOn(0)); // Connect Card
            output = SmartCardInterface.readResponse(output); // Read Connected ATR

            // Empty ATR: error 1, and nothing else is sent to the card.
            if (output.get("data").length() <= 0) {
                output.put("error", "1");
                returnOutput(requestID, output);
            } else {
                // ************  Ask Pin  *************
                if (ProfileSIM.getPin().length() == 4) {
                    // Verify PIN
                    SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_Verify_Pin(ProfileSIM.getPin())));
                    // A failed verify ends the run with error -1 and no prompt. With no
                    // 4-character PIN stored, the verify is skipped entirely.
                    output = SmartCardInterface.readResponse(output);

                    Jug.Log("GetICCIDThread", "3");
                    if (SIMReader.verifyCmd(output.get("data")) == false) {
                        Jug.Log("GetICCIDThread", "Error verify pin");
                        output.put("error", "-1");

                        returnOutput(requestID, output);
                        return;
                    }
                }

                SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader
                        .APDU_Select((byte) 0x3F, (byte) 0x00))); // Select 3F00

                output = SmartCardInterface.readResponse(output);

                if (SIMReader.verifySelect(output.get("data")) == false) {
                    Jug.Log(TAG, "Error select 3f 00");
                    output.put("error", "2");
                    returnOutput(requestID, output);
                } else {
                    SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
                            SIMReader.APDU_Select((byte) 0x7F, (byte) 0x10))); // Select 7F10 Directory

                    output = SmartCardInterface.readResponse(output);

                    if (SIMReader.verifySelect(output.get("data")) == false) {
                        Jug.Log(TAG, "Error select 7F 10");
                        output.put("error", "3");
                        returnOutput(requestID, output);
                    } else {
                        SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
                                SIMReader.APDU_Select((byte) 0x6F, (byte) 0x3A))); // Select 6F3A File

                        output = SmartCardInterface.readResponse(output);

                        if (SIMReader.verifySelect(output.get("data")) == false) {
                            Jug.Log(TAG, "Error select 6F 3A");
                            output.put("error", "4");
                            returnOutput(requestID, output);
                        } else {
                            // getSelectResult extracts from the select reply what APDU_getResponse
                            // needs to fetch the file's details.
                            String dataResponse = SIMReader.getSelectResult(output.get("data"));
                            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader
                                    .APDU_getResponse(dataResponse)));

                            output = SmartCardInterface.readResponse(output);
                            if (SIMReader.verifyDataCmd(output.get("data")) == false) {
                                Jug.Log(TAG, "Cannot get response.");
                                output.put("error", "5");
                                returnOutput(requestID, output);
                            } else {
                                // 2G sim
                                int fileSize = SIMReader.getPhonebookFileSize(output.get("data"));
                                // Both sizes are parsed from the same get-response reply.
                                int recordSize = SIMReader.getRecordSize(output.get("data"));

                                // Both must be positive; a zero or negative size ends with error 6
                                // before anything is stored in ProfileSIM.
                                if (fileSize <= 0 || recordSize <= 0) {
                                    Jug.Log(TAG, "Cannot get fileSize:" + fileSize + " or recordSize:" + recordSize);
                                    output.put("error", "6");
                                    returnOutput(requestID, output);
                                    return;
                                } else {
                                    Jug.Log(TAG, "success 2G sim fileSize:" + fileSize + " or recordSize:" + recordSize);
                                    // Stored before the USIM branch, so a later USIM failure still
                                    // leaves these sizes in ProfileSIM and in the output map.
                                    ProfileSIM.setPhonebook2G(fileSize, recordSize);
                                    output.put("fileSize", fileSize + "");
                                    output.put("recordSize", recordSize + "");
                                }

                                // Check if USIM type
                                if(ProfileSIM.isUSIM()) {
                                    // Taken only when ProfileSIM.isUSIM is set. SimGetICCIDThread
                                    // sets it after selecting the USIM applet, so that thread must
                                    // run first for this branch to be taken.
                                    SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_Select((byte) 0x3F, (byte) 0x00)));
                                    output = SmartCardInterface.readResponse(output);
                                    if (SIMReader.verifySelect(output.get("data")) == false) {
                                        Jug.Log(TAG, "Error usim select 3f 00");
                                        output.put("error", "7");
                                        returnOutput(requestID, output);
                                        return;
                                    }

                                    // Select 7F 10 Directory
                                    SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_Select((byte) 0x7F, (byte) 0x10)));
                                    output = SmartCardInterface.readResponse(output);
                                    if (SIMReader.verifySelect(output.get("data")) == false) {
                                        Jug.Log(TAG, "Error usim select 7F 10");
                                        output.put("error", "8");
                                        returnOutput(requestID, output);
                                        return;
                                    }

                                    // Select 5F 3A Directory
                                    SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_Select((byte) 0x5F, (byte) 0x3A)));
                                    output = SmartCardInterface.readResponse(output);
                                    if (SIMReader.verifySelect(output.get("data")) == false) {
                                        Jug.Log(TAG, "Error usim select 5F 3A");
                                        output.put("error", "9");
                                        returnOutput(requestID, output);
                                        return;
                                    }

                                    // Select 4F 3B File
                                    SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_Select((byte) 0x4F, (byte) 0x3B)));
                                    output = SmartCardInterface.readResponse(output);
                                    if (SIMReader.verifySelect(output.get("data")) == false) {
                                        Jug.Log(TAG, "Error usim select 4F 3B");
                                        output.put("error", "10");
                                        returnOutput(requestID, output);
                                        return;
                                    }

                                    // dataResponse is reused for the second path. Each failure
                                    // from here returns with its own code, 7 to 12.
                                    dataResponse = SIMReader.getSelectResult(output.get("data"));
                                    SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_getResponse(dataResponse)));
                                    output = SmartCardInterface.readResponse(output);
                                    if (SIMReader.verifyDataCmd(output.get("data")) == false) {
                                        Jug.Log(TAG, "Cannot usim get response.");
                                        output.put("error", "11");
                                        returnOutput(requestID, output);
                                        return;
                                    }

                                    // Parsed with the same helpers as the first path, under the
                                    // same positive-size rule.
                                    int uFileSize = SIMReader.getPhonebookFileSize(output.get("data"));
                                    int uRecordSize = SIMReader.getRecordSize(output.get("data"));
                                    if (uFileSize <= 0 || uRecordSize <= 0) {
                                        Jug.Log(TAG, "Cannot get usim fileSize:" + uFileSize + " or recordSize:" + uRecordSize);
                                        output.put("error", "12");
                                        returnOutput(requestID, output);
                                        return;
                                    } else {
                                        Jug.Log(TAG, "success usim fileSize:" + uFileSize + " or recordSize:" + uRecordSize);
                                        ProfileSIM.setPhonebookUSIM(uFileSize, uRecordSize);
                                        output.put("uFileSize", uFileSize + "");
                                        output.put("uRecordSize", uRecordSize + "");
                                    }
                                }

                                // Reached after the first path alone for a non-USIM card, or after
                                // both paths.
                                output.put("error", "0");
                                returnOutput(requestID, output);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Frees the lock before the log call and the callback, so a new run started from postExecSim
     * is not turned away.
     */
    private void returnOutput(int requestID, HashMap<String, String> output) {
        threadRunning.set(false);
        Jug.httpLogging(32, "SIM Header Phonebook", mapData());
        caller.postExecSim(requestID, output);
    }

    /**
     * Public snapshot of the sizes and slot values ProfileSIM holds; after a failed run these may
     * still be from an earlier one.
     */
    public static Map<String, String> mapData() {
        Map<String, String> mapDevice = new HashMap<String, String>();

        mapDevice.put("iccid", ProfileSIM.getSimSerial());
        mapDevice.put("get2GFileSize", ProfileSIM.get2GFileSize()+"");
        mapDevice.put("get2GRecordSize", ProfileSIM.get2GRecordSize()+"");
        mapDevice.put("getUSIMFileSize", ProfileSIM.getUSIMFileSize()+"");
        mapDevice.put("getUSIMRecordSize", ProfileSIM.getUSIMRecordSize()+"");
        mapDevice.put("get2GSlot", ProfileSIM.get2GSlot()+"");
        mapDevice.put("getUSIMSlot", ProfileSIM.getUSIMSlot()+"");
        mapDevice.put("getAllSlot", ProfileSIM.getAllSlot()+"");
        return mapDevice;
    }
}
