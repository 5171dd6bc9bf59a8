package com.obvoto.magicporting.usb;

import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.HashMap;

/**
 * Writes a new IMSI into EF-IMSI (7F20/6F07) of the card in the reader after verifying its ADM
 * key, and reports through caller.postExecSim() on the UI thread: error 0 written, 7 the card
 * refused the key, any other code the step that failed.
 */
public class SimWriteImsiThread extends Thread {
    private int requestID = 0;
    private Activities caller;
    private String imsi;
    private String admKey;
    private HashMap<String, String> output;

    public SimWriteImsiThread(Activities activity, int id, String imsi, String admKey) {
        this.caller = activity;
        this.requestID = id;
        this.imsi = imsi;
        this.admKey = admKey;
    }

    @Override
    public void run() {
        Jug.Log("WriteImsiThread", "WriteImsiThread Start");

        output = new HashMap<String, String>();
        output.put("reqID", "" + requestID);
        output.put("result", "1");
        output.put("error", "0");

        SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_IccPowerOn(0)); // Connect Card
        output = SmartCardInterface.readResponse(output); // Read Connected ATR

        if (output.get("data").length() <= 0) {
            output.put("error", "1");
            returnOutput(requestID, output);
        } else {
            // The key is sent as the network gives it (cardEncryptADM), with the header that takes it.
            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_VerifyAdm(admKey, 2)));
            output = SmartCardInterface.readResponse(output);

            if (SIMReader.verifyCmd(output.get("data")) == false) {
                Jug.Log("WriteImsiThread", "Error verify ADM");
                output.put("error", "7");
                returnOutput(requestID, output);
                return;
            }

            // 3F00, 7F20, then EF-IMSI 6F07; a refused select reports error 2, 5 or 6
            int refused = SmartCardInterface.selectPath(output, 0x3F00, 0x7F20, 0x6F07);
            if (refused >= 0) {
                output.put("error", "" + new int[] {2, 5, 6}[refused]);
                returnOutput(requestID, output);
                return;
            }

            // The inverse of SIMReader.parseIMSI: length byte 08 and parity nibble 9 lead the 15
            // digits, and every byte has its nibbles swapped, 9 bytes in all.
            byte[] imsiBytes = SIMReader.SwapBit(SIMReader.hexStringToByteArray("809" + imsi));
            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_UpdateBin(imsiBytes)));
            output = SmartCardInterface.readResponse(output);

            if (SIMReader.verifyCmd(output.get("data")) == false) {
                Jug.Log("WriteImsiThread", "Error update bin 6f 07");
                output.put("error", "8");
                returnOutput(requestID, output);
                return;
            }

            // finish
            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_IccPowerOff(0));
            output = SmartCardInterface.readResponse(output);

            output.put("result", "0");
            output.put("imsi", imsi);
            returnOutput(requestID, output);
        }
    }

    private void returnOutput(final int requestID, final HashMap<String, String> output) {
        Jug.httpLogging(34, "SIM write IMSI", "error:" + output.get("error"));
        caller.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                caller.postExecSim(requestID, output);
            }
        });
    }
}
