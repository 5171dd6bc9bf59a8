/*
 * Runs the barcode step of a SIM porting flow. It opens a scanner, checks the scanned ICCID with
 * the server, and only then lets the user continue. Pressing Continue starts a chain of
 * asynchronous requests: consent upload (id 10), then a migration data fetch (id 2), then a save
 * (id 3). Each request is started from postExecHttp once the previous one returns an empty Error.
 * The screen reads shared static state from ProfileSIM (CCB, its Subscriber, MSISDN), which must
 * already be filled in, and writes the scanned serial back into it. Outcomes such as back press,
 * token expiry or success go back to the caller through setResult with a "result" extra.
 */
package com.obvoto.magicporting.activity.portdtn;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SharePoint;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;

import java.util.HashMap;
import java.util.Map;

public class PortingStartBarcodeActivity extends Activities implements View.OnClickListener {
    private final String TAG = "PortingStartBarcodeActivity";
    /**
     * Shared helper fetched when the instance is built; it supplies the lifecycle hooks, the back
     * alert, logging, toasts and strings used below.
     */
    private Jug jug = Jug.getInstance(this);

    private TextView tvUsbPlusStatus;
    private ImageView ivPorting1;

    /**
     * Starts disabled. It is enabled only after readNewCard accepts the card, or after a later
     * step fails with retry allowed.
     */
    private Button bPortingContinue;
    private Button bReRead;

