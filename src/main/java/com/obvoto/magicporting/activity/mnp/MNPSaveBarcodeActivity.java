/*
 * Collects the serial (ICCID) of the new SIM for a number-porting request and checks it with the
 * server before the user may continue. onCreate either opens a manual-entry dialog, when the
 * "manual_input" extra is set, or launches a barcode scanner screen with request code 1. A scanned
 * or typed serial goes through setNewIccid, which stores it in ProfileSIM.MNP and posts a
 * validateSIM request tagged "1". postExecHttp then either enables the continue button or shows
 * the rejection reason. The inputTag and gotoUSB fields carry state between these callbacks and
 * the dialog handlers, and nextPage passes inputTag on.
 */
package com.obvoto.magicporting.activity.mnp;

import android.app.Activity;
import android.content.Context;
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

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.api.MNPApi;
import com.obvoto.magicporting.api.MNPHttps;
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

public class MNPSaveBarcodeActivity extends Activities implements View.OnClickListener {
    private Jug jug = Jug.getInstance(this);
    private final String TAG = "MNPSaveBarcodeActivity";
    private TextView tvUsbPlusStatus, tvICCIDValue, tvMSISDNValue, tvOperatorValue, tvStatusValue, tvIMSIGroupValue;
    private Button bPortingContinue, bReRead;
    private ImageView ivPorting1;
    /**
     * How the current serial was entered: "0" before any entry, "2" after a successful scan, "3"
     * after valid manual entry. nextPage sends portFrom "Barcode" only for "2"; every other value
     * becomes "Input".
     */
    private String inputTag="0";
    /**
     * True only when the screen opened in manual mode. Cancelling the manual dialog then goes to
     * the USB reader screen if the reader is ready. Choosing manual entry from the scanner clears
     * it, so cancel returns to the scanner instead.
     */
    private boolean gotoUSB=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mnp_save);
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setText(getResources().getText(R.string.menu_title_5));
        tvAppName.setTypeface(fontDtacTogether);
        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        ivPorting1= (ImageView) findViewById(R.id.ivPorting1);

        tvUsbPlusStatus.setText(R.string.layout_mnp_save_title);

        bPortingContinue=(Button) findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(fontDtacTogether);
        bPortingContinue.setOnClickListener(this);
        bReRead=(Button) findViewById(R.id.bReRead);
        bReRead.setTypeface(fontDtacTogether);
        bReRead.setOnClickListener(this);
        TextView tvICCIDTitle=(TextView) findViewById(R.id.tvICCIDTitle);
        tvICCIDTitle.setTypeface(fontDtacTogether);
        TextView tvMSISDNTitle=(TextView) findViewById(R.id.tvMSISDNTitle);
        tvMSISDNTitle.setTypeface(fontDtacTogether);
        TextView tvIMSIGroupTitle=(TextView) findViewById(R.id.tvIMSIGroupTitle);
        tvIMSIGroupTitle.setTypeface(fontDtacTogether);
        TextView tvOperatorTitle=(TextView) findViewById(R.id.tvOperatorTitle);
        tvOperatorTitle.setTypeface(fontDtacTogether);
        tvICCIDValue=(TextView) findViewById(R.id.tvICCIDValue);
        tvICCIDValue.setTypeface(fontDtacTogether);

        tvMSISDNValue=(TextView) findViewById(R.id.tvMSISDNValue);
        tvMSISDNValue.setTypeface(fontDtacTogether);
        tvMSISDNValue.setText(ProfileSIM.MNP.getMsisdn());

        tvOperatorValue=(TextView) findViewById(R.id.tvOperatorValue);
        tvOperatorValue.setTypeface(fontDtacTogether);
        tvOperatorValue.setText(ProfileSIM.MNP.donorOperName);

        tvStatusValue=(TextView) findViewById(R.id.tvStatusValue);
        tvStatusValue.setTypeface(fontDtacTogether);

        tvIMSIGroupValue=(TextView) findViewById(R.id.tvIMSIGroupValue);
        tvIMSIGroupValue.setTypeface(fontDtacTogether);
        tvIMSIGroupValue.setText(ProfileSIM.MNP.imsiPrefix);

        // Continue stays disabled until a validateSIM reply with validStatus "Y" enables it in
        // postExecHttp.
        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
        bPortingContinue.setEnabled(false);

        bPortingContinue.setText(R.string.layout_mnp_save_button);
        if (getIntent().getBooleanExtra("manual_input",false)) {
            gotoUSB=true;
            popupManualInput("");
        }else {
            startBarcodeActivity(true);
        }
    }

    /**
     * With animation true it opens the camera loading screen and slides in; with false it opens
     * BarcodeActivity directly with no transition, as on a retry after a bad scan. Request code 1
     * routes the reply to case 1 of onActivityResult. The continue button is disabled again first,
     * so a serial that was already validated must be re-checked after a new scan.
     */
    private void startBarcodeActivity(final boolean animation) {
        final Activity activity=this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                Intent BarcodeIntent;
                if (animation)
                    BarcodeIntent =  new Intent(activity, CameraLoadingActivity.class);
                else
                    BarcodeIntent =  new Intent(activity, BarcodeActivity.class);
                BarcodeIntent.putExtra("nextIntent","barcode");
                BarcodeIntent.putExtra("type","newsim");
                // The smart-card option in the scanner follows ProfileUser.usb_support; manual
                // entry is always offered.
                if (ProfileUser.usb_support)
                    BarcodeIntent.putExtra("en_smartcard",true);
                else
                    BarcodeIntent.putExtra("en_smartcard",false);
                BarcodeIntent.putExtra("en_manual",true);
                BarcodeIntent.putExtra("alert_on_back", true);
                // The subtitle shows the expected IMSI prefix, so the user can pick a SIM from the
                // right group.
                BarcodeIntent.putExtra("title", getResources().getString(R.string.barcode_activity_new_subtitle) + " (IMSI "+ProfileSIM.MNP.imsiPrefix+")");
                startActivityForResult(BarcodeIntent, 1);
                if (animation)
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                else
                    overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        jug.onResume(this,TAG);
        super.onResume();
    }

    @Override
    protected void onPause() {
        jug.onPause(this,TAG);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes this screen directly; jug.onBackAlert decides
        // what happens.
        jug.onBackAlert(this);
    }

    /**
     * A scan whose serial fails the checksum shows a toast and reopens the scanner at once,
     * without the loading animation.
     */
    private void barcodeReadFailed(){
            jug.jToast(this, getResources().getString(R.string.barcode_activity_invalid_toast));
            startBarcodeActivity(false);
    }

   /**
    * The SIM-slot, USB and SIM-command callbacks are left empty; only HTTP replies drive this
    * screen.
    */
   @Override
    public void onSimSlotChange(int SimStatus) {

    }

    @Override
    public void onUsbChange(int Status) {

    }

    @Override
    public void postExecSim(int returnID, Map <String,String> result) {
    }

    @Override
    public void postExecHttp(int returnID, Map <String,String> result) {
       // returnID 1 matches the "id" that setNewIccid puts in its request; other IDs are ignored.
       switch (returnID) {
            case 1:
                // An empty "Error" value means the request itself succeeded, so the validation
                // fields are read. Otherwise the error text is shown and continue stays disabled.
                if (result.get("Error").isEmpty()) {
                    String validStatus = result.get("validStatus");
                    String validStatusDesc = result.get("validStatusDesc");
                    // A dummy SIM is rejected before validStatus is looked at. For example,
                    // dammyFlag "N" with validStatus "Y" shows the ready status and enables
                    // continue. validStatus "N" shows validStatusDesc instead.
                    if (result.get("dammyFlag").contentEquals("Y")){
                        readSIMFailed(Jug.getString(R.string.alert_porting_mnp_dummy_not_allow),false);
                    }
                    else {
                        if (validStatus.contentEquals("Y")) {
                            AnimateUI.setText(this, tvStatusValue, Jug.getString(R.string.status_mnp_save_sim_ready));
                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                                                  bPortingContinue.setEnabled(true);
                                              }
                                          }
                            );
                        }
                        else
                            readSIMFailed(validStatusDesc,false);
                    }
            }
            else
                readSIMFailed(result.get("Error"),false);

        }
    }

    /**
     * With retry true the reason gets a retry hint and continue is enabled. Every call in this
     * class passes false, so the reason is shown with continue disabled, and the user must re-read
     * or re-enter the serial.
     */
    private void readSIMFailed(final String reason, final boolean retry){
        final Activity activity=this;
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              if (retry) {
                                  AnimateUI.setText(activity, tvStatusValue, reason + "\n" + Jug.getString(R.string.porting_start_barcode_failed_with_try));
                                  bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                                  bPortingContinue.setEnabled(true);
                              }
                              else {
                                  AnimateUI.setText(activity, tvStatusValue, reason);
                                  bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                                  bPortingContinue.setEnabled(false);
                              }
                          }
                      }
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bReRead:
                ivPorting1.setImageResource(R.drawable.nmp_save_icon);
                startBarcodeActivity(true);
                break;
            case R.id.bPortingContinue:
                // Disabling the button before moving on keeps a second tap from starting the next
                // screen twice.
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                nextPage();
                break;
        }
    }

    /**
     * ProfileUser.canMnpDevice chooses the device-package screen over the plain package screen.
     * finish() removes this screen from the back stack.
     */
    private void nextPage(){
        Intent myIntent;
        if (ProfileUser.canMnpDevice)
            myIntent = new Intent(this, MNPPackageDeviceActivity.class);
        else
            myIntent = new Intent(this, MNPPackageActivity.class);
        String answer="Input";
        if (inputTag.contentEquals("2"))
            answer="Barcode";
        myIntent.putExtra("portFrom",answer);
        myIntent.putExtra("inputTag",inputTag);
        startActivity(myIntent);
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        jug.Log(TAG, "onActivityResult 0 requestCode:"+requestCode);
        switch (requestCode) {
            case 1:
                // result is null when no data came back.
                String result=(data == null) ? null : data.getStringExtra("result");
                Jug.Log(TAG, "onActivityResult 1 requestCode:"+requestCode+" result:"+result);
                // The result strings are checked one after another rather than with else-if. Each
                // string can match at most one branch, so only one action runs.
                if(resultCode == RESULT_OK){
                    // Back and token-expiry results are passed up to the caller unchanged, with
                    // RESULT_OK, and this screen closes.
                    if (result.contentEquals("BackPress")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "BackPress");
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                    if (result.contentEquals("TokenExpired")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "TokenExpired");
                        setResult(Activity.RESULT_OK, returnIntent);
                        Jug.Log(TAG, "onActivityResult 2 requestCode:"+requestCode+" result:"+result);
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }


                    if (result.contentEquals("BarcodeSuccess")) {
                        String iccid = data.getStringExtra("iccid");
                        String format = data.getStringExtra("format");
                        Jug.Log(TAG, "onActivityResult 2 requestCode:" + requestCode + " result:" + result + " iccid:" + iccid + " format:" + format);
                        // The checksum helper's output replaces the raw scan. An empty return
                        // means the scan was unusable, and it leads to a silent rescan.
                        iccid = SIMReader.checkSumSimSerial(iccid);
                        if (iccid.isEmpty())
                            barcodeReadFailed();
                        else {
                            inputTag="2";
                            setNewIccid(iccid);
                        }
                    }
                    // "6" is the scanner's request to switch to the USB smart-card reader.
                    if (result.contentEquals("6")){
                        Jug.Log(TAG, "Go to SmartCard Activity");
                        gotoUSB();
                    }
                    // "7" is the scanner's request for manual entry. gotoUSB is cleared first, so
                    // cancelling the dialog goes back to the scanner.
                    if (result.contentEquals("7")){
                        Jug.Log(TAG, "Go to ManualInput Activity");
                        gotoUSB=false;
                        popupManualInput("");
                    }
                }
                    break;
            default:
        }
    }
    /**
     * A non-empty error is shown on the input field when the dialog opens. An empty string opens
     * it with no error.
     */
    private void popupManualInput(String error){

        View view =  getLayoutInflater().inflate(R.layout.alert_change_sim_manual_input, null);
        final EditText etNewIccid = (EditText) view.findViewById(R.id.etNewIccid);
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        etNewIccid.setTypeface(fontDtacTogether);
        // onCreateActionMode returns false, which stops the text-selection menu from opening. A
        // serial therefore cannot be pasted and must be typed.
        etNewIccid.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {return false; }
            public void onDestroyActionMode(ActionMode mode) {    }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {return false; }
        });
        final TextInputLayout tilNewIccid = (TextInputLayout) view.findViewById(R.id.tilNewIccid);
        tilNewIccid.getEditText().setTypeface(fontDtacTogether);
        if (error.isEmpty())
            tilNewIccid.setErrorEnabled(false);
        else {
            tilNewIccid.setErrorEnabled(true);
            tilNewIccid.setError(error);
        }
        // Apply the font to the floating hint, which has no public setter
        try {
            // The floating hint's paint is reached through private fields by reflection. Any
            // failure is ignored, and the dialog still shows, using the default hint font.
            Field collapsingTextHelperField = tilNewIccid.getClass().getDeclaredField("mCollapsingTextHelper");
            collapsingTextHelperField.setAccessible(true);
            Object collapsingTextHelper = collapsingTextHelperField.get(tilNewIccid);
            Field textPaintField = collapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            textPaintField.setAccessible(true);
            ((TextPaint) textPaintField.get(collapsingTextHelper)).setTypeface(fontDtacTogether);
        } catch (Exception ignored) {}

        // The dialog cannot be cancelled, so only its two buttons close it. The empty positive
        // listener is replaced after show().
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_mnp_manual_input_title)
                .setCancelable(false)
                .setMessage("IMSI Group: " + ProfileSIM.MNP.imsiPrefix)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel returns to the USB screen only in manual mode with a ready
                        // reader; otherwise it reopens the scanner with animation.
                        if (gotoUSB && SmartCardInterface.mSmartCardReady)
                            gotoUSB();
                        else
                            startBarcodeActivity(true);
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setView(view);
        // AlertDialog buttons only exist once the dialog is shown, so the positive button can be
        // overridden only after show(). Replacing its listener stops the automatic dismiss.
        dialog.show();
        // Replace the positive button handler so the dialog stays open on invalid input
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: empty text, then 18 characters or fewer, then the
                // checksum. Each failure keeps the dialog open with an error on the field. For
                // example, a 19-character entry passes the length check. Characters 2 to 17 are
                // then rebuilt by checkSumSimSerial, and the rebuilt value must equal the whole
                // entry.
                if (etNewIccid.getText().toString().isEmpty()) {
                    etNewIccid.requestFocus();
                    tilNewIccid.setErrorEnabled(true);
                    tilNewIccid.setError(Jug.getString(R.string.layout_alert_manual_input_iccid_empty));
                } else if (etNewIccid.getText().toString().length() <= 18) {
                    etNewIccid.requestFocus();
                    tilNewIccid.setErrorEnabled(true);
                    tilNewIccid.setError(Jug.getString(R.string.layout_alert_manual_input_iccid_failed));
                } else if (!SIMReader.checkSumSimSerial(etNewIccid.getText().toString().substring(2, 18)).contentEquals(etNewIccid.getText().toString())) {
                    etNewIccid.requestFocus();
                    tilNewIccid.setErrorEnabled(true);
                    tilNewIccid.setError(Jug.getString(R.string.layout_alert_manual_input_iccid_failed));
                } else {
                    // Only a serial that passes every check closes the dialog, marks the input as
                    // manual ("3") and starts validation.
                    tilNewIccid.setErrorEnabled(false);
                    dialog.dismiss();
                    inputTag="3";
                    setNewIccid(etNewIccid.getText().toString());
                }
            }
        });
    }

    /**
     * Hands serial entry over to the USB reader screen and closes this one, so back does not
     * return here.
     */
    private void gotoUSB(){
        Intent portingIntent = new Intent(MNPSaveBarcodeActivity.this,MNPSaveUSBActivity.class);
        startActivity(portingIntent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        finish();
    }

    /**
     * The serial is written to the shared ProfileSIM.MNP before validation, so later screens read
     * it from there. The status text shows that a check is running until postExecHttp replaces it.
     */
    private void setNewIccid(String iccid) {
        ProfileSIM.MNP.newSIMSerial=iccid;
        AnimateUI.setText(this, tvICCIDValue,ProfileSIM.MNP.newSIMSerial);
        AnimateUI.setText(this, tvStatusValue,Jug.getString(R.string.porting_start_activity_checking_sim));
        Map<String, String> params = new HashMap<>();
        // id "1" routes the reply to case 1 of postExecHttp. The request pairs the serial with the
        // MSISDN being ported.
        params.put("id", "1");
        params.put("cmd", "validateSIM");
        params.put("request", MNPApi.encodeValidateSIM(ProfileSIM.MNP.getMsisdn(),iccid));
        // Both the connection and socket timeouts are passed as strings of 20000.
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        MNPHttps.requestPost(this, params);
    }
}
