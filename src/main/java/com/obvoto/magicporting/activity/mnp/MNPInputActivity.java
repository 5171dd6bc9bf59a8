/*
 * Collects a customer's ID card or passport number, names and phone number, then drives a chain of
 * network requests: login, an identity check for all-digit IDs, OTP request, OTP validation and,
 * on some devices, an ID-card porting check. Only then can the user pick prepaid or postpaid and
 * continue to the PIN screen. Button clicks in onClick start each request, and every reply comes
 * back through postExecHttp keyed by the numeric "id" parameter sent with it. That method picks
 * the next step or shows an error dialog. Text watchers reset the flow whenever a field changes. A
 * smart-card reader path (onSimSlotChange, onUsbChange, postExecSim) can fill the fields from a
 * read card and then fetch the card photo. State is shared through ProfileSIM.MNP, ProfileCustomer
 * and the flag fields below.
 */
package com.obvoto.magicporting.activity.mnp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.portdtn.InputActivity;
import com.obvoto.magicporting.api.MNPApi;
import com.obvoto.magicporting.api.MNPHttps;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.usb.SimReadIdCardThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MNPInputActivity extends Activities implements View.OnClickListener {
    private final String TAG = "MNPInputActivity";
    private Jug jug = Jug.getInstance(this);
    private EditText etIdCard, etMsisdn, etOtp, etFirstName, etLastName;
    private TextInputLayout tilIdCard, tilFirstName, tilLastName;
    private RadioButton rbPrepaid, rbPostpaid;
    private Button bSendOtp, bCheckOtp, bPortingContinue;
    private TextView tvUsbPlusStatus, tvIdCardImageStatus;
    private ImageView ivIdCard, ivAddress;
    private ProgressBar pbMsisdn, pbOtp;
    private LinearLayout trPrePost/*TO TELP*/, trOtp, trIdCard, trIdCardImage;
    /**
     * Set false by otpSent and true by setPortToButton; the delayed re-enable of the send button
     * checks it, so once the OTP is accepted the send button stays disabled.
     */
    boolean passValidOtp;
    /**
     * True from the moment an OTP is sent until resetMSISDN runs; while true, back press asks
     * Jug.onBackAlert instead of leaving.
     */
    private boolean alertBack = false;
    private Activity mAct;
    private String OTPKey = "";
    private long OTPTime = 0;
    /**
     * True while a card-read thread runs, so back press only shows a toast; cleared by
     * postExecSim, by SIM removal and by every onUsbChange call.
     */
    private boolean disableBack = false;
    /**
     * The current card-read thread, kept so a new insert or a removal can interrupt the previous
     * one.
     */
    private SimReadIdCardThread SimReadIdCardTh = null;
    /**
     * True after a card read succeeds; it lets validateName pass without typed names and gates use
     * of the photo reply (id 12).
     */
    private boolean idcardPlug = false;
    /**
     * Created anew on each send-OTP click; otpSent posts enableRunnable to it and resetMSISDN
     * removes that pending callback.
     */
    private Handler disableHandler;
    private Runnable enableRunnable;
    /**
     * Defaults to true and is only overwritten when the OTP reply carries a non-empty
     * a_AllowPostpaid value, so a previous reply's value persists otherwise.
     */
    private boolean allowPostpaid = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mnp_input);
        // Kept for use as a Context inside the anonymous Runnables of postExecSim and goToPinCode.
        mAct = this;

        alertBack = false;
        //Font
        Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(mFont);
        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(mFont);
        LinearLayout idRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(this, idRoot);
        //Input
        ivIdCard = (ImageView) findViewById(R.id.ivIdCard);
        etIdCard = (EditText) findViewById(R.id.etIdCard);
        etIdCard.setTypeface(mFont);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etFirstName.setTypeface(mFont);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etLastName.setTypeface(mFont);
        etMsisdn = (EditText) findViewById(R.id.etMsisdn);
        etMsisdn.setTypeface(mFont);
        etOtp = (EditText) findViewById(R.id.etOtp);
        etOtp.setTypeface(mFont);
        trIdCard = (LinearLayout) findViewById(R.id.trIdCard);
        trIdCardImage = (LinearLayout) findViewById(R.id.trIdCardImage);
        tvIdCardImageStatus = (TextView) findViewById(R.id.tvIdCardImageStatus);
        tvIdCardImageStatus.setTypeface(mFont);
        trOtp = (LinearLayout) findViewById(R.id.trOtp);
        // The OTP row and the prepaid/postpaid row start hidden and fade in only after an OTP is
        // sent and after it is validated, respectively.
        trOtp.setVisibility(View.INVISIBLE);
        trPrePost = (LinearLayout) findViewById(R.id.trPrePost);
        trPrePost.setVisibility(View.INVISIBLE);
        //Button
        bSendOtp = (Button) findViewById(R.id.bSendOtp);
        bSendOtp.setTypeface(mFont);
        bSendOtp.setOnClickListener(this);
        // Tag "0" marks the send button as in its first-request state; otpSent switches it to "1"
        // with the change label and resetMSISDN switches it back.
        bSendOtp.setTag("0");
        // Send stays disabled until verifyMSISDN accepts the phone number, ID and names.
        bSendOtp.setBackgroundResource(R.drawable.button_disabled);
        bSendOtp.setEnabled(false);
        bCheckOtp = (Button) findViewById(R.id.bCheckOtp);
        bCheckOtp.setTypeface(mFont);
        bCheckOtp.setOnClickListener(this);
        bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
        bCheckOtp.setEnabled(false);
        Button bReRead = (Button) findViewById(R.id.bReRead);
        bReRead.setTypeface(mFont);
        bReRead.setOnClickListener(this);
        bReRead.setVisibility(View.GONE);

        bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(mFont);
        bPortingContinue.setOnClickListener(this);
        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
        // Continue stays disabled until a port-type radio button is checked; resetMSISDN disables
        // it again.
        bPortingContinue.setEnabled(false);
        //Progress
        pbMsisdn = (ProgressBar) findViewById(R.id.pbMsisdn);
        pbMsisdn.setVisibility(View.INVISIBLE);
        ivAddress = (ImageView) findViewById(R.id.ivAddress);
        ivAddress.setOnClickListener(this);
        // Tints the indeterminate spinner with a colour from resources; the same is done for the
        // OTP spinner below.
        pbMsisdn.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);
        pbOtp = (ProgressBar) findViewById(R.id.pbOtp);
        pbOtp.setVisibility(View.INVISIBLE);
        pbOtp.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);

        TextView tvPortTo = (TextView) findViewById(R.id.tvPortTo);
        tvPortTo.setTypeface(mFont);
        RadioGroup rgPortTo = (RadioGroup) findViewById(R.id.rgPortTo);
        // This listener only enables Continue; disabling is left to resetMSISDN.
        rgPortTo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (rbPrepaid.isChecked() || rbPostpaid.isChecked()) {
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            }
        });
        rbPrepaid = (RadioButton) findViewById(R.id.rbPrepaid);
        rbPrepaid.setTypeface(mFont);
        rbPostpaid = (RadioButton) findViewById(R.id.rbPostpaid);
        rbPostpaid.setTypeface(mFont);
        tilIdCard = (TextInputLayout) findViewById(R.id.tilIdCard);
        tilIdCard.getEditText().setTypeface(mFont);
        // Reaches the private mCollapsingTextHelper field of TextInputLayout and its mTextPaint by
        // reflection so the floating hint uses the same typeface as the input; any exception is
        // swallowed and the hint keeps its default font.
        try {
            Field cthf = tilIdCard.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilIdCard);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(mFont);
        } catch (Exception e) {

        }

        // Same reflective hint-font setup for the phone-number field.
        TextInputLayout tilMsisdn = (TextInputLayout) findViewById(R.id.tilMsisdn);
        tilMsisdn.getEditText().setTypeface(mFont);
        try {
            Field cthf = tilMsisdn.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilMsisdn);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(mFont);
        } catch (Exception e) {

        }
        // Same reflective hint-font setup for the OTP field.
        TextInputLayout tilOtp = (TextInputLayout) findViewById(R.id.tilOtp);
        tilOtp.getEditText().setTypeface(mFont);
        try {
            Field cthf = tilOtp.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilOtp);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(mFont);
        } catch (Exception e) {

        }


        // Every edit to the ID, names or phone number re-checks the form and then resets it, so
        // changing any field after an OTP was sent discards that OTP and hides the OTP and
        // port-type rows.
        etIdCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyMSISDN();
                resetMSISDN();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyMSISDN();
                resetMSISDN();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyMSISDN();
                resetMSISDN();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etMsisdn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyMSISDN();
                resetMSISDN();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The OTP field only toggles the check button; resetMSISDN clearing this field fires this
        // watcher and so disables the check button.
        etOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyOTP();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Same reflective hint-font setup for the first-name field.
        tilFirstName = (TextInputLayout) findViewById(R.id.tilFirstName);
        tilFirstName.getEditText().setTypeface(mFont);
        try {
            Field cthf = tilFirstName.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilFirstName);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(mFont);
        } catch (Exception e) {

        }
        // Same reflective hint-font setup for the last-name field.
        tilLastName = (TextInputLayout) findViewById(R.id.tilLastName);
        tilLastName.getEditText().setTypeface(mFont);
        try {
            Field cthf = tilLastName.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilLastName);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(mFont);
        } catch (Exception e) {

        }


        // Optional "msisdn" and "idcard" extras prefill the form; setText already fires the
        // watchers, and verifyMSISDN is called again to set the send button for the prefilled
        // values.
        String msisdn = getIntent().getStringExtra("msisdn");
        if (msisdn != null && (!msisdn.isEmpty())) {
            Jug.Log(TAG, "get msisdn from intent msisdn:" + msisdn);
            etMsisdn.setText(msisdn);
            verifyMSISDN();
        }
        String idcard = getIntent().getStringExtra("idcard");
        if (idcard != null && (!idcard.isEmpty())) {
            Jug.Log(TAG, "get idcard from intent idcard:" + idcard);
            etIdCard.setText(idcard);
            verifyMSISDN();
        }
        // Porting data from any earlier run is cleared each time this screen is created.
        ProfileSIM.MNP.clearMNP();
    }

    /**
     * Enables send only when the phone number is all digits and either 10 long starting with "0"
     * (e.g. "0812345678") or 11 long starting with "66" (e.g. "66812345678"), the ID is valid and
     * validateName passes. An all-digit ID must be exactly 13 digits; any other ID is taken as a
     * passport and needs more than 4 characters, so "AB12345" passes while all-digit "12345"
     * fails. Any failing check disables send and resets the flow.
     */
    private void verifyMSISDN() {
        String idcard = etIdCard.getText().toString().trim();
        String msisdn = etMsisdn.getText().toString().trim();
        boolean chk_idcard = false;
        boolean chk_msisdn = false;
        // If Jug.isNumeric rejects the phone number, the ID is not examined at all and the else
        // branch at the end disables send.
        if (Jug.isNumeric(msisdn)) {
            if (msisdn.length() == 10 && msisdn.substring(0, 1).contentEquals("0")) {
                chk_msisdn = true;
            } else if (msisdn.length() == 11 && msisdn.substring(0, 2).contentEquals("66")) {
                chk_msisdn = true;
            }
            if (Jug.isNumeric(idcard)) {
                if (idcard.length() == 13) {//ID CARD
                    chk_idcard = true;
                }
            } else if (idcard.length() > 4) {//PASSPORT
                chk_idcard = true;
            }
            if (chk_msisdn && chk_idcard && validateName()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bSendOtp.setBackgroundResource(R.drawable.button_pink);
                        bSendOtp.setEnabled(true);
                    }
                });
            } else {
                // A failed check also runs resetMSISDN, so an OTP already sent is discarded.
                runOnUiThread(new Runnable() {
                    public void run() {
                        bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                        bSendOtp.setEnabled(false);
                        resetMSISDN();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                    bSendOtp.setEnabled(false);
                    resetMSISDN();
                }
            });
        }
    }

    /**
     * With a read card (idcardPlug) names are not needed; otherwise both trimmed names need at
     * least two characters, so "Al" passes and "A" fails.
     */
    private boolean validateName() {
        String firstname = etFirstName.getText().toString().trim();
        String lastname = etLastName.getText().toString().trim();
        return (idcardPlug ||
                ((firstname != null && firstname.length() > 1) && (lastname != null && lastname.length() > 1)));
    }

    /**
     * The check button is enabled only for exactly four digits, e.g. "1234"; "123" or "12a4" keep
     * it disabled.
     */
    private void verifyOTP() {
        String value = etOtp.getText().toString().trim();
        if (Jug.isNumeric(value) && value.length() == 4) {
            runOnUiThread(new Runnable() {
                public void run() {
                    bCheckOtp.setBackgroundResource(R.drawable.button_pink);
                    bCheckOtp.setEnabled(true);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
                    bCheckOtp.setEnabled(false);
                }
            });
        }
    }

    /**
     * Returns the form to its pre-OTP state: the pending re-enable is cancelled so it cannot fire
     * after the reset, the OTP text is cleared, the title, tag and label revert, and both spinners
     * hide. Rows fade out only if visible, Continue is disabled and both radios unchecked. It
     * never enables send; verifyMSISDN decides that.
     */
    private void resetMSISDN() {
        if (disableHandler != null) {
            disableHandler.removeCallbacks(enableRunnable);
        }
        tvUsbPlusStatus.setText(Jug.getString(R.string.layout_activity_mnp_input_title));
        etOtp.setText("");
        alertBack = false;
        bSendOtp.setTag("0");
        bSendOtp.setText(R.string.layout_activity_porting_input_request_button);
        pbMsisdn.setVisibility(View.INVISIBLE);
        pbOtp.setVisibility(View.INVISIBLE);
        // One fade-out animation object is shared by both rows.
        Animation fadeOut = CustomView.createFadeOutAnim(300, 0);
        if (trOtp.getVisibility() == View.VISIBLE) {
            trOtp.startAnimation(fadeOut);
            trOtp.setVisibility(View.INVISIBLE);
        }
        if (trPrePost.getVisibility() == View.VISIBLE) {
            trPrePost.startAnimation(fadeOut);
            trPrePost.setVisibility(View.INVISIBLE);
        }
        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
        bPortingContinue.setEnabled(false);
        rbPostpaid.setChecked(false);
        rbPrepaid.setChecked(false);

    }


    /**
     * Step 1 of the flow; the "id" value is the routing key that postExecHttp receives back as
     * returnID, and both timeouts are 20000 ms.
     */
    private void mnpLogin() {
        Jug.Log(TAG, "mnpLogin");
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "1");
        params.put("cmd", "login");
        params.put("request", MNPApi.encodeLogin());
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        MNPHttps.requestPost(this, params);
    }

    /**
     * Step 3; sends the phone number after SIIMReader-independent trimming and
     * SIMReader.formatMSISDN, with the trimmed ID, and the reply is handled in postExecHttp case
     * 3.
     */
    private void requestOTP() {
        Jug.Log(TAG, "requestOTP");
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        String idNumber = etIdCard.getText().toString().trim();
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "3");
        params.put("cmd", "requestOTP");
        params.put("request", MNPApi.encodeRequestOTP(msisdn, idNumber));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        MNPHttps.requestPost(this, params);
    }

    /**
     * Runs after a successful OTP request: passValidOtp becomes false and alertBack true, the
     * title shows the donor operator name stored from the reply, and the OTP row fades in. The
     * send button, disabled by the click, is re-enabled 5000 ms later for a resend unless the OTP
     * has been accepted by then.
     */
    private void otpSent() {
        passValidOtp = false;
        alertBack = true;
        runOnUiThread(new Runnable() {
            public void run() {
                tvUsbPlusStatus.setText(ProfileSIM.MNP.donorOperName);
                bSendOtp.setTag("1");
                bSendOtp.setText(R.string.layout_activity_porting_input_change_button);
                enableRunnable = new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!passValidOtp) {
                                    bSendOtp.setBackgroundResource(R.drawable.button_pink);
                                    bSendOtp.setEnabled(true);
                                }
                            }
                        });
                    }
                };
                // disableHandler must already exist; it is created by the send click, which always
                // precedes this method in the flow.
                disableHandler.postDelayed(enableRunnable, 5000);
                if (trOtp.getVisibility() == View.INVISIBLE) {
                    trOtp.setVisibility(View.VISIBLE);
                    Animation fadeIn = CustomView.createFadeInAnim(300, 0);
                    trOtp.startAnimation(fadeIn);
                }
                pbMsisdn.setVisibility(View.INVISIBLE);
            }
        });
    }


    /**
     * Step 4; sends the formatted phone number with the trimmed OTP, and the reply is handled in
     * postExecHttp case 4.
     */
    private void verifyOTPKey() {
        String otp = etOtp.getText().toString().trim();
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        Jug.Log(TAG, "verifyOTPKey");
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "4");
        params.put("cmd", "isValidOTP");
        params.put("request", MNPApi.encodeIsValidOTP(msisdn, otp));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        MNPHttps.requestPost(this, params);
    }

    /**
     * Step 5, used only when ProfileUser.canMnpDevice is true; this request goes through
     * SmartVASHttps as a name-value list whose first two entries, id and cmd, are inserted at
     * fixed positions 0 and 1. The ID text is sent untrimmed.
     */
    private synchronized void checkMNPPorting() {
        Jug.Log(TAG, "checkMNPPorting");
        String idcard = etIdCard.getText().toString();
        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        logInfo.add(0, new BasicNameValuePair("id", "5"));
        logInfo.add(1, new BasicNameValuePair("cmd", "checkMNPIdcard"));
        logInfo.add(new BasicNameValuePair("idcard", idcard));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));

        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Shows only the allowed port types after the OTP is accepted and disables send and check, so
     * the flow can only be rerun by editing a field. When only prepaid is allowed it is
     * preselected, which fires the group listener and enables Continue; e.g. (true, false) hides
     * postpaid and checks prepaid.
     */
    private void setPortToButton(final boolean prepaid, final boolean postpaid) {
        passValidOtp = true;
        runOnUiThread(new Runnable() {
            public void run() {
                pbOtp.setVisibility(View.INVISIBLE);
                if (postpaid) {
                    rbPostpaid.setVisibility(View.VISIBLE);
                } else {
                    rbPostpaid.setVisibility(View.GONE);
                }
                if (prepaid) {
                    rbPrepaid.setVisibility(View.VISIBLE);
                } else {
                    rbPrepaid.setVisibility(View.GONE);
                }
                if (prepaid && !postpaid) {
                    rbPrepaid.setChecked(true);
                }
                bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                bSendOtp.setEnabled(false);
                bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
                bCheckOtp.setEnabled(false);
                if (trPrePost.getVisibility() == View.INVISIBLE) {
                    trPrePost.setVisibility(View.VISIBLE);
                    Animation fadeIn = CustomView.createFadeInAnim(300, 0);
                    trPrePost.startAnimation(fadeIn);
                }
            }
        });
    }

    /**
     * Hides both spinners and shows a non-cancelable dialog with the given text; with redirect
     * set, OK opens InputActivity with the phone number and finishes this screen. Button states
     * are left as they were.
     */
    private void omrFailed(final String text, final boolean redirect) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                pbMsisdn.setVisibility(View.INVISIBLE);
                pbOtp.setVisibility(View.INVISIBLE);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        activity);
                alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                alertDialogBuilder.setMessage(text).setCancelable(false).setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (redirect) {
                            Intent nextIntent;
                            nextIntent = new Intent(activity, InputActivity.class);
                            nextIntent.putExtra("msisdn", etMsisdn.getText().toString());
                            startActivity(nextIntent);
                            finish();
                            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        }
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Informational dialog shown when the OTP reply disallows postpaid; OK only closes it and the
     * OTP flow continues regardless.
     */
    private void prepaidAlert() {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                pbMsisdn.setVisibility(View.INVISIBLE);
                pbOtp.setVisibility(View.INVISIBLE);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        activity);
                alertDialogBuilder.setTitle(R.string.alert_mnp_input_blacklist_title);
                alertDialogBuilder.setMessage(R.string.alert_mnp_input_blacklist_message).setCancelable(false).setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    // ======================== USB Listener Start ====================================
    private void insertSIMCard() {
        // Called on SIM insert: shows a reading status, interrupts any earlier read thread, starts
        // a new one and blocks back press until postExecSim or a removal or USB event clears
        // disableBack.
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                tilIdCard.setHint(Jug.getString(R.string.layout_activity_mnp_input_idcard_hint));
                AnimateUI.setText(activity, tvIdCardImageStatus, Jug.getString(R.string.layout_activity_mnp_usb_idcard_reading));
            }
        });
        if (SimReadIdCardTh != null) {
            SimReadIdCardTh.interrupt();
        }
        SimReadIdCardTh = new SimReadIdCardThread(this, 1, true);
        SimReadIdCardTh.start();
        disableBack = true;
    }

    /**
     * Clears idcardPlug so names must be typed again, stops the read thread and re-checks the form
     * under the typed-name rule; the field contents are left in place.
     */
    private void removeSIMCard() {
        idcardPlug = false;
        if (SimReadIdCardTh != null) {
            SimReadIdCardTh.interrupt();
        }

        runOnUiThread(new Runnable() {
            public void run() {
                verifyMSISDN();
            }
        });
    }

    /**
     * Back press has three outcomes in priority order: a card read in progress shows a toast, a
     * sent OTP asks for confirmation via Jug.onBackAlert, otherwise the result "BackPress" is
     * returned with RESULT_OK and the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (disableBack) {
            Jug.jToast(this, this.getResources().getString(R.string.sim_card_reading));
        } else if (alertBack) {
            Jug.onBackAlert(this);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "BackPress");
            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    @Override
    protected void onPause() {
        // Jug is notified before the superclass call; onStop follows the same order.
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Jug.onStop(this, TAG);
        super.onStop();
    }

    /**
     * Registers this screen with Jug, then lays out for reader state: with no ready reader the
     * manual fields are enabled and a previously read card is treated as unplugged; with a ready
     * reader the image row is shown and the fields locked. The form is then re-checked.
     */
    @Override
    protected void onResume() {
        Jug.setCurrentContext(this);
        Jug.onResume(this, TAG);
        if (!SmartCardInterface.mSmartCardReady) {
            etIdCard.setEnabled(true);
            etFirstName.setEnabled(true);
            etLastName.setEnabled(true);
            if (idcardPlug) {
                // Going through onUsbChange also clears ProfileCustomer.isInitial and idcardPlug
                // via removeSIMCard.
                onUsbChange(Constants.USB_PLUG_REMOVE);
            } else {
                tvIdCardImageStatus.setText(R.string.layout_activity_mnp_usb_idcard_hint);
                trIdCardImage.setVisibility(View.GONE);
            }
        } else {
            trIdCard.setVisibility(View.GONE);
            trIdCardImage.setVisibility(View.VISIBLE);
            etIdCard.setEnabled(false);
            etFirstName.setEnabled(false);
            etLastName.setEnabled(false);
        }
        verifyMSISDN();
        super.onResume();
    }

    // ======================== USB Listener End ====================================

    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
        // Dispatches replies by the "id" each request sent; every case treats an empty "Error"
        // value as success. Login (1) leads to the identity check (2) for an all-digit ID, or
        // straight to the OTP request (3) for a passport; then come OTP validation (4), the
        // optional porting check (5), and the card photo (12).
        Map<String, String> params;
        switch (returnID) {
            case 1://login
                if (result.get("Error").isEmpty()) {
                    String value = etIdCard.getText().toString();
                    if (Jug.isNumeric(value)) {
                        params = new HashMap<>();
                        params.put("id", "2");
                        params.put("cmd", "identityNumber");
                        // The identity check goes by GET through OMRHttps with the untrimmed ID
                        // text in the query.
                        params.put("request", "idType=01&idNumber=" + value);
                        params.put("ConnectionTimeOut", "20000");
                        params.put("SocketTimeOut", "20000");
                        OMRHttps.requestGet(this, params);
                    } else {
                        requestOTP();
                    }
                } else {
                    omrFailed(result.get("Error"), false);
                }
                break;
            case 2://identityNumber
                if (result.get("Error").isEmpty()) {
                    requestOTP();
                } else {
                    // A failed identity check shows a fixed message instead of the server's error
                    // text.
                    omrFailed(Jug.getString(R.string.alert_mnp_input_error_id_card), false);
                }
                break;
            case 3://request OTP
                if (result.get("Error").isEmpty()) {
                    // Checked in order: cardIDStatus "L" gives the blocklist message, a_allow "N"
                    // shows the server's portingStateMessage, and only otherwise is the OTP
                    // treated as sent.
                    if (result.containsKey("cardIDStatus") && result.get("cardIDStatus").contentEquals("L")) {
                        omrFailed(Jug.getString(R.string.alert_porting_mnp_blocklist), false);
                    } else if (result.containsKey("a_allow") && result.get("a_allow").contentEquals("N")) {
                        omrFailed(result.get("portingStateMessage"), false);
                    } else {
                        // A non-empty a_AllowPostpaid sets allowPostpaid to whether it equals "Y";
                        // e.g. "N" makes it false and shows the prepaid-only alert, while an empty
                        // value keeps the earlier setting.
                        if(!result.get("a_AllowPostpaid").isEmpty()) {
                            allowPostpaid = (result.get("a_AllowPostpaid").contentEquals("Y"));
                            if (!allowPostpaid){
                                prepaidAlert();
                            }
                        }
                        // Operator codes and names are stored for later screens; donorOperName is
                        // shown by otpSent right after. The SIM prefix is replaced only when the
                        // reply has a non-empty one.
                        ProfileSIM.MNP.donorOperCode = result.get("donorOperCode");
                        ProfileSIM.MNP.ownerOperCode = result.get("ownerOperCode");
                        ProfileSIM.MNP.donorOperName = result.get("donorOperName");
                        ProfileSIM.MNP.ownerOperName = result.get("ownerOperName");

                        if (!result.get("simPrefix").isEmpty()) {
                            ProfileSIM.MNP.imsiPrefix = result.get("simPrefix");
                        }
                        otpSent();
                    }
                } else {
                    // Only ErrorCode "1403" redirects to InputActivity; every other error just
                    // shows the server's text.
                    if (result.containsKey("ErrorCode") && result.get("ErrorCode").contentEquals("1403")) {
                        omrFailed(Jug.getString(R.string.alert_mnp_input_error_dtac_number), true);
                    } else {
                        omrFailed(result.get("Error"), false);
                    }
                }
                break;
            case 4://isValidOTP
                if (result.get("Error").isEmpty()) {
                    // Devices flagged canMnpDevice get the extra porting check; others go straight
                    // to the port choice with prepaid always offered and postpaid per
                    // allowPostpaid.
                    if (ProfileUser.canMnpDevice) {
                        checkMNPPorting();
                    } else {
                        setPortToButton(true, allowPostpaid);
                    }
                } else {
                    omrFailed(result.get("Error"), false);
                }
                break;

            case 5://checkMNPIdcard
                if (result.get("Error").isEmpty()) {
                    // A result of "0" offers prepaid only; any other value blocks with the
                    // already-ported message.
                    if (result.get("result").contentEquals("0")) {
                        setPortToButton(true, false);
                    } else {
                        omrFailed(Jug.getString(R.string.activity_mnp_free_device_already_port_this_idcard), false);
                    }
                } else {
                    omrFailed(result.get("Error"), false);
                }
                break;

            case 12://getPhotoIdCard
                // The photo is applied only if the card is still marked as read; otherwise, or on
                // error, ProfileCustomer is cleared and a read-failed status shown.
                if (result.get("Error").isEmpty() && idcardPlug) {
                    byte[] bitmapdata = Base64.decode(result.get("img"), Base64.DEFAULT);
                    ProfileCustomer.setPhotoIdCard(bitmapdata, "");
                    ProfileCustomer.isInitial = true;
                    Bitmap oriBitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                    // The decoded photo is scaled to twice its size, e.g. 100x120 becomes 200x240,
                    // and the original bitmap is recycled once the copy exists.
                    final Bitmap bitmap = Bitmap.createScaledBitmap(oriBitmap, oriBitmap.getWidth() * 2, oriBitmap.getHeight() * 2, true);
                    oriBitmap.recycle();
                    final Activity activity = this;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ivIdCard.setImageBitmap(bitmap);
                            AnimateUI.setVisibility(activity, trIdCard, View.GONE);
                            AnimateUI.setVisibility(activity, trIdCardImage, View.VISIBLE);
                            // Setting these fields fires the text watchers, which re-check and
                            // reset the form with the card's values.
                            etIdCard.setText(ProfileCustomer.idcard);
                            etFirstName.setText(ProfileCustomer.getFirstName("th"));
                            etLastName.setText(ProfileCustomer.getLastName("th"));
                            AnimateUI.setText(activity, tvIdCardImageStatus, ProfileCustomer.getFirstName("th") + " " + ProfileCustomer.getLastName("th"));
                        }
                    });
                } else {
                    ProfileCustomer.clear();
                    AnimateUI.setText(this, tvIdCardImageStatus, Jug.getString(R.string.layout_activity_consent_readcard_failed) + " (rocket2)");
                }
                break;

            default:
                break;
        }
    }

    //========================================================================
    // ============================= Smart Card Start ====================================
    //========================================================================

    private boolean setIdCardData(Map<String, String> data) {

        // Accepts a card read only when "error" is "0" and all nine listed keys are present; on
        // any missing key it returns false before writing anything to ProfileCustomer. "sex" is
        // copied but not required, so gender can end up null.
        if (data != null && data.containsKey("error") && data.get("error").contentEquals("0")) {
            //Check required fields
            String[] inforamtion = {
                    "idnumber",
                    "name_th_raw", "name_en_raw",
                    "birthday",
                    "address_raw",
                    "photo_id", "issue_date", "expired_date", "photo"
            };
            for (String key : inforamtion) {
                if (!data.containsKey(key)) {
                    Jug.Log(TAG, "cannot read card info:" + key);
                    return false;
                }
            }

            ProfileCustomer.idcard = data.get("idnumber");
            ProfileCustomer.raw_name_th = data.get("name_th_raw");
            ProfileCustomer.raw_name_en = data.get("name_en_raw");
            ProfileCustomer.birthdate = data.get("birthday");
            ProfileCustomer.raw_address = data.get("address_raw");
            ProfileCustomer.photo_id = data.get("photo_id");
            ProfileCustomer.gender = data.get("sex");
            ProfileCustomer.card_issue = data.get("issue_date");
            ProfileCustomer.card_expire = data.get("expired_date");
            // The photo arrives as a hex string and is stored as bytes.
            ProfileCustomer.photo = SIMReader.hexStringToByteArray(data.get("photo"));

            return true;
        }
        return false;
    }

    /**
     * Sends the stored card fields with id 12 through SmartVASHttps; the reply is handled in
     * postExecHttp case 12, which fills the image row and names.
     */
    private void getPhotoIdCard() {
        Jug.Log(TAG, "getPhotoIdCard:" + ProfileUser.Device.LANGUAGE);
        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        logInfo.add(0, new BasicNameValuePair("id", "12"));
        logInfo.add(1, new BasicNameValuePair("cmd", "getIdCard"));
        logInfo.add(new BasicNameValuePair("msisdn", "" + ProfileSIM.CCB.getMSISDN()));
        logInfo.add(new BasicNameValuePair("idcard", ProfileCustomer.idcard));
        logInfo.add(new BasicNameValuePair("raw_name_th", ProfileCustomer.raw_name_th));
        logInfo.add(new BasicNameValuePair("raw_name_en", ProfileCustomer.raw_name_en));
        logInfo.add(new BasicNameValuePair("birthdate", ProfileCustomer.getBirthDate()));
        logInfo.add(new BasicNameValuePair("raw_address", ProfileCustomer.raw_address));
        logInfo.add(new BasicNameValuePair("photo_id", ProfileCustomer.photo_id));
        logInfo.add(new BasicNameValuePair("card_issue", ProfileCustomer.getCardIssueDate()));
        logInfo.add(new BasicNameValuePair("card_expire", ProfileCustomer.getCardExpireDate()));
        logInfo.add(new BasicNameValuePair("photo", ProfileCustomer.getBase64Photo()));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));

        SmartVASHttps.requestPost(this, logInfo);
    }


    /**
     * Runs when a card read finishes: on success it requests the card photo, sets idcardPlug, then
     * fills the fields; on failure it clears ProfileCustomer and shows the read-failed status.
     */
    @Override
    public void postExecSim(int returnID, final Map<String, String> result) {
        disableBack = false;
        if (setIdCardData(result)) {
            getPhotoIdCard();
            // Set before the posted field updates run, so the watchers they fire see the card as
            // read and validateName passes.
            idcardPlug = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    // Takes elements 1 and 3 of the "#"-separated raw Thai name as first and last
                    // name, e.g. "a#b#c#d" gives "b" and "d".
                    etFirstName.setText(result.get("name_th_raw").split("#")[1]);
                    etLastName.setText(result.get("name_th_raw").split("#")[3]);
                    etIdCard.setText(result.get("idnumber"));
                }
            });
        } else {
            ProfileCustomer.clear();
            AnimateUI.setText(mAct, tvIdCardImageStatus, Jug.getString(R.string.layout_activity_consent_readcard_failed));
        }
    }

    @Override
    public void onSimSlotChange(int SimStatus) {
        // Reads the static SmartCardInterface.SimStatus rather than the argument; insert starts a
        // read and removal unblocks back press and drops the card state.
        if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT) {
            insertSIMCard();
        }
        if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE) {
            disableBack = false;
            removeSIMCard();
        }
    }

    @Override
    public void onUsbChange(int Status) {
        // Every USB status unblocks back press. Success shows the image row with a placeholder
        // icon and locks the manual fields; denied and failed restore manual entry; removal also
        // clears ProfileCustomer.isInitial and drops the card state.
        disableBack = false;
        switch (Status) {
            case Constants.USB_PLUG_SUCCESS:
                final Activity activity = this;
                runOnUiThread(new Runnable() {
                    public void run() {
                        AnimateUI.setVisibility(activity, trIdCard, View.GONE);
                        AnimateUI.setVisibility(activity, trIdCardImage, View.VISIBLE);
                        ivIdCard.setImageResource(R.drawable.id_card_icon);
                        etIdCard.setEnabled(false);
                        etFirstName.setEnabled(false);
                        etLastName.setEnabled(false);
                    }
                });
                break;
            case Constants.USB_PLUG_DENINED:
                final Activity activity1 = this;
                runOnUiThread(new Runnable() {
                    public void run() {
                        AnimateUI.setVisibility(activity1, trIdCard, View.VISIBLE);
                        AnimateUI.setVisibility(activity1, trIdCardImage, View.GONE);
                        etIdCard.setEnabled(true);
                        etFirstName.setEnabled(true);
                        etLastName.setEnabled(true);
                    }
                });
                break;

            case Constants.USB_PLUG_FAILED:
                final Activity activity2 = this;
                runOnUiThread(new Runnable() {
                    public void run() {
                        AnimateUI.setVisibility(activity2, trIdCard, View.VISIBLE);
                        AnimateUI.setVisibility(activity2, trIdCardImage, View.GONE);
                        etIdCard.setEnabled(true);
                        etFirstName.setEnabled(true);
                        etLastName.setEnabled(true);
                    }
                });
                break;
            case Constants.USB_PLUG_REMOVE:
                final Activity activity3 = this;
                runOnUiThread(new Runnable() {
                    public void run() {
                        AnimateUI.setVisibility(activity3, trIdCard, View.VISIBLE);
                        AnimateUI.setVisibility(activity3, trIdCardImage, View.GONE);
                        etIdCard.setEnabled(true);
                        etFirstName.setEnabled(true);
                        etLastName.setEnabled(true);
                    }
                });
                ProfileCustomer.isInitial = false;
                removeSIMCard();
                break;
        }
    }
    // ==================================================================================
    // ============================= Smart Card End ====================================
    // ==================================================================================

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bPortingContinue:
                // Continue copies the form into ProfileSIM.MNP and ProfileCustomer; with an empty
                // ID it only re-checks the form, otherwise it records the port type ("T" for
                // postpaid, "P" for anything else) and moves to the PIN screen.
                ProfileSIM.MNP.setMsisdn(etMsisdn.getText().toString());
                ProfileCustomer.idcard = etIdCard.getText().toString();
                ProfileCustomer.first_name = etFirstName.getText().toString();
                ProfileCustomer.last_name = etLastName.getText().toString();
                ProfileSIM.MNP.OTP = etOtp.getText().toString();
                ProfileSIM.OTP = etOtp.getText().toString();
                if (ProfileCustomer.idcard.isEmpty()) {
                    verifyMSISDN();
                } else {
                    if (rbPostpaid.isChecked()) {
                        ProfileSIM.MNP.toTelpType = "T";
                    } else {
                        ProfileSIM.MNP.toTelpType = "P";
                    }
                    goToPinCode();
                }
                break;

            case R.id.ivAddress:
                popUpAddressBox();
                break;

            case R.id.bSendOtp:
                // A fresh Handler is made on each send click; otpSent later posts the delayed
                // re-enable to it and resetMSISDN cancels through it.
                disableHandler = new Handler();
                pbMsisdn.setVisibility(View.VISIBLE);
                bSendOtp.setEnabled(false);
                bSendOtp.setBackgroundResource(R.drawable.button_disabled);
                ProfileSIM.MNP.setMsisdn(etMsisdn.getText().toString());
                mnpLogin();
                break;

            case R.id.bCheckOtp:
                // Shows the OTP spinner and disables the check button until postExecHttp case 4
                // answers.
                pbOtp.setVisibility(View.VISIBLE);
                bCheckOtp.setEnabled(false);
                bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
                verifyOTPKey();
                break;

            default:
                break;
        }
    }

    /**
     * Opens MNPPinActivity with the extra "Menu" = "5" and finishes this screen, so back from the
     * PIN screen does not return here.
     */
    private void goToPinCode() {
        runOnUiThread(new Runnable() {
            public void run() {

                Intent PinCodeIntent = new Intent(mAct, MNPPinActivity.class);
                PinCodeIntent.putExtra("Menu", "5");
                startActivity(PinCodeIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                finish();
            }
        });
    }

    /**
     * Opens a non-cancelable dialog prefilled with the stored porting address; OK saves the edited
     * text to ProfileSIM.MNP and Cancel discards it.
     */
    private void popUpAddressBox() {
        // Set an EditText view to get user input
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(this.getResources().getString(R.string.layout_activity_mnp_input_address));
        alert.setCancelable(false);
        Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/dtacRegular.ttf");
        View view = getLayoutInflater().inflate(R.layout.view_mnp_address, null);
        alert.setView(view);
        final EditText etAddress1 = (EditText) view.findViewById(R.id.etAddress1);
        etAddress1.setTypeface(mFont);
        etAddress1.setText(ProfileSIM.MNP.getAddress());

        alert.setPositiveButton(R.string.layout_activity_mnp_input_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ProfileSIM.MNP.setAddress(etAddress1.getText().toString());
            }
        });

        alert.setNegativeButton(R.string.layout_activity_mnp_input_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }
}
