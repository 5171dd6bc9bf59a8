/*
 * Runs the handset-swap eligibility screen. The user types a mobile number, and a chain of
 * asynchronous HTTP requests works out the number's operator, subscriber type, SIM style, porting
 * state and target status, then shows a checklist of steps and the buttons that lead on. Each
 * request carries a numeric id, and postExecHttp switches on that id to start the next request:
 * checkOperator first, then either the subscriber, card and (for 52018) consent lookups, or the
 * MNP porting check and the ID card dialog, and, when every step succeeds, checkTargetList last,
 * whose reply renderingStep draws. Fields such as operator_code, isPostpaid, isUSIM, isDTNPorting
 * and mnpPorting carry results between these steps, and swapNext records which screen the continue
 * buttons lead to. Leaving through those buttons first needs an OTP sent to the number, after
 * which gotoNext copies the collected data into the shared ProfileSIM.Swap.
 */
package com.obvoto.magicporting.activity.swap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.changesim.ChangeSIMInputActivity;
import com.obvoto.magicporting.activity.mnp.MNPInputActivity;
import com.obvoto.magicporting.activity.portdtn.PortingBarcodeActivity;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.usb.SimReadIdCardThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SwapSummaryActivity extends Activities implements View.OnClickListener {
    /**
     * Checklist rows. resetAll hides all four, and renderingStep shows those that apply to the
     * operator found.
     */
    private LinearLayout llChangeSIM, llPorting, llMNP, llSwap;
    /**
     * Each button's enabled state is kept paired with the pink background and its disabled state
     * with button_disabled, everywhere they change. btnCheck, bContinue and bOffer start disabled.
     */
    private Button btnCheck, btnMNP, btnPorting, btnChangeSIM, btnSwap, bContinue, bOffer;
    private TextView tvUSIM, tvPorting, tvMNP, tvSwap, tvUsbPlusStatus, tvChecklist;
    private ImageView ivMNP, ivPorting, ivChangeSIM, ivSwap;
    private EditText etMsisdn;
    /**
     * Built anew each time the ID card dialog opens. postExecSim writes a number read from a card
     * into it.
     */
    private EditText idCardInput;
    /**
     * Progress dialog shown before a request chain. Failure branches and the final reply in
     * postExecHttp dismiss it.
     */
    private ProgressDialog dialog;
    /**
     * Background reader of the ID card. A running instance is interrupted before a new one starts.
     */
    private SimReadIdCardThread SimReadIdCardTh;
    private Activity mAct;

    /**
     * Values of swapNext, which gotoNext switches on. GO_TO_SWAP_NULL means no next screen has
     * been chosen, and gotoNext then shows an error instead of navigating.
     */
    private final int GO_TO_SWAP_NULL = -1;
    private final int GO_TO_SWAP_MNP = 1;
    private final int GO_TO_SWAP_PREPAID = 2;
    private final int GO_TO_SWAP_POSTPAID = 3;
    private final int GO_TO_SWAP_PACKAGE = 4;
    private Jug jug = Jug.getInstance(this);

    private final String TAG = "SwapSummaryActivity";

    /**
     * Holds either the literal "continue", which lets btnSwap go on to the OTP step, or the
     * server's error text, which btnSwap shows again in a popup.
     */
    private String swapMessage = "";
    /**
     * OTPKey, OTPTime and otpFailCount are set together by requestOTP and read by verifyOTPKey. An
     * OTPTime of 0 makes any later entry fail the time check, because the elapsed time is then the
     * whole epoch time.
     */
    private String OTPKey = "";
    private long OTPTime = 0;
    private int otpFailCount = 0;
    private String msisdn = "";
    /**
     * Filled from the subscriber lookup (reply id 1) and passed on by gotoNext. It stays null on
     * the path that never runs that lookup.
     */
    private String custNum;
    /**
     * True while an ID card read is running; onBackPressed then shows a toast instead of closing
     * the screen.
     */
    private boolean disableBack = false;
    /**
     * Last OTP the user entered. When it is non-empty, AlertOTP skips its dialog. resetAll clears
     * it together with the shared ProfileSIM.OTP.
     */
    private String inputOTP = "";
    /**
     * True only while the ID card dialog is on screen. insertSIMCard starts a read and postExecSim
     * fills the field only in that state.
     */
    private boolean isPopupIdCard = false;
    private String operator_code = "", operator_name = "";
    /**
     * A mnpPorting value of "1" marks the MNP step as done in renderingStep.
     */
    private String mnpPorting = "", MNPMessage = "";
    /**
     * Reset to empty by resetAll, so an ID entered for one number is never sent for another.
     */
    private String idCardNumber = "";
    private String simcardNumber = "";
    private String simcardStyle = "";
    /**
     * isUSIM, isDTNPorting and isPostpaid are set from lookup replies and decide which checklist
     * steps show as done and which swapNext is chosen.
     */
    private boolean isUSIM = false;
    private boolean isDTNPorting = false;
    private boolean isPostpaid = false;
    private int swapNext;
    /**
     * Tracks whether a card is in the reader, so that opening the ID dialog with a card already
     * inserted starts a read at once.
     */
    private boolean idcardPlug = false;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_summary);
        
        // Sets the shared swap-flow flag before any other setup.
        ProfileSIM.Swap.isFromSwap = true;
        
        mAct = this;
        Jug.Log(TAG, "start SwapSummaryActivity");

        // The custom font is loaded once here and applied to every text view on the screen.
        final Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        LinearLayout llRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(this, llRoot); // dismiss keyboard on start

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);

        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        TextInputLayout tilMsisdn = (TextInputLayout) findViewById(R.id.tilMsisdn);
        tilMsisdn.getEditText().setTypeface(fontDtacTogether);

        // Reaches by reflection into the TextInputLayout's private collapsing-hint helper and sets
        // the font on its text paint, so the floating hint uses the same font as the field. Any
        // failure is swallowed and the hint keeps its default font.
        try {
            Field cthf = tilMsisdn.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilMsisdn);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception ignored) {
        }

        etMsisdn = (EditText) findViewById(R.id.etMsisdn);
        etMsisdn.setTypeface(fontDtacTogether);

        btnCheck = (Button) findViewById(R.id.btnCheck);
        btnCheck.setTypeface(fontDtacTogether);
        btnCheck.setOnClickListener(this);
        // Stays disabled until verifyMSISDN sees a valid number.
        btnCheck.setBackgroundResource(R.drawable.button_disabled);
        btnCheck.setEnabled(false);

        llChangeSIM = (LinearLayout) findViewById(R.id.llChangeSIM);
        tvUSIM = (TextView) findViewById(R.id.tvUSIM);
        tvUSIM.setTypeface(fontDtacTogether);

        btnChangeSIM = (Button) findViewById(R.id.btnChangeSIM);
        btnChangeSIM.setTypeface(fontDtacTogether);
        btnChangeSIM.setOnClickListener(this);

        ivChangeSIM = (ImageView) findViewById(R.id.ivChangeSIM);

        llPorting = (LinearLayout) findViewById(R.id.llPorting);
        tvPorting = (TextView) findViewById(R.id.tvPorting);
        tvPorting.setTypeface(fontDtacTogether);

        tvChecklist = (TextView) findViewById(R.id.tvChecklist);
        tvChecklist.setTypeface(fontDtacTogether);
        // Kept invisible, not gone, so the layout does not shift when renderingStep shows it.
        tvChecklist.setVisibility(View.INVISIBLE);

        btnPorting = (Button) findViewById(R.id.btnPorting);
        btnPorting.setTypeface(fontDtacTogether);
        btnPorting.setOnClickListener(this);

        ivPorting = (ImageView) findViewById(R.id.ivPorting);

        llMNP = (LinearLayout) findViewById(R.id.llMNP);
        tvMNP = (TextView) findViewById(R.id.tvMNP);
        tvMNP.setTypeface(fontDtacTogether);

        btnMNP = (Button) findViewById(R.id.btnMNP);
        btnMNP.setTypeface(fontDtacTogether);
        btnMNP.setOnClickListener(this);

        ivMNP = (ImageView) findViewById(R.id.ivMNP);

        llSwap = (LinearLayout) findViewById(R.id.llSwap);
        tvSwap = (TextView) findViewById(R.id.tvSwap);
        tvSwap.setTypeface(fontDtacTogether);

        btnSwap = (Button) findViewById(R.id.btnSwap);
        btnSwap.setTypeface(fontDtacTogether);
        btnSwap.setOnClickListener(this);

        ivSwap = (ImageView) findViewById(R.id.ivSwap);

        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setTypeface(fontDtacTogether);
        bContinue.setOnClickListener(this);
        bContinue.setBackgroundResource(R.drawable.button_disabled);
        bContinue.setEnabled(false);

        bOffer = (Button) findViewById(R.id.bOffer);
        bOffer.setTypeface(fontDtacTogether);
        bOffer.setOnClickListener(this);
        bOffer.setBackgroundResource(R.drawable.button_disabled);
        bOffer.setEnabled(false);

        etMsisdn.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each edit re-checks the number, which enables btnCheck only for a valid one, and
                // wipes the summary from any earlier number, so stale results never sit next to a
                // changed number.
                verifyMSISDN();
                resetAll();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Jug.onResume(this, TAG);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Leaving while a card read runs is blocked. onSimSlotChange, onUsbChange, postExecSim and
        // removeSIMCard clear the flag.
        if (disableBack) {
            Jug.jToast(this, getResources().getString(R.string.sim_card_reading));
        } else {
            SwapSummaryActivity.this.finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    /**
     * Entry point of the request chain, called from onStart and from btnCheck. For an invalid
     * number it only clears the screen.
     */
    private void validateMSISDNState() {
        boolean success = verifyMSISDN();
        if (success) {
            // btnCheck is disabled while the chain runs so the same checks cannot start twice.
            // Each failure branch in postExecHttp re-enables it.
            btnCheck.setBackgroundResource(R.drawable.button_disabled);
            btnCheck.setEnabled(false);
            dialog = ProgressDialog.show(SwapSummaryActivity.this, "", Jug.getString(R.string.progress_dialog_pre2post), true);
            checkOperator();
        } else {
            resetAll();
        }
    }

    /**
     * Draws the checklist from the checkTargetList reply and the stored lookup results, and
     * chooses swapNext. Example: operator 52018, prepaid, isUSIM and isDTNPorting true, target
     * "1", arpu "1" gives passUSIM and passPortDTN true and swapNext GO_TO_SWAP_PREPAID, so
     * bContinue is enabled and bOffer is not.
     */
    private void renderingStep(Map<String, String> target) {
        // Reset first so that a reply matching none of the target branches leaves both continue
        // buttons disabled.
        swapNext = GO_TO_SWAP_NULL;
        boolean passPortMNP = false, passUSIM = false, passPortDTN = false;
        String textOper = null;

        Jug.Log(TAG, "renderingStep operator_code:" + operator_code + " operator_name:" + operator_name + " mnpPorting:" + mnpPorting + " simcardStyle" + simcardStyle + " isUSIM:" + isUSIM + " isDTNPorting:" + isDTNPorting);
        Jug.Log(TAG, "renderingStep target Error:" + target.get("Error") + " target:" + target.get("target") + " arpu:" + target.get("arpu"));

        // For these two operator codes the steps are the SIM change and, for 52018 only, porting.
        // Every other operator gets the single MNP step.
        if (operator_code.contentEquals("52018") || operator_code.contentEquals("52005")) {
            textOper = operator_name;
            if (isPostpaid) {
                textOper += " " + Jug.getString(R.string.activity_swap_summary_msisdn_postpaid);
            } else {
                textOper += " " + Jug.getString(R.string.activity_swap_summary_msisdn_prepaid);
            }
            // A USIM marks the SIM change as done and locks its button. Otherwise the button is
            // enabled so the user can open the SIM change flow.
            llChangeSIM.setVisibility(View.VISIBLE);
            if (isUSIM) {
                ivChangeSIM.setImageResource(R.drawable.ic_thumb_up_black_48dp);
                ivChangeSIM.setVisibility(View.VISIBLE);

                btnChangeSIM.setVisibility(View.VISIBLE);
                btnChangeSIM.setText(R.string.activity_swap_summary_btn_done);
                if (btnChangeSIM.isEnabled()) {
                    btnChangeSIM.setBackgroundResource(R.drawable.button_disabled);
                    btnChangeSIM.setEnabled(false);
                }
                passUSIM = true;
            } else {
                ivChangeSIM.setImageResource(R.drawable.ic_thumb_down_black_24dp);
                ivChangeSIM.setVisibility(View.INVISIBLE);

                btnChangeSIM.setVisibility(View.VISIBLE);
                btnChangeSIM.setText(R.string.activity_swap_summary_btn_go);
                if (!btnChangeSIM.isEnabled()) {
                    btnChangeSIM.setBackgroundResource(R.drawable.button_pink);
                    btnChangeSIM.setEnabled(true);
                }
            }

            // The porting step applies only to 52018. For 52005, passPortDTN is set true below so
            // that only the USIM result matters.
            if (operator_code.contentEquals("52018")) {
                llPorting.setVisibility(View.VISIBLE);
                if (isDTNPorting) {
                    ivPorting.setImageResource(R.drawable.ic_thumb_up_black_48dp);
                    ivPorting.setVisibility(View.VISIBLE);

                    btnPorting.setVisibility(View.VISIBLE);
                    btnPorting.setText(R.string.activity_swap_summary_btn_done);
                    if (btnPorting.isEnabled()) {
                        btnPorting.setBackgroundResource(R.drawable.button_disabled);
                        btnPorting.setEnabled(false);
                    }
                    passPortDTN = true;
                } else {
                    ivPorting.setImageResource(R.drawable.ic_thumb_down_black_24dp);
                    ivPorting.setVisibility(View.INVISIBLE);

                    btnPorting.setVisibility(View.VISIBLE);
                    btnPorting.setText(R.string.activity_swap_summary_btn_go);
                    // Porting can be started only after the SIM change step has passed.
                    if (!passUSIM) {
                        btnPorting.setBackgroundResource(R.drawable.button_disabled);
                        btnPorting.setEnabled(false);
                    } else if (!btnPorting.isEnabled()) {
                        btnPorting.setBackgroundResource(R.drawable.button_pink);
                        btnPorting.setEnabled(true);
                    }
                }
            } else {
                passPortDTN = true;
            }

        } else {
            textOper = operator_name;
            llMNP.setVisibility(View.VISIBLE);
            // MNP counts as done only when the porting check returned "1". Any other value leaves
            // the go button enabled.
            if (mnpPorting.contentEquals("1")) {
                ivMNP.setImageResource(R.drawable.ic_thumb_up_black_48dp);
                ivMNP.setVisibility(View.VISIBLE);

                btnMNP.setVisibility(View.VISIBLE);
                btnMNP.setText(R.string.activity_swap_summary_btn_done);
                if (btnMNP.isEnabled()) {
                    btnMNP.setBackgroundResource(R.drawable.button_disabled);
                    btnMNP.setEnabled(false);
                }
                passPortMNP = true;
            } else {
                ivMNP.setImageResource(R.drawable.ic_thumb_down_black_24dp);
                ivMNP.setVisibility(View.INVISIBLE);

                btnMNP.setVisibility(View.VISIBLE);
                btnMNP.setText(R.string.activity_swap_summary_btn_go);
                if (!btnMNP.isEnabled()) {
                    btnMNP.setBackgroundResource(R.drawable.button_pink);
                    btnMNP.setEnabled(true);
                }
            }
        }

        tvUsbPlusStatus.setText(textOper);
        tvChecklist.setVisibility(View.VISIBLE);
        llSwap.setVisibility(View.VISIBLE);

        // Target "1" is the eligible case. Within it, an arpu of "1" goes straight to continue, an
        // arpu of "0" leads to the package offer with the server message shown, and any other arpu
        // continues only when no error text came back.
        if (target.get("target").contentEquals("1")) {
            if (operator_code.contentEquals("52018") || operator_code.contentEquals("52005")) {
                if (target.get("arpu").contentEquals("1")) {
                    if (isPostpaid) {
                        swapNext = GO_TO_SWAP_POSTPAID;
                    } else {
                        swapNext = GO_TO_SWAP_PREPAID;
                    }
                    ivSwap.setImageResource(R.drawable.ic_thumb_up_black_48dp);
                    btnSwap.setVisibility(View.VISIBLE);
                    btnSwap.setText(R.string.activity_swap_change_phone_continue);
                    swapMessage = "continue";
                } else if (target.get("arpu").contentEquals("0")) {
                    swapNext = GO_TO_SWAP_PACKAGE;
                    swapMessage = target.get("Error");
                    swap2GPopup(swapMessage);

                    ivSwap.setImageResource(R.drawable.ic_thumb_up_black_48dp);
                    btnSwap.setVisibility(View.VISIBLE);
                } else {
                    // An unrecognised arpu value is judged by the error text alone: an empty one
                    // continues as if arpu were "1".
                    if (target.get("Error").isEmpty()) {
                        if (isPostpaid) {
                            swapNext = GO_TO_SWAP_POSTPAID;
                        } else {
                            swapNext = GO_TO_SWAP_PREPAID;
                        }
                        ivSwap.setImageResource(R.drawable.ic_thumb_up_black_48dp);
                        btnSwap.setVisibility(View.VISIBLE);
                        btnSwap.setText(R.string.activity_swap_change_phone_continue);
                        swapMessage = "continue";
                    } else {
                        swapMessage = target.get("Error");
                        swap2GPopup(swapMessage);

                        ivSwap.setImageResource(R.drawable.ic_thumb_down_black_24dp);
                        btnSwap.setVisibility(View.VISIBLE);
                        btnSwap.setText(R.string.activity_swap_summary_btn_show);
                        if (!btnSwap.isEnabled()) {
                            btnSwap.setBackgroundResource(R.drawable.button_pink);
                            btnSwap.setEnabled(true);
                        }
                    }
                }
            } else {
                // Other operators with target "1" always continue by the MNP route, whatever the
                // arpu.
                swapNext = GO_TO_SWAP_MNP;
                ivSwap.setImageResource(R.drawable.ic_thumb_up_black_48dp);
                btnSwap.setVisibility(View.VISIBLE);
                btnSwap.setText(R.string.activity_swap_change_phone_continue);
                swapMessage = "continue";
            }

        } else if (target.get("target").contentEquals("2")) {
            swapNext = GO_TO_SWAP_PACKAGE;
            swapMessage = target.get("Error");
            swap2GPopup(swapMessage);

            ivSwap.setImageResource(R.drawable.ic_thumb_down_black_24dp);
            btnSwap.setVisibility(View.VISIBLE);
            btnSwap.setText(R.string.activity_swap_summary_btn_show);
        } else {
            swapMessage = target.get("Error");
            swap2GPopup(swapMessage);

            ivSwap.setImageResource(R.drawable.ic_thumb_down_black_24dp);
            btnSwap.setVisibility(View.VISIBLE);
            btnSwap.setText(R.string.activity_swap_summary_btn_show);
            if (!btnSwap.isEnabled()) {
                btnSwap.setBackgroundResource(R.drawable.button_pink);
                btnSwap.setEnabled(true);
            }
        }

        // bOffer needs the operator's steps to have passed and the package route to be chosen.
        // Example: a non-52018/52005 operator with mnpPorting "1" and target "2" enables bOffer.
        if (((passPortDTN && passUSIM) || passPortMNP) && (swapNext == GO_TO_SWAP_PACKAGE)) {
            bOffer.setBackgroundResource(R.drawable.button_pink);
            bOffer.setEnabled(true);
        } else {
            bOffer.setBackgroundResource(R.drawable.button_disabled);
            bOffer.setEnabled(false);
        }

        // bContinue needs the same passed steps plus a real phone route (MNP, prepaid or
        // postpaid).
        if (((passPortDTN && passUSIM) || passPortMNP) && (swapNext != GO_TO_SWAP_NULL) && (swapNext != GO_TO_SWAP_PACKAGE)) {
            bContinue.setBackgroundResource(R.drawable.button_pink);
            bContinue.setEnabled(true);
            if (!btnSwap.isEnabled()) {
                btnSwap.setBackgroundResource(R.drawable.button_pink);
                btnSwap.setEnabled(true);
            }
        } else {
            // When steps are still open, btnSwap is locked if its only action would be to
            // continue, but kept enabled if it has an error message to show.
            if (swapMessage.contentEquals("continue")) {
                if (btnSwap.isEnabled()) {
                    btnSwap.setBackgroundResource(R.drawable.button_disabled);
                    btnSwap.setEnabled(false);
                }
            } else {
                if (!btnSwap.isEnabled()) {
                    btnSwap.setBackgroundResource(R.drawable.button_pink);
                    btnSwap.setEnabled(true);
                }
            }
            bContinue.setBackgroundResource(R.drawable.button_disabled);
            bContinue.setEnabled(false);
        }
    }

    private void resetAll() {
        // Posted to the UI thread so it can be called from any thread. It hides every row and
        // disables both continue buttons.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvUsbPlusStatus.setText(R.string.activity_swap_summary_title);
                llChangeSIM.setVisibility(View.GONE);
                llPorting.setVisibility(View.GONE);
                llMNP.setVisibility(View.GONE);
                llSwap.setVisibility(View.GONE);
                bContinue.setBackgroundResource(R.drawable.button_disabled);
                bContinue.setEnabled(false);
                bOffer.setBackgroundResource(R.drawable.button_disabled);
                bOffer.setEnabled(false);

                tvChecklist.setVisibility(View.INVISIBLE);
                idCardNumber = "";
                // Clears a stored OTP only if the user had typed one here, so a number change
                // forces a new OTP.
                if (!inputOTP.isEmpty()) {
                    ProfileSIM.OTP = "";
                    inputOTP = "";
                }
            }
        });
    }

    /**
     * Accepts digits only, either 10 long starting with "0" or 11 long starting with "66".
     * Examples: "0812345678" and "66812345678" enable btnCheck; "812345678" (9 digits) or
     * "08-1234567" disables it and returns false.
     */
    private boolean verifyMSISDN() {
        String value = etMsisdn.getText().toString().trim();
        boolean isNumber = Jug.isNumeric(value);
        boolean success = true;

        if (isNumber) {
            if (value.length() == 10 && value.substring(0, 1).contentEquals("0")) {
                if (!btnCheck.isEnabled()) {
                    btnCheck.setBackgroundResource(R.drawable.button_pink);
                    btnCheck.setEnabled(true);
                }

            } else if (value.length() == 11 && value.substring(0, 2).contentEquals("66")) {
                if (!btnCheck.isEnabled()) {
                    btnCheck.setBackgroundResource(R.drawable.button_pink);
                    btnCheck.setEnabled(true);
                }
            } else {
                if (btnCheck.isEnabled()) {
                    btnCheck.setBackgroundResource(R.drawable.button_disabled);
                    btnCheck.setEnabled(false);
                }
                success = false;
            }
        } else {
            if (btnCheck.isEnabled()) {
                btnCheck.setBackgroundResource(R.drawable.button_disabled);
                btnCheck.setEnabled(false);
            }
            success = false;
        }

        return success;
    }

    /**
     * An OTP already verified in this session (the shared ProfileSIM.OTP) skips the request and
     * goes straight on. Otherwise an OTP is requested, and its reply (id 104) opens the entry
     * dialog.
     */
    private void checkOTOP() {
        if (ProfileSIM.OTP.isEmpty()) {
            dialog = ProgressDialog.show(mAct, "", Jug.getString(R.string.activity_swap_summary_checking), true);
            requestOTP();
        } else {
            gotoNext();
        }
    }

    private void verifyOTPKey(String otp) {
        if (otp.contentEquals(OTPKey)) {
            // Example: a key issued at time T and entered at T plus 10 minutes gives a delta of
            // 600000 ms, which passes; at T plus 16 minutes the delta of 960000 fails and the user
            // is told the code expired.
            long timeDelta = (System.currentTimeMillis() - OTPTime);
            // OTP is valid for 15 minutes
            if (timeDelta <= 900000L) {
                ProfileSIM.OTP = otp;
                Jug.Log(TAG, "Save OTP");
                gotoNext();
            } else {
                omrFailed(Jug.getString(R.string.layout_activity_porting_input_verify_expired), false);
                inputOTP = "";
            }
        } else {
            // After three wrong tries the code counts as expired, so a new one has to be requested.
            if (++otpFailCount > 3) OTPTime = 0;
            AlertOTP(Jug.getString(R.string.layout_activity_porting_input_verify_failed));
        }
    }

    private void gotoNext() {

    	// Copies the collected state into the shared ProfileSIM.Swap, which the next screens read.
    	Jug.Log(TAG, "gotoNext msisdn:" + msisdn + " operator_code:" + operator_code + " isPostpaid:" + isPostpaid + " id_card:" +  idCardNumber + " seller_id:" + ProfileUser.seller_id);
    	
    	ProfileSIM.Swap.msisdn = msisdn;
        ProfileSIM.Swap.operator_code = operator_code;
        // "T" for postpaid and "P" for prepaid, the same coding checkTargetList sends as telptype.
        ProfileSIM.Swap.telephoneType = (isPostpaid ? "T" : "P");
        
        // An ID card already stored in the shared profile is kept. The one from this screen is
        // used only when none is stored.
        if(ProfileSIM.Swap.idCard.isEmpty()) {
        	ProfileSIM.Swap.idCard = idCardNumber;
        }
        ProfileSIM.Swap.customerNumber = custNum;

    	// Both phone routes and MNP open phone selection, while the package route opens the offer
    	// screen. This screen then finishes.
    	switch (swapNext) {
            case GO_TO_SWAP_MNP:
            case GO_TO_SWAP_PREPAID:
            case GO_TO_SWAP_POSTPAID:
                Intent selectPhoneIntent = new Intent(this, SwapSelectPhoneActivity.class);
                startActivityForResult(selectPhoneIntent, 3);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                SwapSummaryActivity.this.finish();
                break;
            case GO_TO_SWAP_PACKAGE:
                Intent intentPkg = new Intent(this, SwapOfferPackage.class);
                startActivityForResult(intentPkg, 4);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                SwapSummaryActivity.this.finish();
                break;
            default:
                omrFailed(Jug.getString(R.string.alert_swap_next_failed), false);
                break;
    	}
    }

    /**
     * With an OTP already typed and no error it goes on directly. Otherwise it shows a
     * non-cancellable dialog asking for the OTP, with the error text under the field.
     */
    private void AlertOTP(final String error) {
        Jug.Log(TAG, "AlertOTP hasInputOTP:" + !inputOTP.isEmpty() + " error:" + error);
        if (!inputOTP.isEmpty() && error.isEmpty()) {
            gotoNext();
        } else {
            Jug.dialogDismiss(mAct, dialog);
            final SwapSummaryActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle("");
                    alert.setCancelable(false);
                    alert.setMessage(R.string.alert_swap_summary_otp_title);

                    TextInputLayout til = new TextInputLayout(activity);
                    Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

                    final EditText input = new EditText(activity);
                    input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    // Input is limited to 4 digits.
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), DigitsKeyListener.getInstance()});
                    input.setKeyListener(DigitsKeyListener.getInstance());
                    input.setEms(10);
                    input.setTextSize(18);
                    input.setHint(R.string.alert_swap_summary_otp_hint);
                    til.addView(input);

                    input.setTypeface(fontDtacTogether);
                    til.getEditText().setTypeface(fontDtacTogether);
                    til.setError(error);
                    try {
                        Field cthf = til.getClass().getDeclaredField("mCollapsingTextHelper");
                        cthf.setAccessible(true);
                        Object cth = cthf.get(til);
                        Field tpf = cth.getClass().getDeclaredField("mTextPaint");
                        tpf.setAccessible(true);
                        ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
                    } catch (Exception ignored) {
                    }

                    // Spacing around the field inside the dialog: left 60, top 20, right 120,
                    // bottom 0.
                    alert.setView(til, 60, 20, 120, 0);

                    alert.setPositiveButton(R.string.alert_swap_seller_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogs, int whichButton) {
                            // The typed value is kept in inputOTP before checking, so a later
                            // AlertOTP("") after a wrong entry can skip the dialog only once an
                            // error-free pass resets it.
                            inputOTP = input.getText().toString();
                            verifyOTPKey(inputOTP);

                        }
                    });

                    alert.setNegativeButton(R.string.alert_swap_seller_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogs, int whichButton) {

                        }
                    });
                    alert.show();
                }
            });
        }
    }

    /**
     * With an ID number set and no error it moves on to the target list check. Otherwise it shows
     * the ID entry dialog prefilled with the last number, and with the server error, if any.
     */
    private void AlertIdCard(final String error) {
        Jug.Log(TAG, "AlertIdCard idCardNumber:" + idCardNumber + " error:" + error);
        if (!idCardNumber.isEmpty() && error.isEmpty()) {
            checkTargetList();
        } else {
            Jug.dialogDismiss(mAct, dialog);
            runOnUiThread(new Runnable() {
                public void run() {
                    isPopupIdCard = true;

                    AlertDialog.Builder alert = new AlertDialog.Builder(mAct);
                    alert.setTitle("");
                    alert.setCancelable(false);
                    alert.setMessage(R.string.alert_swap_summary_idcard_title);

                    TextInputLayout til = new TextInputLayout(mAct);
                    Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

                    idCardInput = new EditText(mAct);
                    idCardInput.setEms(10);
                    idCardInput.setTextSize(18);
                    idCardInput.setMaxLines(1);
                    idCardInput.setHint(R.string.alert_swap_summary_idcard_hint);
                    idCardInput.setText(idCardNumber);
                    til.addView(idCardInput);

                    idCardInput.setTypeface(fontDtacTogether);
                    til.getEditText().setTypeface(fontDtacTogether);

                    til.setError(error);
                    try {
                        Field cthf = til.getClass().getDeclaredField("mCollapsingTextHelper");
                        cthf.setAccessible(true);
                        Object cth = cthf.get(til);
                        Field tpf = cth.getClass().getDeclaredField("mTextPaint");
                        tpf.setAccessible(true);
                        ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
                    } catch (Exception ignored) {
                    }
                    alert.setView(til, 60, 20, 120, 0);
                    alert.setPositiveButton(R.string.alert_swap_seller_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogs, int whichButton) {
                            // Confirming stores the number and validates it through
                            // wsValidateIdCard, whose reply (id 4) comes back here with any error
                            // text.
                            idCardNumber = idCardInput.getText().toString();
                            dialog = ProgressDialog.show(mAct, "", Jug.getString(R.string.activity_swap_summary_checking), true);
                            wsValidateIdCard(idCardNumber);
                            isPopupIdCard = false;


                        }
                    });
                    alert.setNegativeButton(R.string.alert_swap_seller_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            isPopupIdCard = false;
                        }
                    });

                    alert.show();
                    // A card already in the reader is read as soon as the dialog is up, because
                    // isPopupIdCard is now true.
                    if (idcardPlug) {
                        insertSIMCard();
                    }
                }
            });
        }
    }

    /**
     * Chooses the user code for the SIM change. With none available nothing happens, with one it
     * is used directly, and with several a spinner dialog lets the user pick.
     */
    private void AlertChangeSIM() {

        final int count = ProfileUser.getCCBUserCount();
        if (count > 0) {
            if (count > 1) {
                final Spinner ccbUserSpinner = new Spinner(this);
                // The button in the negative slot carries the platform "yes" label and performs
                // the selection. The positive slot carries "no" and only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_swap_summary_select_ccb_usercode)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String ccbUser = ccbUserSpinner.getSelectedItem().toString();
                                Jug.Log(TAG, "select ccbUser:" + ccbUser);
                                ProfileUser.ccb_username = ccbUser;
                                gotoChangeSIM();
                            }
                        });
                final AlertDialog dialog = builder.create();

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ProfileUser.getCCBUserList());
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ccbUserSpinner.setAdapter(spinnerArrayAdapter);
                // Preselects the code chosen last time, if there is one.
                if (!ProfileUser.ccb_username.isEmpty()) {
                    int spinnerPosition = spinnerArrayAdapter.getPosition(ProfileUser.ccb_username);
                    ccbUserSpinner.setSelection(spinnerPosition);
                }

                LinearLayout linearView = new LinearLayout(this);
                linearView.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(60, 60, 40, 0);
                linearView.addView(ccbUserSpinner, layoutParams);
                dialog.setView(linearView);
                dialog.show();
            } else {
                // With exactly one code there is no dialog; index 0 is the only entry.
                ProfileUser.ccb_username = ProfileUser.getCCBUserList()[0];
                Jug.Log(TAG, "auto select ccbUser:" + ProfileUser.ccb_username);
                gotoChangeSIM();
            }
        }
    }


    /**
     * Opens the SIM change flow for the formatted number with menu "4". On return, onStart re-runs
     * the checks, so a new USIM shows as done.
     */
    private void gotoChangeSIM() {
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        Intent changeSIMIntent = new Intent(this, ChangeSIMInputActivity.class);
        changeSIMIntent.putExtra("msisdn", msisdn);
        changeSIMIntent.putExtra("menu", "4");
        startActivityForResult(changeSIMIntent, 1);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    private synchronized void checkSeller_id(String seller_id) {
        Jug.Log(TAG, "redeemTopup:" + ProfileUser.Device.LANGUAGE);
        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        logInfo.add(0, new BasicNameValuePair("id", "103"));
        logInfo.add(1, new BasicNameValuePair("cmd", "seller_map"));
        logInfo.add(new BasicNameValuePair("seller_id", seller_id));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Last request of the chain (id 102). Its reply goes to renderingStep. id_card is whatever
     * idCardNumber holds, empty unless the ID dialog was completed.
     */
    private synchronized void checkTargetList() {
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        Jug.Log(TAG, "checkTargetList msisdn" + msisdn + " idcard:" + idCardNumber + " isPostpaid:" + isPostpaid + " operator_code:" + operator_code);
        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        logInfo.add(0, new BasicNameValuePair("id", "102"));
        logInfo.add(1, new BasicNameValuePair("cmd", "checkTargetList"));
        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("msisdn", msisdn));
        logInfo.add(new BasicNameValuePair("id_card", idCardNumber));
        logInfo.add(new BasicNameValuePair("telptype", isPostpaid ? "T" : "P"));
        logInfo.add(new BasicNameValuePair("operator_code", operator_code));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * First request of the chain (id 100). Its reply gives the operator code and name.
     */
    private synchronized void checkOperator() {
        Jug.Log(TAG, "checkOperator");
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        logInfo.add(0, new BasicNameValuePair("id", "100"));
        logInfo.add(1, new BasicNameValuePair("cmd", "checkOperator"));
        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("msisdn", msisdn));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Sent only for operators other than 52005 and 52018. Its reply (id 101) sets mnpPorting and
     * opens the ID card dialog.
     */
    private synchronized void checkMNPPorting() {
        Jug.Log(TAG, "checkMNPPorting");
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        logInfo.add(0, new BasicNameValuePair("id", "101"));
        logInfo.add(1, new BasicNameValuePair("cmd", "checkMNPPorting"));
        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("msisdn", msisdn));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Subscriber lookup (reply id 1). The reply gives telephone type, SIM card number, customer
     * number and status. Both timeouts are passed as 20000.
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
     * A fresh key, issue time and fail counter are set before sending, so the 15-minute window and
     * the fail count start over with each request.
     */
    private void requestOTP() {
        Jug.Log(TAG, "send otp");
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        OTPKey = Jug.generateOTPkey(msisdn);
        OTPTime = System.currentTimeMillis();
        otpFailCount = 0;
        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        logInfo.add(0, new BasicNameValuePair("id", "104"));
        logInfo.add(1, new BasicNameValuePair("cmd", "sendOTP"));
        logInfo.add(new BasicNameValuePair("msisdn", msisdn));
        logInfo.add(new BasicNameValuePair("key", OTPKey));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Card lookup for the SIM card number from the subscriber reply (id 2). It gives the SIM style
     * that decides isUSIM.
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
     * Consent lookup (id 3), run only for 52018. Its reply gives the port-out status.
     */
    private void getConsentData() {
        String msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        Map<String, String> params2 = new HashMap<>();
        params2.put("id", "3");
        params2.put("cmd", "consentDTN");
        params2.put("request", "subscriberNumber=" + msisdn + "&userCode=" + OMRApi.getUserCode());
        params2.put("ConnectionTimeOut", "20000");
        params2.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params2);

    }

    /**
     * Only an all-digit ID is sent for validation. Example: "1-2345" is not numeric, so the field
     * is cleared and the dialog reopens with no error text.
     */
    private void wsValidateIdCard(String value) {
        Map<String, String> params = new HashMap<>();
        boolean valIdCard = Jug.isNumeric(value);
        if (valIdCard) {
            params.put("id", "4");
            params.put("cmd", "identityNumber");
            params.put("request", "idType=01" + "&idNumber=" + value);
            params.put("ConnectionTimeOut", "20000");
            params.put("SocketTimeOut", "20000");
            OMRHttps.requestGet(this, params);
        } else {
            idCardNumber = "";
            AlertIdCard("");
        }
    }

    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
        Jug.Log(TAG, "postExecSim returnID:" + returnID + " Error:" + result.get("Error"));
        switch (returnID) {
            case 4:
                // The error text decides the outcome: empty continues to checkTargetList, while
                // any text reopens the ID dialog showing it.
                AlertIdCard(result.get("Error"));
                break;

            case 3:
                if (result.get("Error").isEmpty()) {
                    // Only a port-out status of exactly "Y" counts as porting done. A missing key
                    // counts as not done.
                    if (result.containsKey("s_portoutStatus")) {
                        isDTNPorting = (result.get("s_portoutStatus").contentEquals("Y"));
                    } else {
                        isDTNPorting = false;
                    }
                    checkTargetList();
                } else {
                    btnCheck.setBackgroundResource(R.drawable.button_pink);
                    btnCheck.setEnabled(true);
                    Jug.dialogDismiss(mAct, dialog);
                    omrFailed(result.get("Error"), false);
                }
                break;

            case 2:
                if (result.get("Error").isEmpty()) {
                    simcardStyle = result.get("simcardStyle");
                    isUSIM = SIMReader.isUSIM(simcardStyle);
                    // 52005 has no porting step, so it skips the consent lookup.
                    if (operator_code.contentEquals("52005")) {
                        checkTargetList();
                    } else {
                        getConsentData();
                    }
                } else {
                    btnCheck.setBackgroundResource(R.drawable.button_pink);
                    btnCheck.setEnabled(true);
                    Jug.dialogDismiss(mAct, dialog);
                    omrFailed(result.get("Error"), false);
                }
                break;

            case 1:
                if (result.get("Error").isEmpty()) {
                    // Only a telephone type of exactly "TEL" counts as postpaid; every other value
                    // is treated as prepaid.
                    isPostpaid = (result.get("telephoneType").contentEquals("TEL"));
                    simcardNumber = result.get("simcardNumber");
                    custNum = result.get("customerNumber");
                    // Only subscriber status "A" goes on to the card lookup. Any other status
                    // stops the chain with an error.
                    if (result.get("subscriberstatus").contentEquals("A")) {
                        getReadCard(simcardNumber);
                    } else {
                        btnCheck.setBackgroundResource(R.drawable.button_pink);
                        btnCheck.setEnabled(true);
                        Jug.dialogDismiss(mAct, dialog);
                        omrFailed(Jug.getString(R.string.porting_data_error_subscriber_status_s), false);
                    }
                } else {
                    btnCheck.setBackgroundResource(R.drawable.button_pink);
                    btnCheck.setEnabled(true);
                    Jug.dialogDismiss(mAct, dialog);
                    omrFailed(result.get("Error"), false);
                }
                break;

            case 100:
                if (result.get("Error").isEmpty()) {
                    operator_code = result.get("code");
                    operator_name = result.get("name");
                    // An empty operator code counts as a failure even when no error came back.
                    if (operator_code.isEmpty()) {
                        btnCheck.setBackgroundResource(R.drawable.button_pink);
                        btnCheck.setEnabled(true);
                        Jug.dialogDismiss(mAct, dialog);
                        omrFailed(Jug.getString(R.string.alert_swap_summary_check_operator_failed), false);
                    } else if (result.get("code").contentEquals("52005")) {
                        getCustomerSubP();
                    } else if (result.get("code").contentEquals("52018")) {
                        getCustomerSubP();
                    } else {
                        checkMNPPorting();
                    }
                } else {
                    btnCheck.setBackgroundResource(R.drawable.button_pink);
                    btnCheck.setEnabled(true);
                    Jug.dialogDismiss(mAct, dialog);
                    omrFailed(result.get("Error"), false);
                }
                break;
            case 101:
                if (result.get("Error").isEmpty()) {
                    // The progress dialog is closed here because the next step waits for the user
                    // in the ID dialog.
                    Jug.dialogDismiss(mAct, dialog);
                    mnpPorting = result.get("result");
                    AlertIdCard("");
                } else {
                    btnCheck.setBackgroundResource(R.drawable.button_pink);
                    btnCheck.setEnabled(true);
                    Jug.dialogDismiss(mAct, dialog);
                    omrFailed(result.get("Error"), false);
                }
                break;
            case 102:
                Jug.Log(TAG, "target" + result.get("target"));
                // The chain ends here whatever the reply holds; renderingStep decides what to
                // show.
                Jug.dialogDismiss(mAct, dialog);
                renderingStep(result);
                break;
            case 104:
                Jug.Log(TAG, "otpResult:" + result.get("otpResult"));
                // "ok" opens the OTP dialog. An empty error without "ok" gets a generic failure
                // message, and any other reply shows the server's error.
                if (result.containsKey("otpResult") && result.get("otpResult").contentEquals("ok")) {
                    AlertOTP("");
                } else if (result.containsKey("Error") && result.get("Error").isEmpty()) {
                    Jug.dialogDismiss(mAct, dialog);
                    omrFailed(Jug.getString(R.string.smartvas_api_otp_failed), false);
                } else {
                    Jug.dialogDismiss(mAct, dialog);
                    omrFailed(result.get("Error"), false);
                }
                break;
        }
    }

    /**
     * Shows an error dialog with one OK button on the UI thread, unless the activity is finishing.
     * Every call in this class passes false, so OK only closes the dialog.
     */
    private void omrFailed(final String text, final boolean finishOnDone) {
        if (!isFinishing()) {
            final SwapSummaryActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                    alertDialogBuilder.setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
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

    /**
     * Shows the server's swap message in a dialog whose only button closes it.
     */
    private void swap2GPopup(final String text) {
        if (!isFinishing()) {
            final SwapSummaryActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.alert_swap_popup_title);
                    alertDialogBuilder.setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_swap_seller_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Jug.Log(TAG, "onStart hasOTP:" + !ProfileSIM.OTP.isEmpty());
        // Runs on every start, so coming back from the SIM change, porting or MNP screens re-runs
        // the whole chain and refreshes the checklist for the number still in the field.
        validateMSISDNState();
    }

    @Override
    public void onSimSlotChange(int SimStatus) {

        // Both checks read SmartCardInterface.SimStatus. An insert starts a read only if the ID
        // dialog is showing.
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
        // Any USB event clears the back-press block, and only a removal resets the card state.
        disableBack = false;
        switch (Status) {
            case Constants.USB_PLUG_REMOVE:
                removeSIMCard();
                break;
        }
    }

    @Override
    public void postExecSim(int returnID, Map<String, String> result) {
        // A finished read always lifts the back-press block, whether it succeeded or not.
        disableBack = false;

        // The number is written into the field only while the ID dialog is open and the read
        // returned a non-empty idnumber. Otherwise a read-failed toast is shown.
        if (isPopupIdCard && result.get("idnumber") != null && !result.get("idnumber").isEmpty()) {
            final String idCard = result.get("idnumber");
            runOnUiThread(new Runnable() {
                public void run() {
                    idCardInput.setText(idCard);
                }
            });
        } else {
            Jug.jToast(getResources().getString(R.string.layout_activity_consent_readcard_failed));
        }
    }


    private void insertSIMCard() {
        // Recorded even when no dialog is open, so AlertIdCard can start the read later.
        idcardPlug = true;
        if (isPopupIdCard) {
            // Any earlier read is interrupted, so only one reader thread runs at a time.
            if (SimReadIdCardTh != null) {
                SimReadIdCardTh.interrupt();
            }
            SimReadIdCardTh = new SimReadIdCardThread(this, 1, false);
            SimReadIdCardTh.start();
            disableBack = true;
        }
    }


    private void removeSIMCard() {
        idcardPlug = false;
        disableBack = false;
    }


    @Override
    public void onClick(View v) {
        // Every click stores the formatted number first, because gotoNext and the step screens use
        // msisdn.
        msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
        Jug.Log(TAG, "onclick swapNext:" + swapNext + " hasOTP:" + !ProfileSIM.OTP.isEmpty());
        Intent intent;
        switch (v.getId()) {
            case R.id.btnCheck:
                validateMSISDNState();
                break;

            case R.id.btnSwap:
                // btnSwap either continues to the OTP step or repeats the stored error message.
                if (swapMessage.contentEquals("continue")) {
                    checkOTOP();
                } else {
                    swap2GPopup(swapMessage);
                }
                break;

            case R.id.bOffer:
            // bOffer and bContinue take the same OTP path. gotoNext then picks the screen from
            // swapNext.
            case R.id.bContinue:
                checkOTOP();
                break;

            case R.id.btnMNP:
                // The step button is disabled before the screen opens to block a second launch.
                // renderingStep sets it again after onStart re-runs the checks.
                btnMNP.setBackgroundResource(R.drawable.button_disabled);
                btnMNP.setEnabled(false);

                intent = new Intent(this, MNPInputActivity.class);
                intent.putExtra("msisdn", msisdn);
                intent.putExtra("idcard", idCardNumber);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                break;

            case R.id.btnPorting:
                btnPorting.setBackgroundResource(R.drawable.button_disabled);
                btnPorting.setEnabled(false);

                // Without a verified OTP the porting screen opens with menu "0". With one, it
                // opens with menu "1" and result "InputSuccess".
                if (ProfileSIM.OTP.isEmpty()) {
                    intent = new Intent(this, PortingBarcodeActivity.class);
                    intent.putExtra("menu", "0");
                    intent.putExtra("msisdn", msisdn);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else {
                    intent = new Intent(this, PortingBarcodeActivity.class);
                    intent.putExtra("result", "InputSuccess");
                    intent.putExtra("menu", "1");
                    intent.putExtra("msisdn", msisdn);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
                break;

            case R.id.btnChangeSIM:
                // Opens the user code selection, which leads to the SIM change flow.
                AlertChangeSIM();
                break;
        }
    }
}
