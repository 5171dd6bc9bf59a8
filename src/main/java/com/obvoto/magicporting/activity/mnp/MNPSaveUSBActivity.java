/*
 * Runs the step of a porting flow where the old SIM is taken out of a USB card reader and a new
 * one is put in. Slot events from onResume and onSimSlotChange switch the screen between a waiting
 * state and a reading state. On insert, a background thread reads the ICCID, and postExecSim sends
 * it to the server in a validateSIM request. postExecHttp receives that reply, and also a save
 * reply that leads to the success dialog. The continue button's tag chooses between package
 * selection and barcode entry. Two counters under the activity's lock let replies for a card that
 * has since been removed be dropped.
 */
package com.obvoto.magicporting.activity.mnp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.MNPApi;
import com.obvoto.magicporting.api.MNPHttps;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SimGetICCIDThread;
import com.obvoto.magicporting.usb.SimWriteImsiThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * The SIM, HTTP and USB callbacks below override hooks of Activities. Both buttons send their
 * clicks to onClick.
 */
public class MNPSaveUSBActivity extends Activities implements View.OnClickListener {
    private Jug jug = Jug.getInstance(this);
    private final String TAG = MNPSaveUSBActivity.class.getSimpleName();

    private LinearLayout llSIMSummary;
    private TextView tvICCIDValue, tvStatusValue, tvUsbPlusStatus, tvMSISDNValue, tvOperatorValue, tvIMSIGroupValue;
    private Button bReRead;
    private Button bPortingContinue;
    private CustomView cv;
    /**
     * Set to -1 while the screen is being built or synced, and 0 afterwards. The fade animations
     * in insertSIMCard and removeSIMCard run only when it is not -1.
     */
    private int startOffset;
    /**
     * True while an ICCID read is running. During that time, back shows a toast instead of the
     * leave alert.
     */
    private boolean disableBack = false;

