/*
 * Shows the second phonebook-copy screen: it lists the contacts held in the shared Jug.SimContact
 * list, with a count, and opens the third screen when confirm is pressed. The SIM, HTTP and USB
 * callbacks have empty bodies here. The way forward is the confirm button, and results come back
 * through onActivityResult, which passes a "CopySuccess" from the third screen up to the first.
 */
package com.obvoto.magicporting.activity.phonebook;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.util.Map;

public class PhonebookActivity2 extends Activities implements View.OnClickListener {
    private Jug jug = Jug.getInstance(this);
    private final String TAG = PhonebookActivity2.class.getSimpleName();
    private CustomView cv;
    private TextView tvUsbPlusStatus;
    private Button bContactConfirm;
    ScrollView svContact;
    TableLayout tbContact;
    private int startOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonebook_2);

        startOffset = -1;

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setText(getResources().getText(R.string.menu_title_3) + " (2/3)");
        tvAppName.setTypeface(fontDtacTogether);

        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);
        bContactConfirm = (Button) findViewById(R.id.bContactConfirm);
        bContactConfirm.setTypeface(fontDtacTogether);
        bContactConfirm.setOnClickListener(this);
        // This local table, not the field of the same name, is the one filled with contacts below.
        final TableLayout tbContact = (TableLayout) findViewById(R.id.tbContact);
        TextView tvContactCount = (TextView) findViewById(R.id.tvContactCount);
        tvContactCount.setTypeface(fontDtacTogether);
        // The count is 0 when Jug.SimContact is null; for example, 12 contacts gives the prefix,
        // 12 and the suffix joined by spaces.
        final String summary = getResources().getString(R.string.phonebook_activity_2_summary_prefix)
                + " " + (Jug.SimContact != null ? Jug.SimContact.size() : 0)
                + " " + getResources().getString(R.string.phonebook_activity_2_summary_suffix);
        tvContactCount.setText(summary);

        cv = new CustomView();
        if (Jug.SimContact != null) {
            final PhonebookActivity2 activity = this;
            // onCreate runs on the UI thread, so runOnUiThread runs generateContactList at once
            // rather than later.
            runOnUiThread(new Runnable() {
                public void run() {
                    cv.generateContactList(activity, tbContact, Jug.SimContact);
                }
            });
        } else tvUsbPlusStatus.setText(R.string.phonebook_activity_2_summary_no_contact);
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    protected void onResume() {
        startOffset = -1;
        Jug.setCurrentContext(this);
        Jug.onResume(this, TAG);
        // A reader that is not ready is passed to onUsbChange, which has an empty body in this
        // class.
        if (!SmartCardInterface.mSmartCardReady) {
            onUsbChange(Constants.USB_PLUG_REMOVE);
        }
        startOffset = 0;
        super.onResume();
    }

    /**
     * Unlike screen one, back is never held here; "BackPress" is reported with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BackPress");
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.bContactConfirm):
                // Request code 1 is what onActivityResult checks to handle screen three's result.
                Intent myIntent = new Intent(this, PhonebookActivity3.class);
                startActivityForResult(myIntent, 1);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same rules as screen one: request 1 with "CopySuccess" passes success up and closes,
        // while "UsbRemove" goes to onUsbChange. For request 9, "UsbOk" restarts this screen with
        // its own intent, and anything else closes it reporting "CopySuccess".
        String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && result.contentEquals("CopySuccess")) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "CopySuccess");
                setResult(RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
            if (resultCode == RESULT_CANCELED && result.contentEquals("UsbRemove")) {
                onUsbChange(Constants.USB_PLUG_REMOVE);
            }
        } else if (requestCode == 9) {
            if (result.contentEquals("UsbOk")) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "CopySuccess");
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }
}
