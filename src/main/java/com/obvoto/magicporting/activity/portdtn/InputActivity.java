/*
 * Verifies a customer's phone number with a one-time code for a porting flow, then returns the
 * outcome to the calling activity through setResult. Pressing send first runs a customer lookup
 * over OMRHttps. postExecHttp either refuses the number or calls requestOTP, which builds a key on
 * the device, stamps the time and asks SmartVASHttps to deliver it. A successful send reveals the
 * code row, and the typed code is compared with the stored key within a time limit and a failure
 * count. Editing the number discards any pending code, and the USB smart-card state separately
 * gates the continue button.
 */
package com.obvoto.magicporting.activity.portdtn;

import android.app.Activity;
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
import android.widget.TableRow;
import android.widget.TextView;

import com.obvoto.magicporting.R;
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

/**
 * Receives HTTP replies through postExecHttp and USB state through onUsbChange. Fields such as
 * OTPKey, OTPTime and the send button's tag carry the OTP state between these callbacks and the
 * click handlers.
 */
public class InputActivity extends Activities implements View.OnClickListener {
    private final String TAG = InputActivity.class.getSimpleName();
    /**
     * bSendOtp also carries a tag of "0" before a code is sent and "1" after, set by otpSent and
     * cleared by resetMSISDN.
     */
    private Button bSendOtp, bCheckOtp, bManualInput, bPortingContinue, bSmartCard;
    private EditText etMsisdn, etOtp;
    private ProgressBar progressBar;
    private Jug jug = Jug.getInstance(this);
    private TableRow trOtp;
    /**
     * True only while a code has been sent and not reset; onBackPressed then asks for confirmation
     * instead of leaving at once.
     */
    private boolean alertBack = false;
    /**
     * The expected code, made by Jug.generateOTPkey in requestOTP and compared locally in
     * verifyOTPKey; it is not checked by a server here.
     */
    private String OTPKey = "";
    /**
     * Milliseconds since the epoch when the last code was requested; 0 marks no valid code, so
     * even a matching entry is treated as expired.
     */
    private long OTPTime = 0;
    /**
     * Counts mismatched entries for the current code and is cleared by each new requestOTP.
     */
    private int otpFailCount = 0;
    /**
     * Handler and runnable that re-enable the send button after a delay; resetMSISDN cancels the
     * pending runnable so an edited number starts from the disabled state.
     */
    private Handler disableHandler;
    private Runnable enableRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_porting_input);
        Intent intent = getIntent();
        alertBack = false;

        Jug.Log(TAG, "start Input activity");

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);
        TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        LinearLayout idRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(this, idRoot);


        etMsisdn = (EditText) findViewById(R.id.etMsisdn);
        etMsisdn.setTypeface(fontDtacTogether);
        etOtp = (EditText) findViewById(R.id.etOtp);
        etOtp.setTypeface(fontDtacTogether);

        trOtp = (TableRow) findViewById(R.id.trOtp);
        // The code row starts INVISIBLE rather than GONE, so it keeps its space and the layout
        // does not shift when otpSent fades it in.
        trOtp.setVisibility(View.INVISIBLE);

        bSendOtp = (Button) findViewById(R.id.bSendOtp);
        bSendOtp.setTypeface(fontDtacTogether);
        bSendOtp.setOnClickListener(this);
        // Both action buttons start disabled; the text watchers below enable them once the input
        // has a valid shape.
        bSendOtp.setTag("0");
        bSendOtp.setBackgroundResource(R.drawable.button_disabled);
        bSendOtp.setEnabled(false);

        bCheckOtp = (Button) findViewById(R.id.bCheckOtp);
        bCheckOtp.setTypeface(fontDtacTogether);
        bCheckOtp.setOnClickListener(this);
        bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
        bCheckOtp.setEnabled(false);

        Button bReRead = (Button) findViewById(R.id.bReRead);
        bReRead.setTypeface(fontDtacTogether);
        bReRead.setOnClickListener(this);

        bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(fontDtacTogether);
        bPortingContinue.setOnClickListener(this);

        // A missing en_barcode extra counts as true, so re-read stays enabled unless the caller
        // turns it off.
        if (!intent.getBooleanExtra("en_barcode", true)) {
            bReRead.setBackgroundResource(R.drawable.button_disabled);
            bReRead.setEnabled(false);
        }

        // Continue needs both the user's USB support flag and an explicit en_smartcard extra,
        // which defaults to false; onResume re-checks the live reader state as well.
        if (!ProfileUser.usb_support || !intent.getBooleanExtra("en_smartcard", false)) {
            bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
            bPortingContinue.setEnabled(false);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);

        // Apply the font to the floating hint label, which is only reachable via reflection
        TextInputLayout tilMsisdn = (TextInputLayout) findViewById(R.id.tilMsisdn);
        tilMsisdn.getEditText().setTypeface(fontDtacTogether);
        try {
            // Any failure here, such as the private field not existing in the library build in
            // use, is swallowed, so only the floating hint label keeps its default font and the
            // screen still opens.
            Field cthf = tilMsisdn.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilMsisdn);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) {
        }

        // Same reflective font change for the code field's hint label, with the same silent
        // fallback.
        TextInputLayout tilOtp = (TextInputLayout) findViewById(R.id.tilOtp);
        tilOtp.getEditText().setTypeface(fontDtacTogether);
        try {
            Field cthf = tilOtp.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilOtp);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) {
        }

        etMsisdn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit of the number re-checks its shape and also calls resetMSISDN, so
                // changing even one digit after a send hides the code row and drops the sent
                // state.
                verifyMSISDN();
                resetMSISDN();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the check button depends on the code's shape; the value itself is compared
                // only when the button is pressed.
                verifyOTP();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Prefilling with setText already fires the watcher above; the explicit verifyMSISDN call
        // then repeats the same button check.
        String msisdn = intent.getStringExtra("msisdn");
        if(msisdn != null && !msisdn.isEmpty()) {
            Jug.Log(TAG, "get msisdn from intent msisdn:" + msisdn);
            etMsisdn.setText(msisdn);
            verifyMSISDN();
        }
    }

    /**
     * Enables send for digits-only input in either local or international shape. For example,
     * "0812345678" has 10 digits starting with "0", and "66812345678" has 11 digits starting with
     * "66"; both pass, while "812345678" or "0812" leave the button disabled.
     */
    private void verifyMSISDN () {
        String value = etMsisdn.getText().toString().trim();
        // The button changes are posted through runOnUiThread, so the method can also be called
        // from a non-UI thread.
        if(Jug.isNumeric(value)) {
            if (value.length()==10 && value.substring(0, 1).contentEquals("0")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bSendOtp.setBackgroundResource(R.drawable.button_pink);
                        bSendOtp.setEnabled(true);
                    }});
            } else if (value.length()==11 && value.substring(0, 2).contentEquals("66")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bSendOtp.setBackgroundResource(R.drawable.button_pink);
                        bSendOtp.setEnabled(true);
                    }});
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                        bSendOtp.setEnabled(false);
                    }});
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                    bSendOtp.setEnabled(false);
                }});
        }
    }

    /**
     * Enables the check button only for exactly four digits after trimming, e.g. "1234" but not
     * "123" or "12a4".
     */
    private void verifyOTP () {
        String value = etOtp.getText().toString().trim();
        if(Jug.isNumeric(value) &&  value.length() == 4){
            runOnUiThread(new Runnable() {
                public void run() {
                    bCheckOtp.setBackgroundResource(R.drawable.button_pink);
                    bCheckOtp.setEnabled(true);
                }});
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
                    bCheckOtp.setEnabled(false);
                }});
        }
    }

    /**
     * Runs the customer lookup that must succeed before any code is sent. The id value "1" matches
     * the case in postExecHttp that reads p_companyCode, and both timeouts are 20 seconds.
     */
    private void getCustomerSub() {
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "1");
        params.put("cmd", "getActiveCustomer");
        params.put("request", OMRApi.encodeGetActiveCustomer(msisdn));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        OMRHttps.requestPost(this, params);
    }

    /**
     * Sets the key, timestamp and failure count before the request goes out, so the 15-minute
     * window counts from the request, not from the delivery reply.
     */
    private void requestOTP() {
        Jug.Log(TAG, "send otp");
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        OTPKey = Jug.generateOTPkey(msisdn);
        OTPTime = System.currentTimeMillis();
        otpFailCount = 0;
        List<NameValuePair> logInfo = new ArrayList<>();
        // The id "3" matches the postExecHttp case that reads otpResult; the key itself is sent to
        // the service for delivery.
        logInfo.add(0, new BasicNameValuePair("id", "3"));
        logInfo.add(new BasicNameValuePair("cmd", "sendOTP"));
        logInfo.add(new BasicNameValuePair("msisdn", msisdn));
        logInfo.add(new BasicNameValuePair("key", OTPKey));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Runs after the service confirms delivery. It sets the "1" tag and the back-alert flag, and
     * fades in the code row only if it is still hidden, so a resend does not replay the animation.
     */
    private void otpSent() {
        alertBack = true;
        bSendOtp.setTag("1");
        bSendOtp.setText(R.string.layout_activity_porting_input_change_button);
        if (trOtp.getVisibility() == View.INVISIBLE) {
            trOtp.setVisibility(View.VISIBLE);
            Animation fadeIn = CustomView.createFadeInAnim(300, 0);
            trOtp.startAnimation(fadeIn);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Success stores the code in ProfileSIM.OTP and returns "InputSuccess" with the formatted
     * number. A match after the window or after too many misses is reported as expired and resets
     * the input, so a new code must be requested.
     */
    private void verifyOTPKey() {
        String otp = etOtp.getText().toString().trim();
        final String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());

        if (otp.contentEquals(OTPKey)) {
            // The OTP is valid for 15 minutes
            if (System.currentTimeMillis() - OTPTime <= (1000 * 60 * 15)) {
                ProfileSIM.OTP = otp;
                Jug.Log(TAG, "Save OTP");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "InputSuccess");
                        returnIntent.putExtra("msisdn", msisdn);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    }
                });
            } else {
                Jug.jToast(Jug.getString(R.string.layout_activity_porting_input_verify_expired));
                resetMSISDN();
            }
        } else {
            // After three wrong tries the code counts as expired, so a new one has to be requested.
            if (++otpFailCount > 3) OTPTime = 0;
            Jug.jToast(Jug.getString(R.string.layout_activity_porting_input_verify_failed));
        }
    }

    /**
     * Guarded by isFinishing because the text watcher can fire while the activity closes. Clearing
     * etOtp fires the code watcher, which disables the check button again.
     */
    private void resetMSISDN(){
        if (!isFinishing()) {
            if(disableHandler != null)
                disableHandler.removeCallbacks(enableRunnable);
            etOtp.setText("");

            alertBack = false;
            bSendOtp.setTag("0");
            bSendOtp.setText(R.string.layout_activity_porting_input_request_button);
            progressBar.setVisibility(View.INVISIBLE);

            // The row is made INVISIBLE right after the fade-out starts; the running animation
            // still plays on the view.
            if (trOtp.getVisibility() == View.VISIBLE) {
                Animation fadeOut = CustomView.createFadeOutAnim(300, 0);
                trOtp.startAnimation(fadeOut);
                trOtp.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        Jug.onResume(this, TAG);
        // Recomputed on every resume, because the reader can be plugged or removed while the
        // screen is paused; any failed condition disables continue.
        if(!SmartCardInterface.mSmartCardReady || !ProfileUser.usb_support || !getIntent().getBooleanExtra("en_smartcard", false)){
            onUsbChange(Constants.USB_PLUG_REMOVE);
        } else {
            onUsbChange(Constants.USB_PLUG_SUCCESS);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Once a code is sent, Jug.onBackAlert handles the back press instead of returning
        // "BackPress" right away.
        if (alertBack) {
            Jug.onBackAlert(this);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "BackPress");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    /**
     * Shows a non-cancelable error dialog whose OK button resets the number state. It is skipped
     * when the activity is finishing, since a dialog needs a live window.
     */
    private void omrFailed(String text) {
        if (!isFinishing()) {
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                    alertDialogBuilder
                            .setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    resetMSISDN();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
        switch (returnID) {
            case 1:
                // An empty Error value means the lookup succeeded. A missing company code, or any
                // value other than "20", continues to requestOTP, while exactly "20" shows the
                // alert_input_error_dtn message.
                if (result.get("Error").isEmpty()) {
                    if (!result.containsKey("p_companyCode") || !result.get("p_companyCode").contentEquals("20"))
                        requestOTP();
                    else
                        omrFailed(Jug.getString(R.string.alert_input_error_dtn));
                } else {
                    omrFailed(Jug.getString(R.string.alert_input_error_no_found));
                }
                break;
            case 3:
                Jug.Log(TAG, "otpResult:" + result.get("otpResult"));
                // An "ok" otpResult is success. Otherwise an empty Error gets the generic
                // send-failed text, and a non-empty Error is shown as the server sent it.
                if (result.containsKey("otpResult") && result.get("otpResult").contentEquals("ok")) {
                    otpSent();
                } else if (result.containsKey("Error") && result.get("Error").isEmpty()) {
                    omrFailed(Jug.getString(R.string.smartvas_api_otp_failed));
                } else {
                    omrFailed(result.get("Error"));
                }
                break;
        }
    }

    @Override
    public void postExecSim(int returnID, Map<String, String> result) {

    }

    @Override
    public void onSimSlotChange(int slot_r) {    }

    /**
     * Only USB_PLUG_SUCCESS enables continue. Denied, failed and removed states disable it, and
     * any other status leaves the button unchanged.
     */
    @Override
    public void onUsbChange(final int Status) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch(Status) {
                    case Constants.USB_PLUG_SUCCESS: {
                        bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                        bPortingContinue.setEnabled(true); } break;
                    case Constants.USB_PLUG_DENINED: {
                        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                        bPortingContinue.setEnabled(false); } break;
                    case Constants.USB_PLUG_FAILED: {
                        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                        bPortingContinue.setEnabled(false); } break;
                    case Constants.USB_PLUG_REMOVE: {
                        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                        bPortingContinue.setEnabled(false); } break;
                }
            }});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each press makes a new handler whose runnable re-enables send after 7000 ms,
            // whatever the reply. Only the latest runnable is kept in the fields for resetMSISDN
            // to cancel.
            case R.id.bSendOtp: {
                // Re-enable the send button after a short delay
                disableHandler = new Handler();
                enableRunnable = new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                bSendOtp.setBackgroundResource(R.drawable.button_pink);
                                bSendOtp.setEnabled(true);
                            }
                        });
                    }
                };
                disableHandler.postDelayed(enableRunnable, 7000);

                // Both tag values disable the button, show progress and restart from the customer
                // lookup, so a resend repeats the whole lookup-then-send sequence.
                if (bSendOtp.getTag().toString().contentEquals("0")) {
                    progressBar.setVisibility(View.VISIBLE);
                    bSendOtp.setEnabled(false);
                    bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                    getCustomerSub();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    bSendOtp.setEnabled(false);
                    bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                    getCustomerSub();
                }
            } break;
            // The button is enabled only for four digits, so verifyOTPKey always receives a
            // well-formed code.
            case R.id.bCheckOtp: {
                verifyOTPKey();
            } break;
            case R.id.bReRead: {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent returnIntent = new Intent();
                        // The caller receives "5" for re-read and "6" for continue; these strings,
                        // "InputSuccess" and "BackPress" are the four result values this screen
                        // returns.
                        returnIntent.putExtra("result", "5");
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    }});
            } break;
            case R.id.bPortingContinue: {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "6");
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    }});
            } break;
        }
    }
}
