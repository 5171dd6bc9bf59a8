/*
 * Collects the customer's first and last name for a discount swap. The screen shows the stored
 * ID-card number read-only and the swap number in local form, and it enables Continue only while
 * both trimmed names have at least two characters. On Continue the trimmed names are written into
 * ProfileSIM.Swap and the flow moves to DiscountSaveDiscountActivity, closing this screen. No
 * network, SIM or USB callbacks are acted on here.
 */
package com.obvoto.magicporting.activity.swap.discount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.lang.reflect.Field;
import java.util.Map;

public class DiscountCustomerNameActivity extends Activities implements View.OnClickListener   {
    private Jug jug = Jug.getInstance(this);
    private final String TAG = "DiscountCustomerNameActivity";
    private EditText etIdNumber;
    private EditText etFirstName;
    private EditText etLastName;
    private Button bPortingContinue;
    private TextInputLayout tilFirstName;
    private TextInputLayout tilLastName;
    private ImageView ivIdCard;
    private ProgressBar pbReadIdCard;
    private TextView tvIdCardInfo;
    private TextView tvIDCardInformation;
    private String menu;
    private ProgressDialog dialog;

    public DiscountCustomerNameActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_discount_customer);

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);

        LinearLayout idRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(this, idRoot);

        TextView tvMSISDN = (TextView) findViewById(R.id.tvMSISDN);
        tvMSISDN.setTypeface(fontDtacTogether);
        // Drops the first two characters of msisdn and prepends "0", so "12345678901" is shown as
        // "0345678901"; msisdn must be non-null and at least two characters long.
        tvMSISDN.setText("0" + ProfileSIM.Swap.msisdn.substring(2));
        ivIdCard = (ImageView) findViewById(R.id.ivIdCard);
        etIdNumber =(EditText)findViewById(R.id.etIdNumber);
        etIdNumber.setTypeface(fontDtacTogether);
        // Disabled so the ID number can only be displayed, not edited.
        etIdNumber.setEnabled(false);

        etFirstName =(EditText)findViewById(R.id.etFirstName);
        etFirstName.setTypeface(fontDtacTogether);
        etLastName =(EditText)findViewById(R.id.etLastName);
        etLastName.setTypeface(fontDtacTogether);
        bPortingContinue =(Button)findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(fontDtacTogether);
        bPortingContinue.setOnClickListener(this);

        TextInputLayout tilIdNumber = (TextInputLayout) findViewById(R.id.tilIdNumber);
        tilIdNumber.getEditText().setTypeface(fontDtacTogether);

        /* Set the floating hint typeface via reflection */
        try {
            // The same private-field route sets the floating-hint typeface for each of the three
            // layouts; any failure is ignored and leaves the default hint font.
            Field cthf = tilIdNumber.getClass().getDeclaredField("mCollapsingTextHelper"); //NoSuchFieldException

            cthf.setAccessible(true);
            Object cth = cthf.get(tilIdNumber);

            Field tpf = cth.getClass().getDeclaredField("mTextPaint"); //NoSuchFieldException
            tpf.setAccessible(true);

            // Here you give your typeface
            ((TextPaint)tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) { }

        tilFirstName = (TextInputLayout) findViewById(R.id.tilFirstName);
        tilFirstName.getEditText().setTypeface(fontDtacTogether);

        /* Set the floating hint typeface via reflection */
        try {
            Field cthf = tilFirstName.getClass().getDeclaredField("mCollapsingTextHelper"); //NoSuchFieldException

            cthf.setAccessible(true);
            Object cth = cthf.get(tilFirstName);

            Field tpf = cth.getClass().getDeclaredField("mTextPaint"); //NoSuchFieldException
            tpf.setAccessible(true);

            // Here you give your typeface
            ((TextPaint)tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) { }

        tilLastName = (TextInputLayout) findViewById(R.id.tilLastName);
        tilLastName.getEditText().setTypeface(fontDtacTogether);

        /* Set the floating hint typeface via reflection */
        try {
            Field cthf = tilLastName.getClass().getDeclaredField("mCollapsingTextHelper"); //NoSuchFieldException

            cthf.setAccessible(true);
            Object cth = cthf.get(tilLastName);

            Field tpf = cth.getClass().getDeclaredField("mTextPaint"); //NoSuchFieldException
            tpf.setAccessible(true);

            // Here you give your typeface
            ((TextPaint)tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) { }

        // Both name fields call validateName, so an edit to either re-evaluates the pair together.
        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { validateName();}
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        etLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { validateName();}
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        // The ID field has no watcher, so filling it does not revalidate; the explicit
        // validateName call that follows sets the initial disabled state while both names are
        // empty.
        etIdNumber.setText(ProfileSIM.Swap.idCard);
        validateName();
    }

    /**
     * Both trimmed names need more than one character: "Al" and "Bo" enable Continue, while "A"
     * and "Bob" keep it disabled.
     */
    private void validateName() {
        String firstname = etFirstName.getText().toString().trim();
        String lastname = etLastName.getText().toString().trim();

        if ((firstname != null) && (firstname.length()>1) && (lastname != null) && (lastname.length()>1)) {
            bPortingContinue.setBackgroundResource(R.drawable.button_pink);
            bPortingContinue.setEnabled(true);
        } else {
            bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
            bPortingContinue.setEnabled(false);
        }
    }

    @Override
    public void postExecSim(int returnID, Map<String, String> result) {}

    @Override
    public void onSimSlotChange(int slot) {

    }

    @Override
    public void onUsbChange(int status) {

    }

    /**
     * The screen makes no HTTP requests, so results are ignored.
     */
    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {

    }
    @Override
    public void onBackPressed() {
        // Back goes through Jug's confirmation alert instead of closing the screen.
        Jug.onBackAlert(this);
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        Jug.Log(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        // Jug's current context is pointed at this activity before the resume is forwarded.
        Jug.setCurrentContext(this);
        Jug.onResume(this, TAG);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.bPortingContinue:
                // Saves the same trimmed text that validateName checked, so the stored names are
                // the ones that enabled the button.
                ProfileSIM.Swap.firstname = etFirstName.getText().toString().trim();
                ProfileSIM.Swap.lastname = etLastName.getText().toString().trim();
                gotoNext();
                break;
        }
    }

    /**
     * Finishing after starting the next activity keeps this screen off the back stack.
     */
    private void gotoNext() {
        Intent nextIntent = new Intent(this, DiscountSaveDiscountActivity.class);
        startActivity(nextIntent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        finish();
    }
}
