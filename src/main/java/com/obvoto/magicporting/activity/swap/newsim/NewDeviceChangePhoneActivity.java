/*
 * Collects the IMIE of a new phone by barcode scan during a SIM swap and then sends a redeem
 * consent request for it. On creation it disables Continue, schedules a 10-second delayed enable,
 * and opens the scanner if ProfileSIM.Swap.imie is empty. Scan results come back through
 * onActivityResult, which validates the code and stores it in that shared static profile. Continue
 * is enabled only once both the wait has elapsed and an IMIE is stored, whichever happens last.
 * Pressing it sends newDeviceRedeemConsent, and postExecHttp then shows either a success dialog
 * that closes the screen or an error dialog that leaves it open for another try.
 */
package com.obvoto.magicporting.activity.swap.newsim;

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

public class NewDeviceChangePhoneActivity extends Activities implements View.OnClickListener {
	
	/**
	 * Shared helper used here for logging, toasts and lifecycle hooks.
	 */
	Jug jug = Jug.getInstance(this);	
	private final String TAG = "NewDeviceChangePhoneActivity";
	
	private Button bReRead, bContinue;
	private TextView tvIMIE;
	private ImageView ivMicroSIM;
	private String menu = "";
	private boolean isPassRedeem = false;
	private ProgressDialog dialog;
	private Activity mAct;
	private Handler disableHandler;
	private Runnable enableRunnable;
	/**
	 * Set true only by enableRunnable; onActivityResult checks it so that a scan finishing before
	 * the 10 seconds are up does not enable Continue early.
	 */
	private boolean isWaitOver = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	    setContentView(R.layout.activity_swap_change_phone);
	    
