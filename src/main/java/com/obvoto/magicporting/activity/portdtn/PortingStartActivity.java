/*
 * Drives the porting step in which a new SIM is inserted into the USB card reader, checked against
 * the server and then committed. Inserting a card starts an ICCID read thread, and its result
 * arrives in postExecSim, which sends a readNewCard request. When that succeeds, the continue
 * button is enabled. Pressing it optionally writes a new IMSI to the card, then uploads the
 * consent document, then GETs and POSTs the migrate data, and finally shows a success dialog. Each
 * asynchronous step reports back through postExecSim or postExecHttp, keyed by the numeric id it
 * was started with. The continue button's tag decides whether a press starts porting or leaves for
 * the barcode screen.
 */
package com.obvoto.magicporting.activity.portdtn;

import android.app.Activity;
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
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.phonebook.PhonebookActivity1;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SharePoint;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.manager.PortingCheckData;
import com.obvoto.magicporting.usb.SimGetICCIDThread;
import com.obvoto.magicporting.usb.SimWriteImsiThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.util.HashMap;
import java.util.Map;

public class PortingStartActivity extends Activities implements View.OnClickListener{
    /**
     * Created in the field initializer, before onCreate runs; in this class it is used only by
     * onUsbChange.
     */
    private Jug jug = Jug.getInstance(this);
    private CustomView cv;
    private TextView tvStatusValue, tvICCIDValue, tvUsbPlusStatus;
    private Button bReRead, bPortingContinue;
    /**
     * Passed to Jug.onPause and Jug.onResume to identify this screen.
     */
    private final String TAG = "PortingStartActivity";
    private LinearLayout llSIMSummary;
    /**
     * Animation start offset for the SIM views. It is -1 while the initial state is being built in
     * onCreate and at the start of onResume, so no fade animation plays; it becomes 0 once the
     * screen is live, so later slot changes animate.
     */
    private int startOffset;
    /**
     * True while a SIM read or IMSI write thread is running. While it is true, onBackPressed shows
     * a toast instead of the back alert.
     */
    private boolean disableBack = false;
    /**
     * Kept so that a new insert can interrupt the previous ICCID read thread before starting
     * another.
     */
    private SimGetICCIDThread iccidTh = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_porting_first);
        // Keeps CreateSimStatusView below, and any callbacks during setup, from animating.
        startOffset = -1;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(),"fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView)findViewById(R.id.tvAppName);
        // The title shows this screen as step 4 of the total porting steps.
        tvAppName.setText(getResources().getText(R.string.menu_title_1) + " (4/" + getResources().getText(R.string.porting_total_step) +")");
        tvAppName.setTypeface(fontDtacTogether);
        TextView tvICCIDTitle = (TextView)findViewById(R.id.tvICCIDTitle);
        tvICCIDTitle.setTypeface(fontDtacTogether);
        TextView tvMSISDNTitle = (TextView)findViewById(R.id.tvMSISDNTitle);
        tvMSISDNTitle.setTypeface(fontDtacTogether);
        TextView tvStatusTitle = (TextView)findViewById(R.id.tvStatusTitle);
        tvStatusTitle.setTypeface(fontDtacTogether);
        TextView tvIMSIGroupTitle = (TextView)findViewById(R.id.tvIMSIGroupTitle);
        tvIMSIGroupTitle.setTypeface(fontDtacTogether);
        tvUsbPlusStatus = (TextView)findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);
        tvUsbPlusStatus.setText(R.string.porting_start_activity_remove_old_sim_title);
        tvStatusValue = (TextView)findViewById(R.id.tvStatusValue);
        tvStatusValue.setTypeface(fontDtacTogether);
        tvStatusValue.setText(R.string.porting_start_activity_waiting_new_sim_status);
        TextView tvMSISDNValue = (TextView)findViewById(R.id.tvMSISDNValue);
        tvMSISDNValue.setTypeface(fontDtacTogether);
        tvMSISDNValue.setText(ProfileSIM.CCB.getMSISDN());
        TextView tvIMSIGroupValue = (TextView)findViewById(R.id.tvIMSIGroupValue);
        tvIMSIGroupValue.setTypeface(fontDtacTogether);
        tvIMSIGroupValue.setText(ProfileSIM.CCB.Subscriber.getGroupType());
        tvICCIDValue = (TextView)findViewById(R.id.tvICCIDValue);
        tvICCIDValue.setTypeface(fontDtacTogether);
        // The ICCID stays blank until postExecSim case 1 fills it from ProfileSIM.getSimSerial().
        tvICCIDValue.setText("");
        cv = new CustomView();
        llSIMSummary = (LinearLayout)findViewById(R.id.llSIMSummary);
        // The SIM summary stays hidden until insertSIMCard makes it visible.
        llSIMSummary.setVisibility(View.INVISIBLE);
        cv.CreateSimStatusView(this, R.id.tvUsbPlusStatus, (RelativeLayout) findViewById(R.id.rlPhonebook),  Constants.SIM_ANIM_REMOVE, startOffset);
        bReRead = (Button)findViewById(R.id.bReRead);
        bReRead.setTypeface(fontDtacTogether);
        bReRead.setOnClickListener(this);
        bReRead.setVisibility(View.GONE);
        bPortingContinue = (Button)findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(fontDtacTogether);
        bPortingContinue.setOnClickListener(this);
        // The button starts disabled and without a tag. insertSIMCard or removeSIMCard sets the
        // tag that onClick switches on.
        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
        bPortingContinue.setEnabled(false);
        bPortingContinue.setText(R.string.porting_start_activity_continue_button);
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Because runOnUiThread runs the runnable at once when called on the UI thread, the
        // insert/remove views built below see -1 and skip their animations.
        startOffset = -1;
        Jug.setCurrentContext(this);
        Jug.onResume(this, TAG);
        // Rebuilds the screen from the reader's current slot state, since the card may have
        // changed while the activity was paused.
        if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE)
            removeSIMCard();
        else insertSIMCard();

        // A reader that is not ready is handled as a USB unplug.
        if(!SmartCardInterface.mSmartCardReady) onUsbChange(Constants.USB_PLUG_REMOVE);

        startOffset = 0;
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if(disableBack) Jug.jToast(this, getResources().getString(R.string.sim_card_reading));
        else Jug.onBackAlert(this);
    }

    /**
     * Resets the UI to "reading", disables the button with the START_PORTING tag, and starts
     * SimGetICCIDThread with id 1. The result returns to postExecSim case 1.
     */
    private void insertSIMCard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvUsbPlusStatus.setText(R.string.porting_start_activity_sim_card_insert_title);
                tvStatusValue.setText(R.string.porting_start_activity_reading_sim_status);
                cv.RemoveSimStatusView(0);
                bPortingContinue.setText(R.string.porting_data_continue_button);
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                bPortingContinue.setTag(Constants.START_PORTING);

                bReRead.setVisibility(View.GONE);
                llSIMSummary.setVisibility(View.VISIBLE);
                // Fades the summary in only when the screen is already live; see startOffset.
                if(startOffset != -1) {
                    llSIMSummary.startAnimation(cv.createFadeInAnim(200, startOffset));
                }
            }
        });
        // Any earlier ICCID thread is interrupted, so an insert that follows another insert does
        // not leave two reads competing.
        if(iccidTh != null) iccidTh.interrupt();
        iccidTh = new SimGetICCIDThread(this, 1);
        iccidTh.start();
        // Back stays blocked until postExecSim, a SIM removal or a USB change clears this flag.
        disableBack = true;
    }

    /**
     * Hides the summary and shows the insert animation with a prompt naming the IMSI group. It
     * enables the button with the GO_TO_BARCODE tag, so the user can also move on to the barcode
     * screen without a card.
     */
    private void removeSIMCard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fade-out runs only when the summary was showing, so a repeated removal does
                // not replay it.
                if(llSIMSummary.getVisibility() == View.VISIBLE) {
                    if(startOffset != -1) {
                        llSIMSummary.startAnimation(cv.createFadeOutAnim(200, startOffset));
                    }
                    llSIMSummary.setVisibility(View.INVISIBLE);
                }
                cv.CreateSimStatusView(PortingStartActivity.this, R.id.tvUsbPlusStatus, (RelativeLayout) findViewById(R.id.rlPhonebook), Constants.SIM_ANIM_INSERT, startOffset);
                tvUsbPlusStatus.setText(Jug.getString(R.string.porting_start_activity_insert_new_sim_title) + "\n(IMSI " + ProfileSIM.CCB.Subscriber.getGroupType() + ")");
                tvStatusValue.setText(R.string.porting_start_activity_waiting_new_sim_status);
                tvICCIDValue.setText("");
                bPortingContinue.setText(R.string.view_barcode_button_read_barcode);
                bPortingContinue.setTag(Constants.GO_TO_BARCODE);
                bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                bPortingContinue.setEnabled(true);
            }
        });
    }

    @Override
    public void onSimSlotChange(int SimStatus) {
        // The method reads the shared SmartCardInterface.SimStatus rather than its parameter. Only
        // removal clears disableBack here, because insertSIMCard sets it again.
        if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT) insertSIMCard();
        else if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE) {
            removeSIMCard();
            disableBack = false;
        }
    }

    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
        // The ids match the requests sent from this class: 1 is readNewCard, 10 is the consent
        // upload, 2 is the migrate-data GET and 3 is the migrate-data POST. Each callback starts
        // the next step, so they run in the order 1, 10, 2, 3.
        switch (returnID) {
            case 1:
                // An empty "Error" means success. On failure retry is false, so the button stays
                // disabled and the user has to reinsert the card.
                if (result.get("Error").isEmpty()) {
                    // Stores the new card data. StartPorting reads cardDummyFlag, NewImsi and
                    // ADMKey from ProfileSIM.CCB.NewCard, presumably filled here.
                    PortingCheckData.setNewCard(result);
                    final Activity activity = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AnimateUI.setText(activity, tvStatusValue, Jug.getString(R.string.porting_start_activity_sim_ready));
                            bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                            bPortingContinue.setEnabled(true);
                        }
                    });
                } else {
                    readSIMFailed(result.get("Error"), false);
                }
                break;
            case 2:
                if (result.get("Error").isEmpty()) {
                    // A field missing from the GET response is sent as an empty string.
                    String customerNumber = "", subscriberNumber = "", billingProductIndicator = "", telephoneType = "", lastChangeDatetime = "";

                    if(result.containsKey("customerNumber")) customerNumber = result.get("customerNumber");
                    if(result.containsKey("subscriberNumber")) subscriberNumber = result.get("subscriberNumber");
                    if(result.containsKey("billingProductIndicator")) billingProductIndicator = result.get("billingProductIndicator");

                    // Only the first character of telephoneType is sent; an empty value is sent as it is.
                    if(result.containsKey("telephoneType") && !result.get("telephoneType").isEmpty()) telephoneType = result.get("telephoneType").substring(0,1);

                    if(result.containsKey("lastChangeDatetime")) lastChangeDatetime = result.get("lastChangeDatetime");

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", "3");
                    params.put("cmd", "migrateToDTN");
                    // The final 2 is passed through unchanged to OMRApi.encodeSaveMigrateToDTN.
                    params.put("request", OMRApi.encodeSaveMigrateToDTN(customerNumber, subscriberNumber, billingProductIndicator, telephoneType, lastChangeDatetime, ProfileSIM.getSimSerial(), 2));
                    // The save uses longer timeouts than the read requests (40000 against 20000).
                    params.put("ConnectionTimeOut", "40000");
                    params.put("SocketTimeOut", "40000");
                    OMRHttps.requestPost(this, params);
                } else {
                    // From here on, failures pass retry true. This re-enables the button, which
                    // still carries START_PORTING, so a press restarts StartPorting from the write
                    // or upload step.
                    readSIMFailed(result.get("Error"), true);
                }
                break;
            case 3:
                if (result.get("Error").isEmpty()) {
                    portingSuccess();
                } else {
                    readSIMFailed(result.get("Error"), true);
                    // Records the failed save as an analytics content-view event before the user
                    // retries.
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Port Failed")
                            .putContentType("SIM")
                            .putContentId("port-failed-save-mgrt"));
                }
                break;
            case 10:
                if (result.get("Error").isEmpty()) {
                    // Logs consent-upload success or failure as a custom analytics event, then
                    // continues with the migrate-data GET.
                    Answers.getInstance().logCustom(new CustomEvent("Consent")
                            .putCustomAttribute("Success", "Success"));
                    readMigrateData();
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Consent")
                            .putCustomAttribute("Success", "Failed")
                            .putCustomAttribute("Failed","sharepoint"));
                    readSIMFailed(result.get("Error"), true);
                }
                break;
        }
    }

    @Override
    public void postExecSim(int returnID, Map<String, String> result){
        // Cleared for every SIM thread result, successful or not, so back works again once the
        // card I/O has ended.
        disableBack = false;
        switch (returnID) {
            case 1:
                // The thread reports "error" as a numeric string: 0 is success, 7 gets the
                // invalid-PIN message, and any other value gets a generic read failure.
                switch (Integer.parseInt(result.get("error"))) {
                    case 0:
                        AnimateUI.setText(this, tvICCIDValue, ProfileSIM.getSimSerial());
                        AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.porting_start_activity_checking_sim));
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", "1");
                        params.put("cmd", "readNewCard");
                        // Sends the old SIM number, the MSISDN and the new card's serial, so the
                        // server can check the new card against the subscriber.
                        params.put("request", OMRApi.encodeReadNewCard(ProfileSIM.CCB.Subscriber.simcardNumber, ProfileSIM.CCB.getMSISDN(), ProfileSIM.getSimSerial(), "3"));
                        params.put("ConnectionTimeOut", "20000");
                        params.put("SocketTimeOut", "20000");
                        OMRHttps.requestPost(this, params);
                        break;
                    case 7:
                        readSIMFailed(R.string.activity_invalid_pin_failed, false);
                        break;
                    default:
                        readSIMFailed(R.string.activity_read_sim_failed, false);
                        break;
                }
                break;
            case 2:
                switch (Integer.parseInt(result.get("error"))) {
                    case 0:
                        // After a successful IMSI write, the flow joins the non-dummy path at the
                        // consent upload.
                        uploadConsent();
                        break;
                    case 7:
                        readSIMFailed(R.string.activity_invalid_pin_failed, false);
                        break;
                    default:
                        // A failed write can be retried, since the button keeps the START_PORTING
                        // tag.
                        readSIMFailed(R.string.porting_start_activity_write_sim_failed, true);
                        Answers.getInstance().logContentView(new ContentViewEvent()
                                .putContentName("Port Failed")
                                .putContentType("SIM")
                                .putContentId("port-failed-write-sim"));
                        break;
                }
                break;
        }
    }

    /**
     * GETs the migrate data (id 2). The save is the POST sent from postExecHttp case 2.
     */
    private void readMigrateData() {
        // Updates the status text first, so the user sees the save stage while the GET is pending.
        AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.porting_start_activity_save_porting_data));
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "2");
        params.put("cmd", "migrateToDTN");
        params.put("request", OMRApi.encodeGetMigrateToDTN(ProfileSIM.CCB.getMSISDN()));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params);
    }

    /**
     * The upload is keyed by the new card's serial and reports back as id 10. It gets the longest
     * timeouts in this class (60000).
     */
    private void uploadConsent() {
        AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.porting_start_activity_upload_consent_data));
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "10");
        params.put("ConnectionTimeOut", "60000");
        params.put("SocketTimeOut", "60000");
        SharePoint.UploadPhoto(this, params, ProfileSIM.getSimSerial());
    }

    /**
     * Logs the old and new ICCIDs and the consent file location, records an analytics success
     * event, then shows a dialog with two ways out.
     */
    private void portingSuccess() {
        Map<String, String> morelog = new HashMap<String, String>();
        morelog.put("type", "porting");
        morelog.put("change_by", "1");
        morelog.put("old_iccid", ProfileSIM.CCB.Subscriber.simcardNumber);
        morelog.put("new_iccid", ProfileSIM.getSimSerial());
        morelog.put("sharepoint_addr", "https://docs.example/sites/portal/Consent/" + ProfileCustomer.getConsentFilename());
        Jug.httpLogging(9, "Porting Success", morelog);
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Port Success")
                .putContentType("SIM")
                .putContentId("port-success-sim"));
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_porting_success_title);
                // The dialog cannot be cancelled, so the user must choose between copying the
                // phonebook and finishing.
                alertDialogBuilder.setMessage(R.string.alert_porting_success_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_porting_success_copy_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the phonebook screen with Menu "3" and porting "1", then
                                // closes this screen.
                                Intent nextIntent = new Intent(activity, PhonebookActivity1.class);
                                nextIntent.putExtra("Menu", "3");
                                nextIntent.putExtra("porting", "1");
                                startActivityForResult(nextIntent, 1);
                                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.alert_porting_success_done_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent returnIntent = new Intent();
                                // Returns RESULT_OK to the caller with result "PortingSuccess" and
                                // phonebook "0".
                                returnIntent.putExtra("result", "PortingSuccess");
                                returnIntent.putExtra("phonebook", "0");
                                setResult(RESULT_OK, returnIntent);
                                finish();
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Looks up the string resource and passes it to the String overload.
     */
    public void readSIMFailed(int reason, boolean retry) {
        readSIMFailed(getResources().getString(reason), retry);
    }

    /**
     * With retry true, the reason gets a try-again hint and the button is enabled again. With
     * retry false, the reason is shown alone and the button is disabled. The button's tag is left
     * unchanged.
     */
    public void readSIMFailed(String reason, boolean retry) {
        final Activity activity = this;
        final String failedReason = reason;
        final boolean enable = retry;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(enable) {
                    AnimateUI.setText(activity, tvStatusValue, failedReason + "\n" + Jug.getString(R.string.porting_start_barcode_failed_with_try));
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                } else {
                    AnimateUI.setText(activity, tvStatusValue, failedReason);
                    bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                    bPortingContinue.setEnabled(false);
                }
            }
        });
    }

    private void StartPorting() {
        // For a card flagged "Y", the IMSI and ADM key from the new-card data are first written by
        // SimWriteImsiThread, whose id 2 result goes to postExecSim. Other cards go straight to
        // the consent upload.
        if(ProfileSIM.CCB.NewCard.cardDummyFlag.contentEquals("Y")) {
            AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.porting_start_activity_writing_sim));
            // Back is blocked during the write and released in postExecSim.
            disableBack = true;
            SimWriteImsiThread writeImsith = new SimWriteImsiThread(this, 2, ProfileSIM.CCB.NewCard.NewImsi, ProfileSIM.CCB.NewCard.ADMKey);
            writeImsith.start();
        } else {
            uploadConsent();
        }
    }

    /**
     * The Status value is ignored. Any USB change releases back and hands over to
     * jug.usbReconnect.
     */
    public void onUsbChange(int Status) {
        disableBack = false;
        jug.usbReconnect(this, true, false);
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.bPortingContinue:
                // The button is disabled before dispatch, so repeated taps cannot start a second
                // write or upload while one is running.
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                // The tag is unboxed to an int and chooses between the porting flow and the
                // barcode screen, as set by insertSIMCard or removeSIMCard.
                switch ((int) bPortingContinue.getTag()) {
                    case Constants.START_PORTING:
                        StartPorting();
                        break;
                    case Constants.GO_TO_BARCODE:
                        goToBarCode();
                        break;
                }
                break;
        }
    }

    /**
     * Replaces this screen with the barcode screen, which is also used when the reconnect result
     * is "5".
     */
    private void goToBarCode() {
        Intent barcodeIntent = new Intent(this, PortingStartBarcodeActivity.class);
        startActivity(barcodeIntent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The "result" extra is fetched through Jug.getExtraRestult before the request code is
        // checked.
        String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");

        switch (requestCode) {
            case 9:
                // "UsbOk" restarts this activity with its own intent, so onCreate and onResume
                // rebuild the screen from the reconnected reader.
                if(result.contentEquals("UsbOk")) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else if(result.contentEquals("5")) {
                    goToBarCode();
                } else {
                    // Any other result closes this screen with RESULT_OK and an intent carrying no
                    // extras.
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
                break;
        }
    }
}
