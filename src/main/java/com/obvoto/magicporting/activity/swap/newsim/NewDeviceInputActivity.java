/*
 * Collects a subscriber number for a SIM swap, looks it up on the operator backend and, for
 * numbers that qualify, sends a one-time code. The code is then checked on the device before the
 * customer info screen opens. The number field enables the request button only for numeric input
 * of 10 digits starting with 0 or 11 digits starting with 66. Pressing it starts the lookup, and
 * the lookup reply either sends the code at once or first runs a consent check, which can divert
 * to the porting barcode flow instead. The code is generated locally, kept in OTPKey with its
 * creation time, and posted out together with the number. Replies arrive in postExecHttp under the
 * id placed in each request (1, 4 and 3). Results are shared through ProfileSIM.Swap and this
 * activity's OTP fields.
 */
package com.obvoto.magicporting.activity.swap.newsim;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.portdtn.PortingBarcodeActivity;
import com.obvoto.magicporting.activity.shared.CustomerInfoActivity;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NewDeviceInputActivity  extends Activities implements View.OnClickListener {
    private final String TAG = "NewDeviceInputActivity";
    private EditText etMsisdn, etVerifyValue;
    private Button bContinue, bOtp;
    private TextView tvCardStyle;
    private LinearLayout llVerify;
    private ProgressBar progressBar;
    private TextInputLayout tilVerify;
    private ProgressDialog dialog;
    private String menu;
    /**
     * Created on each request-button press; resetMSISDN uses both to cancel a pending re-enable,
     * so they stay null until the first press.
     */
    private Handler disableHandler;
    private Runnable enableRunnable;
    private Jug jug = Jug.getInstance(this);
    /**
     * alertBack becomes true once a code has been sent, which makes back press show Jug's back
     * alert instead of leaving; resetMSISDN sets it false again.
     */
    private boolean alertBack = false, bypassOTP = false;
    /**
     * Picks the code type in requestOTP: 1 gives changesim_otp and 2 gives changesim_idcard, while
     * any other value makes requestOTP send nothing; the request button sets it to 1.
     */
    private int clickTag = 0;
    /**
     * Code made by requestOTP from the formatted number; verifyOTPKey compares typed input against
     * it and nextPage copies it into ProfileSIM.Swap.otp.
     */
    private String OTPKey = "";
    /**
     * Milliseconds at which OTPKey was made; a matching code is accepted only within 900000 ms of
     * it, so setting it to 0 makes any later match count as expired.
     */
    private long OTPTime = 0;
    /**
     * Wrong entries since the last code was generated; requestOTP puts it back to 0.
     */
    private int otpFailCount = 0;

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_newsim_input);
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        alertBack = false;

        Intent intent = getIntent();
        menu = intent.getStringExtra("menu");

        tvAppName.setTypeface(fontDtacTogether);
        tvAppName.setText(R.string.menu_title_9);

        TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        LinearLayout idRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(NewDeviceInputActivity.this, idRoot);

        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setOnClickListener(this);
        bContinue.setTypeface(fontDtacTogether);
        // Both buttons start disabled; the text watchers below enable them once the input passes
        // verifyMSISDN or verifyOTP.
        bContinue.setBackgroundResource(R.drawable.button_disabled);
        bContinue.setEnabled(false);

        bOtp = (Button) findViewById(R.id.bOtp);
        bOtp.setOnClickListener(this);
        bOtp.setTypeface(fontDtacTogether);
        bOtp.setBackgroundResource(R.drawable.button_disabled);
        bOtp.setEnabled(false);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);

        etMsisdn = (EditText) findViewById(R.id.etMsisdn);
        etMsisdn.setTypeface(fontDtacTogether);
        etVerifyValue = (EditText) findViewById(R.id.etVerifyValue);
        etVerifyValue.setTypeface(fontDtacTogether);
        tilVerify = (TextInputLayout) findViewById(R.id.tilVerifyValue);
        tvCardStyle = (TextView) findViewById(R.id.tvCardStyle);
        tvCardStyle.setTypeface(fontDtacTogether);
        tvCardStyle.setText("");

        llVerify = (LinearLayout) findViewById(R.id.llVerify);
        // The code entry area stays hidden until otpSent reveals it.
        llVerify.setVisibility(View.INVISIBLE);

        TextInputLayout tilMsisdn = (TextInputLayout) findViewById(R.id.tilMsisdn);
        tilMsisdn.getEditText().setTypeface(fontDtacTogether);

        // Apply the font to the floating hint label through reflection
        try
        {
            Field cthf = tilMsisdn.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);

            Object cth = cthf.get(tilMsisdn);

            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);

            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        }
        catch (Exception ignored)
        {

        }

        // Any reflection failure is swallowed by the empty catch above, leaving that label in its
        // default font; the same is done for the code field below.
        tilVerify.getEditText().setTypeface(fontDtacTogether);

        // Apply the font to the floating hint label through reflection
        try
        {
            Field cthf = tilVerify.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);

            Object cth = cthf.get(tilVerify);

            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);

            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        }
        catch (Exception ignored)
        {

        }

        etMsisdn.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Checks first, then resets: any edit to the number re-evaluates the request
                // button and also empties and hides the code entry, so a changed number needs a
                // fresh request.
                verifyMSISDN();
                resetMSISDN();
            }
        });

        etVerifyValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Fires on every change, including the clearing done by resetMSISDN, which
                // therefore disables the continue button.
                verifyOTP();
            }
        });

        String msisdn = intent.getStringExtra("msisdn");

        // setText fires the number watcher as well, so a passed-in number is checked and reset as
        // if typed; the explicit call repeats the check.
        if (msisdn != null && !msisdn.isEmpty()) {
            Jug.Log(TAG, "get msisdn from intent msisdn:" + msisdn);
            etMsisdn.setText(msisdn);
            verifyMSISDN();
        }


    }

    /**
     * Enables the request button only for text that Jug.isNumeric accepts and that is either 10
     * digits with a leading 0, e.g. 0812345678, or 11 digits with a leading 66, e.g. 66812345678;
     * 9 digits or a leading 1 leaves it disabled.
     */
    private void verifyMSISDN() {

        String value = etMsisdn.getText().toString().trim();
        if (Jug.isNumeric(value)) {
            if (value.length() == 10 && value.substring(0, 1).contentEquals("0")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bOtp.setBackgroundResource(R.drawable.button_pink);
                        bOtp.setEnabled(true);
                    }
                });
            } else if (value.length() == 11 && value.substring(0, 2).contentEquals("66")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bOtp.setBackgroundResource(R.drawable.button_pink);
                        bOtp.setEnabled(true);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bOtp.setBackgroundResource(R.drawable.button_disabled);
                        bOtp.setEnabled(false);
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bOtp.setBackgroundResource(R.drawable.button_disabled);
                    bOtp.setEnabled(false);
                }
            });
        }
    }

    /**
     * Returns the screen to its state before any request. It cancels a pending re-enable of the
     * request button, clears the typed code, restores the request label that otpSent replaced, and
     * hides the entry area with a 300 ms fade.
     */
    private void resetMSISDN() {
        if (disableHandler != null)
            disableHandler.removeCallbacks(enableRunnable);

        etVerifyValue.setText("");
        alertBack = false;
        bOtp.setText(R.string.layout_activity_changesim_input_request_button);
        tvCardStyle.setText("");
        progressBar.setVisibility(View.INVISIBLE);

        if (llVerify.getVisibility() == View.VISIBLE) {

            Animation fadeOut = CustomView.createFadeOutAnim(300, 0);
            llVerify.startAnimation(fadeOut);
            llVerify.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Continue is enabled only for exactly four characters that pass Jug.isNumeric; e.g. 1234
     * enables it, while 123 disables it.
     */
    private void verifyOTP() {

        String value = etVerifyValue.getText().toString().trim();
        if (Jug.isNumeric(value) && value.length() == 4) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bContinue.setBackgroundResource(R.drawable.button_pink);
                    bContinue.setEnabled(true);
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bContinue.setBackgroundResource(R.drawable.button_disabled);
                    bContinue.setEnabled(false);
                }
            });
        }
    }

    private void verifyOTPKey() {

        String verifyValue = etVerifyValue.getText().toString().trim();

        if (verifyValue.contentEquals(OTPKey)) {
            long now = System.currentTimeMillis();

            // 900000 ms is 15 minutes; a code made at time T and entered at T+899999 passes, while
            // one entered at T+900001 is rejected as expired and resetMSISDN hides the entry area.
            if ((now - OTPTime) <= 900000) { // 15 min
                nextPage();
            } else {
                omrFailed(Jug.getString(R.string.layout_activity_changesim_input_verify_expired));
                resetMSISDN();
            }
        } else {
            // After three wrong tries the code counts as expired, so a new one has to be requested.
            if (++otpFailCount > 3) OTPTime = 0;
            // Tracing the counter: mismatches one to three leave OTPTime alone, and the fourth
            // makes the count 4, which is over 3, so OTPTime becomes 0 and even a correct code
            // afterwards falls outside the window. Continue stays disabled until the code text
            // changes again.
            omrFailed(Jug.getString(R.string.layout_activity_changesim_input_verify_failed));
        }
    }

    /**
     * Reached when the consent check errors, lacks a status, or reports a status other than Y. The
     * non-cancelable dialog's only button opens the porting barcode screen with menu 0 and the
     * number stored from the lookup reply, then finishes this screen.
     */
    private void gotoPorting() {

        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_swap_dtac_usim_title);
                alertDialogBuilder.setCancelable(false).setMessage(R.string.alert_swap_dtac_usim_message).setPositiveButton(R.string.alert_changesim_success_swap_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent myIntent = new Intent(activity, PortingBarcodeActivity.class);
                                myIntent.putExtra("menu", "0");
                                myIntent.putExtra("msisdn", ProfileSIM.Swap.msisdn);
                                startActivity(myIntent);
                                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                finish();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });
    }

    /**
     * Stores the accepted code in ProfileSIM.Swap.otp for later screens and opens customer info.
     * The menu value is passed under the key Menu with a capital M, while onCreate read it under
     * lowercase menu.
     */
    private void nextPage() {

        ProfileSIM.Swap.otp = OTPKey;

        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent(activity, CustomerInfoActivity.class);
                myIntent.putExtra("Menu", menu);
                startActivity(myIntent);

                finish();
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }


    /**
     * On each resume, feeds the current smart card state into onUsbChange as removed or success;
     * onUsbChange has an empty body in this class.
     */
    public void onResume() {

        Jug.onResume(this, TAG);

        if (!SmartCardInterface.mSmartCardReady) {
            onUsbChange(Constants.USB_PLUG_REMOVE);
        } else {
            onUsbChange(Constants.USB_PLUG_SUCCESS);
        }

        super.onResume();
    }

    protected void onPause() {
        Jug.onPause(this, TAG);

        super.onPause();
    }

    /**
     * After a code has been sent, back press goes to Jug.onBackAlert. Otherwise the caller
     * receives RESULT_OK with result BackPress and the screen closes with a rightward exit
     * animation.
     */
    public void onBackPressed() {

        if (alertBack) {
            Jug.onBackAlert(NewDeviceInputActivity.this);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "BackPress");
            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    /**
     * These three callbacks have empty bodies here, so SIM slot, USB and SIM-reader events cause
     * no action on this screen.
     */
    public void onSimSlotChange(final int SimStatus) {

    }

    public void onUsbChange(final int Status) {

    }

    public void postExecSim(final int returnID, final Map<String, String> mapRet) {

    }

    /**
     * Routes replies by returnID: 1 is the lookup from getCustomerSubP, 4 the consent check from
     * getConsentData, and 3 the code send from requestOTP; any other id falls through the switch
     * untouched.
     */
    public void postExecHttp(int returnID, Map<String, String> mapRet) {

        Jug.Log(TAG, "postExecSim returnID:" + returnID + " Error:"+mapRet.get("Error"));

        switch (returnID) {
            case 1:
                if (mapRet.get("Error").isEmpty()) {
                    // Clears earlier swap data before filling it from this reply, so fields from a
                    // previous lookup do not mix with the new number.
                    ProfileSIM.Swap.clearSwap();
                    ProfileSIM.Swap.customerNumber = mapRet.get("customerNumber");
                    ProfileSIM.Swap.msisdn = mapRet.get("subscriberNumber");
                    ProfileSIM.Swap.telephoneType = mapRet.get("telephoneType");

                    // companyCode 20 maps to 52005 and any other code to 52018; e.g. 20 sends the
                    // code straight away, while 18 yields 52018 and runs the consent check first.
                    ProfileSIM.Swap.operator_code = mapRet.get("companyCode").contentEquals("20") ? "52005" : "52018";

                    // ถ้าจะใส่เบอร์ DTN ให้ไปดึงข้อมูลยินยอม ถ้าไม่ใช่ส่งOTPจริง
                    if (ProfileSIM.Swap.operator_code.contentEquals("52018")) {
                        getConsentData();
                    } else {

                        requestOTP();
                    }
                } else {
                    // Lookup failed: the spinner is hidden and the server's error text is shown;
                    // the request button returns through the 7-second timer set in onClick.
                    Jug.dialogDismiss(this, dialog);
                    progressBar.setVisibility(View.INVISIBLE);
                    omrFailed(mapRet.get("Error"));
                }
                break;
            case 4:
                // An error, or a reply without s_portoutStatus, is handled the same as a non-Y
                // status and leads to the porting dialog.
                if (mapRet.get("Error").isEmpty() && mapRet.containsKey("s_portoutStatus")) {
                    if (mapRet.get("s_portoutStatus").contentEquals("Y")) {
                        requestOTP();
                    } else {
                        gotoPorting();
                    }
                } else {
                    gotoPorting();
                }
                break;
            case 3:
                Jug.Log(TAG, "otpResult:" + mapRet.get("otpResult"));
                progressBar.setVisibility(View.INVISIBLE);
                // otpResult ok reveals the entry area. A reply without ok and with an empty Error
                // gets a generic failure text, and otherwise the server's Error text is shown.
                if (mapRet.containsKey("otpResult") && mapRet.get("otpResult").contentEquals("ok"))
                    otpSent();
                else if (mapRet.containsKey("Error") && mapRet.get("Error").isEmpty()) {
                    omrFailed(Jug.getString(R.string.smartvas_api_otp_failed));
                } else{
                    omrFailed(mapRet.get("Error"));
                }
                break;
        }
    }

    public void onClick(View v) {
        Jug.Log(TAG, "Click");

        switch (v.getId()) {
            case R.id.bOtp:

                // Starts from a clean state; this also cancels any timer left from an earlier
                // press before the new one is created.
                resetMSISDN();

                clickTag = 1;

                disableHandler = new Handler();
                enableRunnable = new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bOtp.setBackgroundResource(R.drawable.button_pink);
                                bOtp.setEnabled(true);
                            }
                        });
                    }
                };
                // The button is disabled now and re-enabled after 7000 ms whatever the reply, so
                // the user can ask again after 7 seconds. Editing the number or pressing again
                // cancels this timer through resetMSISDN.
                disableHandler.postDelayed(enableRunnable, 7000);
                progressBar.setVisibility(View.VISIBLE);
                bOtp.setEnabled(false);
                bOtp.setBackgroundResource(R.drawable.button_disabled);
                getCustomerSubP();
                break;

            case R.id.bContinue:

                // Disabled before the check so a second tap does not run it again; it returns only
                // when the code text changes and passes verifyOTP.
                bContinue.setEnabled(false);
                bContinue.setBackgroundResource(R.drawable.button_disabled);
                verifyOTPKey();
                break;
        }

    }

    /**
     * Marks a code as sent so back press is guarded, and relabels the request button. The entry
     * area fades in only if it is hidden, so a repeat send does not replay the animation.
     */
    private void otpSent() {
        alertBack = true;
        bOtp.setText(R.string.layout_activity_changesim_input_change_button);

        if (llVerify.getVisibility() == View.INVISIBLE) {
            llVerify.setVisibility(View.VISIBLE);
            Animation fadeIn = CustomView.createFadeInAnim(300, 0);
            llVerify.startAnimation(fadeIn);
        }

        tilVerify.setHint(Jug.getString(R.string.layout_activity_changesim_input_otp_hint));
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends the lookup with id 1 and 20000 ms connection and socket timeouts. The request body is
     * OMRApi.encodeGetSubrP applied to the number after SIMReader.formatMSISDN.
     */
    private synchronized void getCustomerSubP() {
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        Map<String, String> params = new HashMap<>();

        params.put("id", "1");
        params.put("cmd", "readSubrP");
        params.put("request", OMRApi.encodeGetSubrP(msisdn));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");

        OMRHttps.requestGet(NewDeviceInputActivity.this, params);
    }

    /**
     * Generates the code on the device from the formatted number and restarts both the 15-minute
     * window and the failure count. It then posts the number, code, type and device language with
     * id 3, so the reply is handled by case 3.
     */
    private void requestOTP() {
        
        String Type;

        if (clickTag == 1) {
            Type = "changesim_otp";
        } else if (clickTag == 2) {
            Type = "changesim_idcard";
        } else {
            // Any clickTag other than 1 or 2 leaves the old code, time and count untouched and
            // sends nothing.
            return;
        }

        Jug.Log(TAG, "send otp");

        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        OTPKey = Jug.generateOTPkey(msisdn);
        OTPTime = System.currentTimeMillis();
        otpFailCount = 0;

        List<NameValuePair> logInfo = new ArrayList<>();
        logInfo.add(0,new BasicNameValuePair("id", "3"));
        logInfo.add(new BasicNameValuePair("cmd", "sendOTP"));
        logInfo.add(new BasicNameValuePair("msisdn", msisdn));
        logInfo.add(new BasicNameValuePair("key", OTPKey));
        logInfo.add(new BasicNameValuePair("type", Type));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));

        SmartVASHttps.requestPost(NewDeviceInputActivity.this, logInfo);
    }
    /**
     * Shows the error text and keeps the screen open.
     */
    private void omrFailed(final String text) {

        omrFailed(text, false);

    }

    /**
     * Builds a query-style request with id 4 from the number returned by the lookup in
     * ProfileSIM.Swap, not the typed text, plus OMRApi.getUserCode.
     */
    private void getConsentData() {
        Map<String, String> params = new HashMap<>();

        params.put("id", "4");
        params.put("cmd", "consentDTN");
        params.put("request", "subscriberNumber=" + ProfileSIM.Swap.msisdn + "&userCode=" + OMRApi.getUserCode());
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");

        OMRHttps.requestGet(NewDeviceInputActivity.this, params);
    }

    /**
     * Does nothing while the activity is finishing, so no dialog is built on a closing window.
     * When finishOnDone is true, pressing OK also finishes the screen.
     */
    private void omrFailed(final String text, final boolean finishOnDone) {
        if (!isFinishing()) {
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                    alertDialogBuilder.setMessage(text).setCancelable(false).setPositiveButton(R.string.alert_input_error_ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (finishOnDone)
                                        finish();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

}
