/*
 * Looks up a subscriber by phone number over HTTP, then verifies the customer before moving to the
 * next SIM change or swap screen. Verification uses either a four-digit code requested for that
 * number or an ID-card value. Button clicks and an optional "otp" extra start getCustomerSubP.
 * Each reply arrives in postExecHttp, whose case numbers match the "id" each request sends, so the
 * chain runs 1, then 99 and 100 for menu "6", then 2, then 3. Replies are stored in the static
 * ProfileSIM fields that later screens read, while clickTag, restoreState, OTPKey and OTPTime
 * carry state between the asynchronous steps. nextPage then picks the destination from menu,
 * companyCode, the SIM type and any restored swap state.
 */
package com.obvoto.magicporting.activity.changesim;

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
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.activity.swap.SwapChangePhoneActivity;
import com.obvoto.magicporting.activity.swap.SwapSelectPhoneActivity;
import com.obvoto.magicporting.activity.swap.SwapTopupActivity;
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

public class ChangeSIMInputActivity extends Activities implements View.OnClickListener {
    private final String TAG = "ChangeSIMInputActivity";
    private Jug jug = Jug.getInstance(this);

    private Handler disableHandler;
    private Runnable enableRunnable;

    private LinearLayout llVerify;
    private LinearLayout llOption;

    private Button bContinue;
    private Button bOtp;
    private ProgressBar progressBar;
    private ProgressDialog dialog;
    private EditText etMsisdn;
    private EditText etVerifyValue;
    private TextView tvCardStyle;

    private TextInputLayout tilVerify;
    private Button bIdCard;
    private CustomView cv;

    /**
     * Menu extra from the launching intent. "6" selects the swap title, the state checks in the
     * lookup chain and the extra routing in nextPage, and the value is forwarded to the next
     * screen.
     */
    private String menu;
    /**
     * Code passed in by the caller. When it is non-empty, onCreate starts the lookup at once and
     * the verification step is skipped.
     */
    private String otp;


    /**
     * Set once a code or ID-card request has been accepted, and cleared by resetMSISDN. While it
     * is set, Back goes through Jug.onBackAlert instead of closing the screen.
     */
    private boolean alertBack = false;
    /**
     * When true, a successful card read goes straight to nextPage with reason code "0029" instead
     * of requesting a new code.
     */
    private boolean bypassOTP = false;
    /**
     * ID-card mismatches counted in verifyOTPKey. After three, the next mismatch shows the
     * max-failed alert, which closes the activity.
     */
    int idCardFailCount = 0;
    /**
     * Wrong code entries since the last requestOTP, which resets this count to zero.
     */
    int otpFailCount = 0;

    /**
     * Swap step saved from an earlier session and read from reply 99. 0 means none, and 1 to 3 map
     * to the screens in restoreState.
     */
    private int restoreState = 0;
    /**
     * 1 for the code path (bOtp) and 2 for the ID-card path (bIdCard). It chooses the request type
     * in requestOTP, the handler in reply 3 and the check in verifyOTPKey.
     */
    private int clickTag = 0;

