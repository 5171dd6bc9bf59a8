/*
 * Runs the USB-reader step of a SIM change. It waits for the old card to come out and a new one to
 * go in, reads the new card's serial and checks it with the server. If the card is flagged as a
 * dummy, it writes the old IMSI onto it, then saves the change and shows a success dialog. Control
 * passes through numbered callbacks: reader and writer threads report to postExecSim by returnID 1
 * or 2, and server requests report to postExecHttp by the "id" put in their params (readNewCard 1,
 * readSubrP 2, saveChngCardP 3, consentDTN 4). Card and subscriber data are shared through the
 * static ProfileSIM.ChangeSIM fields. The continue button's tag decides whether a click opens
 * barcode entry or starts the save chain.
 */
package com.obvoto.magicporting.activity.changesim;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.portdtn.PortingBarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.manager.PortingCheckData;
import com.obvoto.magicporting.usb.SimGetICCIDThread;
import com.obvoto.magicporting.usb.SimWriteImsiThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the slot, USB, thread and HTTP callbacks for one SIM change and routes each result to
 * the next step of the chain.
 */
public class ChangeSIMSaveUSBActivity extends Activities implements View.OnClickListener {
	private Jug jug = Jug.getInstance(this);
	private final String TAG = "ChangeSIMSaveUSBActivity";
	private String menu;
	private String companyCode;
	private CustomView cv;
	private Button bPortingContinue,bReRead;
    private LinearLayout llSIMSummary;
    private TextView tvUsbPlusStatus,tvICCIDValue,tvStatusValue,tvIMSIGroupValue,tvMSISDNValue,tvOldICCIDValue;
	/**
	 * Used as the animation start offset; -1 means no fade animations, which suppresses them
	 * during onCreate and while onResume syncs the screen. It is set to 0 afterwards so later slot
	 * changes animate.
	 */
	private int startOffset;
	/**
	 * True while a reader or IMSI-writer thread is running. onBackPressed then only shows a toast.
	 * It is cleared by every postExecSim callback, by onUsbChange and by a SIM removal.
	 */
	private boolean disableBack = false;
	/**
	 * Kept so that each new insert interrupts the previous serial-reading thread before starting
	 * another.
	 */
	private SimGetICCIDThread iccidTh = null;
	private SimWriteImsiThread writeImsith = null;
	/**
	 * Defaults to "N" and is set only by the consentDTN response; in ChangeSuccess, "Y" selects
	 * the swap message.
	 */
	private String portoutStatus = "N";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_sim_save);
		startOffset = -1;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent intent = getIntent();
		// Both extras are later compared with contentEquals without a null check, so menu must
		// always be supplied; companyCode is read only when menu is "6" and is forwarded to the
		// barcode screens.
		menu =intent.getStringExtra("menu");
		companyCode =intent.getStringExtra("companyCode");

		//set Font
		final Typeface fontLight = Typeface.createFromAsset(getAssets(),"fonts/dtacTogether.ttf");
		TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
		// A menu value of "6" picks the alternate title; every other value gets the default title.
		if(menu.contentEquals("6")){ 
			tvAppName.setText(R.string.menu_title_6);
		} else {
			tvAppName.setText(R.string.menu_title_4);
		}
		tvAppName.setTypeface(fontLight);

		TextView tvICCIDTitle = (TextView) findViewById(R.id.tvICCIDTitle);
		tvICCIDTitle.setTypeface(fontLight);
		
		TextView tvMSISDNTitle = (TextView) findViewById(R.id.tvMSISDNTitle);
		tvMSISDNTitle.setTypeface(fontLight);
		
		TextView tvOldICCIDTitle = (TextView) findViewById(R.id.tvOldICCIDTitle);
		tvOldICCIDTitle.setTypeface(fontLight);
		
		TextView tvIMSIGroupTitle = (TextView) findViewById(R.id.tvIMSIGroupTitle);
		tvIMSIGroupTitle.setTypeface(fontLight);
		
		tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
		tvUsbPlusStatus.setTypeface(fontLight);
		tvUsbPlusStatus.setText(R.string.porting_start_activity_remove_old_sim_title);
		
		tvStatusValue = (TextView) findViewById(R.id.tvStatusValue);
		tvStatusValue.setTypeface(fontLight);
		tvStatusValue.setText(R.string.porting_start_activity_waiting_new_sim_status);

		tvOldICCIDValue = (TextView) findViewById(R.id.tvOldICCIDValue);
		tvOldICCIDValue.setTypeface(fontLight);	
		// Old serial, subscriber number and IMSI prefix come from the static ProfileSIM.ChangeSIM
		// state; the new ICCID stays blank until a card is read.
		tvOldICCIDValue.setText(ProfileSIM.ChangeSIM.old.simcardNumber);
		
		tvMSISDNValue = (TextView) findViewById(R.id.tvMSISDNValue);
		tvMSISDNValue.setTypeface(fontLight);
		tvMSISDNValue.setText(ProfileSIM.ChangeSIM.subscriberNumber);
		
		tvIMSIGroupValue = (TextView) findViewById(R.id.tvIMSIGroupValue);
		tvIMSIGroupValue.setTypeface(fontLight);
		tvIMSIGroupValue.setText(ProfileSIM.ChangeSIM.old.getIMSIPrefix());
		
		tvICCIDValue = (TextView) findViewById(R.id.tvICCIDValue);
		tvICCIDValue.setTypeface(fontLight);
		tvICCIDValue.setText("");
		
		
		cv = new CustomView();
		llSIMSummary = (LinearLayout) findViewById(R.id.llSIMSummary);
		// Summary stays hidden and the removal animation plays until onResume or a slot callback
		// reports an inserted card.
		llSIMSummary.setVisibility(View.INVISIBLE);
		cv.CreateSimStatusView(this,R.id.tvUsbPlusStatus,(RelativeLayout) findViewById(R.id.rlPhonebook),Constants.SIM_ANIM_REMOVE,startOffset);
		
		bReRead = (Button) findViewById(R.id.bReRead);
		bReRead.setTypeface(fontLight);
		bReRead.setOnClickListener(this);
		bReRead.setText(R.string.barcode_manual_input_serial_button);

		bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
		bPortingContinue.setTypeface(fontLight);
		bPortingContinue.setOnClickListener(this);
		// Continue starts disabled; onResume then enables it either for barcode entry (no card) or
		// after the server accepts a read card.
		bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
		bPortingContinue.setEnabled(false);
		bPortingContinue.setText(R.string.layout_save_new_save_button);
		
				
		Jug.Log(TAG, "onCreate");
	}
	
	@Override
	protected void onPause() {
		Jug.onPause(this, TAG);
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Syncs the screen with the current slot state on every resume, so a card already present
		// triggers a serial read right away.
		startOffset = -1;
		Jug.setCurrentContext(this);
		Jug.onResume(this, TAG);
		if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE){
			removeSIMCard();
		}else {
			insertSIMCard();
		}
		// When the smart card reader is not ready, this is handled exactly like a USB unplug.
		if(!SmartCardInterface.mSmartCardReady) onUsbChange(Constants.USB_PLUG_REMOVE);
		startOffset = 0;
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// While a card operation runs, back only warns; otherwise it goes through the shared back
		// confirmation.
		if(disableBack){
			Jug.jToast(this,getResources().getString(R.string.sim_card_reading));
		} else {
			Jug.onBackAlert(this);
		}
	}
	
	/**
	 * Switches to the reading state and tags continue as START_PORTING, so that once the server
	 * accepts the card a click runs StartPorting. The serial read result arrives in postExecSim
	 * with returnID 1.
	 */
	private void insertSIMCard(){
		runOnUiThread(new Runnable() {
			   public void run() {
				   tvUsbPlusStatus.setText(R.string.porting_start_activity_sim_card_insert_title);
				   tvStatusValue.setText(R.string.porting_start_activity_reading_sim_status);
				   cv.RemoveSimStatusView(0);
				   bPortingContinue.setText(R.string.layout_save_new_save_button); 
				   bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
				   bPortingContinue.setEnabled(false);
				   bPortingContinue.setTag(Constants.START_PORTING);
				   bReRead.setVisibility(View.GONE);
				   		llSIMSummary.setVisibility(View.VISIBLE);
			    	    // Fades the summary in only after onResume has finished, because
			    	    // startOffset is -1 until then.
			    	    if(startOffset!= -1 ) llSIMSummary.startAnimation(CustomView.createFadeInAnim(200,startOffset));
			   } 
		});
		// read the serial of the inserted SIM
		if (iccidTh != null)iccidTh.interrupt();
		iccidTh = new SimGetICCIDThread(this,1);
		iccidTh.start();	
		disableBack = true;
	}
	
	/**
	 * Reverts to the waiting state and tags continue as GO_TO_BARCODE with the button enabled, so
	 * the serial can be taken by barcode instead; bReRead offers manual entry.
	 */
	private void removeSIMCard(){
		final Activity activity = this;
		   runOnUiThread(new Runnable() {
		      public void run() {	
		    	  				// Fades the summary out only if it was showing, so repeated
		    	  				// removals do nothing visible.
		    	  				if (llSIMSummary.getVisibility() == View.VISIBLE) {
									if(startOffset!= -1 ) llSIMSummary.startAnimation(CustomView.createFadeOutAnim(200,startOffset));
									llSIMSummary.setVisibility(View.INVISIBLE);
								}
								cv.CreateSimStatusView(activity,R.id.tvUsbPlusStatus,(RelativeLayout) findViewById(R.id.rlPhonebook),Constants.SIM_ANIM_INSERT,startOffset);
					    	    tvUsbPlusStatus.setText(Jug.getString(R.string.porting_start_activity_insert_new_sim_title)+"\n(IMSI "+ ProfileSIM.ChangeSIM.old.getIMSIPrefix() +")" );
							    tvStatusValue.setText(R.string.porting_start_activity_waiting_new_sim_status);
								tvICCIDValue.setText("");
								bPortingContinue.setText(R.string.view_barcode_button_read_barcode); 
								bPortingContinue.setTag(Constants.GO_TO_BARCODE);
								bPortingContinue.setBackgroundResource(R.drawable.button_pink);
								bPortingContinue.setEnabled(true);
								bReRead.setVisibility(View.VISIBLE);
		      }
		   });
	}
	

	@Override
	public void onSimSlotChange(int SimStatus) {
		// Uses the static SmartCardInterface.SimStatus rather than the parameter; any status other
		// than insert or remove is ignored.
		if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT){
			insertSIMCard();
		} else if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE){
			removeSIMCard();
			disableBack = false;
		}
	}
	
	
	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {
		switch (returnID) {
		case 1:	 // readNewCard

			if(result.get("Error").isEmpty()) {
				// New card data is stored, and continue, already tagged START_PORTING, is enabled;
				// on failure retry is false, so the button stays disabled until the card is
				// removed and reinserted.
				PortingCheckData.setNewCardChangeSIM(result);
				final Activity activity = this;
				runOnUiThread(new Runnable() {
					   public void run() { 
							AnimateUI.setText(activity,tvStatusValue,Jug.getString(R.string.changesim_save_sim_ready));
							bPortingContinue.setBackgroundResource(R.drawable.button_pink);
							bPortingContinue.setEnabled(true);
					   }
				});
			} else {
				readSIMFailed(result.get("Error"),false);
			}
			break;
		case 2:// readSubrP
			if(result.get("Error").isEmpty()){ // success
				// Missing response fields fall back to empty strings and are still passed to the
				// save request.
				String customerNumber = "";
				String subscriberNumber = "";
				String lastChangeDateTime = "";
				
				
				if (result.containsKey("customerNumber")) customerNumber = result.get("customerNumber");
				if (result.containsKey("subscriberNumber")) subscriberNumber = result.get("subscriberNumber");
				if (result.containsKey("lastChangeDateTime")) lastChangeDateTime = result.get("lastChangeDateTime");
				
				Map<String, String> params = new HashMap<String, String>(); 
				params.put("id", "3");
				params.put("cmd", "saveChngCardP");
				params.put("request",OMRApi.encodeSaveChangeCardP(
						ProfileUser.ccb_username,
						customerNumber,
						subscriberNumber,
						ProfileSIM.ChangeSIM.old.simcardNumber,
						lastChangeDateTime,
						ProfileSIM.ChangeSIM.newsim.simcardNumber,
						ProfileSIM.ChangeSIM.changeReasonCode
						));
				// The save request uses 40000 ms timeouts, twice the 20000 ms used by the other
				// requests.
				params.put("ConnectionTimeOut","40000"); 
				params.put("SocketTimeOut","40000");
				OMRHttps.requestPost(this, params);
			} else {
				// With retry true the button is re-enabled with its START_PORTING tag, so a click
				// reruns StartPorting from the IMSI write or subscriber read.
				readSIMFailed(result.get("Error"),true);
			}
			break;
		case 3:// saveChangeCardP
			if(result.get("Error").isEmpty()) { // success
				// Only a status of exactly "success" counts. With menu "6", companyCode "20"
				// finishes at once and any other company first requests consentDTN (id 4).
				if(result.get("status").contentEquals("success")){
					if(menu.contentEquals("6")) {
						if(companyCode.contentEquals("20")) {
							ChangeSuccess();
						} else {
							getConsentData();
						}
					} else {
						ChangeSuccess();
					}
				} else {
					readSIMFailed(Jug.getString(R.string.changesim_activity_save_sim_status_failed),true);
					Answers.getInstance().logCustom(new CustomEvent("ChangeSIM")
					.putCustomAttribute("SIM", "Failed")
					.putCustomAttribute("Failed", "status-failed")
					);
				}
			} else {
				readSIMFailed(result.get("Error"),true);
				Answers.getInstance().logCustom(new CustomEvent("ChangeSIM")
				.putCustomAttribute("SIM", "Failed")
				.putCustomAttribute("Failed", "save-change")
				);
			}
			break;
		case 4://consentDTN
			if(result.get("Error").isEmpty()) { // success
			 // Any error or missing s_portoutStatus gives "N", and every case-4 response ends in
			 // ChangeSuccess; e.g. "Y" leads to the swap message and the camera screen with Menu
			 // "6.1".
			 if (result.containsKey("s_portoutStatus"))
				 portoutStatus = result.get("s_portoutStatus");
			 else
				portoutStatus = "N";

			} else {
				portoutStatus = "N";
			}
			ChangeSuccess();
			break;
		}
	}
	
	@Override
	public void postExecSim(int returnID,Map<String, String> result) {
		// Cleared first because the reader or writer thread has finished, whatever its outcome.
		disableBack =false;
		switch(returnID){
		
		case 1:
			// The "error" value must be an integer string: 0 is success, 7 is a PIN failure and
			// anything else is a general failure.
			switch (Integer.parseInt(result.get("error"))){
			case 0:
				// The serial just read becomes the new card number and is sent with the old serial
				// and subscriber number in readNewCard (id 1).
				ProfileSIM.ChangeSIM.newsim.simcardNumber = ProfileSIM.getSimSerial();
				AnimateUI.setText(this,tvICCIDValue,ProfileSIM.getSimSerial());
				AnimateUI.setText(this,tvStatusValue,Jug.getString(R.string.porting_start_activity_checking_sim));
				
				Map<String, String> params = new HashMap<String, String>(); 
				params.put("id", "1");
				params.put("cmd", "readNewCard");
				params.put("request",
						OMRApi.encodeReadNewCard(ProfileUser.ccb_username,ProfileSIM.ChangeSIM.old.simcardNumber,ProfileSIM.ChangeSIM.subscriberNumber, ProfileSIM.ChangeSIM.newsim.simcardNumber,"1")
						);
				params.put("ConnectionTimeOut","20000"); 
				params.put("SocketTimeOut","20000");
				OMRHttps.requestPost(this, params);	
				
				break;
			case 7:
				readSIMFailed(R.string.activity_invalid_pin_failed,false);
				break;
			default:
				readSIMFailed(R.string.activity_read_sim_failed,false);
				break;
			}
			break;
		case 2: // write IMSI result
			switch (Integer.parseInt(result.get("error"))){
			case 0:
				// A successful IMSI write continues the same way as a non-dummy card, with the
				// subscriber read.
				readSubscriber();
				break;
			case 7:
				readSIMFailed(R.string.activity_invalid_pin_failed,false);
				break;
			default:
				// Write failures other than a PIN error allow a retry, which reruns StartPorting
				// and the write.
				readSIMFailed(R.string.porting_start_activity_write_sim_failed,true);
				Answers.getInstance().logCustom(new CustomEvent("ChangeSIM")
				.putCustomAttribute("SIM", "Failed")
				.putCustomAttribute("Failed", "write-sim")
				);
				break;
			}
			break;
		}
	}

	/**
	 * GETs subscriber data for ProfileSIM.CCB.getMSISDN(); postExecHttp case 2 uses it to build
	 * the save request.
	 */
	private void readSubscriber() {
		AnimateUI.setText(this,tvStatusValue,Jug.getString(R.string.changesim_activity_save_sim_data));
		Map<String, String> params = new HashMap<String, String>(); 
		params.put("id", "2");
		params.put("cmd", "readSubrP");
		params.put("request",OMRApi.encodeGetSubrP(ProfileSIM.CCB.getMSISDN()));
		params.put("ConnectionTimeOut","20000"); 
		params.put("SocketTimeOut","20000");
		OMRHttps.requestGet(this, params);
	}


	/**
	 * Logs the change, then picks the dialog. When menu is not "6", the message stays 0 and the
	 * done button just closes the screen. When menu is "6", companyCode "20" or portoutStatus "Y"
	 * gives the swap message and anything else gives the port message.
	 */
	private void ChangeSuccess(){
		Jug.Log(TAG, "ChangeSuccess");
		Map<String, String> morelog = new HashMap<String, String>(); //for httpLog
		morelog.put("type", "change_sim");
		morelog.put("change_by", "1"); 
		morelog.put("old_iccid", ProfileSIM.ChangeSIM.old.simcardNumber);
		morelog.put("new_iccid", ProfileSIM.ChangeSIM.newsim.simcardNumber); 
		morelog.put("ccbusercode", ProfileUser.ccb_username);
		morelog.put("reason_code",ProfileSIM.ChangeSIM.changeReasonCode);
		Jug.httpLogging(9,"ChangeSIM Success",morelog);
		Answers.getInstance().logCustom(new CustomEvent("ChangeSIM")
		.putCustomAttribute("Success", "SIM")
		.putCustomAttribute("SIM", "Success")
		.putCustomAttribute("ReasonCode", ProfileSIM.ChangeSIM.changeReasonCode)
		);
		int alert_msg = 0;
		int alert_button = R.string.alert_porting_success_done_button;
		if(menu.contentEquals("6")) {
			if(companyCode.contentEquals("20") || portoutStatus.contentEquals("Y")) {
				alert_msg = R.string.alert_changesim_success_msg_swap;
			} else {
				alert_msg = R.string.alert_changesim_success_msg_port;
			}
			alert_button = R.string.alert_changesim_success_swap_button;
		} 

		
		// Copied into finals so the anonymous dialog classes can capture them.
		final int final_alert_msg = alert_msg;
		final int final_alert_button = alert_button;
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			  public void run() {
				  	// Use the Builder class for convenient dialog construction
			        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setTitle(R.string.alert_changesim_success_title);
					if (final_alert_msg != 0) alertDialogBuilder.setMessage(final_alert_msg);	
					// Not cancelable, so only the positive button leaves the dialog and decides
					// the next screen.
					alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(final_alert_button,new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog,int id) {
				        	// The chosen message id also decides where the button leads; 0 falls
				        	// through to default.
				        	switch (final_alert_msg) {
				        	case R.string.alert_changesim_success_msg_port:
								Intent myIntent = new Intent(activity, PortingBarcodeActivity.class);
								myIntent.putExtra("menu" , menu);
								myIntent.putExtra("msisdn" , ProfileSIM.ChangeSIM.subscriberNumber);	
								// Also stores the number in ProfileSIM.Swap.msisdn for the porting
								// flow.
								ProfileSIM.Swap.msisdn = ProfileSIM.ChangeSIM.subscriberNumber;
								startActivity(myIntent);
								overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
								finish();
				        		break;
							case R.string.alert_changesim_success_msg_swap:
								myIntent = new Intent(activity, CameraLoadingActivity.class);
								myIntent.putExtra("nextIntent" , "camera");
								myIntent.putExtra("Menu","6.1");
								startActivity(myIntent);
								overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
								finish();
								break;
							default:
								Jug.Log(TAG, "ChangeSuccess default");
								ChangeSIMSaveUSBActivity.this.finish();
								ChangeSIMSaveUSBActivity.this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				        	}
				      }
				    });				
				AlertDialog alertDialog = alertDialogBuilder.create(); // create alert dialog
				alertDialog.show(); // show it
			  }
			});
	}
	/**
	 * Resolves the resource id, then defers to the String overload.
	 */
	public void readSIMFailed(int reason,final boolean retry){
		readSIMFailed(getResources().getString(reason),retry);
	}
	public void readSIMFailed(final String reason,final boolean retry){
		final Activity activity = this;
	    runOnUiThread(new Runnable() {
	      public void run() {
	    	  	// Retry appends a try-again hint and enables continue with its current tag;
	    	  	// without retry the button is disabled, leaving a card reinsert as the way on.
	    	  	if(retry){
	    	  		AnimateUI.setText(activity,tvStatusValue,reason+"\n"+Jug.getString(R.string.porting_start_barcode_failed_with_try));
	    	  		bPortingContinue.setBackgroundResource(R.drawable.button_pink);
	    	  		bPortingContinue.setEnabled(true);
	    	  	} else {
					AnimateUI.setText(activity,tvStatusValue,reason);
					bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
					bPortingContinue.setEnabled(false);
	    	  	}
	      }
	     });
	}
	/**
	 * Requests consent data for the subscriber; the answer is handled in postExecHttp case 4.
	 */
	private void getConsentData() {
		Map<String, String> params2 = new HashMap<String, String>(); 
		params2.put("id", "4");
		params2.put("cmd", "consentDTN");
		params2.put("request","subscriberNumber="+ProfileSIM.ChangeSIM.subscriberNumber+"&userCode="+OMRApi.getUserCode());
		params2.put("ConnectionTimeOut","20000"); 
		params2.put("SocketTimeOut","20000");
		OMRHttps.requestGet(this, params2);
		
	}
	private void StartPorting() {
		// Only cards flagged "Y" get the old IMSI written with the new card's ADM key; the write
		// result returns to postExecSim as returnID 2.
		if(ProfileSIM.ChangeSIM.newsim.cardDummyFlag.contentEquals("Y")){
			AnimateUI.setText(this,tvStatusValue,Jug.getString(R.string.porting_start_activity_writing_sim));
			disableBack = true;
			writeImsith = new SimWriteImsiThread(this,2,ProfileSIM.ChangeSIM.old.imsiNumber,ProfileSIM.ChangeSIM.newsim.ADMKey);
			writeImsith.start();		
		} else {
			readSubscriber();
		}
	}
	

	
	@Override
	public void onUsbChange(int Status) {
		// Clears the back lock, since a running card operation cannot finish once USB changes, and
		// hands over to Jug.usbReconnect.
		disableBack =false;
		Jug.usbReconnect(this, true, true,Jug.getString(R.string.barcode_manual_input_serial_button));

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bReRead:
			goToManualInput();
			break;
		case R.id.bPortingContinue:
			// Disabling first keeps a second tap from repeating a step. The tag is always set by
			// insertSIMCard or removeSIMCard, which onResume calls before any click.
			bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
			bPortingContinue.setEnabled(false);
			switch ((Integer) bPortingContinue.getTag()) {
			case Constants.GO_TO_BARCODE:
				goToBarCode();
				break;
			case Constants.START_PORTING:
				StartPorting();
				break;
			}
			break;

		}
	}
	/**
	 * Both navigation helpers differ only in the manual_input flag, forward menu and companyCode,
	 * and close this screen.
	 */
	private void goToBarCode() {
		Intent barcodeIntent = new Intent(this, ChangeSIMSaveBarcodeActivity.class);
		barcodeIntent.putExtra("manual_input", false);
		barcodeIntent.putExtra("menu" , menu);
		barcodeIntent.putExtra("companyCode" , companyCode);
		startActivity(barcodeIntent);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		finish();
	}
	private void goToManualInput() {
		Intent barcodeIntent = new Intent(this, ChangeSIMSaveBarcodeActivity.class);
		barcodeIntent.putExtra("manual_input", true);
		barcodeIntent.putExtra("menu" , menu);
		barcodeIntent.putExtra("companyCode" , companyCode);
		startActivity(barcodeIntent);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 9 is handled. "UsbOk" restarts this screen, "5" goes to barcode entry,
		// "7" goes to manual entry, and any other result returns RESULT_OK and closes.
		String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
		switch (requestCode) {
		case 9:
			if(result.contentEquals("UsbOk")){
				// Relaunching the same intent reruns onCreate with the original menu and
				// companyCode extras.
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				return;
			}else if(result.contentEquals("5")){
				goToBarCode();
				return;
			}else if(result.contentEquals("7")){
				goToManualInput();
				return;
			}
			Intent returnIntent = new Intent(); 
			setResult(RESULT_OK,returnIntent);
			ChangeSIMSaveUSBActivity.this.finish();
			ChangeSIMSaveUSBActivity.this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			break;
		}
	}



}