	    mAct =  this;
	    
	    Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(),"fonts/dtacTogether.ttf");
	    
	    TextView tvAppName = (TextView)findViewById(R.id.tvAppName);
	    	    
	    // Menu from Intent
	    menu = getIntent().getStringExtra("Menu");
	    
	    // Header
	    tvAppName.setText(R.string.menu_title_9);
	    tvAppName.setTypeface(fontDtacTogether);
	    
	    // Status
	    TextView tvUsbPlusStatus = (TextView)findViewById(R.id.tvUsbPlusStatus);
	    tvUsbPlusStatus.setTypeface(fontDtacTogether);
	    
	    // Micro SIM Image	    
	   	ivMicroSIM = (ImageView)findViewById(R.id.ivMicroSIM);
	   	
	   	// Text Description	   
	   	TextView tvTextDesc = (TextView)findViewById(R.id.tvTextDesc);
	   	tvTextDesc.setTypeface(fontDtacTogether);
	    
	    // IMIE
	    tvIMIE = (TextView)findViewById(R.id.tvIMIE);
	    tvIMIE.setTypeface(fontDtacTogether);
	       
	    // Button Read Barcode
	    bReRead = (Button)findViewById(R.id.bReRead);
	    bReRead.setTypeface(fontDtacTogether);
	    bReRead.setOnClickListener(this);
	    
	    // Button Continue
	    bContinue = (Button)findViewById(R.id.bContinue);
	    bContinue.setTypeface(fontDtacTogether);
	    // Continue starts greyed and disabled; only enableRunnable and a valid scan in
	    // onActivityResult switch it to the pink drawable.
	    bContinue.setBackgroundResource(R.drawable.button_disabled);
		bContinue.setEnabled(false);
	    bContinue.setOnClickListener(this);
	    
	    // Phone Image
	    ImageView ivNewPhone = (ImageView)findViewById(R.id.ivNewPhone);
	    ivNewPhone.setImageResource(R.drawable.dtac_phone_400);
	    
	    /**
	     * Disable Continue button for 10 seconds
	     */
	    disableHandler = new Handler();
		enableRunnable = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isWaitOver = true;
						// With no IMIE yet, the button stays off, and the later valid scan enables
						// it because isWaitOver is now true. Example: a scan at 4 s stores the
						// IMIE but leaves Continue off, then this runnable enables it at 10 s.
						if (!ProfileSIM.Swap.imie.isEmpty()) {
							bContinue.setBackgroundResource(R.drawable.button_pink);
							bContinue.setEnabled(true);
						}
					}
				});				
			}
		};
	    // Continue stays disabled for 10000 ms (10 s) after the screen is created, and then turns
	    // on once an IMIE has been stored. The handler belongs to the main thread, so
	    // the runnable runs there.
	    disableHandler.postDelayed(enableRunnable, 10000);
	    
	    // Check IMIE Status
	    if(ProfileSIM.Swap.imie.isEmpty()) {
	    	// Because ProfileSIM.Swap is static, an IMIE already stored there skips this automatic
	    	// scan, and the user can still rescan with bReRead.
	    	startBarcodeActivity(true);
	    }
	}

	/**
	 * With animation true the scan goes through CameraLoadingActivity with a slide transition;
	 * with false it opens BarcodeActivity directly with no transition, which is used for the retry
	 * after an invalid code. Request code 1 is the case handled in onActivityResult.
	 */
	public void startBarcodeActivity(final boolean animation) {
		jug.Log(TAG, "startBarcodeActivity:"+animation);
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent BarcodeIntent;
		    	// Animation or Not
		    	if (animation) {
		    		BarcodeIntent = new Intent(activity, CameraLoadingActivity.class);
		    	} else {
		    		BarcodeIntent = new Intent(activity, BarcodeActivity.class);
		    	}
		    	
		    	// Setting Intent
		    	BarcodeIntent.putExtra("nextIntent", "barcode");
		    	BarcodeIntent.putExtra("en_manual", false);
		    	BarcodeIntent.putExtra("disabled_smartcard", true);
		    	BarcodeIntent.putExtra("alert_on_back", true);
		    	BarcodeIntent.putExtra("type", "old");
		    	BarcodeIntent.putExtra("main_title", Jug.getString(R.string.layout_activity_swap_scan_new_imie));	    	
				BarcodeIntent.putExtra("title", "");
				startActivityForResult(BarcodeIntent, 1);
				
				// Animation or Not
				if (animation) {
					overridePendingTransition (R.anim.pull_in_right, R.anim.push_out_left);
				} else {
					overridePendingTransition (0, 0);
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		Jug.onPause(this, TAG);
		// The SIM animation is cleared here and restarted in onResume, so it replays each time the
		// screen returns, for example after the scanner closes.
		ivMicroSIM.clearAnimation();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Jug.onResume(this, TAG);
		// Load animation
		Animation animationSIMInsertToPhone = AnimationUtils.loadAnimation(this, R.anim.sim_insert_to_phone);
		ivMicroSIM.startAnimation(animationSIMInsertToPhone);
		super.onResume();
	}

	@Override
	protected void onStop() {
		Jug.onStop(this, TAG);
		super.onStop();
	}
	
	/**
	 * Back is swallowed; the screen closes only through the scanner's BackPress result or the OK
	 * button of the success dialog.
	 */
	@Override
	public void onBackPressed() { 
	}

	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {
		switch (returnID) {
		case 1: // Redeem New Device
			Jug.dialogDismiss(mAct, dialog);
			// The reply map is read for an "Error" key, and an empty value counts as success.
			if (result.get("Error").isEmpty()) {
				complete();
			} else {
				Answers.getInstance().logCustom(new CustomEvent("Swap Redeem")
				.putCustomAttribute("Success", "Failed")
				.putCustomAttribute("Failed", result.get("Error")));
				// Re-enabled so the user can retry after the error; onClick disabled it before
				// sending.
				bContinue.setEnabled(true);
				omrFailed(result.get("Error"), false);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a non-cancelable alert with the given text, and finishOnDone decides whether OK also
	 * closes the activity. Nothing is shown while the activity is finishing, so no dialog is built
	 * on a closing window.
	 */
	private void omrFailed(final String text,final boolean finishOnDone) {
		if (!isFinishing()) {
			final Activity activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setTitle(R.string.alert_input_error_title);
					alertDialogBuilder.setMessage(text)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (finishOnDone) {
								finish();
							}
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
		}
	}

	/**
	 * These callbacks are required by Activities but have no work on this screen.
	 */
	@Override public void postExecSim(int returnID, Map<String, String> result) { }
	@Override public void onSimSlotChange(int SimStatus) { }
	@Override public void onUsbChange(int Status) { }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Scan Barcode
		case R.id.bReRead:
			startBarcodeActivity(true);
			break;
		// Button Continue
		case R.id.bContinue:
			// Continue is disabled before the request so repeated taps cannot send it twice; only
			// the failure branch of postExecHttp turns it back on.
			bContinue.setEnabled(false);
			dialog = ProgressDialog.show(NewDeviceChangePhoneActivity.this, "", Jug.getString(R.string.activity_swap_loading), true);
			newDeviceRedeemConsent();
			break;
		}
	}
	
	/**
	 * Logs the successful redeem and shows a non-cancelable dialog whose OK button finishes the
	 * activity without setting a result.
	 */
	private void complete() {
		Answers.getInstance().logCustom(new CustomEvent("Swap Redeem")
				.putCustomAttribute("Success", "Success"));
		final Activity activity = this;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(R.string.alert_swap_newsim_success_title);
				alertDialogBuilder.setCancelable(false)
				.setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
						
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
        });
	}
    
    
    /**
	 * Sends the redeem consent request for the new device.
	 */
	private synchronized void newDeviceRedeemConsent() {
		jug.Log(TAG, "newDeviceRedeemConsent:" + ProfileUser.Device.LANGUAGE);
		// The id value "1" is the return id that postExecHttp switches on, and cmd names the
		// server command; add(0, ...) and add(1, ...) keep both at the front of the list.
		List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
		logInfo.add(0, new BasicNameValuePair("id", "1"));
		logInfo.add(1, new BasicNameValuePair("cmd", "newDeviceRedeemConsent"));
		logInfo.add(new BasicNameValuePair("msisdn", ProfileSIM.Swap.msisdn+""));
		logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
		logInfo.add(new BasicNameValuePair("telephone_type", ProfileSIM.Swap.telephoneType));
		logInfo.add(new BasicNameValuePair("otp", ProfileSIM.Swap.otp));
		logInfo.add(new BasicNameValuePair("cust_num", ProfileSIM.Swap.customerNumber+""));
		logInfo.add(new BasicNameValuePair("id_card", ProfileSIM.Swap.idCard));
		// The ID card photo is sent as Base64 text produced by ProfileSIM.Swap.
		logInfo.add(new BasicNameValuePair("id_card_photo", ProfileSIM.Swap.getBase64IdCardPhoto()));
		logInfo.add(new BasicNameValuePair("firstname", ProfileSIM.Swap.firstname));
		logInfo.add(new BasicNameValuePair("lastname", ProfileSIM.Swap.lastname));
		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
		logInfo.add(new BasicNameValuePair("imie", ProfileSIM.Swap.imie));
		// The reply is handled in postExecHttp under return id 1, which also dismisses the
		// progress dialog opened in onClick.
		SmartVASHttps.requestPost(this, logInfo);
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Get result
		final String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
		
		switch (requestCode) {
		case 1:
			jug.Log(TAG, "onActivityResult 1 requestCode:"+requestCode+" result:"+result);
			// Results other than RESULT_OK are ignored, leaving the screen and its button state
			// unchanged.
			if(resultCode == Activity.RESULT_OK){
				
				// Button Back
            	if (result.contentEquals("BackPress")) {
            		// Passes BackPress up to the caller as an OK result and closes with the
            		// reverse slide, so backing out of the scanner leaves this screen as well.
            		Intent returnIntent = new Intent();
            		returnIntent.putExtra("result",result);
					setResult(Activity.RESULT_OK,returnIntent);
					finish();
					overridePendingTransition (R.anim.pull_in_left, R.anim.push_out_right);
            	}
            	
            	// Success Barcode Reader
            	if (result.contentEquals("BarcodeSuccess")) {
            		// The scanned code arrives under the "iccid" extra even though it is stored
            		// here as the IMIE.
            		String imie = data.getStringExtra("iccid");
            		String format = data.getStringExtra("format");
            		jug.Log(TAG, "onActivityResult 2 requestCode:"+requestCode+" result:"+result+" imie:"+imie+" format:"+format);
            		// Validate IMIE
            		if(!Phone.validateImie(imie)) {
            			// An invalid code shows a toast and reopens the scanner without animation,
            			// so the loop repeats until a valid code is read or the user backs out.
            			jug.jToast(this, getResources().getString(R.string.barcode_activity_invalid_toast));
            			// Error IMIE
            			startBarcodeActivity(false);
            		} else {
            			// Stored in the static profile so that enableRunnable, the redeem request
            			// and later visits to this screen see it.
            			ProfileSIM.Swap.imie = imie;
            			tvIMIE.setText("IMIE "+imie);
            			if (isWaitOver) {
            				bContinue.setBackgroundResource(R.drawable.button_pink);
            				bContinue.setEnabled(true);
            			}
            		}
            	}
            	
            	
			}
		}//end switch
	}

}
