/*
 * Shows a checklist screen for a swap flow with a discount or package offer, and decides when the
 * user may move on. onStart starts a chain of up to three HTTP requests: subscriber lookup, card
 * read, then a consent check. postExecHttp moves through the chain by return id and ends in
 * renderingStep, which sets icons and enables buttons from two results: whether the card is USIM
 * and whether porting has passed. State is shared through static ProfileSIM, ProfileUser and
 * ProfileCustomer fields. Any failed step dismisses the progress dialog and shows an error alert
 * instead. The Continue and Swap buttons both call nextPage, which chooses the next screen by
 * discount state and ProfileCustomer.isInitial.
 */
package com.obvoto.magicporting.activity.swap.discount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.changesim.ChangeSIMInputActivity;
import com.obvoto.magicporting.activity.portdtn.PortingBarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.util.Activities;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the click listener for all five buttons and handles the Activities callbacks; only
 * postExecHttp has a body here.
 */
public class DiscountSummaryActivity extends Activities implements android.view.View.OnClickListener {

    private Button bContinue;
    private Button btnChangeSIM, btnPorting, btnSwap;
    private ImageView ivChangeSIM, ivPorting, ivSwap;
    private TextView tvChecklist;
    private TextView tvPorting, tvUSIM, tvUsbPlusStatus;
    private TextView tvSwap;
    private Button bOffer;

    /**
     * Holds this activity for the Jug.dialogDismiss calls, including the ones made from the HTTP
     * callback.
     */
    private Activity mAct;
    /**
     * Progress dialog created only by getCustomerSubP. It is dismissed by renderingStep or by a
     * failure path, and onStart checks it so a second chain does not start while one is still
     * showing.
     */
    private ProgressDialog dialog;

    private Jug jug = Jug.getInstance(DiscountSummaryActivity.this);
    private final String TAG = "DiscountSummaryActivity";

