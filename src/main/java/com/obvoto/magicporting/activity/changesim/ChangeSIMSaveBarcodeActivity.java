/*
 * Records a replacement SIM for a subscriber: the new card's ICCID comes from a barcode scan
 * screen or a manual-entry dialog, is checked by the server, and the change is then saved. The
 * scan screen is launched for a result with request code 1, and onActivityResult hands a valid
 * ICCID to setNewIccid. setNewIccid starts a chain of server calls whose replies all arrive in
 * postExecHttp, told apart by the id each request carries: 1 checks the new card, 2 reads the
 * subscriber, 3 saves the change and 4 fetches the port-out status. State is shared through the
 * static ProfileSIM and ProfileUser objects, whose old card, subscriber number and reason code are
 * read as soon as onCreate runs. After a successful save, ChangeSuccess shows a dialog that either
 * finishes the screen or moves on to a swap or porting screen.
 */
package com.obvoto.magicporting.activity.changesim;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.portdtn.PortingBarcodeActivity;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Also the listener for its own two buttons: bReRead reopens the scanner and bPortingContinue
 * starts the save chain.
 */
public class ChangeSIMSaveBarcodeActivity  extends Activities implements View.OnClickListener{
    private Button bReRead, bPortingContinue;
    private TextView tvMSISDNValue,tvICCIDValue,tvStatusValue,tvUsbPlusStatus,tvIMSIGroupValue,tvOldICCIDValue;
    private ImageView ivPorting1;
    /**
     * Shared helper used for lifecycle hooks, the back-press alert, toasts and strings.
     */
    private Jug jug = Jug.getInstance(this);
    /**
     * menu and companyCode come from the launching intent and are passed on unchanged to every
     * screen started from here; menu "6" with companyCode "20" changes how a save ends.
     */
    private String menu,companyCode;
    private final String TAG = "ChangeSIMSaveBarcodeActivity";
    /**
     * Port-out flag from reply 4. It stays "N" unless that reply has no error and carries
     * s_portoutStatus; ChangeSuccess picks the swap message only when it is "Y".
     */
    private String portoutStatus = "N";
    /**
     * How the new ICCID was entered: "0" before any input, "2" from a barcode, "3" from the manual
     * dialog. It is logged as change_by, and on a card-check failure "3" reopens the manual dialog
     * instead of showing the error on screen.
     */
    private String inputTag="0";
    /**
     * Set only when the screen opens in manual mode and cleared when manual entry is chosen from
     * the scanner. It decides whether cancelling the manual dialog returns to the USB reader
     * screen or to the scanner.
     */
    private boolean gotoUSB=false;
    /**
     * Both extras are read without a null check, so the caller must supply menu and companyCode,
     * or contentEquals below will fail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_sim_save);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        Intent intent = getIntent();
        menu = intent.getStringExtra("menu");
        companyCode = intent.getStringExtra("companyCode");

        TextView tvApp = (TextView)  findViewById(R.id.tvAppName);
        // Menu "6" and every other menu value share this screen; only the title and the
        // end-of-save dialog differ.
        if(menu.contentEquals("6")) {
            tvApp.setText(R.string.menu_title_6);
        }else{
            tvApp.setText(R.string.menu_title_4);
        }
        tvApp.setTypeface(font);
        tvUsbPlusStatus = (TextView)  findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(font);
        ivPorting1 = (ImageView) findViewById(R.id.ivPorting1);
        tvUsbPlusStatus.setText(R.string.layout_change_sim_save_title);
        bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(font);
        bPortingContinue.setOnClickListener(this);
        bReRead = (Button) findViewById(R.id.bReRead);
        bReRead.setTypeface(font);
        bReRead.setOnClickListener(this);
        TextView tvICCIDTitle = (TextView)  findViewById(R.id.tvICCIDTitle);
        tvICCIDTitle.setTypeface(font);
        TextView tvOldICCIDTitle = (TextView)  findViewById(R.id.tvOldICCIDTitle);
        tvOldICCIDTitle.setTypeface(font);
        TextView tvMSISDNTitle = (TextView)  findViewById(R.id.tvMSISDNTitle);
        tvMSISDNTitle.setTypeface(font);
        TextView tvIMSIGroupTitle = (TextView)  findViewById(R.id.tvIMSIGroupTitle);
        tvIMSIGroupTitle.setTypeface(font);
        tvICCIDValue = (TextView)  findViewById(R.id.tvICCIDValue);
        tvICCIDValue.setTypeface(font);
        tvOldICCIDValue = (TextView)  findViewById(R.id.tvOldICCIDValue);
        tvOldICCIDValue.setTypeface(font);
        // The old card, subscriber number and IMSI prefix are shown from the shared profile, so
        // they must be filled in before this activity starts.
        tvOldICCIDValue.setText(ProfileSIM.ChangeSIM.old.simcardNumber);
        tvMSISDNValue = (TextView)  findViewById(R.id.tvMSISDNValue);
        tvMSISDNValue.setTypeface(font);
        tvMSISDNValue.setText(ProfileSIM.ChangeSIM.subscriberNumber);
        tvStatusValue = (TextView)  findViewById(R.id.tvStatusValue);
        tvStatusValue.setTypeface(font);
        tvIMSIGroupValue = (TextView)  findViewById(R.id.tvIMSIGroupValue);
        tvIMSIGroupValue.setTypeface(font);
        tvIMSIGroupValue.setText(ProfileSIM.ChangeSIM.old.getIMSIPrefix());
        // Continue stays off until reply 1 confirms that the new card can be used.
        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
        bPortingContinue.setEnabled(false);
        bPortingContinue.setText(R.string.layout_save_new_save_button);
        // A caller can skip the scanner and open the ICCID dialog at once; only then can
        // cancelling the dialog lead to the USB reader screen.
        if(getIntent().getBooleanExtra("manual_input",false)) {
            gotoUSB=true;
            popupManualInput("");
        }else{
            startBarcodeActivity(true);
        }
        Jug.Log(TAG,"onCreate");
    }

    /**
     * The flag picks the entry path. true goes through the camera loading screen with a slide-in
     * animation, and false opens the scanner directly with no transition, as after a failed read.
     */
    private void startBarcodeActivity(boolean animation){
        final Activity activity = this;
        runOnUiThread(new Runnable() { @Override public void run() {
            bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
            bPortingContinue.setEnabled(false);
                Intent BarcodeIntent;
                // Both targets report back under request code 1, so onActivityResult handles the
                // result the same way whichever one was used.
                if(animation) {
                     BarcodeIntent = new Intent(activity, CameraLoadingActivity.class);
                }else{
                     BarcodeIntent = new Intent(activity, BarcodeActivity.class);
                }
                BarcodeIntent.putExtra("nextIntent","barcode");
                BarcodeIntent.putExtra("type","newsim");
                // The scanner offers the smart-card option only when the user profile says USB is
                // supported; manual entry is always offered, and choosing either comes back as
                // result "6" or "7".
                if(ProfileUser.usb_support){
                    BarcodeIntent.putExtra("en_smartcard",true);
                }else{
                    BarcodeIntent.putExtra("en_smartcard",false);
                }
                BarcodeIntent.putExtra("en_manual",true);
                BarcodeIntent.putExtra("menu",menu);
                BarcodeIntent.putExtra("companyCode",companyCode);
                // The title shows the old card's IMSI group so the user scans a card from the same
                // group.
                BarcodeIntent.putExtra("alert_on_back",true);
                BarcodeIntent.putExtra("title",
                                getResources().getString(R.string.barcode_activity_new_subtitle)+" (IMSI "+ProfileSIM.ChangeSIM.old.getIMSIPrefix()+")");
                // Request code 1 is the only code onActivityResult handles; any other code would
                // be ignored.
                startActivityForResult(BarcodeIntent, 1);
                if(animation) {
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }else{
                    overridePendingTransition(0,0);
                }
            } });
    }

