/*
 * Collects a subscriber number and a 13-digit ID number, confirms the number with a one-time code,
 * then asks a backend whether the prepaid number can move to postpaid. Text watchers keep the send
 * and check buttons enabled only while the fields hold valid input, and any edit to the number or
 * ID resets the code step. Pressing send starts a chain of requests that postExecHttp continues by
 * case number: customer lookup (1), then ID check (4), then code sending (3). The typed code is
 * compared with a key generated on the device, and a match runs the final check (5), whose answer
 * is shown in a dialog. OTPKey, OTPTime, otpFailCount and isOtpValidated hold the code state
 * shared by requestOTP and verifyOTPKey.
 */
package com.obvoto.magicporting.activity.pre2post;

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
import android.widget.TableRow;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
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

public class Pre2postInputActivity extends Activities implements View.OnClickListener {
    private final String TAG = "Pre2postInputActivity";
    private Jug jug = Jug.getInstance(this);

    private ProgressBar progressBar;
    private ProgressDialog dialog;
    /**
     * True once a code has been sent and false again after resetMSISDN; while true, onBackPressed
     * shows Jug.onBackAlert instead of closing the screen.
     */
    private boolean alertBack = false;

    private TextView tvCheckResult;

    private EditText etMsisdn;
    private EditText etOtp;
    private EditText etIdCard;

    private Button bSendOtp;
    private Button bCheckOtp;

    private TableRow trOtp;

    /**
     * The code the user must type, generated locally in requestOTP; verifyOTPKey compares the
     * input against this value rather than asking the server.
     */
    private String OTPKey = "";
    /**
     * Send time in epoch milliseconds. Setting it to 0 makes the 15-minute check in verifyOTPKey
     * fail, so the code counts as expired.
     */
    private long OTPTime = 0;
    private int otpFailCount = 0;
    private boolean isOtpValidated = false;