    /**
     * Keeps the ID card number across onStart calls. The first start copies it from
     * ProfileSIM.Swap.idCard, and later starts write it back, so the shared profile is reset to
     * the first value seen.
     */
    private String idNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_swap_discount_summary);

        // Sets a shared static flag in the swap profile on every create, before any view setup.
        ProfileSIM.Swap.isFromSwap = true;

        mAct = this;

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        LinearLayout idRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(this, idRoot);

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);

        tvChecklist = (TextView) findViewById(R.id.tvChecklist);
        tvChecklist.setTypeface(fontDtacTogether);
        tvChecklist.setVisibility(View.INVISIBLE);

        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);
        // Displays the number with its first two characters replaced by "0", for example
        // "66812345678" becomes "0812345678". msisdn must be non-null and at least two characters
        // long, or substring throws.
        tvUsbPlusStatus.setText("0" + ProfileSIM.Swap.msisdn.substring(2));

        tvUSIM = (TextView) findViewById(R.id.tvUSIM);
        tvUSIM.setTypeface(fontDtacTogether);

        btnChangeSIM = (Button) findViewById(R.id.btnChangeSIM);
        btnChangeSIM.setTypeface(fontDtacTogether);
        btnChangeSIM.setOnClickListener(this);
        // disable it
        btnChangeSIM.setBackgroundResource(R.drawable.button_disabled);
        // The change-SIM, porting, swap and continue buttons all start disabled, and stay that way
        // until renderingStep runs at the end of a successful chain.
        btnChangeSIM.setEnabled(false);

        ivChangeSIM = (ImageView) findViewById(R.id.ivChangeSIM);

        tvPorting = (TextView) findViewById(R.id.tvPorting);
        tvPorting.setTypeface(fontDtacTogether);

        btnPorting = (Button) findViewById(R.id.btnPorting);
        btnPorting.setTypeface(fontDtacTogether);
        btnPorting.setBackgroundResource(R.drawable.button_disabled);
        btnPorting.setEnabled(false);
        btnPorting.setOnClickListener(this);

        ivPorting = (ImageView) findViewById(R.id.ivPorting);

        tvSwap = (TextView) findViewById(R.id.tvSwap);
        tvSwap.setTypeface(fontDtacTogether);

        btnSwap = (Button) findViewById(R.id.btnSwap);
        btnSwap.setTypeface(fontDtacTogether);
        btnSwap.setOnClickListener(this);
        // disable it
        btnSwap.setBackgroundResource(R.drawable.button_disabled);
        btnSwap.setEnabled(false);

        ivSwap = (ImageView) findViewById(R.id.ivSwap);

        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setTypeface(fontDtacTogether);
        bContinue.setOnClickListener(this);

        bContinue.setBackgroundResource(R.drawable.button_disabled);
        bContinue.setEnabled(false);

        bOffer = (Button) findViewById(R.id.bOffer);
        bOffer.setTypeface(fontDtacTogether);
        // Offer stays enabled, and a click repeats the whole check chain from the subscriber
        // lookup.
        bOffer.setOnClickListener(this);

        // The swap step always shows a thumb up. The other two icons are set only by
        // renderingStep.
        ivSwap.setImageResource(R.drawable.ic_thumb_up_black_48dp);

        btnSwap.setVisibility(View.VISIBLE);
        btnSwap.setText(R.string.activity_swap_change_phone_continue);

        String htmlText;
        // With a discount, the label is the offer text, a line break, the colored discount value
        // and a suffix. Without one, it is the package name at index 1.
        if (ProfileSIM.Swap.Discount.isHasDiscount()) {
            htmlText = Jug.getString(R.string.activity_swap_discount_discount_offer_text)
                    + "<br>"
                    + "<font color='#db0f8c'>" + ProfileSIM.Swap.Discount.discount + "</font> "
                    + Jug.getString(R.string.activity_swap_select_phone_topup_suffix);
        } else {
            htmlText = ProfileSIM.Swap.Discount.getPackageName(1);
        }

        // The text is parsed as HTML so the font tag shows as colored text rather than raw markup.
        tvSwap.setText(Html.fromHtml(htmlText), TextView.BufferType.SPANNABLE);
    }


    @Override
    protected void onPause() {
        // Jug.onPause is called before the superclass pause.
        Jug.onPause(this, TAG);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // if the back button is pressed, warn user, set action on each of Activities
        Jug.onBackAlert(this);
    }

    /**
     * Turns the two check results into icons and button states. For example, passUsim true and
     * passPorting false gives change-SIM "done" and disabled, porting "go" and enabled, and
     * continue and swap disabled. With passUsim false, porting stays disabled whatever passPorting
     * is.
     */
    private void renderingStep(boolean passUsim, boolean passPorting) {
        // Dismisses the progress dialog first, because this is where every successful chain ends.
        Jug.dialogDismiss(mAct, dialog);

        Jug.Log(TAG, "passUsim:" + passUsim + " passPorting:" + passPorting);
        // Takes the same value as passUsim. The assignment in the true branch leaves it unchanged.
        boolean isHaveCCBUser = passUsim;
        if (passUsim) {
            // UI
            ivChangeSIM.setImageResource(R.drawable.ic_thumb_up_black_48dp);
            btnChangeSIM.setText(R.string.activity_swap_summary_btn_done);

            // enable or disable button action
            if (btnChangeSIM.isEnabled()) {
                btnChangeSIM.setBackgroundResource(R.drawable.button_disabled);
                btnChangeSIM.setEnabled(false);
            }

            isHaveCCBUser = true;
        } else {
            ivChangeSIM.setImageResource(R.drawable.ic_thumb_down_black_24dp);
            // The label follows the CCB user count: zero users gets the "show" text, otherwise
            // "go". This matches onClick, which shows a popup instead of navigating when there are
            // no users.
            if (ProfileUser.getCCBUserCount() == 0)
                btnChangeSIM.setText(R.string.activity_swap_summary_btn_show);
            else
                btnChangeSIM.setText(R.string.activity_swap_summary_btn_go);

            // enable or disable button action
            if (!btnChangeSIM.isEnabled()) {
                btnChangeSIM.setBackgroundResource(R.drawable.button_pink);
                btnChangeSIM.setEnabled(true);
            }
        }

        if (passPorting) {
            // UI
            ivPorting.setImageResource(R.drawable.ic_thumb_up_black_48dp);
            btnPorting.setText(R.string.activity_swap_summary_btn_done);

            // enable or disable button action
            if (btnPorting.isEnabled()) {
                btnPorting.setBackgroundResource(R.drawable.button_disabled);
                btnPorting.setEnabled(false);
            }
        } else {
            // UI
            ivPorting.setImageResource(R.drawable.ic_thumb_down_black_24dp);
            btnPorting.setText(R.string.activity_swap_summary_btn_go);

            // enable or disable button action
            if (!btnPorting.isEnabled()) {
                btnPorting.setBackgroundResource(R.drawable.button_pink);
                btnPorting.setEnabled(true);
            }

            // porting stays disabled until the USIM step has passed
            if (!isHaveCCBUser) {
                btnPorting.setBackgroundResource(R.drawable.button_disabled);
                btnPorting.setEnabled(false);
            }
        }

        // enable or disable button action
        if (passUsim && passPorting) {
            // enabled
            bContinue.setBackgroundResource(R.drawable.button_pink);
            bContinue.setEnabled(true);
            btnSwap.setBackgroundResource(R.drawable.button_pink);
            btnSwap.setEnabled(true);
        } else {
            // disabled
            bContinue.setBackgroundResource(R.drawable.button_disabled);
            bContinue.setEnabled(false);
            btnSwap.setBackgroundResource(R.drawable.button_disabled);
            btnSwap.setEnabled(false);
        }
    }

    /**
     * First request of the chain, looking up the subscriber by msisdn. The id values 1, 2 and 3
     * used by the three request builders match the cases postExecHttp switches on.
     */
    private synchronized void getCustomerSubP()
    {
        // The progress dialog is created only here. The two later requests reuse it, so it stays
        // up through the whole chain.
        dialog = ProgressDialog.show(DiscountSummaryActivity.this, "", Jug.getString(R.string.progress_dialog_pre2post), true);

        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("id", "1");

        reqParams.put("cmd", "readSubrP");
        reqParams.put("request", OMRApi.encodeGetSubrP(ProfileSIM.Swap.msisdn));
        reqParams.put("ConnectionTimeOut", "20000"); // ConnectionTimeOut
        reqParams.put("SocketTimeOut", "20000"); // SocketTimeOut

        OMRHttps.requestGet(DiscountSummaryActivity.this, reqParams);
    }

    /**
     * Second step, called only when the subscriber status is "A". It uses the SIM card number from
     * the first response and creates no dialog of its own.
     */
    private synchronized void getReadCard(String simcardNumber)
    {
        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("id", "2");

        reqParams.put("cmd", "readCard");
        reqParams.put("request", OMRApi.encodeGetReadCard(simcardNumber));
        reqParams.put("ConnectionTimeOut", "20000"); // ConnectionTimeOut
        reqParams.put("SocketTimeOut", "20000"); // SocketTimeOut

        OMRHttps.requestGet(DiscountSummaryActivity.this, reqParams);
    }

    /**
     * Third step, reached only when the operator code is not 52005. Its request is a plain query
     * string of msisdn and user code, not built by an OMRApi encoder.
     */
    private void getConsentData() {
        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("id", "3");

        reqParams.put("cmd", "consentDTN");
        reqParams.put("request", "subscriberNumber=" + ProfileSIM.Swap.msisdn + "&userCode=" + OMRApi.getUserCode());
        reqParams.put("ConnectionTimeOut", "20000"); // ConnectionTimeOut
        reqParams.put("SocketTimeOut", "20000"); // SocketTimeOut

        OMRHttps.requestGet(DiscountSummaryActivity.this, reqParams);
    }

    /**
     * Each case treats an empty "Error" value as success and any other value as the alert text.
     * The map must contain "Error", or isEmpty throws.
     */
    @Override
    public void postExecHttp(int returnID, Map<String, String> mData) {
        Jug.Log(TAG, "postExecHttp returnID:" + returnID + " Error:" + mData.get("Error"));
        switch (returnID) {
            case 1:
                // SubscriberRequestPre
                if (mData.get("Error").isEmpty()) {
                    // success
                    String simcardNumber = mData.get("simcardNumber");

                    // keep in profile
                    ProfileSIM.Swap.customerNumber = mData.get("customerNumber");

                    // Any status other than exactly "A" ends the chain with the subscriber-status
                    // error, and the card read never runs.
                    if(mData.get("subscriberstatus").contentEquals("A")) {
                        getReadCard(simcardNumber);
                    } else {
                        // The dialog is dismissed here and again inside omrFailed. The second call
                        // keeps omrFailed correct when it is called on its own.
                        Jug.dialogDismiss(mAct, dialog);

                        omrFailed(Jug.getString(R.string.porting_data_error_subscriber_status_s), false);
                    }

                } else {
                    // failed
                    Jug.dialogDismiss(mAct, dialog);

                    omrFailed(mData.get("Error"), false);
                }

                break;
            case 2:
                // ReadCard
                if (mData.get("Error").isEmpty()) {
                    String simcardStyle = mData.get("simcardStyle");
                    // The operator code is updated only when the IMSI is longer than five
                    // characters. For example "123456789" gives "12345", and a shorter IMSI leaves
                    // the previous code in place.
                    if (mData.get("imsiNumber").length() > 5)
                        ProfileSIM.Swap.operator_code = mData.get("imsiNumber").substring(0, 5);

                    // The USIM result is stored in the shared profile and later passed to
                    // renderingStep as passUsim.
                    ProfileSIM.Swap.isUSIM = SIMReader.isUSIM(simcardStyle);
                    // With operator code 52005, porting counts as passed with no consent call, and
                    // only the USIM result still decides the first step.
                    if (ProfileSIM.Swap.operator_code.contentEquals("52005")) {
                        // recheck usim..
                        renderingStep(ProfileSIM.Swap.isUSIM, true);
                    } else {
                        // try consent api
                        getConsentData();
                    }
                } else {
                    // failed
                    Jug.dialogDismiss(mAct, dialog);

                    omrFailed(mData.get("Error"), false);
                }
                break;
            case 3:
                if (mData.get("Error").isEmpty()) {
                    // Porting passes only when s_portoutStatus is present and equal to "Y". A
                    // missing key or any other value renders porting as not passed.
                    if (mData.containsKey("s_portoutStatus")
                            && mData.get("s_portoutStatus").contentEquals("Y")) {
                        renderingStep(ProfileSIM.Swap.isUSIM, true);
                    } else {
                        renderingStep(ProfileSIM.Swap.isUSIM, false);
                    }
                } else {
                    // failed
                    Jug.dialogDismiss(mAct, dialog);

                    omrFailed(mData.get("Error"), false);
                }
                break;
        }
    }

    /**
     * Shows a non-cancelable error alert on the UI thread, unless the activity is already
     * finishing. finishOnDone decides whether OK closes the screen, and every call in this class
     * passes false, so the screen stays open for a retry.
     */
    private void omrFailed(final String text, final boolean finishOnDone) {
        Jug.dialogDismiss(mAct, dialog);

        if (!isFinishing()) {
            final Activity activity = this;
            this.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    // set title
                    alertDialogBuilder.setTitle(R.string.alert_input_error_title);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (finishOnDone)
                                        DiscountSummaryActivity.this.finish();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Picks the CCB user before changing the SIM. A count of zero does nothing, one user is chosen
     * automatically, and more than one opens a spinner dialog.
     */
    private void AlertChangeSIM() {
        int count = ProfileUser.getCCBUserCount();
        if (count > 0) {
            if (count > 1) {
                final Spinner ccbUserSpinner = new Spinner(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_swap_summary_select_ccb_usercode)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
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

                AlertDialog dialog = builder.create();

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item,
                        ProfileUser.getCCBUserList());
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ccbUserSpinner.setAdapter(spinnerArrayAdapter);
                // Preselects the user chosen earlier, when one has been stored.
                if (!ProfileUser.ccb_username.isEmpty()) {
                    int spinnerPosition = spinnerArrayAdapter.getPosition(ProfileUser.ccb_username);
                    ccbUserSpinner.setSelection(spinnerPosition);
                }

                LinearLayout linearView = new LinearLayout(this);
                linearView.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // These margins are raw pixel values around the spinner inside the dialog.
                lp.setMargins(60, 60, 40, 0);
                linearView.addView(ccbUserSpinner, lp);

                dialog.setView(linearView);

                dialog.show();
            } else {
                // only one user
                ProfileUser.ccb_username = ProfileUser.getCCBUserList()[0];
                Jug.Log(TAG, "auto select ccbUser:" + ProfileUser.ccb_username);

                gotoChangeSIM();
            }
        }
    }

    /**
     * Opens the change-SIM screen with msisdn, menu "4" and the stored OTP, using request code 1,
     * the same code as porting. There is no result handler in this class; when this screen comes
     * back to the front, onStart runs the check chain again.
     */
    private void gotoChangeSIM() {
        Intent ChangeSIMIntent = new Intent(this, ChangeSIMInputActivity.class);
        ChangeSIMIntent.putExtra("msisdn", ProfileSIM.Swap.msisdn);
        ChangeSIMIntent.putExtra("menu", "4");
        ChangeSIMIntent.putExtra("otp", ProfileSIM.OTP);

        startActivityForResult(ChangeSIMIntent, 1);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Shows a one-button information alert on the UI thread. Its title follows the discount state,
     * and the button only closes it.
     */
    private void swap2GPopup(final String text)
    {
        if (! isFinishing())
        {
            final Activity activity = this;
            this.runOnUiThread(new Runnable() {
                public void run() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                if (ProfileSIM.Swap.Discount.isHasDiscount()) {
                    alertDialogBuilder.setTitle(R.string.activity_swap_discount_discount_offer_text);
                } else {
                    alertDialogBuilder.setTitle(R.string.activity_swap_discount_package_offer_text);
                }
                // set dialog message
                alertDialogBuilder
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_swap_seller_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                }
            });
        }

    }

    /**
     * Syncs idNumber with the shared profile, then starts the check chain. The chain is skipped
     * only while an earlier progress dialog is still showing. For example, the first start has a
     * null dialog and sends the request.
     */
    @Override
    protected void onStart() {
        super.onStart();

        jug.Log(TAG, "onStart SwapSummaryActivity1 ProfileCustomer.isInitial: " + ProfileCustomer.isInitial
                + " ProfileSIM.Swap.idCard" + ProfileSIM.Swap.idCard
                + " idNumber:" + idNumber);

        if (idNumber.isEmpty()) {
            idNumber = ProfileSIM.Swap.idCard;
        } else {
            ProfileSIM.Swap.idCard = idNumber;
        }

        jug.Log(TAG, "onStart SwapSummaryActivity2 ProfileCustomer.isInitial: " + ProfileCustomer.isInitial
                + " ProfileSIM.Swap.idCard" + ProfileSIM.Swap.idCard
                + " idNumber:" + idNumber);

        if(dialog == null) {
            getCustomerSubP();
        } else {
            if(!dialog.isShowing()) {
                getCustomerSubP();
            }
        }
    }


    /**
     * The empty callbacks satisfy the Activities base class, and this screen ignores SIM and USB
     * events.
     */
    @Override
    public void postExecSim(int returnID, Map<String, String> mData) {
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
            case R.id.bContinue:
            case R.id.btnSwap:
                nextPage();
                break;
            case R.id.btnChangeSIM:
                // With no CCB users, the button shows the not-USIM popup instead of starting the
                // change-SIM flow.
                if (ProfileUser.getCCBUserCount() == 0)
                    swap2GPopup(Jug.getString(R.string.activity_swap_discount_not_usim_text));
                else
                    AlertChangeSIM();
                break;
            case R.id.btnPorting:
                // UI only
                btnPorting.setBackgroundResource(R.drawable.button_disabled);
                btnPorting.setEnabled(false);

                String result = "";
                // With an empty OTP, the porting screen opens with menu "0". Otherwise it opens
                // with menu "1" and result "InputSuccess".
                if (ProfileSIM.OTP.isEmpty()) {
                    Intent PortingIntent = new Intent(DiscountSummaryActivity.this, PortingBarcodeActivity.class);

                    PortingIntent.putExtra("menu", "0");
                    PortingIntent.putExtra("msisdn", ProfileSIM.Swap.msisdn);
                    startActivityForResult(PortingIntent, 1);

                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else {
                    result = "InputSuccess";
                    Intent PortingIntent = new Intent(DiscountSummaryActivity.this, PortingBarcodeActivity.class);
                    PortingIntent.putExtra("result", result);
                    PortingIntent.putExtra("menu", "1");
                    PortingIntent.putExtra("msisdn", ProfileSIM.Swap.msisdn);
                    startActivityForResult(PortingIntent, 1);

                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
                break;
            case R.id.bOffer:
                getCustomerSubP();
                break;
        }
    }

    /**
     * Chooses the next screen and finishes this one. With a discount and an initialised customer,
     * it goes to the save-discount screen. With a discount but no initialised customer, it goes to
     * camera loading with menu "8". Without a discount, it goes to the package offer screen.
     */
    private void nextPage() {
        if (ProfileSIM.Swap.Discount.isHasDiscount()) {
            if (ProfileCustomer.isInitial) {
                // Copies the ID card number, the names fetched with "th" and the ID photo bytes
                // into the swap profile before the save screen opens.
                ProfileSIM.Swap.setIdcard(ProfileSIM.Swap.idCard,
                        ProfileCustomer.getFirstName("th"),
                        ProfileCustomer.getLastName("th"),
                        ProfileCustomer.getByteArrayPhotoIdCard()
                );

                Intent saveIntent = new Intent(DiscountSummaryActivity.this, DiscountSaveDiscountActivity.class);
                startActivity(saveIntent);

                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

                finish();
            } else {
                Intent CameraIntent = new Intent(DiscountSummaryActivity.this, CameraLoadingActivity.class);

                CameraIntent.putExtra("nextIntent", "camera");
                CameraIntent.putExtra("Menu", "8");
                startActivity(CameraIntent);

                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

                finish();
            }
        } else {
            Intent offerIntent = new Intent(DiscountSummaryActivity.this, DiscountOfferPackageActivity.class);
            startActivity(offerIntent);

            finish();
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
    }
}