    @Override
    protected void onResume() {
        jug.onResume(this,TAG);
        super.onResume();
    }

    @Override
    protected void onPause() {jug.onPause(this,TAG);
        super.onPause();
    }

    /**
     * Back does not leave directly; the shared helper decides through its alert.
     */
    @Override
    public void onBackPressed() {
        jug.onBackAlert(this);
    }
    /**
     * Used when the scanned code fails the checksum. It shows a toast and reopens the scanner
     * without the loading animation, so the user can scan again at once.
     */
    private void barcodeReadFailed(){
        jug.jToast(this,getResources().getString(R.string.barcode_activity_invalid_toast));
        startBarcodeActivity(false);
    }
    /**
     * Receives every server reply started here. The id put into the request params comes back as
     * returnID, and each reply is expected to carry an "Error" entry that is empty on success,
     * because it is read without a null check.
     */
    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
        switch (returnID) {
            case 1:
                if (result.get("Error").isEmpty()) {
                    // The card is rejected when the reply has no cardDummyFlag or the flag is "Y";
                    // only a present flag with another value enables Continue. For example, a flag
                    // of "N" goes to the ready branch.
                    if(!result.containsKey("cardDummyFlag") || result.get("cardDummyFlag").contentEquals("Y")) {
                        // A manually typed ICCID is sent back to the dialog with the message as
                        // its field error. A scanned one shows the message with Continue disabled,
                        // so the user must re-read the card.
                        if(inputTag.contentEquals("3")){
                            popupManualInput(jug.getString(R.string.changesim_save_no_dummy_imsi));
                        }else {
                            readSIMFailed(R.string.changesim_save_no_dummy_imsi,false);
                        }
                    }else{
                        // A card that passes unlocks Continue, which calls StartPorting.
                        AnimateUI.setText(ChangeSIMSaveBarcodeActivity.this, tvStatusValue, Jug.getString(R.string.changesim_save_sim_ready));
                        runOnUiThread(new Runnable() { @Override public void run() {
                            bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                            bPortingContinue.setEnabled(true);
                        } });
                    }
                }else{
                    if(inputTag.contentEquals("3")){
                        popupManualInput(result.get("Error"));
                    }else {
                        readSIMFailed(result.get("Error"),false);
                    }
                }
                break;
            case 2:
                if (result.get("Error").isEmpty()) {
                    // Missing fields become empty strings rather than null before they go into the
                    // save request.
                    String customer="",MSISDN="",lastDateTime="";
                    if(result.containsKey("customerNumber")){
                        customer = result.get("customerNumber");
                    }
                    if(result.containsKey("subscriberNumber")){
                        MSISDN = result.get("subscriberNumber");
                    }
                    if(result.containsKey("lastChangeDateTime")){
                        lastDateTime = result.get("lastChangeDateTime");
                    }
                    Map<String, String> params = new HashMap<>();
                    // The save request gets id 3 and a longer 40-second timeout than the 20
                    // seconds the other calls use.
                    params.put("id", "3");
                    params.put("cmd", "saveChngCardP");
                    params.put("request", OMRApi.encodeSaveChangeCardP(ProfileUser.ccb_username,
                            customer,
                            MSISDN,
                            ProfileSIM.ChangeSIM.old.simcardNumber,
                            lastDateTime,
                            ProfileSIM.ChangeSIM.newsim.simcardNumber,
                            ProfileSIM.ChangeSIM.changeReasonCode));
                    params.put("ConnectionTimeOut", "40000");params.put("SocketTimeOut", "40000");
                    OMRHttps.requestPost(this, params);
                }else{
                    // Errors from here on keep Continue enabled (retry true), so pressing it again
                    // repeats the read and save from StartPorting without scanning the card again.
                    readSIMFailed(result.get("Error"),true);
                }
                break;
            case 3:
                if (result.get("Error").isEmpty()) {
                    if (result.get("status").contentEquals("success")) {
                        // With menu "6", company "20" goes straight to the success dialog; any
                        // other company first fetches the port-out status (id 4), whose reply then
                        // calls ChangeSuccess.
                        if (menu.contentEquals("6")) {
                            if (companyCode.contentEquals("20")) {
                                ChangeSuccess();
                            } else {
                                getConsentData();
                            }
                        }else{
                                ChangeSuccess();
                        }
                    } else {
                        // The server answered without error but with a status other than
                        // "success"; this is handled like a failure that can be retried, and an
                        // analytics event is logged.
                        readSIMFailed(Jug.getString(R.string.changesim_activity_save_sim_status_failed),true);
                        Answers.getInstance().logCustom(new CustomEvent("ChangeSIM")
                                .putCustomAttribute("Barcode", "Failed")
                                .putCustomAttribute("Failed", "status-failed"));
                    }
                }else{
                    readSIMFailed(result.get("Error"),true);
                    Answers.getInstance().logCustom(new CustomEvent("ChangeSIM")
                            .putCustomAttribute("Barcode", "Failed")
                            .putCustomAttribute("Failed", "save-change"));
                }
                break;
            case 4:
                // The status is taken only from an error-free reply that has the key; any other
                // reply resets it to "N". Success is shown in both cases, because the change was
                // already saved by reply 3.
                if(result.get("Error").isEmpty() && result.containsKey("s_portoutStatus")) {
                    portoutStatus = result.get("s_portoutStatus");
                }else{
                    portoutStatus = "N";
                }
                ChangeSuccess();

                break;
        }
    }

    /**
     * Second step of the chain, run from Continue. It reads the subscriber's current record so its
     * customer number and last change time can go into the save request in reply 2.
     */
    private void StartPorting(){
        AnimateUI.setText(ChangeSIMSaveBarcodeActivity.this, tvStatusValue, Jug.getString(R.string.changesim_activity_save_sim_data));
        Map<String, String> params = new HashMap<>();
        params.put("id", "2");
        params.put("cmd", "readSubrP");
        // The number comes from ProfileSIM.CCB, not from ProfileSIM.ChangeSIM, which is used
        // everywhere else in this class.
        params.put("request", OMRApi.encodeGetSubrP(ProfileSIM.CCB.getMSISDN()));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params);
    }
    /**
     * Overload for a string resource id; it resolves the text and delegates.
     */
    private void readSIMFailed(final int reason,final boolean retry) {
        readSIMFailed(getResources().getString(reason),retry);
    }
    /**
     * Posts to the UI thread because it is called from server replies. retry true adds a try-again
     * hint and enables Continue; retry false shows only the reason and disables Continue, leaving
     * Re-read as the way forward.
     */
    private void readSIMFailed(final String reason,final boolean retry) {
        final Activity activity = this;
        runOnUiThread(new Runnable() { @Override public void run() {
            if(retry) {
                AnimateUI.setText(activity, tvStatusValue, reason+"\n"+Jug.getString(R.string.porting_start_barcode_failed_with_try));
                bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                bPortingContinue.setEnabled(true);
            }else{
                // Used only for card-check failures (reply 1), where pressing Continue again would
                // not help.
                AnimateUI.setText(activity, tvStatusValue, reason);
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
            }
        } });

    }
    /**
     * Logs the completed change to the logging endpoint and to analytics, then shows a dialog that
     * cannot be cancelled. The dialog's message resource also chooses where its button leads.
     */
    private void ChangeSuccess(){
        Jug.Log(TAG,"ChangeSuccess");
        Map<String, String> morelog = new HashMap<>();
        morelog.put("type", "change_sim");
        morelog.put("change_by", inputTag);
        morelog.put("old_iccid", ProfileSIM.ChangeSIM.old.simcardNumber);
        morelog.put("new_iccid", ProfileSIM.ChangeSIM.newsim.simcardNumber);
        morelog.put("ccbusercode", ProfileUser.ccb_username);
        morelog.put("reason_code", ProfileSIM.ChangeSIM.changeReasonCode);
        Jug.httpLogging(9, "ChangeSIM Success", morelog);
        Answers.getInstance().logCustom(new CustomEvent("ChangeSIM")
                .putCustomAttribute("Success", "Barcode")
                .putCustomAttribute("Barcode", "Success")
                .putCustomAttribute("ReasonCode", ProfileSIM.ChangeSIM.changeReasonCode));
        final Activity activity = this;
        // alert_msg stays 0 outside menu "6". The dialog then has only a title and the done
        // button, and the 0 falls through to the default case below.
        int alert_msg = 0,alert_button = R.string.alert_porting_success_done_button;
        if(menu.contentEquals("6")) {
            // Company "20" or a port-out flag of "Y" leads to the swap message; otherwise it is
            // the porting message, sent with menu "6" as the only menu.
            if (companyCode.contentEquals("20") || portoutStatus.contentEquals("Y")) {
                alert_msg = R.string.alert_changesim_success_msg_swap;
            } else {
                alert_msg = R.string.alert_changesim_success_msg_port;
            }
            alert_button = R.string.alert_changesim_success_swap_button;
        }
        final int final_alert_msg = alert_msg;
        final int final_alert_button = alert_button;
        runOnUiThread(new Runnable() { @Override public void run() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            // setMessage is skipped for 0 because 0 is not a valid resource id.
            if(final_alert_msg != 0) {
                alertDialogBuilder.setMessage(final_alert_msg);
            }
            alertDialogBuilder.setTitle(R.string.alert_changesim_success_title);
            alertDialogBuilder.setCancelable(false).setPositiveButton(final_alert_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // The message resource shown also chooses the next screen, so these
                            // cases must match the values set above.
                            switch (final_alert_msg){
                                case R.string.alert_changesim_success_msg_swap:
                                    Intent myIntent = new Intent(activity, CameraLoadingActivity.class);
                                    myIntent.putExtra("nextIntent", "camera");
                                    myIntent.putExtra("Menu", "6.1");
                                    // The subscriber number is copied into the shared Swap profile
                                    // before either next screen opens, because that screen reads
                                    // it from there.
                                    ProfileSIM.Swap.msisdn = ProfileSIM.ChangeSIM.subscriberNumber;
                                    startActivity(myIntent);
                                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    finish();
                                    break;
                                case R.string.alert_changesim_success_msg_port:
                                    Intent myIntent2 = new Intent(activity, PortingBarcodeActivity.class);
                                    myIntent2.putExtra("menu", menu);
                                    myIntent2.putExtra("msisdn", ProfileSIM.ChangeSIM.subscriberNumber);
                                    ProfileSIM.Swap.msisdn = ProfileSIM.ChangeSIM.subscriberNumber;
                                    startActivity(myIntent2);
                                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    finish();
                                    break;
                                // Plain change with no follow-up: close this screen and slide
                                // back.
                                default:
                                    Jug.Log(TAG,"ChangeSuccess default");
                                    finish();
                                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } });


    }

    /**
     * Callbacks from the SIM, slot and USB layer do nothing here; this screen gets the new ICCID
     * only from the scanner result or the manual dialog.
     */
    @Override
    public void postExecSim(int returnID, Map<String, String> result) {

    }

    @Override
    public void onSimSlotChange(int SimStatus) {

    }

    @Override
    public void onUsbChange(int Status) {

    }

    /**
     * Re-read resets the card image and restarts scanning with the animation; Continue turns
     * itself off first so a second tap cannot start the chain twice while the requests run.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bReRead:
                ivPorting1.setImageResource(R.drawable.sim_card_new_icon);
                startBarcodeActivity(true);
                break;
            case R.id.bPortingContinue:
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                StartPorting();
                break;
        }
    }
    /**
     * The result screens answer with a "result" string. The result is read before resultCode is
     * checked, so a result with no data intent is not handled here. Each value is tested in turn,
     * not in an else-if chain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Jug.Log(TAG,"onActivityResult 0 requestCode:"+requestCode);
        switch (requestCode) {
            case 1:
                String result = data.getStringExtra("result");
                Jug.Log(TAG,"onActivityResult 1 requestCode:"+requestCode+" result:"+result);
                if (resultCode == RESULT_OK) {
                    // Back or an expired session is passed up to this screen's caller with the
                    // same tag, and this screen finishes.
                    if (result.contentEquals("BackPress")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "BackPress");
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                    if (result.contentEquals("TokenExpired")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "TokenExpired");
                        setResult(RESULT_OK, returnIntent);
                        Jug.Log(TAG,"onActivityResult 2 requestCode:"+requestCode+" result:"+result);
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                    // The scanned value is run through the SIM checksum helper, and an empty
                    // return means the barcode is rejected. A non-empty value is taken as the
                    // ICCID and marked as a barcode entry.
                    if (result.contentEquals("BarcodeSuccess")) {
                        String iccid = data.getStringExtra("iccid");
                        String format = data.getStringExtra("format");
                        Jug.Log(TAG,"onActivityResult 2 requestCode:"+requestCode+" result:"+result+" iccid:"+iccid+" format:"+format);
                        iccid = SIMReader.checkSumSimSerial(iccid);
                        if(!iccid.isEmpty()) {
                            inputTag = "2";
                            setNewIccid(iccid);
                        }else{
                            barcodeReadFailed();
                        }
                    }
                    // "6" means the user chose the smart-card reader on the scan screen; this
                    // screen is then replaced by the USB version of the same flow.
                    if (result.contentEquals("6")) {
                        Jug.Log(TAG,"Go to SmartCard Activity");
                        gotoUSB();
                    }
                    // "7" means manual entry was chosen from the scanner. Clearing gotoUSB makes a
                    // cancel in the dialog return to the scanner, not to the USB screen.
                    if(result.contentEquals("7")){
                        Jug.Log(TAG,"Go to ManualInput Activity");
                        gotoUSB = false;
                        popupManualInput("");
                    }
                }
                break;
        }
    }
    /**
     * Shows the ICCID dialog. A non-empty error is shown under the field, which is how card-check
     * failures for typed ICCIDs come back to the user.
     */
    private void popupManualInput(String error) {
        View view = getLayoutInflater().inflate(R.layout.alert_change_sim_manual_input, null);
        final EditText etNewIccid = (EditText) view.findViewById(R.id.etNewIccid);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        etNewIccid.setTypeface(font);
        // Disable the copy/paste selection menu on the ICCID field
        etNewIccid.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {return false;}
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return false;}
            public void onDestroyActionMode(ActionMode mode) {}
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {return false;}});
        final TextInputLayout tilNewIccid = (TextInputLayout) view.findViewById(R.id.tilNewIccid);
        tilNewIccid.getEditText().setTypeface(font);
        if(error.isEmpty()) {
            tilNewIccid.setErrorEnabled(false);
        }else{
            tilNewIccid.setErrorEnabled(true);
            tilNewIccid.setError(error);
        }
        // Apply the font to the floating hint, which has no public setter
        try {
            final Field cthf = tilNewIccid.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            final Object cth = cthf.get(tilNewIccid);
            final Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(font);
        }catch (Exception e){}
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_changesim_manual_input_title).setCancelable(false)
                .setMessage("IMSI Group: "+ProfileSIM.ChangeSIM.old.getIMSIPrefix())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Placeholder needed so the builder adds a positive button; its real click
                    // behaviour is set after show().
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The USB screen is used only if this screen was opened in manual mode and
                        // the smart-card reader reports it is ready; otherwise the scanner opens
                        // again with the animation.
                        if(gotoUSB && SmartCardInterface.mSmartCardReady) {
                            gotoUSB();
                        }else{
                            startBarcodeActivity(true);
                        }
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setView(view);
        dialog.show();
        // Replace the positive handler so the dialog stays open on invalid input
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The typed value must not be empty and must be longer than 18 characters;
                // otherwise an error is shown and the dialog stays open.
                if(etNewIccid.getText().toString().isEmpty()){
                    etNewIccid.requestFocus();
                    tilNewIccid.setErrorEnabled(true);
                    tilNewIccid.setError(Jug.getString(R.string.layout_alert_manual_input_iccid_empty));
                }else if(etNewIccid.getText().toString().length() > 18) {
                    // The characters at index 2 through 17 (16 characters) are run through the
                    // checksum helper, and the input is accepted only if the result equals the
                    // whole typed string exactly. For a 19-character entry, the helper must give
                    // back all 19 characters for the entry to pass.
                    if (SIMReader.checkSumSimSerial(etNewIccid.getText().toString().substring(2, 18)).contentEquals(etNewIccid.getText().toString())) {
                        tilNewIccid.setErrorEnabled(false);
                        dialog.dismiss();
                        // Only a valid entry closes the dialog and is marked as manual, so a later
                        // card-check failure reopens the dialog with the server's message.
                        inputTag = "3";
                        setNewIccid(etNewIccid.getText().toString());
                    } else {
                        etNewIccid.requestFocus();
                        tilNewIccid.setErrorEnabled(true);
                        tilNewIccid.setError(Jug.getString(R.string.layout_alert_manual_input_iccid_failed));
                    }
                }else{
                    etNewIccid.requestFocus();
                    tilNewIccid.setErrorEnabled(true);
                    tilNewIccid.setError(Jug.getString(R.string.layout_alert_manual_input_iccid_failed));
                }
            }
        });
    }

    /**
     * Last step for menu "6" with companies other than "20"; its reply (id 4) sets portoutStatus
     * and always ends in ChangeSuccess.
     */
    private void getConsentData() {
        Map<String, String> params2 = new HashMap<>();
        params2.put("id", "4");
        params2.put("cmd", "consentDTN");
        // The request is a plain query string built from the subscriber number and the user code,
        // unlike the other calls, which use OMRApi encoders.
        params2.put("request", "subscriberNumber=" + ProfileSIM.ChangeSIM.subscriberNumber + "&userCode=" + OMRApi.getUserCode());
        params2.put("ConnectionTimeOut", "20000"); params2.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params2);
    }
    /**
     * Hands the flow to the USB reader screen with the same menu and company and finishes this
     * screen, so Back does not return here.
     */
    private void gotoUSB(){
        Intent portingIntent = new Intent(this, ChangeSIMSaveUSBActivity.class);
        portingIntent.putExtra("menu", menu);
        portingIntent.putExtra("companyCode", companyCode);
        startActivity(portingIntent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        finish();
    }
    /**
     * First step of the server chain for both the barcode and manual paths: it stores the ICCID in
     * the shared profile, shows it, and asks the server about the card.
     */
    private void setNewIccid(String iccid){
        // Later steps read the new ICCID from here: the save request in reply 2 and the success
        // log both take newsim.simcardNumber.
        ProfileSIM.ChangeSIM.newsim.simcardNumber = iccid;
        AnimateUI.setText(ChangeSIMSaveBarcodeActivity.this, tvICCIDValue, ProfileSIM.ChangeSIM.newsim.simcardNumber);
        AnimateUI.setText(ChangeSIMSaveBarcodeActivity.this, tvStatusValue, Jug.getString(R.string.porting_start_activity_checking_sim));
        Map<String, String> params = new HashMap<>();
        params.put("id", "1");
        params.put("cmd", "readNewCard");
        // The old ICCID, subscriber number and new ICCID are sent together, so the server checks
        // the new card against this subscriber; the reply is handled as case 1.
        params.put("request", OMRApi.encodeReadNewCard(ProfileUser.ccb_username,
                ProfileSIM.ChangeSIM.old.simcardNumber,
                ProfileSIM.ChangeSIM.subscriberNumber,
                ProfileSIM.ChangeSIM.newsim.simcardNumber,
                "1"));
        params.put("ConnectionTimeOut", "20000");params.put("SocketTimeOut", "20000");
        OMRHttps.requestPost(this, params);
    }

}
