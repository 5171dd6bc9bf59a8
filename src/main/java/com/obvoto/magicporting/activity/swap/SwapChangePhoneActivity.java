/*
 * Runs the phone-swap step: the seller scans the new handset's IMIE barcode, then submits the swap
 * to the server. onCreate disables Continue, starts a 10-second timer and opens the scanner under
 * request code 1 if no IMIE is stored yet. onActivityResult validates the scan into
 * ProfileSIM.Swap.imie, and Continue is enabled once the timer has fired and an IMIE exists.
 * Tapping Continue posts swapRedeem or swapSaveConsent through SmartVASHttps. postExecHttp treats
 * return id 1 as the redeem reply, which chains into consent on success, and return id 2 as the
 * consent reply, which shows the success dialog that closes the screen.
 */
package com.obvoto.magicporting.activity.swap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SwapChangePhoneActivity extends Activities implements View.OnClickListener{

    /**
     * Obtained during field initialisation, before onCreate has run.
     */
    Jug jug = Jug.getInstance(this);
	
	private final String TAG = "SwapChangePhoneActivity";
	private Activity mAct;
	private TextView tvIMIE;
	private Button bContinue, bReRead;
	private ImageView ivMicroSIM;
	private String menu = "";
	/**
	 * Set to true whenever swapSaveConsent is sent, and set back to false only when a redeem reply
	 * carries an error, so a retry after a failed consent goes straight back to swapSaveConsent.
	 */
	private boolean isPassRedeem = false;
	/**
	 * Shown when Continue is tapped and dismissed by postExecHttp once the request chain ends.
	 */
	private ProgressDialog dialog;
	private Runnable enableRunnable;
	private Handler disableHandler;
	/**
	 * Becomes true when the 10-second timer fires; onActivityResult checks it so that an early
	 * scan does not enable Continue, while the timer checks the IMIE, so either order ends with
	 * the button enabled once both conditions hold.
	 */
	private boolean isWaitOver = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_change_phone);

        mAct = this;
        
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        
		menu = getIntent().getStringExtra("Menu");
        tvAppName.setText(R.string.menu_title_6);
        tvAppName.setTypeface(fontDtacTogether);

        TextView tvUsbPlusStatus = (TextView)findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);
        
        ivMicroSIM = (ImageView)findViewById(R.id.ivMicroSIM);

        TextView tvTextDesc = (TextView)findViewById(R.id.tvTextDesc);
        tvTextDesc.setTypeface(fontDtacTogether);

        tvIMIE = (TextView)findViewById(R.id.tvIMIE);
        tvIMIE.setTypeface(fontDtacTogether);

        bReRead = (Button)findViewById(R.id.bReRead);
        bReRead.setTypeface(fontDtacTogether);
        bReRead.setOnClickListener(this);
        
        bContinue = (Button)findViewById(R.id.bContinue);
        bContinue.setTypeface(fontDtacTogether);
        // Continue starts disabled with the grey background, and each path that enables it also
        // switches it to the pink background.
        bContinue.setBackgroundResource(R.drawable.button_disabled);
    	bContinue.setEnabled(false);
        bContinue.setOnClickListener(this);
        
        ImageView ivNewPhone = (ImageView)findViewById(R.id.ivNewPhone);
        // A phoneSelection of 1 shows the 100 image; any other value shows the 400 image.
        if (ProfileSIM.Swap.phoneSelection == 1)
        	ivNewPhone.setImageResource(R.drawable.dtac_phone_100);
        else
        	ivNewPhone.setImageResource(R.drawable.dtac_phone_400);

        // Continue button becomes available after a delay
        disableHandler = new Handler();
        enableRunnable = new Runnable() {
            @Override
            public void run() {
            	// The Handler was created on the UI thread, so this already runs there, and
            	// runOnUiThread then executes the block at once.
            	runOnUiThread(new Runnable() {
                    public void run() {
                        isWaitOver = true;
                        // The timer may fire before any scan has succeeded, so Continue stays
                        // disabled until onActivityResult stores an IMIE.
                        if (!ProfileSIM.Swap.imie.isEmpty()) {
                            bContinue.setBackgroundResource(R.drawable.button_pink);
                            bContinue.setEnabled(true);
                        }
                    }
                });
            }
        };
        // Continue only becomes tappable 10 000 ms after the screen is created, and once an IMIE
        // has been stored.
        disableHandler.postDelayed(enableRunnable, 10000);
        
        // An IMIE kept in the static profile from an earlier scan skips the automatic scan; the
        // re-read button can still start one.
        if (ProfileSIM.Swap.imie.isEmpty()) startBarcodeActivity(true);
    }
    
	/**
	 * When animation is true the scanner is opened through CameraLoadingActivity with a slide
	 * transition; when false, BarcodeActivity opens directly with no transition, which is used for
	 * the immediate retry after an invalid scan. Request code 1 sends the result to
	 * onActivityResult case 1.
	 */
	public void startBarcodeActivity(boolean animation)
	{
		final boolean animationfinal = animation;
		Jug.Log(TAG, "startBarcodeActivity:"+animation);

        final Activity activity = this;
		runOnUiThread(new Runnable() {
            public void run() {

				Intent BarcodeIntent;
				if (animationfinal)
					BarcodeIntent = new Intent(activity, CameraLoadingActivity.class);
				else
					BarcodeIntent = new Intent(activity, BarcodeActivity.class);

				// These extras turn off manual entry and the smartcard option, ask the scanner to
				// alert on back, and supply the scan type and the prompt title.
				BarcodeIntent.putExtra("nextIntent", "barcode");
				BarcodeIntent.putExtra("en_manual", false);
				BarcodeIntent.putExtra("disabled_smartcard", true);
				BarcodeIntent.putExtra("alert_on_back", true);
				BarcodeIntent.putExtra("type", "old");
				BarcodeIntent.putExtra("main_title", Jug.getString(R.string.layout_activity_swap_scan_new_imie));
				BarcodeIntent.putExtra("title", "");
				startActivityForResult(BarcodeIntent, 1);
				if (animationfinal)
					overridePendingTransition (R.anim.pull_in_right, R.anim.push_out_left);
				else
					overridePendingTransition (0, 0);
			}
		});
	}

	@Override
	protected void onPause()
	{
		Jug.onPause(this, TAG);
		// Stopping the SIM animation here and restarting it in onResume makes it replay each time
		// the screen returns, for example after the scanner closes.
		ivMicroSIM.clearAnimation();
        super.onPause();
	}

	@Override
	protected void onResume()
	{
		Jug.onResume(this, TAG);

		Animation animationSIMInsertToPhone = AnimationUtils.loadAnimation (this, R.anim.sim_insert_to_phone);
		ivMicroSIM.startAnimation(animationSIMInsertToPhone);

        super.onResume();
	}

	@Override
	protected void onStop()
	{
		Jug.onStop(this, TAG);
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		//don't allow back button
	}

    @Override
    public void postExecSim(int returnID, Map<String, String> result)
    {
    }

    @Override
    public void onSimSlotChange(int SimStatus)
    {
    }

    @Override
    public void onUsbChange(int Status)
    {
    }

	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {
    	// An empty "Error" value means success; any text in it is shown to the user in the error
    	// dialog.
    	switch(returnID)
    	{
    	case 1:
    		if (result.get("Error").isEmpty()) {
    	    
        		// A successful redeem leads straight into the consent request, and the progress
        		// dialog stays up across both requests.
        		swapSaveConsent();

    		}
    		else {
    			// Cleared so that the next Continue tap retries swapRedeem instead of going
    			// straight to consent.
    			isPassRedeem = false;
    			Jug.dialogDismiss(mAct, dialog);
    			// Re-enables Continue, which onClick disabled, so the user can retry after reading
    			// the error.
    			bContinue.setEnabled(true);
	    		omrFailed(result.get("Error"), false);
    		}
    		break;
    		
    	case 2:
    		Jug.dialogDismiss(mAct, dialog);

    		if (result.get("Error").isEmpty()) {

        		complete();
    		} 
    		else {
    			// Records the failed redeem together with the server's error text.
    			Answers.getInstance().logCustom(new CustomEvent("Swap Redeem")
				.putCustomAttribute("Success", "Failed")
				.putCustomAttribute("Failed", result.get("Error")));
    			bContinue.setEnabled(true);
	    		omrFailed(result.get("Error"), false);
    		}
    		break;
    		
    	default:
    		break;
    	}
	}

	/**
	 * Shows nothing once the activity is finishing, so no dialog is attached to a closing window;
	 * both callers here pass false, so OK only closes the dialog.
	 */
	private void omrFailed(final String text, final boolean finishOnDone) {

		if (!isFinishing()) {
            final Activity activity = this;
			runOnUiThread(new Runnable() {
                public void run()
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                    alertDialogBuilder
                            .setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (finishOnDone)
                                        finish();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bContinue:
        	// Disabled at once so that a second tap cannot send a duplicate request while the
        	// progress dialog appears.
        	bContinue.setEnabled(false);
    	    dialog = ProgressDialog.show(this, "", Jug.getString(R.string.activity_swap_loading), true);

    		// MNP swaps, and swaps whose redeem has already passed, skip swapRedeem and send only
    		// the consent request.
    		if (ProfileSIM.Swap.isMNP() || isPassRedeem) {
	    		
	    		swapSaveConsent();    			

    		}
    		else {

	    		swapRedeem();
	    		
    		}
			break;

		case R.id.bReRead:
			startBarcodeActivity(true);
			break;
		
		default:
			break;
		}	
	}

	private void complete() {

		Answers.getInstance().logCustom(new CustomEvent("Swap Redeem")
		.putCustomAttribute("Success", "Success"));
		
        final Activity activity = this;
		runOnUiThread(new Runnable() {
            public void run()
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_swap_success_title);
                // The dialog cannot be cancelled, and its OK button finishes the activity, which
                // is the normal exit after a successful swap.
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
	}
	
	private synchronized void swapSaveConsent() {
		// Set before the request is sent, so a failing consent reply still leaves the redeem step
		// skipped on the next Continue tap.
		isPassRedeem = true;
		Jug.Log(TAG, "swapSaveConsent:"+ProfileUser.Device.LANGUAGE);
		
    	List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
    	// The id and cmd entries are placed at positions 0 and 1, and every other field is
    	// appended after them.
    	logInfo.add(0, new BasicNameValuePair("id", "2"));
    	logInfo.add(1, new BasicNameValuePair("cmd", "swapSaveConsent"));
		logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
    	logInfo.add(new BasicNameValuePair("select", ""+ProfileSIM.Swap.phoneSelection));
    	// String concatenation turns these values into text; a null reference would be sent as the
    	// text "null".
    	logInfo.add(new BasicNameValuePair("msisdn", ""+ProfileSIM.Swap.msisdn));
		logInfo.add(new BasicNameValuePair("cust_num", ""+ProfileSIM.Swap.customerNumber));
		logInfo.add(new BasicNameValuePair("imie", ProfileSIM.Swap.imie));
		logInfo.add(new BasicNameValuePair("otp", ProfileSIM.OTP));
        logInfo.add(new BasicNameValuePair("telephone_type", ProfileSIM.Swap.telephoneType)); 
        logInfo.add(new BasicNameValuePair("operator_code", ProfileSIM.Swap.operator_code)); 
	    logInfo.add(new BasicNameValuePair("id_card", ProfileSIM.Swap.idCard));
 	    logInfo.add(new BasicNameValuePair("firstname", ProfileSIM.Swap.firstname));
 	    logInfo.add(new BasicNameValuePair("lastname", ProfileSIM.Swap.lastname));
	    logInfo.add(new BasicNameValuePair("new_msisdn", ProfileSIM.Swap.newSimNumber));
	    logInfo.add(new BasicNameValuePair("new_simsn", ProfileSIM.Swap.newSimSerial));
    	// The ID-card photo goes in the same form body as Base64 text.
    	logInfo.add(new BasicNameValuePair("id_card_photo", ProfileSIM.Swap.getBase64IdCardPhoto()));
		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
    	
	    SmartVASHttps.requestPost(this, logInfo);
	}
	
	private synchronized void swapRedeem() {
		Jug.Log(TAG, "redeemTopup:"+ProfileUser.Device.LANGUAGE);
		
    	List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
    	// Id 1 pairs with case 1 in postExecHttp, which moves on to consent when the reply
    	// succeeds.
    	logInfo.add(0, new BasicNameValuePair("id", "1"));
    	logInfo.add(1, new BasicNameValuePair("cmd", "swapRedeem"));
    	logInfo.add(new BasicNameValuePair("msisdn", ""+ProfileSIM.Swap.msisdn));
		logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("telephone_type", ProfileSIM.Swap.telephoneType)); 
		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
    	
	    SmartVASHttps.requestPost(this, logInfo);
	}
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Reads the "result" extra that the scanner activities return; it is compared against
		// "BackPress" and "BarcodeSuccess".
		String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
        switch(requestCode)
        {
        case 1:
        	Jug.Log(TAG, "onActivityResult 1 requestCode:"+requestCode+" result:"+result);
			if (resultCode == RESULT_OK) {
				// Backing out of the scanner passes "BackPress" up to this activity's caller and
				// closes the screen with the reverse slide.
				if (result.contentEquals("BackPress")) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result","BackPress");
					setResult(RESULT_OK,returnIntent);
					finish();
					overridePendingTransition (R.anim.pull_in_left, R.anim.push_out_right);
				}
				if (result.contentEquals("BarcodeSuccess")) {

        			// The scanned value arrives in the "iccid" extra, and here it is treated as
        			// the IMIE.
        			String imie = data.getStringExtra("iccid");
        			String format = data.getStringExtra("format");
        			
			      	Jug.Log(TAG, "onActivityResult 2 requestCode:"+requestCode+" result:"+result+" imie:"+imie+" format:"+format);
			      	
		      		// A valid IMIE is stored in the shared profile and shown on screen. An invalid
		      		// one shows a toast and reopens the scanner without animation, which repeats
		      		// until the scan is valid or the user backs out.
		      		if (Phone.validateImie(imie)){
		      			ProfileSIM.Swap.imie = imie;
		      			tvIMIE.setText("IMIE "+imie);
		      			if (isWaitOver) {
		      				bContinue.setBackgroundResource(R.drawable.button_pink);
		      				bContinue.setEnabled(true);
		      			}
		      		}
		   			else {
		   				Jug.jToast(this, getResources().getString(R.string.barcode_activity_invalid_toast));
		   				startBarcodeActivity(false);
		   			}
				}
			}
        	break;
        }
    }
	
}
