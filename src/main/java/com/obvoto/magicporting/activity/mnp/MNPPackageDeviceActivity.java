/*
 * Lets the user pick one of two phone tiles and one of two package tiles, turns that pair into a
 * package id, name and price, and submits the port-in request. Each tile click updates one of two
 * selection integers, repaints the tiles and re-checks the Continue button. Continue copies the
 * chosen package into ProfileSIM.MNP and calls StartPorting, which shows a spinner and posts a
 * savePortIn command through MNPHttps. The reply is handled in postExecHttp. On success it logs
 * the port and shows a dialog that finishes the activity with a result; on failure it shows the
 * returned error and leaves the screen open for another attempt.
 */
package com.obvoto.magicporting.activity.mnp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.MNPApi;
import com.obvoto.magicporting.api.MNPHttps;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.HashMap;
import java.util.Map;

public class MNPPackageDeviceActivity extends Activities implements View.OnClickListener {
    private final String TAG = "MNPPackageDeviceActivity";
    /**
     * Created in a field initializer, so Jug.getInstance receives this activity before onCreate
     * has run.
     */
    private Jug jug = Jug.getInstance(this);
    Context mContext;
    Typeface fontDtacTogether, fontDtacBold;
    private TextView tvUsbPlusStatus;
    private LinearLayout ll100, ll400; // For Phone selection
    private LinearLayout llVoice, llData; // For Package selection
    private ProgressDialog progressDialog;
    /**
     * 0 means nothing is picked yet; 1 and 2 mean the first or second tile of each pair
     * (ll100/ll400, llVoice/llData). Both must be non-zero for Continue to be enabled and for
     * getPackageId to return an id.
     */
    private int phoneSelection = 0, packageSelection = 0;

    Button bContinue;

    /**
     * Used as an attribute key on the Answers success and failure events, so each event carries an
     * attribute named after this value.
     */
    String portFrom = "";

