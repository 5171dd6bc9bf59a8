/*
 * Lets a seller enter a four-digit top-up PIN and then either redeem it or switch between two
 * phone options for the swap held in the shared ProfileSIM.Swap state. onCreate binds the views
 * and calls setDevice to show the image, model title and price for the current phoneSelection, and
 * a text watcher enables the continue button only while the PIN is valid. Each button shows a
 * progress dialog and posts a form through SmartVASHttps with an "id" of "1" (redeem) or "2"
 * (switch); postExecHttp branches on returnID 1 and 2, the same numbers. A successful redeem moves
 * on to SwapChangePhoneActivity, a successful switch flips phoneSelection and redraws, and any
 * error text is shown in a non-cancelable alert.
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
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SwapTopupActivity extends Activities implements View.OnClickListener {
    Jug jug = Jug.getInstance(this);
    private final String TAG = "SwapTopupActivity";
    private TextView tvUsbPlusStatus;
    private EditText etTopupPin;
    private Button bContinue;
    private Button bSwitchDevice;
    /**
     * Holds this activity so postExecHttp can pass it to Jug.dialogDismiss.
     */
    private Activity mAct;
    /**
     * One progress dialog is shared by both requests; onClick replaces it on each request and
     * postExecHttp dismisses the current one.
     */
    private ProgressDialog dialog;
    private TextView tvModel;
    private String menu = "";
    private ImageView ivTopup;

    public SwapTopupActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_topup);
        mAct = this;

        // A single typeface loaded from assets is reused for every text view and hint on the
        // screen.
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);

        menu = getIntent().getStringExtra("Menu");

        LinearLayout idRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(this, idRoot);

        tvAppName.setText(R.string.menu_title_6);
        tvAppName.setTypeface(fontDtacTogether);

        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        etTopupPin = (EditText) findViewById(R.id.etTopupPin);
        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setTypeface(fontDtacTogether);
        // Continue starts disabled and stays so until verifyPinChange accepts the PIN.
        bContinue.setBackgroundResource(R.drawable.button_disabled);
        bContinue.setEnabled(false);
        bContinue.setOnClickListener(this);

        tvModel = (TextView) findViewById(R.id.tvModel);
        tvModel.setTypeface(fontDtacTogether);
        bSwitchDevice = (Button) findViewById(R.id.bSwitchDevice);
        bSwitchDevice.setTypeface(fontDtacTogether);
        bSwitchDevice.setOnClickListener(this);

        ivTopup = (ImageView) findViewById(R.id.ivTopup);
        // Must run after ivTopup, tvModel and tvUsbPlusStatus are bound, because setDevice writes
        // to all three.
        setDevice(ProfileSIM.Swap.phoneSelection);

        TextInputLayout tilTopupPin = (TextInputLayout) findViewById(R.id.tilTopupPin);
        tilTopupPin.getEditText().setTypeface(fontDtacTogether);

        /* Set the floating hint typeface via reflection */
        try {
            // Reaches into the TextInputLayout's private collapsing-text helper to set the
            // floating hint's paint typeface; if either field is absent the exception is swallowed
            // and the hint keeps its default font.
            Field cthf = tilTopupPin.getClass().getDeclaredField("mCollapsingTextHelper"); //NoSuchFieldException

            cthf.setAccessible(true);
            Object cth = cthf.get(tilTopupPin);

            Field tpf = cth.getClass().getDeclaredField("mTextPaint"); //NoSuchFieldException
            tpf.setAccessible(true);

            // Here you give your typeface
            ((TextPaint)tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) { }

        // Every edit re-checks the PIN, so the button follows the field's current contents.
        etTopupPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { verifyPinChange();}
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });
    }

    /**
     * Only selection 2 picks the 400 image and title; 1 or any other value keeps the 100 defaults.
     * The status text shows newSimNumber for an MNP swap and msisdn otherwise, followed by
     * getPrice(selection) and the unit string.
     */
    private void setDevice(int selection) {
        int ivid = R.drawable.dtac_phone_100;
        int tvid = R.string.activity_swap_select_phone_100_title;

        if(selection == 2) {
            ivid = R.drawable.dtac_phone_400;
            tvid = R.string.activity_swap_select_phone_400_title;
        }
        ivTopup.setImageResource(ivid);
        tvModel.setText(tvid);

        if(ProfileSIM.Swap.isMNP()) {
            tvUsbPlusStatus.setText(Jug.getString(R.string.activity_swap_topup_title) + " " + ProfileSIM.Swap.newSimNumber + "\n" + Jug.getString(R.string.activity_swap_topup_title2) + " " + ProfileSIM.Swap.getPrice(selection) + " " + Jug.getString(R.string.activity_swap_topup_unit));
        } else {
            tvUsbPlusStatus.setText(Jug.getString(R.string.activity_swap_topup_title) + " " + ProfileSIM.Swap.msisdn + "\n" + Jug.getString(R.string.activity_swap_topup_title2) + " " + ProfileSIM.Swap.getPrice(selection) + " " + Jug.getString(R.string.activity_swap_topup_unit));
        }
    }

    /**
     * The trimmed text must pass Jug.isNumeric and be exactly four characters: "1234" enables
     * Continue, while "123" or "12345" disables it.
     */
    private void verifyPinChange() {
        String value = etTopupPin.getText().toString().trim();
        if ((Jug.isNumeric(value)) && (value.length() == 4)) {
            // runOnUiThread runs the block at once when called on the UI thread, which is where
            // text-watcher callbacks arrive.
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

    @Override
    protected void onPause() {
        // Lifecycle events are forwarded to Jug with this screen's TAG before the superclass
        // handles them.
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Jug.onResume(this, TAG);
        super.onResume();
    }

    @Override
    protected void onStop() {
        Jug.onStop(this, TAG);
        super.onStop();
    }

    /**
     * SIM-slot, USB and SIM-result callbacks from the base class are not used on this screen.
     */
    @Override
    public void onSimSlotChange(int slot) {}

    @Override
    public void onUsbChange(int status) {}

    @Override
    public void postExecSim(int returnID, Map<String, String> result) {}

    @Override
    public void onBackPressed() {
        // Back goes through Jug's confirmation alert rather than closing the screen directly.
        Jug.onBackAlert(this);
    }

    /**
     * Expects every result map to hold an "Error" entry; an empty value means success, and a
     * missing one would throw on isEmpty.
     */
    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
        Intent nextIntent;

        switch (returnID) {
            case 1:
                Jug.dialogDismiss(mAct, dialog);
                if (result.get("Error").isEmpty()) {
                    // Records a "Swap Topup" analytics event marked as success.
                    Answers.getInstance().logCustom(new CustomEvent("Swap Topup").putCustomAttribute("Success", "Success"));
                    nextIntent = new Intent(this, SwapChangePhoneActivity.class);
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    // Finishing removes this screen from the back stack, so back from the next
                    // screen will not reopen the PIN entry.
                    finish();
                } else {
                    // Logs the failure with the server's error text as an attribute.
                    Answers.getInstance().logCustom(new CustomEvent("Swap Topup").putCustomAttribute("Success", "Failed").putCustomAttribute("Failed", result.get("Error")));
                    // Re-enables Continue, which onClick disabled, so the user can correct the PIN
                    // and retry.
                    bContinue.setEnabled(true);
                    omrFailed(result.get("Error"), false);
                }
                break;
            case 2:
                // Reset button
                Jug.dialogDismiss(mAct, dialog);
                // Re-enables the switch button that onClick disabled, whatever the outcome.
                bSwitchDevice.setEnabled(true);
                if (result.get("Error").isEmpty()) {
                    switchDeviceComplete();
                } else {
                    omrFailed(result.get("Error"),false);
                }
                break;
        }

    }

    /**
     * Toggles the selection: 1 becomes 2, and 2 or any other value becomes 1, then redraws the
     * image, title and price.
     */
    private void switchDeviceComplete() {
        if(ProfileSIM.Swap.phoneSelection==1) {
            ProfileSIM.Swap.phoneSelection=2;
        } else {
            ProfileSIM.Swap.phoneSelection=1;
        }
        setDevice(ProfileSIM.Swap.phoneSelection);
    }

    private void omrFailed(final String text, final boolean finishOnDone) {
        // No alert is built once the activity is finishing, since a dialog needs a live window.
        if (!this.isFinishing()) {
            final Activity activity = this;
            this.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                    alertDialogBuilder
                            .setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // Every call on this screen passes false, so OK only closes
                                    // the alert.
                                    if (finishOnDone) {
                                        finish();
                                    }
                                    /* Nothing to do */
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.bContinue:
                // Disabling before sending stops a second tap from posting a duplicate redeem.
                bContinue.setEnabled(false);
                dialog = ProgressDialog.show(this, "", Jug.getString(R.string.activity_swap_loading), true);
                redeemTopup();
                break;
            case R.id.bSwitchDevice:
                // For an MNP swap the device is switched locally with no server call and no
                // progress dialog; otherwise the server must confirm first.
                if(!ProfileSIM.Swap.isMNP()) {
                    bSwitchDevice.setEnabled(false);
                    dialog = ProgressDialog.show(this, "", Jug.getString(R.string.activity_swap_loading), true);
                    switchDevice();
                } else {
                    switchDeviceComplete();
                }
                break;
        }
    }

    /**
     * Requests the opposite of the current selection (1 asks for 2, anything else asks for 1), but
     * leaves phoneSelection unchanged until postExecHttp reports success and calls
     * switchDeviceComplete.
     */
    private synchronized void switchDevice() {
        int newSelect=1;
        if(ProfileSIM.Swap.phoneSelection==1) { newSelect=2; }
        Jug.Log(TAG, "switchDevice:"+ ProfileUser.Device.LANGUAGE);
        List<NameValuePair> logInfo = new ArrayList<>();
        // Adding at index 0 and 1 of an empty list is the same as appending; id "2" routes the
        // reply to case 2 of postExecHttp.
        logInfo.add(0, new BasicNameValuePair("id", "2"));
        logInfo.add(1, new BasicNameValuePair("cmd", "checkSelectPhone"));
        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("select", ""+newSelect));
        logInfo.add(new BasicNameValuePair("msisdn", ""+ProfileSIM.Swap.msisdn));
        logInfo.add(new BasicNameValuePair("telephone_type", ProfileSIM.Swap.telephoneType));
        logInfo.add(new BasicNameValuePair("operator_code", ProfileSIM.Swap.operator_code));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Sends id "1" so the reply lands in case 1 of postExecHttp, with the current selection and
     * the entered PIN.
     */
    private synchronized void redeemTopup() {
        Jug.Log(TAG, "redeemTopup:"+ ProfileUser.Device.LANGUAGE);
        List<NameValuePair> logInfo = new ArrayList<>();
        logInfo.add(0, new BasicNameValuePair("id", "1"));
        logInfo.add(1, new BasicNameValuePair("cmd", "swapTopUp"));
        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("select", ""+ProfileSIM.Swap.phoneSelection));
        logInfo.add(new BasicNameValuePair("pin", etTopupPin.getText().toString()));
        logInfo.add(new BasicNameValuePair("msisdn", ProfileSIM.Swap.msisdn));
        // Only an MNP swap sends the new SIM number, the same one setDevice displays in that case.
        if(ProfileSIM.Swap.isMNP()) {
            logInfo.add(new BasicNameValuePair("new_msisdn", ProfileSIM.Swap.newSimNumber));
        }
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }
}
