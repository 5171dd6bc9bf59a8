/*
 * Talks to a SIM card through a card reader on a background thread. It powers the card on and
 * walks a fixed chain of select and read commands to get the ICCID and IMSI. It then probes
 * whether the card answers as a USIM by reading an application identifier from a record and
 * selecting that applet. Each command is built by SIMReader and sent with
 * SmartCardInterface.sendData, and each reply is read back into one shared result map whose "data"
 * entry the next check inspects. Found values are stored in ProfileSIM, and most exits end in
 * returnOutput, which powers the card off, frees the run lock, logs and calls the caller's
 * postExecSim. When a read answers 9804 and the PIN verify fails, the run stops and pinRequest
 * prompts the user; a 4-digit entry restarts the whole sequence in a new thread.
 */
package com.obvoto.magicporting.usb;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SimGetICCIDThread extends Thread {
    /**
     * Shared by every instance, so only one run body at a time gets past the compareAndSet in run.
     * A run started while another holds it just logs and ends without calling postExecSim. It is
     * released in returnOutput and just before pinRequest.
     */
    private static final AtomicBoolean threadRunning = new AtomicBoolean(false);
    /**
     * Set right after power-on and cleared before any power-off, so powerOffCard sends the
     * power-off command at most once per run.
     */
    private boolean cardOn = false;
    /**
     * Static, yet reset to true by every constructor, including the retry thread built in the PIN
     * dialog. A second prompt after a retry is therefore held back only by ProfileSIM.isAskPIN.
     */
    private static boolean firstTimeRequestPIN = true;
    private int requestID = 0;
    private Activities caller;
    private AlertDialog.Builder alert = null;
    /**
     * Read once from ProfileSIM at run start; only a value of exactly 4 characters is ever sent
     * for PIN verification.
     */
    private String SIM_PIN;
    /**
     * Map handed to the caller. It holds reqID, result, error and pin, plus iccid and imsi when
     * they were read, and the "data" entry that each readResponse call supplies for the checks.
     */
    private HashMap<String, String> output;

    /**
     * requestID is echoed back as reqID and as the first argument to postExecSim.
     */
    public SimGetICCIDThread(Activities activity, int requestID) {
        this.caller = activity;
        this.requestID = requestID;
        SimGetICCIDThread.firstTimeRequestPIN = true;
    }

    @Override
    public void run() {

        if (!threadRunning.compareAndSet(false, true)) {
            Jug.Log("GetICCIDThread", "GetICCIDThread already running.");
        } else {
            Jug.Log("GetICCIDThread", "GetICCIDThread Start");

            SIM_PIN = ProfileSIM.getPin();

            // result starts at 1 and is set to 0 only when the USIM applet select succeeds. error
            // names the failing step, 1 to 9, or 0.
            output = new HashMap<String, String>();
            output.put("reqID", "" + requestID);
            output.put("result", "1");
            output.put("error", "0");
            output.put("pin", SIM_PIN);


            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_IccPowerOn(0)); // Connect Card
            cardOn = true;
            // The map is handed to readResponse and replaced by what it returns, so each check
            // below reads the reply to the command just sent.
            output = SmartCardInterface.readResponse(output); // Read Connected ATR

            // An empty ATR means no card answered: error 1, and no select is attempted.
            if (output.get("data").length() <= 0) {
                output.put("error", "1");
                returnOutput(requestID, output);
            } else {
                SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader
                        .APDU_Select((byte) 0x3F, (byte) 0x00))); // Select 3F00

                output = SmartCardInterface.readResponse(output);

                if (SIMReader.verifySelect(output.get("data")) == false) {
                    Jug.Log("GetICCIDThread", "Error select 3f 00");
                    output.put("error", "2");
                    returnOutput(requestID, output);
                } else {

                    SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
                            SIMReader.APDU_Select((byte) 0x2F, (byte) 0xE2))); // Select 2FE2 File, EF-ICCID

                    output = SmartCardInterface.readResponse(output);

                    if (SIMReader.verifySelect(output.get("data")) == false) {
                        Jug.Log("GetICCIDThread", "Error select 2f e2");
                        output.put("error", "3");
                        returnOutput(requestID, output);
                    } else {

                        SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_ReadBin(0x0A)));  // 10 bytes, Read Binary
                        output = SmartCardInterface.readResponse(output);

                        if (SIMReader.verifyDataCmd(output.get("data")) == false) {
                            Jug.Log("GetICCIDThread", "Error read bin 0a");
                            output.put("error", "4");
                            returnOutput(requestID, output);
                        } else {
                            // The ICCID is parsed and stored only when the read returned data.
                            // With an empty reply the map gets no iccid key and the stored serial
                            // is left as it was.
                            if (!output.get("data").isEmpty()) {
                                String ICCID = SIMReader.parseICCID(output.get("data"));
                                output.put("iccid", ICCID);
                                ProfileSIM.setSimSerial(ICCID);
                            }

                            // Select 7F 20 Directory
                            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
                                    SIMReader.APDU_Select((byte) 0x7F, (byte) 0x20)));
                            output = SmartCardInterface.readResponse(output);

                            if (SIMReader.verifySelect(output.get("data")) == false) {
                                Jug.Log("GetICCIDThread", "Error select 7f 20");
                                output.put("error", "5");
                                returnOutput(requestID, output);
                            } else {

                                // Select 6F 07 File
                                SmartCardInterface
                                        .sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader
                                                .APDU_Select((byte) 0x6F, (byte) 0x07)));
                                output = SmartCardInterface.readResponse(output);

                                if (SIMReader.verifySelect(output.get("data")) == false) {
                                    Jug.Log("GetICCIDThread", "Error select 6f 07");
                                    output.put("error", "6");
                                    returnOutput(requestID, output);
                                } else {

                                    // 9 bytes of IMSI, Read Binary
                                    SmartCardInterface.sendData(
                                            SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_ReadBin(9)));
                                    output = SmartCardInterface.readResponse(output);
                                    // A reply starting with 9804 routes into PIN handling; the
                                    // length test keeps substring from throwing on a reply shorter
                                    // than 4 characters.
                                    if (output.get("data").length() >= 4 && output.get("data").substring(0, 4).contentEquals("9804")) {
                                        Jug.Log("GetICCIDThread", "1 "+output.get("data").substring(0, 4));
                                        // With no 4-character PIN stored, no verify command is
                                        // sent, and the check below runs on the 9804 read reply
                                        // itself.
                                        if (SIM_PIN.length() == 4) {
                                            // Verify PIN
                                            Jug.Log("GetICCIDThread", "2");
                                            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_Verify_Pin(SIM_PIN)));
                                            output = SmartCardInterface.readResponse(output);
                                        }
                                        Jug.Log("GetICCIDThread", "3");
                                        if (SIMReader.verifyCmd(output.get("data")) == false) {
                                            Jug.Log("GetICCIDThread", "Error verify pin");
                                            // The card is powered off and the lock freed before
                                            // prompting, because an entered PIN starts a new
                                            // thread that must win the compareAndSet and power the
                                            // card on again from the start.
                                            powerOffCard();
                                            threadRunning.set(false);
                                            pinRequest();
                                            return;
                                        }

                                        // IMSI Again
                                        SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_ReadBin(9)));
                                        // After a successful verify the read is repeated so the
                                        // check below sees the new reply. Without a 9804 reply,
                                        // the first read is what gets checked.
                                        output = SmartCardInterface.readResponse(output);
                                    }
                                    if (SIMReader.verifyDataCmd(output.get("data")) == false) {
                                        Jug.Log("GetICCIDThread", "Error read bin 09");
                                        output.put("error", "8");
                                        returnOutput(requestID, output);
                                    } else {
                                        if (!output.get("data").isEmpty()) {
                                            String imsi = SIMReader.parseIMSI(output.get("data"));
                                            output.put("imsi", imsi);
                                            ProfileSIM.setImsi(imsi);
                                        }

                                        // Check if USIM type
                                        SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
                                                SIMReader.APDU_Select((byte) 0x3F, (byte) 0x00)));
                                        output = SmartCardInterface.readResponse(output);

                                        if (SIMReader.verifySelect(output.get("data")) == false) {
                                            Jug.Log("GetICCIDThread", "Error select 3f 00");
                                            output.put("error", "9");
                                            returnOutput(requestID, output);
                                        } else {
                                            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0,
                                                    SIMReader.APDU_Select((byte) 0x2F, (byte) 0x00)));
                                            output = SmartCardInterface.readResponse(output);
                                            // From here every failure marks the card as not USIM
                                            // but still reports error 0 with result left at 1.
                                            // Callers thus get the ICCID and IMSI without a USIM
                                            // result.
                                            if (SIMReader.verifySelect(output.get("data")) == false) {
                                                Jug.Log("GetICCIDThread", "Cannot select 2f 00. It's not USIM");
                                                ProfileSIM.setUSIM(false);

                                                output.put("error", "0");
                                                returnOutput(requestID, output);
                                            } else {
                                                // getSelectResult reduces the select reply to what
                                                // APDU_getResponse needs to fetch the file's
                                                // details.
                                                String dataResponse = SIMReader.getSelectResult(output.get("data"));
                                                SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_getResponse(dataResponse)));
                                                output = SmartCardInterface.readResponse(output);
                                                if (SIMReader.verifyDataCmd(output.get("data")) == false) {
                                                    Jug.Log("GetICCIDThread", "Cannot get response. It's not USIM");
                                                    ProfileSIM.setUSIM(false);

                                                    output.put("error", "0");
                                                    returnOutput(requestID, output);
                                                } else {
                                                    // The value comes back as a signed byte, so anything
                                                    // above 127 wraps negative and, like 0, takes the
                                                    // non-USIM path.
                                                    byte recordSize = SIMReader.getResponseResultUSIM(output.get("data"));

                                                    Jug.Log("GetICCIDThread", "recordSize:" + recordSize);
                                                    if (recordSize <= 0) {
                                                        Jug.Log("GetICCIDThread", "Cannot get response. It's not USIM");
                                                        ProfileSIM.setUSIM(false);

                                                        output.put("error", "0");
                                                        returnOutput(requestID, output);
                                                    } else {
                                                        // Reads record 1 with the length just obtained; its
                                                        // reply yields the application identifier.
                                                        SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_Read_Record(
                                                                (byte) 0x01, recordSize)));
                                                        output = SmartCardInterface.readResponse(output);
                                                        if (SIMReader.verifyDataCmd(output.get("data")) == false) {
                                                            Jug.Log("GetICCIDThread", "Cannot read record. It's not USIM");
                                                            ProfileSIM.setUSIM(false);

                                                            output.put("error", "0");
                                                            returnOutput(requestID, output);
                                                        } else {
                                                            String AID = SIMReader.ReadRecordResultUSIM(output.get("data"));

                                                            Jug.Log("GetICCIDThread", "AID:" + AID);
                                                            if (AID.isEmpty()) {
                                                                Jug.Log("GetICCIDThread", "Cannot get AID. It's not USIM");
                                                                ProfileSIM.setUSIM(false);

                                                                output.put("error", "0");
                                                                returnOutput(requestID, output);
                                                            } else {
                                                                SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_Select_Applet(AID)));
                                                                output = SmartCardInterface.readResponse(output);
                                                                if (SIMReader.verifyApplet(output.get("data")) == false) {
                                                                    Jug.Log("GetICCIDThread", "Cannot select Applet. It's not USIM");
                                                                    ProfileSIM.setUSIM(false);

                                                                    output.put("error", "0");
                                                                    returnOutput(requestID, output);
                                                                } else {
                                                                    // Success USIM
                                                                    ProfileSIM.setUSIM(true);

                                                                    // finish
                                                                    cardOn = false;
                                                                    SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_IccPowerOff(0));
                                                                    output = SmartCardInterface.readResponse(output);

                                                                    // Only this path sets result to 0.
                                                                    output.put("result", "0");
                                                                    returnOutput(requestID, output);
                                                                    this.interrupt();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends power-off and reads its reply into output only while cardOn is true. The flag is
     * cleared first, so a second call sends nothing.
     */
    private void powerOffCard() {
        if (cardOn) {
            cardOn = false;
            SmartCardInterface.sendData(SIMReader.Out_PC_to_RDR_IccPowerOff(0));
            output = SmartCardInterface.readResponse(output);
        }
    }

    /**
     * Runs card off, lock freed, log, then callback, so a caller starting another card thread from
     * postExecSim finds the lock free. The log is built from ProfileSIM, not from the output map.
     */
    private void returnOutput(int requestID, HashMap<String, String> output) {
        powerOffCard();
        threadRunning.set(false);
        Jug.httpLogging(31, "SIM get ICCID", mapData());
        caller.postExecSim(requestID, output);
    }

    /**
     * Snapshot of what ProfileSIM holds for the log call. It may include values from earlier runs
     * when this run stopped early.
     */
    private static Map<String, String> mapData() {
        Map<String, String> mapDevice = new HashMap<String, String>();

        mapDevice.put("iccid", ProfileSIM.getSimSerial());
        // The PIN itself is never sent to the log, only whether one is set
        String pin = ProfileSIM.getPin();
        // With no PIN stored, pin + "" gives "null" for null and "" for empty; any other PIN
        // becomes ****.
        mapDevice.put("Pin", (pin == null || pin.isEmpty()) ? pin + "" : "****");
        mapDevice.put("imsi", ProfileSIM.getImsi() + "");
        mapDevice.put("Usim", ProfileSIM.isUSIM() + "");
        return mapDevice;
    }

    private void pinRequest() {
        // Prompts at most once while ProfileSIM's ask flag is clear. Otherwise the run ends with
        // error 7 and the stored PIN is cleared, so the next run sends no verify.
        if (firstTimeRequestPIN && !ProfileSIM.isAskPIN()) {
            ProfileSIM.setAskPIN(true);
            SimGetICCIDThread.firstTimeRequestPIN = false;

            // The current context is cast to Activity to reach runOnUiThread, since the dialog
            // must be built on the UI thread while this method runs on the card thread.
            final Context c = Jug.getCurrentContext();
            Activity a = (Activity) c;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alert = new AlertDialog.Builder(c);

                    alert.setTitle("");
                    alert.setCancelable(false);
                    alert.setMessage(R.string.alert_sim_pin_title);

                    // Set an EditText view to get user input
                    final EditText input = new EditText(c);
                    input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    // Input is limited to 4 digits, the same length run requires before it sends a
                    // verify.
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4),
                            DigitsKeyListener.getInstance()});
                    input.setKeyListener(DigitsKeyListener.getInstance());
                    input.setEms(6);
                    input.setTextSize(14);
                    input.setHint(R.string.alert_sim_pin_hint);
                    alert.setView(input, 60, 0, 120, 0);

                    // The positive button is the cancel action: error 7 goes back through
                    // returnOutput on the UI thread. The card is already off, so powerOffCard
                    // sends nothing there.
                    alert.setPositiveButton(R.string.alert_sim_pin_cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel.
                            output.put("error", "7");
                            returnOutput(requestID, output);
                        }
                    });

                    alert.setNegativeButton(R.string.alert_sim_pin_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The entry is stored before the length check, so a 4-digit value is
                            // what the new thread reads at its start.
                            String value = input.getText().toString();
                            ProfileSIM.setPin(value);

                            if (value.length() == 4) {
                                // The retry uses request ID 1 and reports through its own
                                // returnOutput; this thread's request gets no postExecSim call on
                                // this path.
                                SimGetICCIDThread iccidTh = new SimGetICCIDThread((Activities) c, 1);
                                iccidTh.start();
                            } else {
                                // A shorter entry ends with error 7, and the stored PIN is
                                // cleared.
                                output.put("error", "7");
                                ProfileSIM.ClearPin();
                                returnOutput(requestID, output);
                            }
                        }
                    });
                    alert.show();
                }
            });
        } else {
            output.put("error", "7");
            ProfileSIM.ClearPin();
            returnOutput(requestID, output);
        }
    }
}
