/*
 * Shows a captured ID-card photo for review, counts the faces in it, and sends the user back to
 * the camera or on to the next step of the chosen flow. onCreate reads the "Menu" extra to pick
 * the title and ID fields, then takes the bitmap from CameraData and runs findface, which reports
 * the count to Answers and to Jug's HTTP log. CameraData.faceRetry is shared across camera round
 * trips: a bad capture raises it, any button click resets it to 0, and it decides whether the
 * no-face alert appears. Continue stores the photo as JPEG bytes in ProfileCustomer before
 * recycling the bitmap, and Discard clears CameraData and reopens CameraActivity.
 */
package com.obvoto.magicporting.activity.shared;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.mnp.MNPSaveBarcodeActivity;
import com.obvoto.magicporting.activity.mnp.MNPSaveUSBActivity;
import com.obvoto.magicporting.activity.swap.discount.DiscountCustomerNameActivity;
import com.obvoto.magicporting.dao.MNPPackage;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.TouchImageView;
import com.obvoto.magicporting.util.Constants;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class CameraReviewActivity extends Activities implements View.OnClickListener {

    private final String TAG = "CameraReviewActivity";
    private Jug jug = Jug.getInstance(this);
    /**
     * Set only when CameraData reports a capture; the Continue branch of onClick compresses and
     * recycles it.
     */
    Bitmap mPhoto;
    private Button bDiscard, bContinue;
    private ProgressDialog dialog;
    /**
     * The "1" is replaced in onCreate by the launching intent's "Menu" extra, so that extra must
     * be present; every branch below calls contentEquals on it.
     */
    private String menu = "1";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_review);

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(),
                "fonts/dtacTogether.ttf");
        menu = getIntent().getStringExtra("Menu");
        String title = "";
        // "0", "1" and "5" are checked before the prefix test, so a menu such as "61" gets
        // menu_title_6, and any other code falls through to menu_title_2 with the step counter.
        if (menu.contentEquals("0")) {
            title = getResources().getText(R.string.menu_title_0) + " (3/" + getResources().getText(R.string.porting_total_step) + ")";
        } else if (menu.contentEquals("1")) {
            title = getResources().getText(R.string.menu_title_1) + " (3/" + getResources().getText(R.string.porting_total_step) + ")";
        } else if (menu.contentEquals("5")) {
            title = Jug.getString(R.string.menu_title_5);
        } else if (menu.substring(0, 1).contentEquals("6")) {
            title = "" + getResources().getText(R.string.menu_title_6);
        } else {
            title = getResources().getText(R.string.menu_title_2) + " (3/" + getResources().getText(R.string.porting_total_step) + ")";
        }

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setText(title);
        tvAppName.setTypeface(fontDtacTogether);
        TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);
        tvUsbPlusStatus.setText(R.string.camera_review_activity_title);

        TouchImageView ivCapturePhoto = (TouchImageView) findViewById(R.id.ivCapturePhoto);

        TextView tvIdCardNo = (TextView) findViewById(R.id.tvIdCardNo);
        tvIdCardNo.setTypeface(fontDtacTogether);
        TextView tvCustomerName = (TextView) findViewById(R.id.tvCustomerName);
        tvCustomerName.setTypeface(fontDtacTogether);
        tvCustomerName.setText(ProfileCustomer.first_name + " " + ProfileCustomer.last_name);
        // The swap flow ("8") shows the ID number from the swap profile and blanks the name that
        // was just set from ProfileCustomer.
        if (menu.contentEquals("8")) {
            tvIdCardNo.setText(ProfileSIM.Swap.idCard);
            tvCustomerName.setText("");
        } else {
            tvIdCardNo.setText(ProfileCustomer.idcard);
        }


        bDiscard = (Button) findViewById(R.id.bDiscard);
        bDiscard.setTypeface(fontDtacTogether);
        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setTypeface(fontDtacTogether);

        bDiscard.setOnClickListener(this);
        bContinue.setOnClickListener(this);


        // With no capture the image view stays empty, no face detection runs and mPhoto stays
        // null.
        if (CameraData.isCapturePhoto()) {
            mPhoto = CameraData.getCompletePhoto();
            ivCapturePhoto.setImageBitmap(mPhoto);
            int number_face = findface(mPhoto);
            // Warn only on the first capture that doesn't show exactly one face
            if (number_face != 1 && number_face != -1) {
                // findface returns -1 when the detector is not ready, and that skips this warning.
                // The alert shows only while faceRetry is 0, and the alert's OK button does not
                // reset the counter. So a first capture with 0 faces shows the alert and sets
                // faceRetry to 1, and a second capture with 2 faces only raises it to 2.
                if (CameraData.faceRetry == 0) {
                    alertNoFaceFound();
                }
                CameraData.faceRetry++;
            }


        }
    }

    /**
     * Builds a one-shot detector in accurate mode, with no tracking, no landmarks and no minimum
     * face size, and returns the face count, or -1 if the detector is not operational. It releases
     * the detector before logging. Because onCreate raises faceRetry after this call, the logged
     * retry values are the count from before the current capture.
     */
    private int findface(Bitmap bitmap) {
        FaceDetector detector = new FaceDetector.Builder(this)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                .setMode(FaceDetector.ACCURATE_MODE)
                .setMinFaceSize(0)
                .build();
        int face = 0;
        if (!detector.isOperational()) {
            Jug.Log(TAG, "Face detector dependencies are not yet available.");
            face = -1;
        } else {

            Frame frame = new Frame.Builder().setBitmap(bitmap).build();

            SparseArray<Face> faces = detector.detect(frame);

            Jug.Log(TAG, "Face detector found " + faces.size() + " faces");
            face = faces.size();

        }
        detector.release();
        CustomEvent ce = new CustomEvent("Face Detection");
        ce.putCustomAttribute("Face", "" + face);
        // Only four combinations add a "Retry" attribute. For example, 1 face with faceRetry 1
        // logs "1", while 0 faces with faceRetry 0, or any faceRetry of 2 or more, logs just the
        // "Face" attribute.
        if (face == -1) {
            ce.putCustomAttribute("Retry", "-1");
            ce.putCustomAttribute("Skip model", ProfileUser.Device.PHONE_MODEL);
        } else if (face == 1 && CameraData.faceRetry == 0) {
            ce.putCustomAttribute("Retry", "0");
            ce.putCustomAttribute("Retry 0 model", ProfileUser.Device.PHONE_MODEL);
        } else if (face == 1 && CameraData.faceRetry == 1) {
            ce.putCustomAttribute("Retry", "1");
            ce.putCustomAttribute("Retry 1 model", ProfileUser.Device.PHONE_MODEL);
        } else if (face != 1 && CameraData.faceRetry == 1) {
            ce.putCustomAttribute("Retry", "2");
            ce.putCustomAttribute("Retry 2 model", ProfileUser.Device.PHONE_MODEL);
        }
        Answers.getInstance().logCustom(ce);

        Map<String, String> morelog = new HashMap<String, String>();
        morelog.put("type", "face_detect");
        morelog.put("face_count", "" + face);
        // The MNP flow ("5") logs the MNP MSISDN, and every other flow logs the CCB input ID
        // number under "msisdn", the same value sent as "id_card".
        if (menu.contentEquals("5")) {
            morelog.put("msisdn", ProfileSIM.MNP.getMsisdn());
        } else {
            morelog.put("msisdn", ProfileSIM.CCB.getInputIdNumber());
        }
        morelog.put("retry", "" + CameraData.faceRetry);
        morelog.put("imie", ProfileUser.Device.IMIE);
        morelog.put("id_card", ProfileSIM.CCB.getInputIdNumber());
        morelog.put("phone_brand", ProfileUser.Device.PHONE_BRAND);
        morelog.put("phone_model", ProfileUser.Device.PHONE_MODEL);
        morelog.put("photo_width", "" + bitmap.getWidth());
        morelog.put("photo_height", "" + bitmap.getHeight());
        Jug.httpLogging(9, "Face detect stat", morelog);
        return face;
    }

    private void alertNoFaceFound() {
        // Keeps a reference to the activity because the dialog listener needs it as the Intent
        // context; inside the anonymous classes, "this" would be the listener.
        final CameraReviewActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_consent_face_not_found_title);
                // Not cancelable, so OK is the only way out. It reopens CameraActivity with the
                // same menu and finishes this screen without resetting faceRetry.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder
                        .setMessage(R.string.alert_consent_face_not_found_message)
                        .setPositiveButton(R.string.alert_consent_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent CameraIntent = new Intent(activity, CameraActivity.class);
                                CameraIntent.putExtra("Menu", menu);
                                startActivity(CameraIntent);
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

    }

    @Override
    protected void onResume() {
        Jug.onResume(this, TAG);
        // onClick disables the pressed button, so both buttons are turned back on whenever this
        // screen returns to the foreground.
        bDiscard.setEnabled(true);
        bContinue.setEnabled(true);
        Jug.setCurrentContext(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The back key goes through Jug's alert instead of the default finish.
        Jug.onBackAlert(this);
    }

    @Override
    public void onSimSlotChange(int SimStatus) {
    }

    @Override
    public void onUsbChange(int Status) {
    }


    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
    }

    /**
     * Dismisses the progress dialog, turns Continue back on so the user can retry, and shows the
     * message as a toast.
     */
    private void OMRError(String result) {
        Jug.dialogDismiss(this, dialog);
        bContinue.setEnabled(true);
        Jug.jToast(result);

    }

    @Override
    public void postExecSim(int returnID, Map<String, String> result) {
    }

    @Override
    public void onClick(View v) {
        // Either button starts a fresh capture cycle, so the next bad capture will show the alert
        // again.
        CameraData.faceRetry = 0;
        switch (v.getId()) {

            case R.id.bDiscard:
                // The stored capture is cleared first, so the reopened camera starts without the
                // rejected photo.
                CameraData.clearData();
                bDiscard.setEnabled(false);
                final CameraReviewActivity activity = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent CameraIntent = new Intent(activity, CameraActivity.class);
                        CameraIntent.putExtra("Menu", menu);
                        startActivity(CameraIntent);
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                        finish();
                    }
                });
                break;
            case R.id.bContinue:
                bContinue.setEnabled(false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Encodes the bitmap as JPEG at quality 70 into memory and stores it against the
                // CCB MSISDN. It must run before recycle(), which frees the bitmap's pixels, so
                // mPhoto cannot be drawn or compressed after that.
                mPhoto.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] byteArray = stream.toByteArray();
                ProfileCustomer.setPhotoIdCard(byteArray, ProfileSIM.CCB.getMSISDN());
                mPhoto.recycle();
                CameraData.clearData();
                Intent myIntent;
                // The MNP flow goes to the USB screen when SmartCardInterface reports a ready
                // reader, otherwise to the barcode screen, and it clears MNPPackage first. The
                // outgoing extra key is lowercase "menu", unlike the "Menu" key this screen reads.
                if (menu.contentEquals("5")) {
                    if (!SmartCardInterface.mSmartCardReady) {
                        myIntent = new Intent(this, MNPSaveBarcodeActivity.class);
                    } else {
                        myIntent = new Intent(this, MNPSaveUSBActivity.class);
                    }
                    MNPPackage.getInstance().clear();
                    myIntent.putExtra("menu", this.menu);
                    startActivity(myIntent);
                    finish();
                    this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else if (menu.contentEquals("8")) {
                    // Copies the photo bytes just stored in ProfileCustomer into the swap profile
                    // with blank name fields, then opens the discount name screen without a menu
                    // extra.
                    ProfileSIM.Swap.setIdcard(ProfileSIM.Swap.idCard, "", "", ProfileCustomer.getByteArrayPhotoIdCard());
                    myIntent = new Intent(this, DiscountCustomerNameActivity.class);
                    startActivity(myIntent);
                    finish();
                    this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else {
                    // Every other menu code goes to JunctionActivity, carrying the menu code
                    // along.
                    myIntent = new Intent(this, JunctionActivity.class);
                    myIntent.putExtra("menu", this.menu);
                    startActivity(myIntent);
                    finish();
                    this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Jug.Log(TAG, "onActivityResult 0 requestCode:" + requestCode);
        // Only request code 1 is handled. For that code, data and its "result" extra are read
        // before resultCode is checked, so both must be present even on cancel.
        if (requestCode == 1) {

            String result = data.getStringExtra("result");
            Jug.Log(TAG, "onActivityResult 1 requestCode:" + requestCode + " result:" + result);
            if (resultCode == RESULT_OK) {
                // On "PortingSuccess" the result and phonebook are passed back to the caller and
                // this screen closes. "TokenExpired" likewise passes its result up and closes.
                if (result.contentEquals("PortingSuccess")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "PortingSuccess");
                    returnIntent.putExtra("phonebook", data.getStringExtra("phonebook"));
                    Jug.Log(TAG, "onActivityResult 2 result:" + result + " phonebook:" + data.getStringExtra("phonebook"));
                    setResult(RESULT_OK, returnIntent);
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
            if (resultCode == RESULT_CANCELED) {
                // A "UsbRemove" cancel is sent to onUsbChange with the remove constant, and that
                // method has no body in this class.
                if (result.contentEquals("UsbRemove")) {
                    onUsbChange(Constants.USB_PLUG_REMOVE);
                }

            }
        }


    }
}