    /**
     * Sent as change_by in the success log built by portingSuccess.
     */
    String inputTag = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mnp_package_device);



        // These assignments replace the "" and "0" defaults above; getStringExtra returns null
        // when the launching intent did not carry the extra.
        portFrom = getIntent().getStringExtra("portFrom");
        inputTag = getIntent().getStringExtra("inputTag");
        Jug.Log(TAG, "onCreate msisdn" + ProfileSIM.MNP.getMsisdn() + " idNumber:" + ProfileCustomer.idcard+" PortTo:"+ProfileSIM.MNP.toTelpType+" custname:"+ProfileCustomer.getName());

        mContext = this;
        fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        fontDtacBold = Typeface.createFromAsset(getAssets(), "fonts/dtacBold.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);

        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        TextView tvSelectPackage = (TextView) findViewById(R.id.tvSelectPackage);
        tvSelectPackage.setTypeface(fontDtacTogether);
        TextView tvPhoneTitle100 = (TextView) findViewById(R.id.tvPhoneTitle100);
        tvPhoneTitle100.setTypeface(fontDtacTogether);
        TextView tvPhoneTitle400 = (TextView) findViewById(R.id.tvPhoneTitle400);
        tvPhoneTitle400.setTypeface(fontDtacTogether);
        TextView tvVoice = (TextView) findViewById(R.id.tvVoice);
        tvVoice.setTypeface(fontDtacTogether);
        TextView tvData = (TextView) findViewById(R.id.tvData);
        tvData.setTypeface(fontDtacTogether);

        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setOnClickListener(this);
        bContinue.setTypeface(fontDtacTogether);

        ll100 = (LinearLayout) findViewById(R.id.ll100);
        ll400 = (LinearLayout) findViewById(R.id.ll400);

        // Both phone tiles start with the white unselected background, matching phoneSelection 0.
        UnSelectAnim(ll100, 0);
        UnSelectAnim(ll400, 0);
        ll100.setOnClickListener(this);
        ll400.setOnClickListener(this);

        llVoice = (LinearLayout) findViewById(R.id.llVoice);
        llData = (LinearLayout) findViewById(R.id.llData);
        llVoice.setOnClickListener(this);
        llData.setOnClickListener(this);

        // Both selections are still 0 here, so this leaves Continue grey and disabled until one
        // tile of each pair is chosen.
        this.enableContinueButton();
    }

    private void omrFailed(final String text, final boolean retry) {

        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        activity);

                // set title
                alertDialogBuilder.setTitle(R.string.alert_input_error_title);

                // set dialog message
                alertDialogBuilder
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_mnp_package_exit_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("result", "BackPress");
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        });
                if (retry) {
                    alertDialogBuilder.setNegativeButton(R.string.alert_mnp_package_retry_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {

                        }
                    });
                }

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onPause() {
        // In each lifecycle method the Jug hook runs before the superclass call.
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

        // super.onBackPressed is not called, so the back key does not finish the activity here;
        // what happens is left to Jug.onBackAlert.
        Jug.onBackAlert(this);

    }

    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {


        // Case 2 pairs with the id "2" that StartPorting puts in its request parameters; any other
        // return id falls through and is ignored.
        switch (returnID) {

            case 2:   // Save PortIn
                // The spinner created in StartPorting is dismissed on both outcomes, before any
                // dialog is shown.
                progressDialog.dismiss();

                // Success needs both an empty Error string and a status of "0". For example, Error
                // "" with status "1" still goes to the failure branch.
                if (result.get("Error").isEmpty() && result.get("status").contentEquals("0")) {
                    // portingSuccess reads ProfileSIM.MNP fields into its log map straight away,
                    // so it runs before the clearMNP call that follows.
                    portingSuccess();
                    ProfileSIM.MNP.clearMNP();
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("MNP")
                            .putCustomAttribute("SavePortIn", "Failed")
                            .putCustomAttribute(portFrom, "Failed"));


                    // The reply's Error text becomes the dialog message. The selections stay as
                    // they were, so Continue stays enabled and the user can submit again.
                    alertFailed(result.get("Error"));
                }

                break;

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

    /**
     * Highlights a tile by switching it to the bold pink background drawable, posted through
     * runOnUiThread.
     */
    private void SelectAnim(final LinearLayout tr, int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tr.setBackgroundResource(R.drawable.input_box_bg_bold_pink);
            }
        });
    }

    /**
     * Returns a tile to the white background drawable, which is the unselected look.
     */
    private void UnSelectAnim(final LinearLayout tr, int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tr.setBackgroundResource(R.drawable.input_box_bg_white);
            }
        });

    }

    /**
     * Makes the phone tiles act as a radio pair. Example: with phoneSelection 1, a call with 2
     * highlights ll400, clears ll100 and stores 2; a repeated call with 2 changes nothing visible.
     * Values other than 1 and 2 leave both the tiles and the state untouched.
     */
    private void updatePhoneSelection(int newvalue, int duration) {
        Jug.Log(TAG, "Update new:" + newvalue + " current:" + phoneSelection);
        switch (newvalue) {
            case 1:

                if (phoneSelection != 1) {
                    SelectAnim(ll100, duration);
                }
                if (phoneSelection == 2) {
                    UnSelectAnim(ll400, duration);
                }
                phoneSelection = 1;
                break;


            case 2:
                if (phoneSelection != 2) {
                    SelectAnim(ll400, duration);
                }
                if (phoneSelection == 1) {
                    UnSelectAnim(ll100, duration);
                }
                phoneSelection = 2;
                break;
        }
    }


    /**
     * Applies the same radio-pair logic as updatePhoneSelection to llVoice (1) and llData (2),
     * with packageSelection as the state.
     */
    private void updatePackageSelection(int newvalue, int duration) {
        Jug.Log(TAG, "Update new:" + newvalue + " current:" + packageSelection);
        switch (newvalue) {
            case 1:

                if (packageSelection != 1) {
                    SelectAnim(llVoice, duration);
                }
                if (packageSelection == 2) {
                    UnSelectAnim(llData, duration);
                }
                packageSelection = 1;
                break;


            case 2:
                if (packageSelection != 2) {
                    SelectAnim(llData, duration);
                }
                if (packageSelection == 1) {
                    UnSelectAnim(llVoice, duration);
                }
                packageSelection = 2;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bContinue:
                // getPackageId returns an empty setId when either selection is still 0. That case
                // is skipped below, so no request is sent.
                PackageDevice packageDevice = getPackageId();

                Jug.Log(TAG, "Button click packageId:" + packageDevice.setId + " name:" + packageDevice.name + " phoneSelection:" + phoneSelection + " packageSelection:" + packageSelection);

                if (!packageDevice.setId.isEmpty()) {
                    // Stored in the shared ProfileSIM.MNP state, where portingSuccess later reads
                    // them back for its log.
                    ProfileSIM.MNP.packageId = packageDevice.setId;
                    ProfileSIM.MNP.packageName = packageDevice.name;
                    ProfileSIM.MNP.packagePrice = packageDevice.price;
                    StartPorting();
                    //call porting api
                }

                break;
            case R.id.ll100:
                Jug.Log(TAG, "ll 100 click");

                // Each tile click updates its selection first and then re-checks Continue, so the
                // button reflects the new state.
                updatePhoneSelection(1, 250);
                enableContinueButton();
                break;
            case R.id.ll400:
                Jug.Log(TAG, "ll 400 click");

                updatePhoneSelection(2, 250);
                enableContinueButton();
                break;

            case R.id.llVoice:
                Jug.Log(TAG, "ll Voice click");

                updatePackageSelection(1, 250);
                enableContinueButton();
                break;
            case R.id.llData:
                Jug.Log(TAG, "ll Data click");

                updatePackageSelection(2, 250);
                enableContinueButton();
                break;
        }
    }

    /**
     * Continue is enabled only when one tile of each pair is chosen. The drawable is switched
     * together with the enabled flag so the look always matches the state.
     */
    private void enableContinueButton() {
        if (phoneSelection == 0 || packageSelection == 0) {

            bContinue.setBackgroundResource(R.drawable.button_disabled);
            bContinue.setEnabled(false);
        } else {
            bContinue.setBackgroundResource(R.drawable.button_pink);
            bContinue.setEnabled(true);
        }
    }

    /**
     * Plain holder for the result of getPackageId; a setId of "" marks that no valid pair was
     * chosen.
     */
    class PackageDevice {
        public String setId;
        public String name;
        public String price;
    }

    /**
     * Maps the two selections to a package. The id and the name suffix depend only on
     * packageSelection, and the title string depends only on phoneSelection; price is "0" in every
     * matched branch. Example: phoneSelection 2 with packageSelection 1 gives setId "1781" and the
     * phone-400 title followed by " + Anynet150min".
     */
    private PackageDevice getPackageId() {
        PackageDevice pkgDevice = new PackageDevice();
        pkgDevice.setId = "";
        if (phoneSelection == 1 && packageSelection == 1) {
            pkgDevice.setId = "1781";
            pkgDevice.name = Jug.getString(R.string.activity_swap_select_phone_100_title) + " + Anynet150min";
            pkgDevice.price = "0";
        } else if (phoneSelection == 1 && packageSelection == 2) {
            pkgDevice.setId = "941";
            pkgDevice.name = Jug.getString(R.string.activity_swap_select_phone_100_title) + " + free social";
            pkgDevice.price = "0";
        } else if (phoneSelection == 2 && packageSelection == 1) {
            pkgDevice.setId = "1781";
            pkgDevice.name = Jug.getString(R.string.activity_swap_select_phone_400_title) + " + Anynet150min";
            pkgDevice.price = "0";
        } else if (phoneSelection == 2 && packageSelection == 2) {
            pkgDevice.setId = "941";
            pkgDevice.name = Jug.getString(R.string.activity_swap_select_phone_400_title) + " + free social";
            pkgDevice.price = "0";
        } else {
            bContinue.setBackgroundResource(R.drawable.button_disabled);
            bContinue.setEnabled(false);
        }

        return pkgDevice;
    }


    /**
     * Shows the error text in a non-cancelable dialog whose only button just closes it, so the
     * user stays on this screen.
     */
    private void alertFailed(final String text) {  //When Failed
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        activity);

                // set title
                alertDialogBuilder.setTitle(R.string.alert_input_error_title);

                // set dialog message
                alertDialogBuilder
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, close
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });

    }

    /**
     * Shows a modal spinner, then posts the savePortIn command with the request encoded by MNPApi.
     * The reply is handled in case 2 of postExecHttp, which also dismisses the spinner.
     */
    private void StartPorting() {
        progressDialog = ProgressDialog.show(this, null, Jug.getString(R.string.status_mnp_save_save_sim_data));


        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "2");
        params.put("cmd", "savePortIn");
        params.put("request", MNPApi.encodeSavePortIn(this, true));
        // Both timeouts travel as strings in the same map as the command parameters.
        params.put("ConnectionTimeOut", "300000");
        params.put("SocketTimeOut", "300000");
        MNPHttps.requestPost(this, params);
    }

    /**
     * Reports a completed port. It builds a map of customer and SIM details and sends it through
     * Jug.httpLogging with id 9, then records a success event with Answers and shows a dialog
     * whose button returns control to the caller.
     */
    private void portingSuccess() {

        Map<String, String> morelog = new HashMap<>();
        morelog.put("type", "mnp");
        morelog.put("change_by", inputTag);
        morelog.put("msisdn", ProfileSIM.MNP.getMsisdn());
        morelog.put("operator", ProfileSIM.MNP.donorOperName);
        morelog.put("idcard", ProfileCustomer.idcard);
        morelog.put("package", ProfileSIM.MNP.packageId);
        morelog.put("package_name", ProfileSIM.MNP.packageName);
        morelog.put("package_price", ProfileSIM.MNP.packagePrice);
        morelog.put("new_iccid", ProfileSIM.MNP.newSIMSerial);
        morelog.put("to_telptype", ProfileSIM.MNP.toTelpType);
        morelog.put("raw_name_th", ProfileCustomer.raw_name_th);
        morelog.put("raw_name_en", ProfileCustomer.raw_name_en);
        morelog.put("birthdate", ProfileCustomer.getBirthDate());
        morelog.put("gender", ProfileCustomer.getGender());
        morelog.put("raw_address", ProfileCustomer.raw_address);
        morelog.put("card_issue", ProfileCustomer.getCardIssueDate());
        morelog.put("card_expire", ProfileCustomer.getCardExpireDate());
        morelog.put("otp", ProfileSIM.MNP.OTP);
        morelog.put("pincode", ProfileSIM.MNP.getPinCode());
        morelog.put("photo_id", ProfileCustomer.photo_id);
        // The photo entry is added only when a photo exists, so getBase64Photo is called here only
        // in that case.
        if (ProfileCustomer.photo != null) {
            morelog.put("photo", ProfileCustomer.getBase64Photo());
        }

        Jug.httpLogging(9, "Porting MNP Success", morelog);
        Answers.getInstance().logCustom(new CustomEvent("MNP")
                .putCustomAttribute("SavePortIn", "Success")
                .putCustomAttribute(portFrom, "Success"));
        final Activity activity = this;

        // The dialog is non-cancelable and has a single button, so that button is the only way to
        // leave the screen after a success.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        activity);

                // set title
                alertDialogBuilder.setTitle(R.string.alert_porting_mnp_success_title);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.alert_porting_mnp_success_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_porting_mnp_success_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                // The caller receives RESULT_OK with result "PortingSuccess" and
                                // phonebook "0".
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("result", "PortingSuccess");
                                returnIntent.putExtra("phonebook", "0");
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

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