    /**
     * Recreated on every send click; resetMSISDN uses it to cancel the pending re-enable of the
     * send button.
     */
    private Handler disableHandler;
    private Runnable enableRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre2post_input);

        alertBack = false;

        Jug.Log(TAG, "start Input activity");

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);

        TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        LinearLayout idRoot = (LinearLayout)findViewById(R.id.idRoot);
        jug.hideKeyboard(this,idRoot);
        etMsisdn = (EditText) findViewById(R.id.etMsisdn);
        etMsisdn.setTypeface(fontDtacTogether);

        etOtp = (EditText) findViewById(R.id.etOtp);
        etOtp.setTypeface(fontDtacTogether);

        etIdCard = (EditText) findViewById(R.id.etIdCard);
        etIdCard.setTypeface(fontDtacTogether);

        this.trOtp = (TableRow) findViewById(R.id.trOtp);
        // Kept invisible until otpSent reveals the code row after the server confirms the code was
        // sent.
        this.trOtp.setVisibility(View.INVISIBLE);



        tvCheckResult = (TextView) findViewById(R.id.tvCheckResult);
        tvCheckResult.setTypeface(fontDtacTogether);

        bSendOtp = (Button) findViewById(R.id.bSendOtp);
        bSendOtp.setTypeface(fontDtacTogether);
        bSendOtp.setOnClickListener(this);
        // The tag records the step: "0" before a code is sent, "1" after otpSent, and back to "0"
        // in resetMSISDN.
        bSendOtp.setTag("0");

        // Both action buttons start disabled; only the text watchers below enable them, once the
        // fields pass validation.
        bSendOtp.setBackgroundResource(R.drawable.button_disabled);
        bSendOtp.setEnabled(false);

        bCheckOtp = (Button) findViewById(R.id.bCheckOtp);
        bCheckOtp.setTypeface(fontDtacTogether);
        bCheckOtp.setOnClickListener(this);

        bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
        bCheckOtp.setEnabled(false);

        Button bBack = (Button) findViewById(R.id.bBack);
        bBack.setTypeface(fontDtacTogether);
        bBack.setOnClickListener(this);

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.INVISIBLE);
        // Tints the spinner's indeterminate drawable with the menu text colour; SRC_IN keeps the
        // drawable's shape and replaces its colour.
        this.progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);

        TextInputLayout tilMsisdn = (TextInputLayout) findViewById(R.id.tilMsisdn);
        EditText editText = tilMsisdn.getEditText();
        editText.setTypeface(fontDtacTogether);

        // Reaches into the private collapsing-text helper of TextInputLayout to set the typeface
        // of the floating hint label. If either private field is missing, the exception is ignored
        // and the hint keeps its default typeface.
        try {
            Field field = tilMsisdn.getClass().getDeclaredField("mCollapsingTextHelper");
            field.setAccessible(true);
            Object mCollapsingTextHelper = field.get(tilMsisdn);


            Field textPaintFeild = mCollapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            textPaintFeild.setAccessible(true);
            TextPaint mTextPaint = (TextPaint) textPaintFeild.get(mCollapsingTextHelper);
            mTextPaint.setTypeface(fontDtacTogether);

        } catch (Exception e) {
        }

        TextInputLayout tilOtp = (TextInputLayout) findViewById(R.id.tilOtp);
        editText = tilOtp.getEditText();
        editText.setTypeface(fontDtacTogether);

        // Same reflection step for the code field's floating hint.
        try {
            Field field = tilOtp.getClass().getDeclaredField("mCollapsingTextHelper");
            field.setAccessible(true);
            Object mCollapsingTextHelper = field.get(tilOtp);


            Field textPaintFeild = mCollapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            textPaintFeild.setAccessible(true);
            TextPaint mTextPaint = (TextPaint) textPaintFeild.get(mCollapsingTextHelper);
            mTextPaint.setTypeface(fontDtacTogether);

        } catch (Exception e) {
        }


        TextInputLayout tilIdCard = (TextInputLayout) findViewById(R.id.tilIdCard);
        editText = tilIdCard.getEditText();
        editText.setTypeface(fontDtacTogether);

        // Same reflection step for the ID field's floating hint.
        try {
            Field field = tilIdCard.getClass().getDeclaredField("mCollapsingTextHelper");
            field.setAccessible(true);
            Object mCollapsingTextHelper = field.get(tilIdCard);


            Field textPaintFeild = mCollapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            textPaintFeild.setAccessible(true);
            TextPaint mTextPaint = (TextPaint) textPaintFeild.get(mCollapsingTextHelper);
            mTextPaint.setTypeface(fontDtacTogether);

        } catch (Exception e) {
        }


        etIdCard.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Validation runs before the reset, so the send button's state follows the new
                // text. The reset then clears any code step begun for the old number or ID.
                verifyIdCardAndMSISDN();
                resetMSISDN();
            }
        });

        etMsisdn.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // An edit to the number does the same as an edit to the ID: it re-validates and
                // throws away the current code step, so a code cannot be checked against a changed
                // number.
                verifyIdCardAndMSISDN();
                resetMSISDN();
            }
        });

        etOtp.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Only the check button depends on this field. Clearing it in resetMSISDN fires
                // this watcher with empty text and disables the button.
                verifyOTP();
            }
        });
    }

    /**
     * Enables the send button only when the ID is exactly 13 numeric characters and the number is
     * numeric and in one of two forms. Example: "0" followed by nine digits passes (length 10,
     * leading 0), "66" followed by nine digits passes (length 11, leading 66), and nine digits
     * with no prefix fall to the last branch and stay disabled.
     */
    private void verifyIdCardAndMSISDN() {
        String idcard = etIdCard.getText().toString().trim();
        String msisdn = etMsisdn.getText().toString().trim();
        if ((!Jug.isNumeric(idcard)) || (idcard.length() != 13)) {
            // ID Card validate fail
            runOnUiThread(new Runnable() {
                public void run() {
                    bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                    bSendOtp.setEnabled(false);
                }
            });
        } else {
            // ID Card ok
            if (!Jug.isNumeric(msisdn)) {
                // MSISDN fail
                runOnUiThread(new Runnable() {
                    public void run() {
                        bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                        bSendOtp.setEnabled(false);
                    }
                });
            } else {
                // MSISDN ok
                if (msisdn.length() == 10 && msisdn.substring(0, 1).contentEquals("0")) {
                    // Start with 0 digit
                    runOnUiThread(new Runnable() {
                        public void run() {
                            bSendOtp.setBackgroundResource(R.drawable.button_pink);
                            bSendOtp.setEnabled(true);
                        }
                    });
                } else if (msisdn.length() == 11 && msisdn.substring(0, 2).contentEquals("66")) {
                    // Start with 66 digit
                    runOnUiThread(new Runnable() {
                        public void run() {
                            bSendOtp.setBackgroundResource(R.drawable.button_pink);
                            bSendOtp.setEnabled(true);
                        }
                    });
                } else {
                    // MSISDN start with other digit
                    runOnUiThread(new Runnable() {
                        public void run() {
                            bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                            bSendOtp.setEnabled(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * The check button is enabled only for exactly four numeric characters after trimming. An
     * empty field or five digits disable it.
     */
    private void verifyOTP() {
        String otp = etOtp.getText().toString().trim();
        if ((!Jug.isNumeric(otp)) || (otp.length() != 4)) {
            // OTP validate fail
            runOnUiThread(new Runnable() {
                public void run() {
                    bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
                    bCheckOtp.setEnabled(false);
                }
            });
        } else {
            // OTP ok.
            runOnUiThread(new Runnable() {
                public void run() {
                    bCheckOtp.setBackgroundResource(R.drawable.button_pink);
                    bCheckOtp.setEnabled(true);
                }
            });
        }
    }

    /**
     * Step 1 of the send chain: looks up the active customer for the formatted number. Case 1 in
     * postExecHttp handles the reply and either stops or moves on to validateIdNumber. The
     * timeouts are passed to the helper as strings.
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
     * Final step, run only after the typed code matches. It sends the raw ID text, the formatted
     * number and the device language, and case 5 shows the answer.
     */
    private void checkPre2PostWS() {
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        Jug.Log(TAG, "checkPre2PostWS:" + ProfileUser.Device.LANGUAGE);
        List<NameValuePair> content = new ArrayList<NameValuePair>();
        content.add(0, new BasicNameValuePair("id", "5"));
        content.add(1, new BasicNameValuePair("cmd", "checkPre2Post"));
        content.add(new BasicNameValuePair("idcard", etIdCard.getText().toString()));
        content.add(new BasicNameValuePair("msisdn", msisdn));
        content.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, content);
    }

    /**
     * Step 2 of the chain, reached only when the customer lookup finds a number that is not
     * already postpaid. The ID text is placed straight into the query string with idType 01.
     */
    private void validateIdNumber() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "4");
        params.put("cmd", "identityNumber");
        params.put("request", "idType=01&idNumber=" + etIdCard.getText().toString());
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params);
    }

    /**
     * Step 3 of the chain. It creates a new key from the number and stamps the current time. It
     * also resets the failure count, so every newly sent code allows fresh attempts and replaces
     * any earlier key.
     */
    private void requestOTP() {
        Jug.Log(TAG, "send otp");
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        OTPKey = Jug.generateOTPkey(msisdn);
        OTPTime = System.currentTimeMillis();
        otpFailCount = 0;
        List<NameValuePair> content = new ArrayList<NameValuePair>();
        content.add(0, new BasicNameValuePair("id", "3"));
        content.add(new BasicNameValuePair("cmd", "sendOTP"));
        content.add(new BasicNameValuePair("msisdn", msisdn));
        content.add(new BasicNameValuePair("key", OTPKey));
        content.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, content);
    }

    /**
     * Runs when the server reports the code as sent. It flips the tag to "1", relabels the send
     * button for changing the number, and arms the back-press alert.
     */
    private void otpSent() {
        alertBack = true;
        bSendOtp.setTag("1");
        bSendOtp.setText(R.string.layout_activity_porting_input_change_button);
        // The fade-in plays only when the row is hidden, so sending again while the row is shown
        // does not replay the animation.
        if (trOtp.getVisibility() == View.INVISIBLE) {
            this.trOtp.setVisibility(View.VISIBLE);
            Animation fadeIn = CustomView.createFadeInAnim(300, 0);
            this.trOtp.startAnimation(fadeIn);
        }
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks the typed code against OTPKey and then against the age limit. Example: a code sent at
     * time T and checked at T + 900000 ms passes because the test is <=, while one checked at T +
     * 900001 ms is treated as expired and resets the step.
     */
    private void verifyOTPKey() {
        String otp = etOtp.getText().toString().trim();
        SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        if (otp.contentEquals(OTPKey)) {
            // OTP is valid for at most 15 min.
            if ((System.currentTimeMillis() - OTPTime) <= (15 * 60000)) {
                // Validate OTP ok.
                isOtpValidated = true;
                // On success both buttons are disabled and isOtpValidated stays true, which also
                // stops the delayed runnable from onClick from enabling send again. The final
                // request starts from inside this UI-thread runnable.
                runOnUiThread(new Runnable() {
                    public void run() {
                        bSendOtp.setEnabled(false);
                        bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                        bCheckOtp.setEnabled(false);
                        bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
                        checkPre2PostWS();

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
     * Returns the screen to the before-sending state. The isFinishing guard skips view work while
     * the activity is closing.
     */
    private void resetMSISDN() {
        if (!this.isFinishing()) {
            if (disableHandler != null) {
                // Cancels the pending 7-second re-enable so that an edit made after a send click
                // cannot re-enable the send button for input that is no longer valid.
                disableHandler.removeCallbacks(enableRunnable);
            }
            // Clearing the code fires the code field's watcher, which disables the check button.
            // OTPKey and OTPTime are left as they are.
            etOtp.setText("");
            alertBack = false;
            bSendOtp.setTag("0");
            bSendOtp.setText(R.string.layout_activity_porting_input_request_button);
            this.progressBar.setVisibility(View.INVISIBLE);
            if (trOtp.getVisibility() == View.VISIBLE) {
                Animation fadeOut = CustomView.createFadeOutAnim(300, 0);
                this.trOtp.startAnimation(fadeOut);
                this.trOtp.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        // Reports the current card-reader state through onUsbChange, REMOVE when the reader is not
        // ready and SUCCESS otherwise, before super.onResume.
        Jug.onResume(this, TAG);
        if (SmartCardInterface.mSmartCardReady == false) {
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
        // Once a code has been sent, back asks for confirmation through Jug.onBackAlert. Otherwise
        // the caller gets RESULT_OK with result=BackPress and the slide-out transition.
        if (alertBack) {
            Jug.onBackAlert(this);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "BackPress");
            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    /**
     * Each case expects an Error entry, where an empty value means the call succeeded, and moves
     * the chain on or ends it with an error dialog. Cases 4 and 5 show the same invalid-ID message
     * on error.
     */
    @Override
    public void postExecHttp(final int returnID, final Map<String, String> result) {
        switch (returnID) {
            case 1:
                if (result.get("Error").isEmpty()) {
                    // A telephone type of "T" stops the flow as already postpaid. Any other value,
                    // or no value, is treated as prepaid and goes on to the ID check.
                    if (result.containsKey("s_telephoneType") && result.get("s_telephoneType").contentEquals("T")) {
                        // Already post-paid
                        omrFailed(Jug.getString(R.string.alert_pre2post_already_postpaid));
                    } else {
                        // Prepaid
                        validateIdNumber();
                    }
                } else {
                    // OMR no found
                    omrFailed(Jug.getString(R.string.alert_input_error_no_found));
                }
                break;
            case 3:
                Jug.dialogDismiss(this, dialog);
                Jug.Log(TAG, "otpResult:" + result.get("otpResult"));
                // Only an otpResult of exactly "ok" counts as sent. Otherwise an empty Error shows
                // the generic code-failed text, and anything else shows the server's Error text
                // itself.
                if (result.containsKey("otpResult") && result.get("otpResult").contentEquals("ok")) {
                    otpSent();
                } else {
                    if (result.containsKey("Error") && result.get("Error").isEmpty()) {
                        omrFailed(Jug.getString(R.string.smartvas_api_otp_failed));

                    } else {
                        omrFailed(result.get("Error"));
                    }

                }
                break;
            case 4:
                // A valid ID moves straight on to sending the code. The progress bar shown by the
                // send click stays visible until otpSent or omrFailed hides it.
                if (result.get("Error").isEmpty()) {
                    requestOTP();
                } else {
                    Jug.dialogDismiss(this, dialog);
                    omrFailed(Jug.getString(R.string.alert_consent_invalid_id_message));
                }
                break;
            case 5:
                Jug.dialogDismiss(this, dialog);
                if (result.get("Error").isEmpty()) {
                    omrSuccess(result.get("result"));
                } else {
                    omrFailed(Jug.getString(R.string.alert_consent_invalid_id_message));
                }

                break;
        }
    }

    @Override
    public void postExecSim(final int returnID, final Map<String, String> result) {
    }

    @Override
    public void onSimSlotChange(final int SimStatus) {

    }

    @Override
    public void onUsbChange(int Status) {
    }

    /**
     * Shows a non-cancelable error dialog on the UI thread and hides the progress bar. Its OK
     * button only dismisses the dialog, so the user stays on this screen with the input kept. It
     * is skipped while the activity is finishing.
     */
    private void omrFailed(final String message) {
        if (!this.isFinishing()) {
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                    alertDialogBuilder
                            .setMessage(message).setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }


    /**
     * Shows the backend's answer titled with the typed number. OK closes this screen with the
     * slide transition and, unlike onBackPressed, sets no result.
     */
    private void omrSuccess(final String message) {
        if (!this.isFinishing()) {
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(etMsisdn.getText().toString());
                    alertDialogBuilder
                            .setMessage(message).setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            activity.finish();
                                            activity.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bSendOtp:
                // Re-enable the send button after 7 seconds unless the OTP has been validated
                disableHandler = new Handler();
                enableRunnable = new Runnable() {
                    public void run() {
                        if (!isOtpValidated) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    bSendOtp.setBackgroundResource(R.drawable.button_pink);
                                    bSendOtp.setEnabled(true);
                                }
                            });
                        }
                    }
                };
                // The button is disabled straight after this. The delayed runnable re-enables it
                // 7000 ms later unless the code was validated or resetMSISDN cancelled it first.
                disableHandler.postDelayed(enableRunnable, 7000);
                // Both tag values show the progress bar, disable the button and restart the chain
                // from the customer lookup, so pressing send again after a code went out sends a
                // fresh code.
                if (bSendOtp.getTag().toString().contentEquals("0")) {
                    this.progressBar.setVisibility(View.VISIBLE);
                    bSendOtp.setEnabled(false);
                    bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                    getCustomerSub();
                } else {
                    this.progressBar.setVisibility(View.VISIBLE);
                    bSendOtp.setEnabled(false);
                    bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                    getCustomerSub();
                }
                break;
            case R.id.bCheckOtp:
                // The check button can only be pressed while verifyOTP sees four digits, so
                // verifyOTPKey always gets input in that form.
                verifyOTPKey();
                break;
            case R.id.bBack:
                // The on-screen back button closes the screen directly. It skips the confirmation
                // that onBackPressed shows after a code was sent, and sets no result.
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                });
                break;
        }
    }
}
