/*
 * Shows a loading screen, relays to the barcode or camera screen, and passes that screen's result
 * back to its own caller. onCreate chooses the target from the nextIntent extra and copies the
 * extras that target reads. It then starts the target after a 100 ms delay with request code 1.
 * onActivityResult forwards the result code and data and finishes.
 */
package com.obvoto.magicporting.activity.shared;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.Map;

public class CameraLoadingActivity extends Activities  {
    String TAG = "CameraLoadingActivity";
    Jug jug = Jug.getInstance(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_loading);

        final Intent intent = getIntent();
        final Intent CameraIntents;
        Intent CameraIntent;
        // The launching intent must carry a nextIntent string; any value other than "barcode"
        // opens the camera.
        if(intent.getStringExtra("nextIntent").contentEquals("barcode")) {
            CameraIntent = new Intent(this, BarcodeActivity.class);

            CameraIntent.putExtra("en_manual", intent.getBooleanExtra("en_manual", true));
            CameraIntent.putExtra("disabled_smartcard",intent.getBooleanExtra("disabled_smartcard", false));
            CameraIntent.putExtra("en_smartcard", intent.getBooleanExtra("en_smartcard", true));
            CameraIntent.putExtra("alert_on_back",intent.getBooleanExtra("alert_on_back", false));
            CameraIntent.putExtra("type", intent.getStringExtra("type"));
            CameraIntent.putExtra("title", intent.getStringExtra("title"));
            // main_title is copied only when present, so no null entry is added.
            if (intent.getStringExtra("main_title")!=null)
                CameraIntent.putExtra("main_title", intent.getStringExtra("main_title"));

        }
        else{
            CameraIntent = new Intent(this, CameraActivity.class);
            CameraIntent.putExtra("Menu",intent.getStringExtra("Menu"));
        }
        CameraIntents = CameraIntent;

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        TextView tvAppName = (TextView)findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);

        TextView tvLoadCamera = (TextView)findViewById(R.id.tvLoadCamera);
        tvLoadCamera.setTypeface(fontDtacTogether);
        Handler handler = new Handler();
        // The launch is posted 100 ms later instead of being started directly from onCreate.
        handler.postDelayed(new Runnable(){
            public void run(){
                Jug.Log(TAG,"startActivityForResult");
                startActivityForResult(CameraIntents, 1);
                // Passing 0, 0 suppresses the transition animation into the target screen.
                CameraLoadingActivity.this.overridePendingTransition(0, 0);
            }
        }, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Jug.Log(TAG,"onActivityResult:" + requestCode);
        Jug.getExtraRestult(requestCode, resultCode, data, "result");
        // The target's result code and data are returned to this screen's caller unchanged.
        setResult(resultCode, data);
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * These callbacks are overridden with no action, so USB, SIM and HTTP events are ignored on
     * this screen.
     */
    @Override
    public void onUsbChange(int Usbch_status) {

    }

    @Override
    public void postExecSim(int returnID, Map<String, String> extraResult) {

    }

    @Override
    public void postExecHttp(int returnID, Map<String, String> extraResult) {

    }

    @Override
    public void onSimSlotChange(int SimStatus) {

    }
}