    private TextView tvICCIDValue;
    private TextView tvMSISDNValue;
    private TextView tvStatusValue;
    private TextView tvIMSIGroupValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_porting_first);

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        // The title shows this as step 4 of the total held in porting_total_step.
        tvAppName.setText(getResources().getText(R.string.menu_title_2) + " (4/"
                + getResources().getText(R.string.porting_total_step) + ")");
        tvAppName.setTypeface(fontDtacTogether);

        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);
        ivPorting1 = (ImageView) findViewById(R.id.ivPorting1);

        tvUsbPlusStatus.setText(R.string.porting_start_barcode_activity_title);

        bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(fontDtacTogether);
        bPortingContinue.setOnClickListener(this);

        bReRead = (Button) findViewById(R.id.bReRead);
        bReRead.setTypeface(fontDtacTogether);
        bReRead.setOnClickListener(this);

        TextView tvICCIDTitle = (TextView) findViewById(R.id.tvICCIDTitle);
        tvICCIDTitle.setTypeface(fontDtacTogether);

        TextView tvMSISDNTitle = (TextView) findViewById(R.id.tvMSISDNTitle);
        tvMSISDNTitle.setTypeface(fontDtacTogether);

        TextView tvStatusTitle = (TextView) findViewById(R.id.tvStatusTitle);
        tvStatusTitle.setTypeface(fontDtacTogether);

        TextView tvIMSIGroupTitle = (TextView) findViewById(R.id.tvIMSIGroupTitle);
        tvIMSIGroupTitle.setTypeface(fontDtacTogether);

        tvICCIDValue = (TextView) findViewById(R.id.tvICCIDValue);
        tvICCIDValue.setTypeface(fontDtacTogether);

        tvMSISDNValue = (TextView) findViewById(R.id.tvMSISDNValue);
        tvMSISDNValue.setTypeface(fontDtacTogether);
        // Precondition: ProfileSIM.CCB and its Subscriber must be set before this activity is
        // created, because MSISDN and IMSI group are read here straight away.
        tvMSISDNValue.setText(ProfileSIM.CCB.getMSISDN());

        tvStatusValue = (TextView) findViewById(R.id.tvStatusValue);
        tvStatusValue.setTypeface(fontDtacTogether);

        tvIMSIGroupValue = (TextView) findViewById(R.id.tvIMSIGroupValue);
        tvIMSIGroupValue.setTypeface(fontDtacTogether);
        tvIMSIGroupValue.setText(ProfileSIM.CCB.Subscriber.getGroupType());

        // Continue stays locked until the scanned card passes the readNewCard check in
        // postExecHttp case 1.
        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
        bPortingContinue.setEnabled(false);
        bPortingContinue.setText(R.string.porting_start_activity_continue_button);

        // The scanner starts at once with the animated path, so the user first sees this layout
        // when the scanner returns.
        startBarcodeActivity(true);
    }

    /**
     * With animation set, the scanner opens through CameraLoadingActivity using a slide
     * transition. Without it, BarcodeActivity opens directly with no transition, which is how
     * barcodeReadFailed rescans. Request code 1 ties the reply to onActivityResult case 1.
     */
    private void startBarcodeActivity(final boolean animation) {
        final PortingStartBarcodeActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every rescan relocks Continue, so a card approved earlier cannot be continued
                // with while a new scan is pending.
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);

                Intent BarcodeIntent = null;
                if(animation) {
                    BarcodeIntent = new Intent(activity, CameraLoadingActivity.class);
                } else {
                    BarcodeIntent = new Intent(activity, BarcodeActivity.class);
                }

                BarcodeIntent.putExtra("nextIntent", "barcode");
                BarcodeIntent.putExtra("type", "new");

                // The smartcard option follows ProfileUser.usb_support. Manual entry is always off
                // here, and the scanner is asked to alert on back.
                if (ProfileUser.usb_support) {
                    BarcodeIntent.putExtra("en_smartcard", true);
                } else {
                    BarcodeIntent.putExtra("en_smartcard", false);
                }

                BarcodeIntent.putExtra("en_manual", false);
                BarcodeIntent.putExtra("alert_on_back", true);

                // The scanner title ends with the subscriber's IMSI group type, so the user can
                // see which group of new card is expected.
                BarcodeIntent.putExtra("title", getResources().getString(R.string.barcode_activity_new_subtitle)
                        + " (IMSI " + ProfileSIM.CCB.Subscriber.getGroupType() + ")");
                startActivityForResult(BarcodeIntent, 1);
                if(animation) {
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else {
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The Jug hooks run before super in both lifecycle methods.
        jug.onResume(this, TAG);
        super.onResume();
    }

    @Override
    protected void onPause() {
        jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so leaving the screen with back depends entirely on what
        // jug.onBackAlert does.
        jug.onBackAlert(this);
    }

    @Override
    public void onSimSlotChange(int SimStatus) {

    }

    @Override
    public void onUsbChange(int Status) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Re-read resets the icon and rescans with animation. The old ICCID and status texts
            // stay until a new scan replaces them.
            case R.id.bReRead:
                ivPorting1.setImageResource(R.drawable.porting_icon);
                startBarcodeActivity(true);
                break;
            case R.id.bPortingContinue:
                // Locking the button before the upload stops a second tap from starting a parallel
                // request chain.
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                uploadConsent();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Jug.Log(TAG, "onActivityResult 0 requestCode:" + requestCode);

        switch (requestCode) {
            case 1:
                // The extras are read before resultCode is checked, so this relies on the scanner
                // always returning an Intent with a "result" extra.
                String result = data.getStringExtra("result");

                Jug.Log(TAG, "onActivityResult 1 requestCode:" + requestCode + " result:" + result);

                if (resultCode == Activity.RESULT_OK) {
                    // These are separate ifs rather than else-if. A result matches at most one of
                    // the strings, so only one branch runs.
                    if (result.contentEquals("BackPress")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "BackPress");
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                    // TokenExpired is passed up to the caller unchanged, with the reverse slide
                    // used when going back.
                    if (result.contentEquals("TokenExpired")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "TokenExpired");
                        setResult(Activity.RESULT_OK, returnIntent);
                        Jug.Log(TAG, "onActivityResult 2 requestCode:" + requestCode + " result:" + result);
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }

                    if (result.contentEquals("BarcodeSuccess")) {
                        String iccid = data.getStringExtra("iccid");
                        String format = data.getStringExtra("format");

                        Jug.Log(TAG, "onActivityResult 2 requestCode:" + requestCode + " result:" + result
                                + " iccid:" + iccid + " format:" + format);

                        // The checked serial is stored in ProfileSIM before the emptiness test. An
                        // empty string means the barcode was invalid, so the path goes to
                        // barcodeReadFailed, which shows a toast and rescans without animation.
                        iccid = SIMReader.checkSumSimSerial(iccid);
                        ProfileSIM.setSimSerial(iccid);
                        if (!iccid.isEmpty()) {
                            AnimateUI.setText(this, tvICCIDValue, ProfileSIM.getSimSerial());
                            AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.porting_start_activity_checking_sim));

                            // id "1" sends the server reply to postExecHttp case 1. Both timeouts
                            // are 20000 here, against 40000 for the save and 60000 for the consent
                            // upload.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", "1");
                            params.put("cmd", "readNewCard");
                            params.put("request", OMRApi.encodeReadNewCard(ProfileSIM.CCB.Subscriber.simcardNumber, ProfileSIM.CCB.getMSISDN(), ProfileSIM.getSimSerial(), "3"));
                            params.put("ConnectionTimeOut", "20000");
                            params.put("SocketTimeOut", "20000");
                            OMRHttps.requestPost(this, params);
                        } else {
                            barcodeReadFailed();
                        }
                    }

                    // Result "6" replaces this screen with PortingStartActivity through
                    // startActivity, not setResult, so the caller gets no result from this
                    // activity.
                    if (result.contentEquals("6")) {
                        Jug.Log(TAG, "Go to SmartCard Activity");

                        Intent portingIntent = new Intent(this, PortingStartActivity.class);
                        startActivity(portingIntent);
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Each invalid scan reopens the scanner right away, so a user can stay in this loop until a
     * valid code is read.
     */
    private void barcodeReadFailed() {
        Jug.jToast(this, getResources().getString(R.string.barcode_activity_invalid_toast));
        startBarcodeActivity(false);
    }

    @Override
    public void postExecSim(int returnID, Map<String, String> result) {

    }

    // Request ids: 1 read new card, 2 get migration data, 3 save migration, 10 consent upload
    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
        // Each case uses an empty "Error" value as success, so the result map must always contain
        // the key "Error".
        switch (returnID) {
            case 1:
                if (result.get("Error").isEmpty()) {
                    // The card is accepted only when cardDummyFlag is present and not "Y". For
                    // example "N" marks the SIM ready and unlocks Continue, while "Y" or a missing
                    // flag shows the no-dummy-IMSI message.
                    if (result.containsKey("cardDummyFlag") && !result.get("cardDummyFlag").contentEquals("Y")) {
                        AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.porting_start_activity_sim_ready));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                                bPortingContinue.setEnabled(true);
                            }
                        });
                    } else {
                        readSIMFailed(R.string.porting_start_barcode_no_dummy_imsi, false);
                    }
                } else {
                    // A server error on the card check is shown with retry false, so Continue
                    // stays locked and only Re-read moves forward.
                    readSIMFailed(result.get("Error"), false);
                }
                break;
            case 2:
                if (result.get("Error").isEmpty()) {
                    // Missing fields default to empty strings, so the save request never receives
                    // null values.
                    String customerNumber = "";
                    String subscriberNumber = "";
                    String billingProductIndicator = "";
                    String telephoneType = "";
                    String lastChangeDatetime = "";

                    if (result.containsKey("customerNumber")) {
                        customerNumber = result.get("customerNumber");
                    }

                    if (result.containsKey("subscriberNumber")) {
                        subscriberNumber = result.get("subscriberNumber");
                    }

                    if (result.containsKey("billingProductIndicator")) {
                        billingProductIndicator = result.get("billingProductIndicator");
                    }

                    if (result.containsKey("telephoneType") && !result.get("telephoneType").isEmpty()) {
                        // Only the first character of telephoneType is sent; an empty value is sent as it is.
                        telephoneType = result.get("telephoneType").substring(0, 1);
                    }

                    if (result.containsKey("lastChangeDatetime")) {
                        lastChangeDatetime = result.get("lastChangeDatetime");
                    }

                    // id "3" sends the save reply to case 3. It reuses the cmd name of the fetch,
                    // but is sent by POST rather than GET.
                    Map<String, String> params2 = new HashMap<String, String>();
                    params2.put("id", "3");
                    params2.put("cmd", "migrateToDTN");
                    params2.put("request", OMRApi.encodeSaveMigrateToDTN(customerNumber, subscriberNumber, billingProductIndicator,
                            telephoneType, lastChangeDatetime, ProfileSIM.getSimSerial(), 2));
                    params2.put("ConnectionTimeOut", "40000");
                    params2.put("SocketTimeOut", "40000");
                    OMRHttps.requestPost(this, params2);

                } else {
                    // With retry true the error text gets a try-again line and Continue is enabled
                    // again. Pressing it restarts the whole chain from the consent upload, not
                    // from this step.
                    readSIMFailed(result.get("Error"), true);
                }
                break;
            case 3:
                if (result.get("Error").isEmpty()) {
                    portingSuccess();
                } else {
                    readSIMFailed(result.get("Error"), true);

                    // The failed save is logged to Answers after the status update has been
                    // queued.
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Port Failed").putContentType("Barcode")
                            .putContentId("port-failed-save-mgrt"));
                }
                break;
            case 10:
                if (result.get("Error").isEmpty()) {
                    // Only a successful consent upload goes on to StartPorting. A failure is
                    // tagged with the sharepoint attribute and allows a retry.
                    Answers.getInstance().logCustom(new CustomEvent("Consent")
                            .putCustomAttribute("Success", "Success"));
                    StartPorting();
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Consent")
                            .putCustomAttribute("Success", "Failed")
                            .putCustomAttribute("Failed", "sharepoint"));
                    readSIMFailed(result.get("Error"), true);
                }
                break;
        }
    }

    /**
     * No cmd is set here; id "10" alone sends the reply to postExecHttp case 10.
     * SharePoint.UploadPhoto receives the scanned serial that was stored earlier.
     */
    private void uploadConsent() {
        AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.porting_start_activity_upload_consent_data));
        Map<String, String> params2 = new HashMap<String, String>();
        params2.put("id", "10");
        params2.put("ConnectionTimeOut", "60000");
        params2.put("SocketTimeOut", "60000");
        SharePoint.UploadPhoto(this, params2, ProfileSIM.getSimSerial());
    }

    /**
     * Fetches the migration data by MSISDN with a GET. Its reply in case 2 builds the save
     * request.
     */
    private void StartPorting() {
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
     * Both updates are posted to the UI thread, so this method can be called from any thread.
     */
    public void setICCID(final String iccid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvICCIDValue.setText(iccid);
                tvStatusValue.setText(R.string.porting_first_activity_check_sim_serial_status);
            }
        });
    }

    /**
     * Resolves the string resource, then hands off to the text overload so both paths share one
     * display rule.
     */
    private void readSIMFailed(final int reason, final boolean retry) {
        readSIMFailed(getResources().getString(reason), retry);
    }

    /**
     * retry decides the button state. True adds the try-again hint and enables Continue; false
     * shows only the reason and keeps Continue locked.
     */
    private void readSIMFailed(final String reason, final boolean retry) {
        final PortingStartBarcodeActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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

    /**
     * Logs the porting with the old card number from the subscriber, the new scanned serial and
     * the consent file location, then shows a blocking success dialog.
     */
    private void portingSuccess() {
        Map<String, String> morelog = new HashMap<String, String>();
        morelog.put("type", "porting");
        morelog.put("change_by","2");
        morelog.put("old_iccid", ProfileSIM.CCB.Subscriber.simcardNumber);
        morelog.put("new_iccid", ProfileSIM.getSimSerial());
        // The consent location combines a fixed site path with the consent file name from
        // ProfileCustomer.
        morelog.put("sharepoint_addr", "https://consent-portal.example/sites/MagicPorting01/Consent/"
                + ProfileCustomer.getConsentFilename());
        Jug.httpLogging(9, "Porting Success Barcode", morelog);

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Port Success").putContentType("Barcode")
                .putContentId("port-success-barcode"));

        final PortingStartBarcodeActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_porting_barcode_success_title);
                // The dialog cannot be cancelled, so its single button is the only way out. That
                // button returns PortingSuccess with phonebook "0" and closes the screen.
                alertDialogBuilder
                        .setMessage(R.string.alert_porting_barcode_success_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_porting_barcode_success_button, new DialogInterface.OnClickListener() {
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

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }
}
