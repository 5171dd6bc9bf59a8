/*
 * Runs one screen of a swap-discount flow: the user types or scans the new phone's imie value,
 * supplies a seller id and submits a discountRedeemConsent request. Typed text and scan results
 * both land in etPhoneImie, whose watcher validates the value and switches Continue on or off.
 * Continue takes the seller id from ProfileUser.RTRCode or from a prompt, then posts a request
 * built from the static ProfileSIM and ProfileUser fields. postExecHttp handles reply id 1 by
 * showing either a success dialog that closes the screen or an error dialog, and Continue stays
 * disabled while a submission is pending.
 */
package com.obvoto.magicporting.activity.swap.discount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DiscountSaveDiscountActivity extends Activities implements View.OnClickListener {
    private ImageView ivMicroSIM;
    private Button bReRead, bContinue;
    private EditText etPhoneImie;
    /**
     * Obtained while the activity object is constructed, before onCreate runs, and passed this
     * activity as its context.
     */
    Jug jug = Jug.getInstance(this);
    private final String TAG = "DiscountSaveDiscountActivity";
    private Handler disableHandler;
    private Runnable enableRunnable;
    private String menu = "";
    private Activity mAct;
    private ProgressDialog dialog;
    /**
     * Set to true as soon as a redeem request is started.
     */
    private boolean isPassRedeem = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_discount_save);
        mAct = this;
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        LinearLayout idRoot = (LinearLayout) findViewById(R.id.idRoot);
        jug.hideKeyboard(this, idRoot);

        menu = getIntent().getStringExtra("Menu");

        tvAppName.setTypeface(fontDtacTogether);

        TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        ivMicroSIM = (ImageView) findViewById(R.id.ivMicroSIM);

        bReRead = (Button) findViewById(R.id.bReRead);
        bReRead.setTypeface(fontDtacTogether);
        bReRead.setOnClickListener(this);

        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setTypeface(fontDtacTogether);
        // Continue starts disabled and is only enabled by validateIMIE once the field holds a
        // value that Phone.validateImie accepts.
        bContinue.setBackgroundResource(R.drawable.button_disabled);
        bContinue.setEnabled(false);
        bContinue.setOnClickListener(this);

        ImageView ivNewPhone = (ImageView) findViewById(R.id.ivNewPhone);
        ivNewPhone.setImageResource(R.drawable.dtac_phone_400);

        etPhoneImie = (EditText) findViewById(R.id.etPhoneImie);
        etPhoneImie.setTypeface(fontDtacTogether);

        final TextInputLayout tilPhoneImie = (TextInputLayout) findViewById(R.id.tilPhoneImie);
        tilPhoneImie.getEditText().setTypeface(fontDtacTogether);
        // Apply the font to the floating hint via the layout's private text helper
        try {
            Field cthf = tilPhoneImie.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilPhoneImie);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            TextPaint tp = (TextPaint) tpf.get(cth);
            tp.setTypeface(fontDtacTogether);
        } catch (Exception ignored){
        }

        // Every edit, including the setText done after a barcode scan, runs validateIMIE. This
        // keeps the button state in step with the field.
        etPhoneImie.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                validateIMIE();
            }
        });

    }

    /**
     * A valid value is copied into ProfileSIM.Swap.imie, which discountRedeemConsent later sends.
     * Invalid text leaves the previously stored value untouched but disables Continue, so that
     * stale value can't be submitted from this screen.
     */
    private void validateIMIE() {
        String imie = etPhoneImie.getText().toString();
        if (Phone.validateImie(imie)){
            ProfileSIM.Swap.imie = imie;
            bContinue.setBackgroundResource(R.drawable.button_pink);
            bContinue.setEnabled(true);
        }
        else{
            bContinue.setBackgroundResource(R.drawable.button_disabled);
            bContinue.setEnabled(false);
        }
    }

    /**
     * With animation true it opens CameraLoadingActivity with a slide transition; with false it
     * opens BarcodeActivity with no transition. The extras turn off manual entry, smartcard
     * reading and the back alert. Request code 1 ties the result to the case-1 branch of
     * onActivityResult.
     */
    public void startBarcodeActivity(boolean animation){
        Jug.Log(TAG,"startBarcodeActivity:" + animation);
        final Activity activity = this;
        this.runOnUiThread(new Runnable() {
            public void run() {
                Intent BarcodeIntent;
                if(animation) {
                    BarcodeIntent = new Intent(activity, CameraLoadingActivity.class);
                } else {
                    BarcodeIntent = new Intent(activity, BarcodeActivity.class);
                }
                BarcodeIntent.putExtra("nextIntent", "barcode");
                BarcodeIntent.putExtra("en_manual", false);
                BarcodeIntent.putExtra("disabled_smartcard", true);
                BarcodeIntent.putExtra("alert_on_back", false);
                BarcodeIntent.putExtra("type","old");
                BarcodeIntent.putExtra("main_title",Jug.getString(R.string.layout_activity_swap_scan_new_imie));
                BarcodeIntent.putExtra("title","");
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
    protected void onPause() {
        Jug.onPause(this, TAG);
        // The SIM animation is stopped here and restarted in onResume, so it replays each time the
        // screen returns to the foreground.
        ivMicroSIM.clearAnimation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Jug.onResume(this, TAG);
        Animation animationSIMInsertToPhone = AnimationUtils.loadAnimation(this, R.anim.sim_insert_to_phone);
        ivMicroSIM.startAnimation(animationSIMInsertToPhone);
        super.onResume();
    }

    @Override
    protected void onStop() {
        Jug.onStop(this, TAG);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does not close the screen directly; closing
        // is left to Jug.onBackAlert.
        Jug.onBackAlert(this);
    }

    @Override
    public void postExecHttp( int returnID, Map<String, String> result ) {
        // Only returnID 1 is handled, which matches the "id" value of "1" that
        // discountRedeemConsent puts first in its request.
        switch (returnID){
            case 1:
                // The progress dialog opened by discountRedeemConsent is closed before either
                // outcome is shown.
                jug.dialogDismiss(mAct, dialog);
                // An empty "Error" entry counts as success; any text is treated as the failure
                // message.
                if(result.get("Error").isEmpty()){
                    complete();
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Swap Discount")
                            .putCustomAttribute("Success", "Failed")
                            .putCustomAttribute("Failed", result.get("Error")));
                    // Re-enabled here because onClick disabled Continue before submitting, which
                    // lets the user retry after reading the error.
                    bContinue.setEnabled(true);
                    omrFailed(result.get("Error"), false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a non-cancelable error dialog with the given text. When finishOnDone is true, OK also
     * finishes the activity; the only caller shown passes false, so the screen stays open.
     */
    private void omrFailed( final String text, final boolean finishOnDone ) {
        // Returns early when the activity is already finishing, so no dialog is attached to a
        // closing window.
        if(isFinishing()) return;
        final Activity activity = this;
        // Posting to the UI thread lets this be called from any thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                alertDialogBuilder.setMessage(text).setCancelable(false).setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (finishOnDone) {
                            finish();
                        }
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * The SIM, slot and USB callbacks are left empty, so those events have no effect on this
     * screen.
     */
    @Override
    public void postExecSim( int returnID, Map<String, String> result ) {

    }

    @Override
    public void onSimSlotChange(int SimStatus) {

    }

    @Override
    public void onUsbChange(int Status) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bContinue:
                // Disabled first so repeated taps can't send duplicate requests. It comes back on
                // after a failure or if the seller prompt is cancelled.
                bContinue.setEnabled(false);
                // An empty RTRCode means no seller id is known, so the user is asked for one.
                // Otherwise RTRCode becomes seller_id and the request goes out at once.
                if(ProfileUser.RTRCode.isEmpty()){
                    AlertSellerId();
                }else{
                    ProfileUser.seller_id = ProfileUser.RTRCode;
                    discountRedeemConsent();
                }
                break;
            case R.id.bReRead:
                // Only the animated camera path is used for a rescan.
                startBarcodeActivity(true);
                break;
        }
    }

    /**
     * Records a success event, then shows a non-cancelable dialog whose OK button finishes the
     * activity.
     */
    private void complete() {
        Answers.getInstance().logCustom(new CustomEvent("Swap Discount")
                .putCustomAttribute("Success", "Success"));
        final Activity activity = this;
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_swap_discount_success_title);
                alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * synchronized serialises calls on this activity instance. The reply arrives through
     * postExecHttp, not as a return value.
     */
    private synchronized void discountRedeemConsent() {
        isPassRedeem = true;
        // Kept in the dialog field so postExecHttp can dismiss it when the reply comes.
        dialog = ProgressDialog.show(this, "", Jug.getString(R.string.activity_swap_loading),true);
        Jug.Log(TAG,"discountRedeemConsent:" + ProfileUser.Device.LANGUAGE);
        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        // "id" and "cmd" are inserted at indices 0 and 1 so they lead the list; every other pair
        // is appended after them.
        logInfo.add(0, new BasicNameValuePair("id", "1"));
        logInfo.add(1, new BasicNameValuePair("cmd", "discountRedeemConsent"));

        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        // String concatenation turns these fields into text for the request pairs.
        logInfo.add(new BasicNameValuePair("discount", ProfileSIM.Swap.Discount.discount + ""));
        logInfo.add(new BasicNameValuePair("msisdn", ProfileSIM.Swap.msisdn + ""));
        logInfo.add(new BasicNameValuePair("cust_num", ProfileSIM.Swap.customerNumber + ""));

        logInfo.add(new BasicNameValuePair("imie", ProfileSIM.Swap.imie));
        logInfo.add(new BasicNameValuePair("otp", ProfileSIM.OTP));
        logInfo.add(new BasicNameValuePair("telephone_type", ProfileSIM.Swap.telephoneType));
        logInfo.add(new BasicNameValuePair("id_card", ProfileSIM.Swap.idCard));
        logInfo.add(new BasicNameValuePair("firstname", ProfileSIM.Swap.firstname));
        logInfo.add(new BasicNameValuePair("lastname", ProfileSIM.Swap.lastname));
        // The ID card photo is sent as the Base64 string from getBase64IdCardPhoto.
        logInfo.add(new BasicNameValuePair("id_card_photo", ProfileSIM.Swap.getBase64IdCardPhoto()));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this,logInfo);
    }

    /**
     * Asks for a seller id in a non-cancelable dialog. Confirming submits the request with the
     * entered text, even if it is empty; cancelling clears seller_id and re-enables Continue.
     */
    private void AlertSellerId(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("");
        alert.setCancelable(false);

        alert.setMessage(R.string.alert_swap_seller_title);

        final TextInputLayout til = new TextInputLayout(this);

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        final EditText input = new EditText(this);
        // The input accepts at most 10 characters and only digits; the length filter and
        // DigitsKeyListener enforce both while typing.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), DigitsKeyListener.getInstance()});
        input.setKeyListener(DigitsKeyListener.getInstance());
        input.setEms(10);
        input.setTextSize(18);
        input.setHint(R.string.alert_swap_seller_hint);

        // Prefilled with the seller id saved under "seller_id" through jug.getShareString.
        input.setText(jug.getShareString("seller_id"));

        // The EditText is added before the fonts are set, because til.getEditText() only returns
        // the input once it is a child of the layout.
        til.addView(input);
        input.setTypeface(fontDtacTogether);
        til.getEditText().setTypeface(fontDtacTogether);
        // Same private-field reflection as in onCreate, applied to this dialog's hint; a failure
        // leaves the default font.
        try {
            Field cthf = til.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(til);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            TextPaint tp = (TextPaint) tpf.get(cth);
            tp.setTypeface(fontDtacTogether);
        } catch (Exception ignored){}

        // Spacing around the view is 60 left, 20 top, 120 right and 0 bottom.
        alert.setView(til, 60, 20, 120, 0);
        alert.setPositiveButton(R.string.alert_swap_seller_button,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        // The entered text replaces seller_id before the request is built, since
                        // discountRedeemConsent reads ProfileUser.seller_id.
                        ProfileUser.seller_id = input.getText().toString();
                        discountRedeemConsent();
                    }
                });
        alert.setNegativeButton(R.string.alert_swap_seller_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ProfileUser.seller_id = "";
                bContinue.setEnabled(true);
            }
        });

        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The "result" extra is read through Jug.getExtraRestult before the request code is
        // checked.
        String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
        switch (requestCode){
            case 1:
                Jug.Log(TAG,"onActivityResult 1 requestCode:" + requestCode + " result:" + result);
                // Only an OK result whose "result" extra is "BarcodeSuccess" is used; cancelled or
                // failed scans leave the field as it was.
                if(resultCode == Activity.RESULT_OK && result.contentEquals("BarcodeSuccess")) {
                    // The scanned value is read from the "iccid" extra and treated as the imie
                    // candidate.
                    String imie = data.getStringExtra("iccid");
                    String format = data.getStringExtra("format");
                    Jug.Log(TAG,"onActivityResult 2 requestCode:" + requestCode + " result:" + result + " imie:" + imie + " format:" + format);
                    // A valid scan fills the field, and the text watcher then stores it and
                    // enables Continue. An invalid scan only shows a toast and changes nothing.
                    if (Phone.validateImie(imie)) {
                        etPhoneImie.setText(imie);
                    } else {
                        Jug.jToast(this,getResources().getString(R.string.barcode_activity_invalid_toast));
                    }
                }
                break;
        }
    }
}
