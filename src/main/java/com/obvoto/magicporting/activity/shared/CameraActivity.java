/*
 * Shows a live preview from the device camera inside a CameraPreview view and captures one photo
 * when the capture button is tapped. The camera is opened in onResume and released in onPause, so
 * mCamera exists only while the activity is in the foreground. A tap disables the button,
 * optionally waits for autofocus, then calls takePicture. The image bytes go to
 * CameraData.setCapturePhoto with the "Menu" extra, and control passes to CameraReviewActivity,
 * closing this one. onActivityResult forwards "PortingSuccess" or "TokenExpired" from request code
 * 1 back to this activity's caller.
 */
package com.obvoto.magicporting.activity.shared;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Constants;

import java.util.Map;

public class CameraActivity extends Activities implements View.OnClickListener {
    private final Jug jug = Jug.getInstance(this);

    /**
     * Set once takePicture has been called, so repeated autofocus callbacks cannot take a second
     * photo; onResume clears it.
     */
    private boolean isTakenPhoto = false;
    private final String TAG = "CameraActivity";
    private Camera mCamera;
    private CameraPreview mPreview;
    private Camera.PictureCallback mPicture;
    private LinearLayout llCameraPreview;
    private ImageView bCameraCapture,
            bCameraHelp;
    private Context myContext;
    /**
     * The value of the "Menu" extra, which is passed on to CameraData and to the review screen.
     */
    private String menu;
    private RelativeLayout.LayoutParams frameParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        menu = intent.getStringExtra("Menu");

