/*
 * Shows a full-screen ZBar camera scanner with an overlay of titles and two buttons, and returns
 * to the calling activity with a result intent that says how the user left. A decoded barcode
 * returns "BarcodeSuccess" with its contents and format. The manual and smart card buttons each
 * return their own result string. Back returns "BackPress" unless the caller asked for an alert.
 * Intent extras set the titles and decide which buttons show or are enabled in onCreate, and
 * onResume with onUsbChange then keeps the smart card button in step with the reader state held in
 * SmartCardInterface.
 */
package com.obvoto.magicporting.activity.shared;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class BarcodeActivity extends Activities implements ZBarScannerView.ResultHandler, View.OnClickListener {
    Jug     jug     = Jug.getInstance(this);
    private Button bSmartCard;

    private final String TAG    = "BarcodeActivity";

    private ZBarScannerView mScannerView;

    private Intent  intent;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Keeps the display on while scanning, and on API 19 and later draws the status bar
        // translucent over the camera preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        intent = getIntent();
        String  subtitle    = intent.getStringExtra("title");
        String  mainTitle   = "";
        // Without a "main_title" extra the string stays empty, so the title text from the layout
        // is kept.
        if(intent.getStringExtra("main_title") != null) mainTitle   = intent.getStringExtra("main_title");

        mScannerView = new ZBarScannerView(this);    // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(),"fonts/dtacTogether.ttf");

        LayoutInflater inflater=LayoutInflater.from(this);
        // The overlay is inflated against the scanner view to get its layout params but is not
        // attached, then is added as a child, so the findViewById calls below find its views
        // inside the content view.
        RelativeLayout llBarcodeView = (RelativeLayout)inflater.inflate(R.layout.view_barcode, mScannerView, false);
        mScannerView.addView(llBarcodeView);

        Button bManualInput = (Button)findViewById(R.id.bManualInput);
        bManualInput.setTypeface(fontDtacTogether);

        bSmartCard = (Button)findViewById(R.id.bSmartCard);
        bSmartCard.setTypeface(fontDtacTogether);

        // onResume re-derives the enabled state from the reader through onUsbChange, and keeps this
        // disabled state when it applies.
        if((!(ProfileUser.usb_support)) || (!intent.getBooleanExtra("en_smartcard", true))) {
            bSmartCard.setBackgroundResource(R.drawable.button_disabled);
            bSmartCard.setEnabled(false);
        }

        // A true "disabled_smartcard" extra hides the button entirely; this is separate from the
        // enabled state set above.
        if(intent.getBooleanExtra("disabled_smartcard", false)){
            bSmartCard.setVisibility(View.GONE);
        }

        if(!intent.getBooleanExtra("en_manual", true)){
            bManualInput.setVisibility(View.GONE);
        }

        // The caller must supply a "type" extra; for "newsim" the manual button is relabelled to
        // ask for a serial.
        if(intent.getStringExtra("type").contentEquals("newsim")){
            bManualInput.setText(R.string.barcode_manual_input_serial_button);
        }

        TextView    tvBarcodeTitle      = (TextView)findViewById(R.id.tvBarcodeTitle);
        tvBarcodeTitle.setTypeface(fontDtacTogether);
        if(!mainTitle.isEmpty()) {
            tvBarcodeTitle.setText(mainTitle);
        }

        TextView    tvBarcodeSubTitle   = (TextView)findViewById(R.id.tvBarcodeSubTitle);
        tvBarcodeSubTitle.setTypeface(fontDtacTogether);
        tvBarcodeSubTitle.setText(subtitle);

        // Only CODE128 and EAN13 are decoded, and the scanner ignores any other symbology.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.CODE128);
        formats.add(BarcodeFormat.EAN13);

        mScannerView.setFormats(formats);

        bManualInput.setOnClickListener(this);
        bSmartCard.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // With "alert_on_back" the back press is handed to Jug.onBackAlert, and this branch does
        // not close the activity itself.
        if(intent.getBooleanExtra("alert_on_back", false)){
            Jug.onBackAlert(BarcodeActivity.this);
        }else{
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result","BackPress");
            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    @Override
    public void onResume() {
        Jug.onResume(this, TAG);
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        // The camera starts only after the handler is registered, so any decode reaches
        // handleResult.
        mScannerView.startCamera();
        // Syncs the button with the reader on each resume: ready gives status 0, otherwise (or when
        // the caller or USB support disables the button) status 3.
        if(!SmartCardInterface.mSmartCardReady || (!(ProfileUser.usb_support))
                || (!intent.getBooleanExtra("en_smartcard", true))){
            onUsbChange(Constants.USB_PLUG_REMOVE);
        }else{
            onUsbChange(Constants.USB_PLUG_SUCCESS);
        }
    }

    @Override
    public void onPause() {
        Jug.onPause(this, TAG);
        super.onPause();          // Stop camera on pause
        // Stopping the camera frees it while the activity is in the background, and onResume
        // starts it again.
        mScannerView.stopCamera();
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
    public void onUsbChange(final int Status) {
        // Button changes are posted to the UI thread so this callback can be invoked from any
        // thread. Statuses not listed in the switch leave the button as it is.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only status 0 (reader ready) enables the smart card button
                switch(Status){
                    case Constants.USB_PLUG_SUCCESS :
                        bSmartCard.setBackgroundResource(R.drawable.button_pink);
                        bSmartCard.setEnabled(true);
                        break;
                    case Constants.USB_PLUG_DENINED :
                        bSmartCard.setBackgroundResource(R.drawable.button_disabled);
                        bSmartCard.setEnabled(false);
                        break;
                    case Constants.USB_PLUG_FAILED :
                        bSmartCard.setBackgroundResource(R.drawable.button_disabled);
                        bSmartCard.setEnabled(false);
                        break;
                    case Constants.USB_PLUG_REMOVE :
                        bSmartCard.setBackgroundResource(R.drawable.button_disabled);
                        bSmartCard.setEnabled(false);
                        break;
                }
            }
        });
    }

    // This is where you do something with the result
    @Override
    public void handleResult(Result rawResult) {
        String getContents = "";
        String getBarcodeFormat = "";
        // Null contents or a null format become empty strings, so the returned extras are never
        // null.
        if(rawResult.getContents() != null) getContents = rawResult.getContents();
        if(rawResult.getBarcodeFormat() != null) {
            if(rawResult.getBarcodeFormat().getName() != null) {
                getBarcodeFormat = rawResult.getBarcodeFormat().getName();
            }
        }
        final String fGetContents = getContents;
        final String fGetBarcodeFormat = getBarcodeFormat;
        Jug.Log(TAG, "getContents:" + getContents + " getBarcodeFormat:"+getBarcodeFormat);

        // The scanned contents are also sent through Jug.httpLogging under the "Barcode Result"
        // label before the activity closes.
        Jug.httpLogging(20, "Barcode Result", "result:BarcodeSuccess"
                + " iccid:" + getContents
                + " format:" + getBarcodeFormat);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The contents travel under the "iccid" key whatever the barcode holds.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result","BarcodeSuccess");
                returnIntent.putExtra("iccid",fGetContents);
                returnIntent.putExtra("format",fGetBarcodeFormat);
                setResult(RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Manual input and smart card each return RESULT_OK with a fixed result string, "7"
            // and "6", so the caller can tell these two exits apart from a scan or a back press.
            case R.id.bManualInput:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result","7");
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    }
                });
                break;

            case R.id.bSmartCard:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "6");
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    }
                });
                break;
        }
    }
}
