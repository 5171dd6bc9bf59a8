/*
 * Collects the porting PIN and then sends the user on to the next screen. The help text embeds
 * ProfileCustomer.idcard in one of two layouts, chosen by whether the id is numeric. A text
 * watcher re-checks the field on every change, so Continue is enabled only for exactly eight
 * digits. Continue stores the trimmed PIN in ProfileSIM.MNP and then, depending on
 * ProfileCustomer.isInitial, opens either a save screen picked by smart card readiness or
 * CameraLoadingActivity. Either way this activity finishes.
 */
package com.obvoto.magicporting.activity.mnp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.dao.MNPPackage;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;

import java.lang.reflect.Field;
import java.util.Map;

public class MNPPinActivity extends Activities implements View.OnClickListener {
    private final String TAG = "MNPPinActivity";
    Jug jug = Jug.getInstance(this);
    private Button bContinue;
    private TextView tvUsbPlusStatus;
    private EditText etMNPPinCode;
    private Activity mAct;

    private String menu = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mnp_pin);
        mAct = this;
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);

        menu = getIntent().getStringExtra("Menu");

        LinearLayout idRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(this, idRoot);

        tvAppName.setText(R.string.menu_title_5);
        tvAppName.setTypeface(fontDtacTogether);

        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        etMNPPinCode = (EditText) findViewById(R.id.etMNPPinCode);

        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setTypeface(fontDtacTogether);
        bContinue.setBackgroundResource(R.drawable.button_disabled);
        bContinue.setEnabled(false);
        bContinue.setOnClickListener(this);

        TextView tvMnpPinHelp1 = (TextView) findViewById(R.id.tvMnpPinHelp1);
        tvMnpPinHelp1.setTypeface(fontDtacTogether);

        // A numeric id card number is placed inside the *151*...# text between help strings 1_1_1
        // and 1_1_2. Any other value is shown on its own line, between strings 1_2_1 and 1_2_2.
        if (Jug.isNumeric(ProfileCustomer.idcard)) {
            tvMnpPinHelp1.setText(Html.fromHtml(Jug.getString(R.string.activity_mnp_pin_help_1_1_1) + " *151*<font color='#0077c1'>" + ProfileCustomer.idcard + "</font># " + Jug.getString(R.string.activity_mnp_pin_help_1_1_2)));
        } else {
            tvMnpPinHelp1.setText(Html.fromHtml(Jug.getString(R.string.activity_mnp_pin_help_1_2_1) + " <font color='#0077c1'>" + ProfileCustomer.idcard + "</font><br>" + Jug.getString(R.string.activity_mnp_pin_help_1_2_2)));

        }

        TextView tvMnpPinHelp2 = (TextView) findViewById(R.id.tvMnpPinHelp2);
        tvMnpPinHelp2.setTypeface(fontDtacTogether);


        final TextInputLayout tilMNPPinCode = (TextInputLayout) findViewById(R.id.tilMNPPinCode);
        tilMNPPinCode.getEditText().setTypeface(fontDtacTogether);
        // Reflection reaches the private collapsing-hint painter inside TextInputLayout so the
        // floating hint uses the same font as the field. If those fields are missing or not
        // accessible, the exception is swallowed and the hint keeps its default typeface.
        try {
            Field cthf = tilMNPPinCode.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilMNPPinCode);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) {
            // leave it as default
        }

        etMNPPinCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit, deletions included, so Continue is disabled again as soon as
                // the value stops qualifying.
                verifyPinChange();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    /**
     * Trims before testing, so spaces at either end do not count. Example: "12345678 " passes with
     * length 8, while "1234567" or "1234a678" disables Continue.
     */
    private void verifyPinChange() {
        String value = etMNPPinCode.getText().toString().trim();

        if (Jug.isNumeric(value) && value.length() == 8) {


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

    @Override
    public void onBackPressed() {

        Jug.onBackAlert(this);

    }


    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bContinue:
                // Disabled before navigating so that a second tap cannot run goCatureConsent
                // twice.
                bContinue.setEnabled(false);
                goCatureConsent();
                break;

        }
    }

    private void goCatureConsent() {
        // The PIN is stored in the same trimmed form that verifyPinChange accepted.
        ProfileSIM.MNP.setPinCode(etMNPPinCode.getText().toString().trim());

        // isInitial chooses the route. True clears the address and goes straight to a save screen;
        // false goes through CameraLoadingActivity first.
        if (ProfileCustomer.isInitial) {

            ProfileSIM.MNP.setAddress("");
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent myIntent;
                    // Without a ready smart card the barcode save screen is used; otherwise the
                    // USB save screen is used.
                    if (!SmartCardInterface.mSmartCardReady) {
                        myIntent = new Intent(mAct, MNPSaveBarcodeActivity.class);

                    } else {
                        myIntent = new Intent(mAct, MNPSaveUSBActivity.class);
                    }
                    // The MNPPackage singleton is cleared only on this route, not on the camera
                    // route.
                    MNPPackage.getInstance().clear();
                    myIntent.putExtra("menu", "5");
                    startActivity(myIntent);
                    finish();
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });
        } else {

            runOnUiThread(new Runnable() {
                public void run() {
                    Intent CameraIntent = new Intent(mAct, CameraLoadingActivity.class);

                    CameraIntent.putExtra("nextIntent", "camera");
                    CameraIntent.putExtra("Menu", "5");
                    startActivity(CameraIntent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    finish();
                }
            });
        }


    }


    @Override
    public void postExecSim(int returnID, Map<String, String> result) {

    }

    @Override
    public void onSimSlotChange(int SimStatus) {

    }

    @Override
    public void onUsbChange(int Status) {

    }
}