        setContentView(R.layout.activity_camera);
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 19) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        myContext = this;

        Jug.Log(TAG, "menu:" + menu);
        Jug.Log(TAG, "Extra intent menu:" + menu);

        TextView tvCaptureHeader = (TextView) findViewById(R.id.tvCaptureHeader);
        tvCaptureHeader.setTypeface(fontDtacTogether);
        tvCaptureHeader.setText(R.string.layout_activity_camera_title_idcard);

        TextView tvTouchToFocus = (TextView) findViewById(R.id.tvTouchToFocus);
        tvTouchToFocus.setTypeface(fontDtacTogether);

        llCameraPreview = (LinearLayout) findViewById(R.id.llCameraPreview);

        bCameraCapture = (ImageView) findViewById(R.id.bCameraCapture);
        bCameraHelp = (ImageView) findViewById(R.id.bCameraHelp);
        bCameraHelp.setVisibility(View.GONE);

        frameParams = (RelativeLayout.LayoutParams) llCameraPreview.getLayoutParams();
        // mCamera is still null here; the preview receives the real camera through refreshCamera
        // in onResume.
        mPreview = new CameraPreview(myContext, mCamera, frameParams);
        llCameraPreview.addView(mPreview);
        bCameraCapture.setOnClickListener(captrureListener);
    }

    private View.OnClickListener captrureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabling the button and flagging the preview stops a second tap from starting
            // another capture. On failure the button stays disabled until onResume enables it
            // again.
            bCameraCapture.setEnabled(false);
            mPreview.stopCamera = true;
            // Unless the preview reports manual focus, the shot waits for an autofocus pass, and
            // takePicture runs from that callback whatever its success flag.
            if (!(mPreview.manualFocus)) {
                Jug.Log(TAG, "mCamera.takePicture autoFocus");
                try {
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            Jug.Log(TAG, "mCamera.takePicture onAutoFocus call");
                            if (!(isTakenPhoto)) {
                                Jug.Log(TAG, "mCamera.takePicture onAutoFocus success");
                                try {
                                    mCamera.takePicture(null, null, mPicture);
                                    isTakenPhoto = true;
                                } catch (Exception ex) {
                                    // A failed takePicture clears the flag and reports the error
                                    // through the preview's cameraError.
                                    isTakenPhoto = false;
                                    mPreview.cameraError("takePicture onAutoFocus Failed");
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    mPreview.cameraError("mCamera.takePicture autoFocus Failed");
                }
            } else {
                Jug.Log(TAG, "mCamera.takePicture manualFocus");
                try {
                    mCamera.takePicture(null, null, mPicture);
                    isTakenPhoto = true;
                } catch (Exception ex) {
                    isTakenPhoto = false;
                    mPreview.cameraError("takePicture manualFocus Failed");
                }
            }
        }
    };

    private Camera.PictureCallback getPictureCallback() {
        Camera.PictureCallback picture = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The image bytes are handed to CameraData together with menu, and a false return
                // is reported through cameraError.
                if (!(CameraData.setCapturePhoto(data, menu))) {
                    mPreview.cameraError("CameraData.setCapturePhoto failed");
                }

                // Starting the review screen and finishing here means that back from the review
                // screen does not return to this camera view.
                Intent cameraIntent = new Intent(myContext, CameraReviewActivity.class);
                cameraIntent.putExtra("Menu", menu);
                startActivity(cameraIntent);
                finish();
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        };
        return picture;
    }

    /**
     * Nulling mCamera after release is what makes onResume open a fresh camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            Jug.Log(TAG, "releaseCamera");
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Returns the index of the first back-facing camera, or -1 when the device has none.
     */
    private int findBackFacingCamera() {
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        //for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    @Override
    public void onResume() {
        Jug.onResume(this, TAG);

        // A pending reload request from Jug restarts this activity with its original intent, and
        // the flag is cleared so the restart happens only once.
        if (Jug.reloadCameraActivity) {
            Jug.reloadCameraActivity = false;
            finish();
            startActivity(getIntent());
        }

        // Each resume resets the capture state so a new photo can be taken after returning from
        // the background.
        mPreview.manualFocus = false;
        mPreview.stopCamera = false;
        isTakenPhoto = false;
        bCameraCapture.setEnabled(true);

        Jug.setCurrentContext(CameraActivity.this);

        if (mCamera == null) {
            Jug.Log(TAG, "mCamera reset");
            try {
                // Camera.open() without an id opens the first back-facing camera. Any exception is
                // reported through cameraError, and mCamera stays null.
                mCamera = Camera.open();
                mPicture = getPictureCallback();
                mPreview.refreshCamera(mCamera);
            } catch (Exception ex) {
                mPreview.cameraError("onResume open camera error");
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        // Capture is blocked before the camera is released, so a tap during pause cannot reach a
        // released camera.
        bCameraCapture.setEnabled(false);
        mPreview.stopCamera = true;
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onBackPressed() {
        // Back always goes through Jug.onBackAlert rather than closing the activity directly.
        Jug.onBackAlert(CameraActivity.this);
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
        // USB changes are only logged here.
        Jug.Log(TAG, "onUsbChange:" + Status);
        switch (Status) {
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Jug.Log(TAG, "onActivityResult 0 requestCode:" + requestCode);
        // Only request code 1 is handled, and its "result" extra decides which outcome is
        // forwarded.
        if (requestCode == 1) {
            String result = data.getStringExtra("result");
            Jug.Log(TAG, "onActivityResult 1 requestCode:" + requestCode + " result:" + result);

            if (resultCode == RESULT_OK) {
                // PortingSuccess is passed up together with the "phonebook" extra, and then this
                // activity closes with a backward transition.
                if (result.contentEquals("PortingSuccess")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "PortingSuccess");
                    returnIntent.putExtra("phonebook", data.getStringExtra("phonebook"));
                    setResult(RESULT_OK, returnIntent);
                    Jug.Log(TAG, "onActivityResult 2 requestCode:" + requestCode + " result:" + result);
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }

                if (result.contentEquals("TokenExpired")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "TokenExpired");
                    setResult(RESULT_OK, returnIntent);
                    Jug.Log(TAG, "onActivityResult 2 requestCode:" + requestCode + " result:" + result);
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
            }
            // A cancelled result of "UsbRemove" is routed to onUsbChange, which only logs it.
            if (resultCode == RESULT_CANCELED) {
                if (result.contentEquals("UsbRemove")) {
                    onUsbChange(Constants.USB_PLUG_REMOVE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
    }
}
