/*
 * Runs an OTA porting flow in three chained requests once the continue button is pressed: a
 * consent upload, a GET that fetches migration values for the subscriber's MSISDN, and a POST that
 * saves those values with the SIM card number. Each request reports back through postExecHttp
 * under the "id" it was sent with (10, 2, 3), and each successful case starts the next request, so
 * the steps always run in that order. A failed step shows its error text and re-enables the
 * button, so a retry starts again from the consent upload. On success it logs the result and shows
 * a dialog that either returns a result to the caller or, for menu "6", opens
 * CameraLoadingActivity.
 */
package com.obvoto.magicporting.activity.portdtn;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SharePoint;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;

import java.util.HashMap;
import java.util.Map;

public class OTAActivity extends Activities implements View.OnClickListener{

    private Jug jug 		= Jug.getInstance(this);
    /**
     * Passed to Jug.onResume and Jug.onPause to name this screen.
     */
    private final String TAG = "OTAActivity";

    TextView tvUsbPlusStatus,tvOTADescription,tvStatusValue;
    Button bPortingContinue;

    /**
     * Copied from the "Menu" extra of the starting intent; the value "6" changes the title, the
     * success message and where the success dialog leads.
     */
    String menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_porting_ota);

        // One font is loaded here and set on every text view and on the button below.
        final Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        // The starting intent must carry a "Menu" extra, because menu is dereferenced on the next
        // lines and again in the success dialog.
        menu = this.getIntent().getStringExtra("Menu");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        if(menu.contentEquals("6")){
            tvAppName.setText(R.string.menu_title_6);
        }
        tvAppName.setTypeface(fontDtacTogether);


        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);
        bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(fontDtacTogether);
        bPortingContinue.setOnClickListener(this);

        tvOTADescription = (TextView) findViewById(R.id.tvOTADescription);
        tvOTADescription.setTypeface(fontDtacTogether);
        tvStatusValue = (TextView) findViewById(R.id.tvStatusValue);
        tvStatusValue.setTypeface(fontDtacTogether);

    }

    @Override
    protected void onResume() {

        Jug.onResume(OTAActivity.this,TAG);
        super.onResume();
    }

    @Override
    protected void onPause() {

        Jug.onPause(OTAActivity.this,TAG);
        super.onPause();
    }

    @Override
    public void onBackPressed(){
        // super is not called, so the back key does not finish the activity here; the press is
        // handed to Jug.onBackAlert instead.
        Jug.onBackAlert(this);
    }

    /**
     * First step of the chain. The "id" of 10 is the case postExecHttp uses for the upload's
     * reply, and the 60000 ms timeouts are the longest of the three steps.
     */
    private void uploadConsent(){
        AnimateUI.setText(OTAActivity.this, tvStatusValue, Jug.getString(R.string.porting_start_activity_upload_consent_data));
        Map<String,String> params = new HashMap<>();
        params.put("id", "10");
        params.put("ConnectionTimeOut", "60000");
        params.put("SocketTimeOut", "60000");
        SharePoint.UploadPhoto(this,params, ProfileSIM.CCB.Subscriber.simcardNumber);
    }

    /**
     * Second step, reached only when the consent upload returns an empty Error. Its reply arrives
     * as case 2 and it waits at most 20000 ms to connect and 20000 ms on the socket.
     */
    private  void StartPorting(){
        AnimateUI.setText(OTAActivity.this, tvStatusValue, Jug.getString(R.string.porting_start_activity_save_porting_data));

        Map<String,String> params = new HashMap<>();
        params.put("id", "2");
        params.put("cmd", "migrateToDTN");
        params.put("request", OMRApi.encodeGetMigrateToDTN(ProfileSIM.CCB.getMSISDN()));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params);
    }
    @Override
    public void postExecHttp(int returnID,Map<String,String> result) {
        switch (returnID){
            case 10:// consent upload finished
                if( result.get("Error").isEmpty()){
                    Answers.getInstance().logCustom(new CustomEvent("Consent")
                            .putCustomAttribute("Success", "Success")
                    );
                    // Success of step one starts step two; nothing else calls StartPorting.
                    StartPorting();
                }else{
                    Answers.getInstance().logCustom(new CustomEvent("Consent")
                            .putCustomAttribute("Success", "Failed")
                            .putCustomAttribute("Failed", "sharepoint")
                    );
                    readSIMFailed(result.get("Error"),true);
                }
                break;
            case 2:// Calling Get value from OMR api
                if( result.get("Error").isEmpty()){
                    // Each value defaults to an empty string, so a key missing from the reply is
                    // sent on as "" rather than null.
                    String customerNumber= "",
                            subscriberNumber= "",
                            billingProductIndicator= "",
                            lastChangeDatetime= "",
                            telephoneType="";

                    if(result.containsKey("customerNumber"))       {customerNumber       = result.get("customerNumber");}
                    if(result.containsKey("subscriberNumber"))     {subscriberNumber     = result.get("subscriberNumber");}
                    if(result.containsKey("billingProductIndicator")){billingProductIndicator= result.get("billingProductIndicator");}
                    // Only the first character of telephoneType is sent on. If the key is present
                    // with an empty value, it is sent on as an empty string.
                    if(result.containsKey("telephoneType") && !result.get("telephoneType").isEmpty()) {telephoneType = result.get("telephoneType").substring(0,1);}
                    if(result.containsKey("lastChangeDatetime"))   {lastChangeDatetime   = result.get("lastChangeDatetime");}

                    Map<String,String> params = new HashMap<>();
                    params.put("id", "3");
                    params.put("cmd", "migrateToDTN");
                    // The saved request joins the fetched values with the SIM card number and a
                    // constant 1. Its reply comes back as case 3 after at most 40000 ms per
                    // timeout.
                    params.put("request", OMRApi.encodeSaveMigrateToDTN(customerNumber,
                            subscriberNumber,
                            billingProductIndicator,
                            telephoneType,
                            lastChangeDatetime,
                            ProfileSIM.CCB.Subscriber.simcardNumber,
                            1));
                    params.put("ConnectionTimeOut", "40000");
                    params.put("SocketTimeOut", "40000");
                    OMRHttps.requestPost(this, params);
                }else{
                    readSIMFailed(result.get("Error"),true);

                }
                break;
            case 3:// Save to DTN result
                    // Only this success path reaches portingSuccess. On failure the error is shown
                    // first and then logged as a port-failed event.
                    if( result.get("Error").isEmpty()){
                        portingSuccess();
                    }else{
                        readSIMFailed(result.get("Error"),true);
                        Answers.getInstance().logContentView(new ContentViewEvent()
                                .putContentName("Port Failed")
                                .putContentType("OTA")
                                .putContentId("port-failed-save-mgrt")
                        );
                    }
                break;
        }
    }

    /**
     * Left empty, so SIM slot changes do not affect this screen.
     */
    @Override
    public void onSimSlotChange(int SimStatus) {

    }

    /**
     * Left empty, so USB changes do not affect this screen.
     */
    @Override
    public void onUsbChange(int Status) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bPortingContinue:
                // The button is disabled before the upload starts, so a second tap cannot start a
                // parallel chain while requests are pending. It stays disabled until readSIMFailed
                // enables it again or the activity finishes.
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                uploadConsent();
                break;
        }
    }


    /**
     * Views are updated through runOnUiThread, so the method works from whichever thread delivers
     * the reply. With retry true it appends the retry hint and re-enables the pink button. With
     * false it shows only the reason and leaves the button disabled. Every call in this class
     * passes true.
     */
    private void readSIMFailed(final String reason, final boolean retry){
        final OTAActivity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {

                if(retry){
                    AnimateUI.setText(activity, tvStatusValue, reason +"\n"+Jug.getString(R.string.porting_start_ota_failed_with_try));
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);// ...set background image
                    bPortingContinue.setEnabled(true);

                }
                else{
                    AnimateUI.setText(activity, tvStatusValue, reason);
                    bPortingContinue.setBackgroundResource(R.drawable.button_disabled);// ...set background image
                    bPortingContinue.setEnabled(false);
                }




            }
        });


    }

    private void portingSuccess(){
        // The log entry of type 9 carries the same SIM card number as both old and new ICCID.
        Map<String,String>  morelog = new HashMap<>();
        morelog.put("type","porting");
        morelog.put("change_by", "3");
        morelog.put("old_iccid", ProfileSIM.CCB.Subscriber.simcardNumber);
        morelog.put("new_iccid", ProfileSIM.CCB.Subscriber.simcardNumber);
        Jug.httpLogging(9, "Porting Success OTA", morelog);
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Port Success")
                .putContentType("OTA")
                .putContentId("port-success-ota")
        );

        // The dialog is built only while the activity is not finishing, because a dialog needs a
        // live window to attach to.
        if(!OTAActivity.this.isFinishing()){
            final OTAActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The OTA success text is the default. Menu "6" swaps it for the change-SIM
                    // message, for example menu "6" shows alert_changesim_success_msg_swap.
                    int r_id = R.string.alert_porting_ota_success_message;

                    if(menu.contentEquals("6")){
                        r_id = R.string.alert_changesim_success_msg_swap;
                    }
                    // The dialog is not cancelable, so its single button is the only way to leave
                    // it, and that button always finishes this activity.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    // set title
                    alertDialogBuilder.setTitle(R.string.alert_porting_ota_success_title);
                    // set dialog message
                    alertDialogBuilder
                            .setMessage(r_id)
                            .setCancelable(false)
                            .setNegativeButton(R.string.alert_porting_ota_success_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, close
                                    // current activity
                                    if(menu.contentEquals("6")){
                                        // For menu "6" it continues to CameraLoadingActivity with
                                        // menu "6.1", the MSISDN and the stored OTP. This screen
                                        // finishes without setting a result.
                                        Intent myIntent = new Intent(activity, CameraLoadingActivity.class);
                                        myIntent.putExtra("nextIntent", "camera");
                                        myIntent.putExtra("Menu", "6.1");
                                        myIntent.putExtra("msisdn", ProfileSIM.CCB.getMSISDN());
                                        myIntent.putExtra("OTPKey", ProfileSIM.OTP);
                                        OTAActivity.this.startActivity(myIntent);
                                        OTAActivity.this.finish();
                                        // The transition is set right after startActivity and
                                        // finish, so it applies to this switch; the new screen
                                        // slides in from the right.
                                        OTAActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    }
                                    else{
                                        // Otherwise the caller receives RESULT_OK with result
                                        // "PortingSuccess" and phonebook "0". The slide animation
                                        // runs in the opposite direction.
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("result", "PortingSuccess");
                                        returnIntent.putExtra("phonebook", "0");
                                        setResult(RESULT_OK, returnIntent);
                                        OTAActivity.this.finish();
                                        OTAActivity.this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                    }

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
     * Left empty; this screen acts only on HTTP replies.
     */
    @Override
    public void postExecSim(int returnID, Map<String, String> result) {

    }


}