    private SimGetICCIDThread iccidTh = null;
    // Validation replies still awaited, and how many of them belong to a card since removed.
    private int pendingValidations = 0;
    /**
     * Example: with two validations outstanding, removing the card sets this to 2. The next two
     * replies are dropped and the third is handled.
     */
    private int staleValidations = 0;
    private SimWriteImsiThread writeImsith = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mnp_save);
        startOffset = -1;
        // Keeps the screen awake while the user handles cards, which can take some time.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        final TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        final TextView tvICCIDTitle = (TextView) findViewById(R.id.tvICCIDTitle);
        final TextView tvMSISDNTitle = (TextView) findViewById(R.id.tvMSISDNTitle);
        final TextView tvIMSIGroupTitle = (TextView) findViewById(R.id.tvIMSIGroupTitle);
        final TextView tvOperatorTitle = (TextView) findViewById(R.id.tvOperatorTitle);
        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvStatusValue = (TextView) findViewById(R.id.tvStatusValue);
        tvMSISDNValue = (TextView) findViewById(R.id.tvMSISDNValue);
        tvOperatorValue = (TextView) findViewById(R.id.tvOperatorValue);
        tvIMSIGroupValue = (TextView) findViewById(R.id.tvIMSIGroupValue);
        tvICCIDValue = (TextView) findViewById(R.id.tvICCIDValue);

        // Set font
        tvAppName.setText(getResources().getText(R.string.menu_title_5));
        tvAppName.setTypeface(fontDtacTogether);
        tvICCIDTitle.setTypeface(fontDtacTogether);
        tvMSISDNTitle.setTypeface(fontDtacTogether);
        tvIMSIGroupTitle.setTypeface(fontDtacTogether);
        tvOperatorTitle.setTypeface(fontDtacTogether);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);
        tvStatusValue.setTypeface(fontDtacTogether);
        tvMSISDNValue.setTypeface(fontDtacTogether);
        tvOperatorValue.setTypeface(fontDtacTogether);
        tvIMSIGroupValue.setTypeface(fontDtacTogether);
        tvICCIDValue.setTypeface(fontDtacTogether);
        // Set Text
        tvUsbPlusStatus.setText(R.string.porting_start_activity_remove_old_sim_title);
        tvStatusValue.setText(R.string.porting_start_activity_waiting_new_sim_status);
        tvMSISDNValue.setText(ProfileSIM.MNP.getMsisdn());
        tvOperatorValue.setText(ProfileSIM.MNP.donorOperName);
        tvIMSIGroupValue.setText(ProfileSIM.MNP.imsiPrefix);
        // The ICCID stays blank until postExecSim fills it from a successful read.
        tvICCIDValue.setText("");


        cv = new CustomView();
        llSIMSummary = (LinearLayout)findViewById(R.id.llSIMSummary);
        // The summary stays hidden until insertSIMCard shows it.
        llSIMSummary.setVisibility(View.INVISIBLE);
        cv.CreateSimStatusView(this, R.id.tvUsbPlusStatus, (RelativeLayout) findViewById(R.id.rlPhonebook), Constants.SIM_ANIM_REMOVE, startOffset);

        // ReRead button
        bReRead = (Button) findViewById(R.id.bReRead);
        bReRead.setTypeface(fontDtacTogether);
        bReRead.setOnClickListener(this);
        bReRead.setText(R.string.barcode_manual_input_serial_button);

        // Continue button
        bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(fontDtacTogether);
        bPortingContinue.setOnClickListener(this);
        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
        // Stays disabled until a removal switches it to barcode mode or a validation reply marks
        // the SIM ready.
        bPortingContinue.setEnabled(false);
        bPortingContinue.setText(R.string.layout_mnp_save_button);
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // onResume runs on the UI thread, so runOnUiThread runs the insert and remove runnables at
        // once, while this is still -1. That syncs the screen without fades. Setting it to 0 at
        // the end lets later slot events animate.
        startOffset = -1;
        Jug.setCurrentContext(this);
        Jug.onResume(this, TAG);

        // Detect SIM_INSERT
        if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE)
            removeSIMCard();
        else
            insertSIMCard();

        // Detect USB
        if (!SmartCardInterface.mSmartCardReady) {
            // If the reader is not ready, this takes the same path as a USB removal event.
            onUsbChange(Constants.USB_PLUG_REMOVE);
        }

        startOffset = 0;
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back stays blocked while a read is in progress, so the user cannot leave mid-read.
        if (disableBack)
            Jug.jToast(this, getResources().getString(R.string.sim_card_reading));
        else
            Jug.onBackAlert(this);
    }

    private void insertSIMCard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvUsbPlusStatus.setText(R.string.porting_start_activity_sim_card_insert_title);
                tvStatusValue.setText(R.string.porting_start_activity_reading_sim_status);
                cv.RemoveSimStatusView(0);

                // Button
                bPortingContinue.setText(R.string.layout_save_new_save_button);
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                // This tag makes the continue button call nextPage once validation enables it.
                bPortingContinue.setTag(Constants.START_PORTING);
                bReRead.setVisibility(Button.GONE);

                // New sim
                llSIMSummary.setVisibility(View.VISIBLE);
                if (startOffset != -1) {
                    llSIMSummary.startAnimation(CustomView.createFadeInAnim(200, startOffset));
                }
            }
        });
        // Asks any earlier read thread to stop before a new read of the freshly inserted card
        // begins.
        if (iccidTh != null) {
            iccidTh.interrupt();
        }
        // postExecSim treats returnID 1 as the ICCID read result.
        iccidTh = new SimGetICCIDThread(this, 1);
        iccidTh.start();
        // Cleared again by postExecSim, by a card removal, or by a USB change.
        disableBack = true;
    }

    private void removeSIMCard() {
        final Context activity = this;
        synchronized (this) {
            // Marks every validation still awaited as stale, so replies for the removed card are
            // ignored. The lock is shared with the increment in postExecSim and with
            // takeStaleValidationReply.
            staleValidations = pendingValidations;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // New sim
                if (llSIMSummary.getVisibility() == View.VISIBLE) {
                    if (startOffset != -1) {
                        llSIMSummary.startAnimation(CustomView.createFadeOutAnim(200, startOffset));
                    }
                    llSIMSummary.setVisibility(View.INVISIBLE);
                }

                cv.CreateSimStatusView(activity, R.id.tvUsbPlusStatus, (RelativeLayout) findViewById(R.id.rlPhonebook), Constants.SIM_ANIM_INSERT, startOffset);
                tvUsbPlusStatus.setText(Jug.getString(R.string.porting_start_activity_insert_new_sim_title)
                        + "\n(IMSI " + ProfileSIM.MNP.imsiPrefix + ")");
                tvStatusValue.setText(R.string.porting_start_activity_waiting_new_sim_status);
                tvICCIDValue.setText("");

                // Button
                bPortingContinue.setText(R.string.view_barcode_button_read_barcode);
                // With no card present, the button is enabled and leads to barcode entry instead.
                bPortingContinue.setTag(Constants.GO_TO_BARCODE);
                bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                bPortingContinue.setEnabled(true);
                bReRead.setVisibility(Button.VISIBLE);
            }
        });
    }

    @Override
    public void onSimSlotChange(int SimStatus) {
        // Tests the static SmartCardInterface.SimStatus, not the parameter. Any status other than
        // insert or remove does nothing.
        if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT) {
            insertSIMCard();
        } else if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE) {
            removeSIMCard();
            // Back is allowed again once the card is gone.
            disableBack = false;
        }
    }

    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
        switch (returnID) {
            // Reply to the validateSIM request sent with id 1 from postExecSim.
            case 1:
                // Replies for a card that has since been removed are ignored.
                if (takeStaleValidationReply()) {
                    break;
                }
                // An empty Error means the call went through. A dammyFlag of "Y" is rejected
                // before validStatus is checked. A validStatus of "Y" enables continue. Any other
                // status shows validStatusDesc and leaves the button disabled.
                if (result.get("Error").isEmpty()) {
                    String validStatus = result.get("validStatus");
                    String validStatusDesc = result.get("validStatusDesc");
                    if (result.get("dammyFlag").contentEquals("Y")) {
                        readSIMFailed(Jug.getString(R.string.alert_porting_mnp_dummy_not_allow), false);
                    } else if (validStatus.contentEquals("Y")) {
                        AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.status_mnp_save_sim_ready));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                                bPortingContinue.setEnabled(true);
                            }
                        });
                    } else {
                        readSIMFailed(validStatusDesc, false);
                    }
                } else {
                    readSIMFailed(result.get("Error"), false);
                }
                break;

            case 2:
                // Success needs both an empty Error and a status of "0". portingSuccess runs
                // before clearMNP because it reads ConsentPhoto, the msisdn, the package and the
                // new ICCID from the MNP profile.
                if (result.get("Error").isEmpty() && result.get("status").contentEquals("0")) {
                    portingSuccess();
                    ProfileSIM.MNP.clearMNP();
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("MNP")
                            .putCustomAttribute("SavePortIn", "Failed")
                            .putCustomAttribute("USB", "Failed"));
                    // With retry set, the failure text gets a try-again note and the button is
                    // enabled again.
                    readSIMFailed(result.get("Error"), true);
                }
                break;
        }
    }

    /**
     * Each reply lowers the pending count (never below zero) and uses up one stale slot if there
     * is one. Example: pending 3 and stale 2 give two dropped replies (pending 2 then 1, stale 1
     * then 0). The third reply, with pending 0, is handled.
     */
    private synchronized boolean takeStaleValidationReply() {
        if (pendingValidations > 0) {
            pendingValidations--;
        }
        if (staleValidations > 0) {
            staleValidations--;
            return true;
        }
        return false;
    }

    private void portingSuccess() {
        // A missing consent photo is reported as a retryable failure. Nothing is logged and no
        // dialog is shown.
        if (ProfileSIM.MNP.ConsentPhoto == null) {
            readSIMFailed(Jug.getString(R.string.alert_porting_mnp_failed_file_null), true);
        } else {
            Map<String, String> morelog = new HashMap<String, String>();
            morelog.put("type", "mnp");
            morelog.put("change_by", "1");
            morelog.put("msisdn", ProfileSIM.MNP.getMsisdn());
            morelog.put("operator", ProfileSIM.MNP.donorOperName);
            morelog.put("idcard", ProfileCustomer.idcard);
            morelog.put("package", ProfileSIM.MNP.packageId);
            morelog.put("new_iccid", ProfileSIM.MNP.newSIMSerial);
            // Builds the success record from the profile fields, then logs it with id 9 and as an
            // Answers event.
            Jug.httpLogging(9, "Porting MNP Success", morelog);
            Answers.getInstance().logCustom(new CustomEvent("MNP")
                    .putCustomAttribute("SavePortIn", "Success")
                    .putCustomAttribute("USB", "Success"));

            final Context activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog cannot be cancelled, so only its button ends the screen. That
                    // returns RESULT_OK with result "PortingSuccess" and phonebook "0" to the
                    // caller.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.alert_porting_mnp_success_title);
                    // set dialog message
                    alertDialogBuilder
                            .setMessage(R.string.alert_porting_mnp_success_message)
                            .setCancelable(false)
                            .setNegativeButton(R.string.alert_porting_mnp_success_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("result", "PortingSuccess");
                                    returnIntent.putExtra("phonebook", "0");
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                }
                            });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void postExecSim(int returnID, Map<String, String> result) {
        // Any SIM callback ends the reading state, so back works again whatever the outcome.
        disableBack = false;
        switch (returnID) {
            case 1:    // Read ICCID
                // Error code 0 is success, 7 is shown as an invalid PIN, and any other code is a
                // generic read or write failure. Read failures never offer a retry.
                switch(Integer.parseInt(result.get("error"))) {
                    case 0:
                        // The serial is kept as newSIMSerial, which the validation request and the
                        // success log both use.
                        ProfileSIM.MNP.newSIMSerial = ProfileSIM.getSimSerial();
                        AnimateUI.setText(this, tvICCIDValue, ProfileSIM.MNP.newSIMSerial);
                        AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.porting_start_activity_checking_sim));

                        // ICCID read, validate the SIM with the server
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", "1");
                        params.put("cmd", "validateSIM");
                        params.put("request", MNPApi.encodeValidateSIM(ProfileSIM.MNP.getMsisdn(), ProfileSIM.MNP.newSIMSerial));
                        // Both the connect and socket timeouts are 20000 ms.
                        params.put("ConnectionTimeOut", "20000");
                        params.put("SocketTimeOut", "20000");
                        // The counter is raised before the request goes out, so a fast reply
                        // cannot be taken off before it is counted.
                        synchronized (this) {
                            pendingValidations++;
                        }
                        MNPHttps.requestPost(this, params);
                        break;

                    case 7:
                        readSIMFailed(R.string.activity_invalid_pin_failed, false);
                        break;

                    default:
                        readSIMFailed(R.string.activity_read_sim_failed, false);
                        break;
                }
                break;

            case 2:  // Write
                // A write result of 0 needs no action. Any failure other than 7 is retryable.
                switch(Integer.parseInt(result.get("error"))) {
                    case 0:
                        break;

                    case 7:
                        readSIMFailed(R.string.activity_invalid_pin_failed, false);
                        break;

                    default:
                        readSIMFailed(R.string.porting_start_activity_write_sim_failed, true);
                        break;
                }
                break;
        }
    }

    /**
     * Looks up the string resource and passes it to the String version.
     */
    public void readSIMFailed(int reason, boolean retry) {
        readSIMFailed(getResources().getString(reason), retry);
    }

    public void readSIMFailed(final String reason, final boolean retry) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With retry, the button is enabled with whatever tag it already has. Without
                // retry, it is disabled until the next slot event.
                if (retry) {
                    AnimateUI.setText(activity, tvStatusValue, reason + "\n" + Jug.getString(R.string.porting_start_barcode_failed_with_try));
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                } else {
                    AnimateUI.setText(activity, tvStatusValue, reason);
                    bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                    bPortingContinue.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onUsbChange(int Status) {
        // A USB change ends any read in progress, so back is allowed again.
        disableBack = false;
        Jug.usbReconnect(this, true, true,
                Jug.getString(R.string.barcode_manual_input_serial_button));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.bReRead:
                goToManualInput();
                break;

            case R.id.bPortingContinue:
                // The button is disabled first so a second tap cannot start the navigation twice.
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                // The tag holds a boxed int set by insertSIMCard or removeSIMCard. onResume always
                // calls one of them before the button can be enabled.
                switch ((int) bPortingContinue.getTag()) {
                    case Constants.START_PORTING:
                        nextPage();
                        break;
                    case Constants.GO_TO_BARCODE:
                        goToBarCode();
                        break;
                }
                break;
        }
    }

    private void nextPage() {
        Intent myIntent;
        // ProfileUser.canMnpDevice picks the package screen that includes devices.
        if (ProfileUser.canMnpDevice) {
            myIntent = new Intent(this, MNPPackageDeviceActivity.class);
        } else {
            myIntent = new Intent(this, MNPPackageActivity.class);
        }
        // Tells the next screen that the SIM came from the USB reader.
        myIntent.putExtra("portFrom", "USB");
        myIntent.putExtra("inputTag", "1");
        startActivity(myIntent);
        // The screen is finished so back from the package screen does not return here.
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    private void goToBarCode() {
        Intent barcodeIntent = new Intent(this, MNPSaveBarcodeActivity.class);
        // manual_input is false here and true in goToManualInput. That is the only difference
        // between the two methods.
        barcodeIntent.putExtra("manual_input", false);
        startActivity(barcodeIntent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        finish();
    }

    private void goToManualInput() {
        Intent barcodeIntent = new Intent(this, MNPSaveBarcodeActivity.class);
        barcodeIntent.putExtra("manual_input", true);
        startActivity(barcodeIntent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Jug.getExtraRestult gives the "result" extra of the returned intent for this request.
        String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
        switch(requestCode) {
            // Only request code 9 is handled. "UsbOk" restarts this activity with its own intent
            // so the reader and slot state are checked again. "5" opens barcode scanning and "7"
            // opens manual entry. Anything else returns RESULT_OK with an empty intent and closes.
            case 9:
                if (result.contentEquals("UsbOk")) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else if (result.contentEquals("5")) {
                    goToBarCode();
                } else if (result.contentEquals("7")) {
                    goToManualInput();
                } else {
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }

                break;
        }
    }
}