    /**
     * Expected code, either generated in requestOTP or taken from the otp extra on the bypass
     * path.
     */
    private String OTPKey = "";
    /**
     * Time in milliseconds when OTPKey was generated. verifyOTPKey accepts a match only within 15
     * minutes of it.
     */
    private long OTPTime = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_sim_input);

        // This asset font is applied to the title, the buttons, both inputs and both floating
        // hints below.
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(),
                "fonts/dtacTogether.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        alertBack = false;
        Intent intent = getIntent();
        menu = intent.getStringExtra("menu");
        otp = intent.getStringExtra("otp");


        tvAppName.setTypeface(fontDtacTogether);
        // The menu extra must be present, because contentEquals is called on it without a null
        // check.
        if (menu.contentEquals("6")) {
            tvAppName.setText(R.string.menu_title_6);
        } else {
            tvAppName.setText(R.string.menu_title_4);
        }

        TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        LinearLayout idRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(this, idRoot);

        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setOnClickListener(this);
        bContinue.setTypeface(fontDtacTogether);
        // All three action buttons start disabled; the text watchers and the request replies
        // enable them later.
        bContinue.setBackgroundResource(R.drawable.button_disabled);
        bContinue.setEnabled(false);

        bOtp = (Button) findViewById(R.id.bOtp);
        bOtp.setOnClickListener(this);
        bOtp.setTypeface(fontDtacTogether);
        bOtp.setBackgroundResource(R.drawable.button_disabled);
        bOtp.setEnabled(false);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(
                R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);

        bIdCard = (Button) findViewById(R.id.bIdCard);
        bIdCard.setOnClickListener(this);
        bIdCard.setTypeface(fontDtacTogether);
        bIdCard.setBackgroundResource(R.drawable.button_disabled);
        bIdCard.setEnabled(false);

        cv = new CustomView();

        etMsisdn = (EditText) findViewById(R.id.etMsisdn);
        etMsisdn.setTypeface(fontDtacTogether);
        etVerifyValue = (EditText) findViewById(R.id.etVerifyValue);
        etVerifyValue.setTypeface(fontDtacTogether);


        tilVerify = (TextInputLayout) findViewById(R.id.tilVerifyValue);


        llOption = (LinearLayout) findViewById(R.id.llOption);

        tvCardStyle = (TextView) findViewById(R.id.tvCardStyle);
        tvCardStyle.setTypeface(fontDtacTogether);
        tvCardStyle.setText("");

        llVerify = (LinearLayout) findViewById(R.id.llVerify);
        llVerify.setVisibility(View.INVISIBLE);


        TextInputLayout tilMsisdn = (TextInputLayout) findViewById(R.id.tilMsisdn);
        tilMsisdn.getEditText().setTypeface(fontDtacTogether);


        // Apply the font to the floating hint through the layout's private text helper
        try {
            Field cthf = tilMsisdn.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilMsisdn);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception ignored) {
        }


        tilVerify.getEditText().setTypeface(fontDtacTogether);


        // Same typeface change for the verification field's floating hint. If the field lookup or
        // cast throws, the exception is dropped and the default hint font stays.
        try {
            Field cthf = tilVerify.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilVerify);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception ignored) {
        }


        etMsisdn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Every edit re-checks the number format. It then clears any entered value,
                // cancels the pending re-enable of bOtp and hides the verify panel.
                verifyMSISDN();
                resetMSISDN();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etVerifyValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Enables bContinue only for exactly four digits.
                verifyOTP();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A number passed by the caller is prefilled. setText also fires the watcher above, which
        // runs the same checks.
        String msisdn = intent.getStringExtra("msisdn");
        if (msisdn != null && !msisdn.isEmpty()) {

            Jug.Log(TAG, "get msisdn from intent msisdn:" + msisdn);
            etMsisdn.setText(msisdn);
            verifyMSISDN();

        }

        // Bypass path: a progress dialog covers the lookup, the supplied code becomes OTPKey, and
        // getCustomerSubP starts the chain with clickTag still 0. Reply 2 then sees bypassOTP and
        // skips requestOTP.
        if (otp != null && !otp.isEmpty()) {
            dialog = ProgressDialog.show(this, "", Jug.getString(R.string.progress_dialog_pre2post), true);
            bypassOTP = true;
            OTPKey = otp;
            getCustomerSubP();
        }
    }

    /**
     * Enables bOtp for a trimmed numeric value that is either 10 digits starting with "0" (e.g.
     * 0812345678) or 11 digits starting with "66" (e.g. 66812345678). Any other value disables
     * both bOtp and bIdCard. All button changes are posted through runOnUiThread.
     */
    private void verifyMSISDN() {
        String value = etMsisdn.getText().toString().trim();
        if (Jug.isNumeric(value)) {
            if (value.length() == 10 && value.substring(0, 1).contentEquals("0")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bOtp.setBackgroundResource(R.drawable.button_pink);
                        bOtp.setEnabled(true);
                    }
                });


            } else if (value.length() == 11 && value.substring(0, 2).contentEquals("66")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bOtp.setBackgroundResource(R.drawable.button_pink);
                        bOtp.setEnabled(true);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bOtp.setBackgroundResource(R.drawable.button_disabled);
                        bOtp.setEnabled(false);
                        bIdCard.setBackgroundResource(R.drawable.button_disabled);
                        bIdCard.setEnabled(false);
                    }
                });

            }

        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    bOtp.setBackgroundResource(R.drawable.button_disabled);
                    bOtp.setEnabled(false);
                    bIdCard.setBackgroundResource(R.drawable.button_disabled);
                    bIdCard.setEnabled(false);
                }
            });
        }
    }

    /**
     * Returns the screen to its state before a request. It cancels the 7-second bOtp re-enable and
     * clears the entered value, which in turn disables bContinue through the watcher. It also
     * drops alertBack, restores the request label and fades the verify panel out over 300 ms if it
     * is visible. OTPKey and both fail counters are left unchanged.
     */
    private void resetMSISDN() {

        if (disableHandler != null) {
            disableHandler.removeCallbacks(enableRunnable);
        }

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
     * Four numeric characters after trimming, e.g. "1234", enable bContinue; "123" or "12a4"
     * disable it.
     */
    private void verifyOTP() {
        String value = etVerifyValue.getText().toString().trim();
        if (Jug.isNumeric(value) && value.length() == 4) {
            runOnUiThread(new Runnable() {
                public void run() {
                    bContinue.setBackgroundResource(R.drawable.button_pink);
                    bContinue.setEnabled(true);
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    bContinue.setBackgroundResource(R.drawable.button_disabled);
                    bContinue.setEnabled(false);
                }
            });
        }
    }

    /**
     * Checks the entered value for the mode in verifyCase, which onClick passes as clickTag. Mode
     * 1 compares against OTPKey and the 15-minute window; mode 2 compares against
     * ProfileSIM.ChangeSIM.getVerifyIDCard(). A match sets changeReasonCode and calls nextPage.
     */
    private void verifyOTPKey(int verifyCase) {
        String verifyValue = etVerifyValue.getText().toString().trim();
        SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());

        switch (verifyCase) {
            case 1:
                if (verifyValue.contentEquals(OTPKey)) {
                    // 15 * 60 * 1000 = 900000 ms, so a code stamped at time T passes until T +
                    // 900000. Sixteen minutes later the error is shown and the panel is reset.
                    if (System.currentTimeMillis() - OTPTime <= 15 * 60 * 1000) {
                        ProfileSIM.ChangeSIM.changeReasonCode = "0029";
                        nextPage();
                    } else {
                        omrFailed(Jug.getString(R.string.layout_activity_changesim_input_verify_expired));
                        resetMSISDN();
                    }
                } else {
                    omrFailed(Jug.getString(R.string.layout_activity_changesim_input_verify_failed));
                    // The fourth wrong try drops the code, so a new one has to be requested.
                    if (++otpFailCount > 3) {
                        OTPKey = "";
                        resetMSISDN();
                    }
                }
                break;
            case 2:
                if (verifyValue.contentEquals(ProfileSIM.ChangeSIM.getVerifyIDCard())) {
                    ProfileSIM.ChangeSIM.changeReasonCode = "0013";
                    nextPage();
                } else {
                    // With counts 0, 1 and 2 the normal error is shown and the count rises. From
                    // the fourth mismatch on, the max-failed alert closes the activity when
                    // dismissed.
                    if (idCardFailCount < 3) {
                        idCardFailCount++;
                        omrFailed(Jug.getString(R.string.layout_activity_changesim_input_verify_id_card_failed));
                    } else {
                        omrFailed(Jug.getString(R.string.layout_activity_changesim_input_verify_id_card_max_failed), true);
                    }
                }
                break;

        }

    }

    /**
     * Opens the camera loading screen with nextIntent "camera" and Menu "6.1", then closes this
     * one. It is posted through runOnUiThread like the other navigation helpers.
     */
    private void gotoSwap2G() {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent(activity, CameraLoadingActivity.class);
                myIntent.putExtra("nextIntent", "camera");
                myIntent.putExtra("Menu", "6.1");
                startActivity(myIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                finish();
            }
        });

    }

    /**
     * Saves the code and the formatted number into ProfileSIM for later screens, then routes. A
     * saved swap state takes priority. Otherwise, menu "6" with companyCode "20" goes to
     * gotoSwap2G, and menu "6" with a USIM requests consent data so that reply 4 decides. Every
     * other case goes to gotoChangeSIMNext.
     */
    private void nextPage() {
        ProfileSIM.OTP = OTPKey;
        ProfileSIM.Swap.msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        if (restoreState != 0) {
            restoreState();
        } else {
            if (menu.contentEquals("6")) {
                if (ProfileSIM.ChangeSIM.companyCode.contentEquals("20")) {
                    gotoSwap2G();
                    return;
                } else if (ProfileSIM.ChangeSIM.old.isUSIM()) { //dtac usim
                    Jug.Log(TAG, "menu 6 dtac usim");
                    getConsentData();
                    return;
                } else {
                    Jug.Log(TAG, "menu 6 dtac not usim");
                }
            }
            gotoChangeSIMNext();
        }

    }

    /**
     * Shows a non-cancelable alert whose only button opens PortingBarcodeActivity with the menu
     * and swap number, then closes this screen.
     */
    private void gotoPorting() {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_swap_dtac_usim_title);
                alertDialogBuilder
                        .setCancelable(false)
                        .setMessage(R.string.alert_swap_dtac_usim_message)
                        .setPositiveButton(R.string.alert_changesim_success_swap_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent myIntent = new Intent(activity, PortingBarcodeActivity.class);
                                myIntent.putExtra("menu", menu);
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
     * Goes to the barcode save screen when no smart card reader is ready and to the USB save
     * screen when one is, passing companyCode and menu to either.
     */
    private void gotoChangeSIMNext() {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent myIntent;
                if (!SmartCardInterface.mSmartCardReady) {
                    myIntent = new Intent(activity, ChangeSIMSaveBarcodeActivity.class);
                } else {
                    myIntent = new Intent(activity, ChangeSIMSaveUSBActivity.class);
                }

                myIntent.putExtra("companyCode", ProfileSIM.ChangeSIM.companyCode);
                myIntent.putExtra("menu", menu);
                startActivity(myIntent);
                finish();
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

    }

    /**
     * Pushes the current reader state through onUsbChange each time the screen comes to the front.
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
     * While a code or ID request is pending, Back defers to Jug.onBackAlert. Otherwise the caller
     * gets RESULT_OK with result "BackPress".
     */
    public void onBackPressed() {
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
     * The body is empty here, so the status sent from onResume changes nothing on this screen.
     */
    @Override
    public void onUsbChange(int Status) {

    }

    /**
     * Dispatches each request reply by returnID. A success case either stores data and starts the
     * next request or navigates away. A failure hides the progress indicators and shows the Error
     * text through omrFailed.
     */
    public void postExecHttp(int returnID, Map<String, String> result) {

        Jug.Log(TAG, "postExecSim returnID:" + returnID + " Error:" + result.get("Error"));

        switch (returnID) {
            case 1:
                // Reply 1, the subscriber lookup. Earlier card data is cleared first so fields
                // from a previous number don't carry over. Then the subscriber, SMS flag, old SIM
                // number, identity and companyCode are stored. Menu "6" goes on to the state
                // check; other menus read the card directly.
                if (result.get("Error").isEmpty()) {
                    ProfileSIM.ChangeSIM.clearChangeSIMCard();
                    ProfileSIM.ChangeSIM.customerNumber = result.get("customerNumber");
                    ProfileSIM.Swap.msisdn = result.get("subscriberNumber");
                    ProfileSIM.OTP = OTPKey;
                    ProfileSIM.Swap.telephoneType = result.get("telephoneType");
                    ProfileSIM.ChangeSIM.subscriberNumber = result.get("subscriberNumber");

                    ProfileSIM.CCB.Subscriber.setSubscriberNumber(result.get("subscriberNumber"));
                    ProfileSIM.CCB.Subscriber.setSMSFlag(result.get("smsFlag"));


                    ProfileSIM.ChangeSIM.old.simcardNumber = result.get("simcardNumber");
                    ProfileSIM.ChangeSIM.identityType = result.get("identityType");
                    ProfileSIM.ChangeSIM.identityNumber = result.get("identityNumber");
                    ProfileSIM.ChangeSIM.companyCode = result.get("companyCode");

                    if (menu.contentEquals("6")) {
                        checkState();
                    } else {
                        getReadCard(ProfileSIM.ChangeSIM.old.simcardNumber);
                    }
                } else {
                    Jug.dialogDismiss(this, dialog);
                    progressBar.setVisibility(View.INVISIBLE);
                    omrFailed(result.get("Error"));
                }
                break;
            case 2:
                Jug.dialogDismiss(this, dialog);
                // Reply 2, the card read: the dialog is closed in both outcomes. On success the
                // IMSI, style and generation are stored, and the screen shows whether the old card
                // is a USIM.
                if (result.get("Error").isEmpty()) {
                    ProfileSIM.ChangeSIM.old.imsiNumber = result.get("imsiNumber");
                    ProfileSIM.ChangeSIM.old.simcardStyle = result.get("simcardStyle");
                    ProfileSIM.ChangeSIM.old.simcardGenerationType = result.get("simcardGenerationType");

                    if (ProfileSIM.ChangeSIM.old.isUSIM()) {
                        tvCardStyle.setText(R.string.change_sim_staus_usim);
                    } else {
                        tvCardStyle.setText(R.string.change_sim_staus_not_usim);
                    }

                    // With the bypass extra, the caller's code is accepted as it is. Otherwise a
                    // new code or ID-card request is sent.
                    if (bypassOTP) {
                        ProfileSIM.ChangeSIM.changeReasonCode = "0029";
                        nextPage();
                    } else {
                        requestOTP();
                    }

                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    omrFailed(result.get("Error"));
                }
                break;
            case 3:
                Jug.Log(TAG, "otpResult:" + result.get("otpResult"));
                // Reply 3: only an otpResult of "ok" opens the verify panel, in the mode chosen by
                // clickTag. A failed result with an empty Error gets the generic failure text;
                // otherwise the Error itself is shown.
                if (result.containsKey("otpResult") && result.get("otpResult").contentEquals("ok")) {
                    if (clickTag == 1) {
                        otpSent();
                    } else {
                        idCardSent();
                    }
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (result.containsKey("Error") && result.get("Error").isEmpty()) {
                        omrFailed(Jug.getString(R.string.smartvas_api_otp_failed));
                    } else {
                        omrFailed(result.get("Error"));
                    }
                }
                break;
            case 4:
                // Reply 4: only an empty Error with s_portoutStatus "Y" continues to the swap
                // camera flow. Any other reply, including an error, shows the porting alert.
                if (result.get("Error").isEmpty() && result.containsKey("s_portoutStatus") && result.get("s_portoutStatus").contentEquals("Y")) {
                    gotoSwap2G();

                } else {
                    gotoPorting();
                }
                break;
            case 99:
                Jug.Log(TAG, "last swap state:" + result.get("state"));
                // Reply 99: a non-empty state restores phoneSelection and restoreState. Both are
                // parsed with Integer.parseInt, which throws on non-numeric text. The 399 check
                // runs whether or not a state was found.
                if (result.get("state") != null && !result.get("state").isEmpty()) {
                    ProfileSIM.Swap.phoneSelection = Integer.parseInt(result.get("phoneSelection"));
                    restoreState = Integer.parseInt(result.get("state").isEmpty() ? "0" : result.get("state"));
                }
                check399();
                break;
            case 100:
                // Reply 100: on success the chain moves on to the card read, joining the path that
                // other menus take from reply 1.
                if (result.get("Error").isEmpty()) {
                    getReadCard(ProfileSIM.ChangeSIM.old.simcardNumber);
                } else {
                    Jug.dialogDismiss(this, dialog);
                    progressBar.setVisibility(View.INVISIBLE);
                    omrFailed(result.get("Error"));
                }
                break;
            default:
                break;
        }


    }

    public void postExecSim(int returnID, Map<String, String> result) {

    }

    /**
     * Reopens the saved swap step with menu "6.1": 1 opens SwapSelectPhoneActivity, 2 opens
     * SwapTopupActivity and 3 opens SwapChangePhoneActivity. Any other value starts nothing and
     * leaves this screen open.
     */
    private void restoreState() {
        Intent myIntent = null;

        switch (restoreState) {
            case 1:
                myIntent = new Intent(this, SwapSelectPhoneActivity.class);
                break;
            case 2:
                myIntent = new Intent(this, SwapTopupActivity.class);
                break;
            case 3:
                myIntent = new Intent(this, SwapChangePhoneActivity.class);
                break;
        }
        if (myIntent != null) {
            myIntent.putExtra("menu", "6.1");
            startActivity(myIntent);
            finish();
        }
    }


    public void onSimSlotChange(int SimStatus) {

    }

    @Override
    public void onClick(View v) {
        Jug.Log(TAG, "Click");
        switch (v.getId()) {

            // resetMSISDN runs first, so an earlier re-enable callback is cancelled before a new
            // one is scheduled.
            case R.id.bOtp:
                resetMSISDN();
                clickTag = 1;

                disableHandler = new Handler();
                enableRunnable = new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                bOtp.setBackgroundResource(R.drawable.button_pink);
                                bOtp.setEnabled(true);
                            }
                        });
                    }
                };

                // bOtp comes back 7000 ms (7 s) after the tap whatever the lookup returns, unless
                // an edit or another tap cancels it first.
                disableHandler.postDelayed(enableRunnable, 7000);
                progressBar.setVisibility(View.VISIBLE);
                bOtp.setEnabled(false);
                bOtp.setBackgroundResource(R.drawable.button_disabled);
                bIdCard.setEnabled(false);
                bIdCard.setBackgroundResource(R.drawable.button_disabled);
                getCustomerSubP();
                break;
            // ID-card path: the same lookup chain runs with no timed re-enable, and idCardSent
            // re-enables bOtp once the request is accepted.
            case R.id.bIdCard:
                resetMSISDN();
                clickTag = 2;
                progressBar.setVisibility(View.VISIBLE);
                bIdCard.setEnabled(false);
                bIdCard.setBackgroundResource(R.drawable.button_disabled);
                bOtp.setEnabled(false);
                bOtp.setBackgroundResource(R.drawable.button_disabled);
                getCustomerSubP();
                break;
            case R.id.bContinue:
                // Disabled before the check. It is enabled again only when an edit passes
                // verifyOTP, so each new check needs a changed entry.
                bContinue.setEnabled(false);
                bContinue.setBackgroundResource(R.drawable.button_disabled);
                verifyOTPKey(clickTag);
                break;

        }

    }

    /**
     * Marks a code as pending, relabels bOtp, fades the verify panel in over 300 ms if it is
     * hidden, and sets the code hint.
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
     * Same as otpSent for the ID-card path. It keeps the bOtp label and re-enables bOtp at once,
     * because this path schedules no timed re-enable.
     */
    private void idCardSent() {
        alertBack = true;
        if (llVerify.getVisibility() == View.INVISIBLE) {
            llVerify.setVisibility(View.VISIBLE);
            Animation fadeIn = CustomView.createFadeInAnim(300, 0);
            llVerify.startAnimation(fadeIn);
        }
        bOtp.setEnabled(true);
        bOtp.setBackgroundResource(R.drawable.button_pink);
        tilVerify.setHint(Jug.getString(R.string.layout_activity_changesim_input_idcard_hint));
        progressBar.setVisibility(View.INVISIBLE);
    }


    /**
     * Sends the state check (id 99, command "0") for the formatted number; its reply restores any
     * saved swap step.
     */
    private synchronized void checkState() {
        Jug.Log(TAG, "checkState");
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        List<NameValuePair> logInfo = new ArrayList<>();
        logInfo.add(0, new BasicNameValuePair("id", "99"));
        logInfo.add(1, new BasicNameValuePair("cmd", "ussd"));
        logInfo.add(new BasicNameValuePair("msisdn", msisdn));
        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("command", "0"));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Sends id 100 with command "1"; on success, reply 100 starts the card read.
     */
    private synchronized void check399() {
        Jug.Log(TAG, "check399");
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        List<NameValuePair> logInfo = new ArrayList<>();
        logInfo.add(0, new BasicNameValuePair("id", "100"));
        logInfo.add(1, new BasicNameValuePair("cmd", "ussd"));
        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("msisdn", msisdn));
        logInfo.add(new BasicNameValuePair("command", "1"));  //399 = 1
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Starts every lookup chain. The formatted number is encoded by OMRApi, and the connection and
     * socket timeouts are both 20000 ms.
     */
    private synchronized void getCustomerSubP() {
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        Map<String, String> params = new HashMap<>();
        params.put("id", "1");
        params.put("cmd", "readSubrP");
        params.put("request", OMRApi.encodeGetSubrP(msisdn));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params);
    }



    /**
     * Reads the old SIM by the card number stored from reply 1; reply 2 handles the result.
     */
    private synchronized void getReadCard(String iccid) {
        Map<String, String> params = new HashMap<>();
        params.put("id", "2");
        params.put("cmd", "readCard");
        params.put("request", OMRApi.encodeGetReadCard(iccid));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params);
    }

    /**
     * Generates and stores a fresh code for the formatted number, stamps OTPTime for the 15-minute
     * window and sets otpFailCount to zero. It then posts the code with a type matching clickTag
     * and with the SMS flag from reply 1 as lang. Any clickTag other than 1 or 2 sends nothing.
     */
    private void requestOTP() {
        String type;
        if (clickTag == 1) {
            type = "changesim_otp";
        } else if (clickTag == 2) {
            type = "changesim_idcard";
        } else {
            return;
        }
        Jug.Log(TAG, "send otp");

        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        OTPKey = Jug.generateOTPkey(msisdn);
        OTPTime = System.currentTimeMillis();
        otpFailCount = 0;

        List<NameValuePair> logInfo = new ArrayList<>();
        logInfo.add(0, new BasicNameValuePair("id", "3"));
        logInfo.add(new BasicNameValuePair("cmd", "sendOTP"));
        logInfo.add(new BasicNameValuePair("msisdn", msisdn));
        logInfo.add(new BasicNameValuePair("key", OTPKey));
        logInfo.add(new BasicNameValuePair("type", type));
        logInfo.add(new BasicNameValuePair("lang", ProfileSIM.CCB.Subscriber.getSMSFlag()));
        SmartVASHttps.requestPost(this, logInfo);
    }

    private void omrFailed(String text) {
        omrFailed(text, false);
    }


    /**
     * Requests consent data for the subscriber stored by reply 1, with the user code added to a
     * plain query string; reply 4 picks the next screen.
     */
    private void getConsentData() {
        Map<String, String> params = new HashMap<>();
        params.put("id", "4");
        params.put("cmd", "consentDTN");
        params.put("request", "subscriberNumber=" + ProfileSIM.ChangeSIM.subscriberNumber + "&userCode=" + OMRApi.getUserCode());
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params);
    }


    /**
     * Shows a non-cancelable error alert unless the activity is already finishing. With
     * finishOnDone set, pressing OK also closes the activity.
     */
    private void omrFailed(final String text, final boolean finishOnDone) {
        if (!isFinishing()) {
            final Activity activity = this;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                    alertDialogBuilder
                            .setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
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
    }

}
