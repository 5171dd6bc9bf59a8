/*
 * Runs the first step of a number-porting flow: it waits for a SIM in the USB reader, reads its
 * serial on a background thread, then chains server lookups before handing off to the customer
 * info screen. SIM and USB callbacks drive insertSIMCard and removeSIMCard; a successful read in
 * postExecSim posts getActiveCustomer, and the replies in postExecHttp lead to a nationwide lookup
 * for prepaid numbers, then consent, then PortingCheckData's checks. The continue button's integer
 * tag decides in onClick whether it sends an OTP, opens barcode entry, returns to the menu or
 * opens the RTR app. disableBack is shared by all of these: each callback clears it and sets it
 * again when another read or request is in flight.
 */
package com.obvoto.magicporting.activity.portdtn;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.phonebook.PhonebookActivity1;
import com.obvoto.magicporting.activity.shared.CustomerInfoActivity;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.manager.PortingCheckData;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.usb.SimGetICCIDThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PortingActivity extends Activities implements View.OnClickListener{
	/**
	 * Obtained during construction, before onCreate runs, with this activity as the context.
	 */
	private Jug jug = Jug.getInstance(this);
	private final String TAG = "PortingActivity";
	/**
	 * While true, onBackPressed only shows a "reading" toast instead of leaving.
	 */
	private boolean disableBack = false;
	/**
	 * Kept so a new insert can interrupt the previous read thread before starting another.
	 */
	private SimGetICCIDThread iccidTh = null;
	private TextView tvUsbPlusStatus , tvICCIDValue , tvMSISDNValue , tvStatusValue , tvIMSIGroupValue;
	private Button bPortingContinue;
	private LinearLayout llSIMSummary;
	private ImageView ivPorting1;
	private Button bReRead;
	/**
	 * -1 suppresses the fade animations in insertSIMCard and removeSIMCard; onResume sets -1
	 * before dispatching the current SIM state and 0 afterwards, so the state shown on resume
	 * appears without a fade and later slot changes animate.
	 */
	private int startOffset;
	private CustomView cv;
	/**
	 * Generated in requestOTP and copied into ProfileSIM.OTP only when the OTP reply reports "ok".
	 */
	private String OTPKey = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_porting_first);
		// Starts from an empty customer profile; postExecHttp fills it from the server replies.
		ProfileSIM.CCB.clearCCBProfile();
		this.startOffset = -1;
		Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
		
		//Initiate View
		TextView tvAppName;
		tvAppName = (TextView) findViewById(R.id.tvAppName);
		// Title shows step 1 of the total porting step count, for example "(1/N)" with N from the
		// porting_total_step string.
		tvAppName.setText(getResources().getText(R.string.menu_title_1) + " (1/" + getResources().getText(R.string.porting_total_step)+ ")");
		tvAppName.setTypeface(fontDtacTogether);
		
		tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
		tvUsbPlusStatus.setTypeface(fontDtacTogether);		
		
		ivPorting1 = (ImageView) findViewById(R.id.ivPorting1);
		
		bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
		bPortingContinue.setTypeface(fontDtacTogether);
		
		TextView tvICCIDTitle = (TextView) findViewById(R.id.tvICCIDTitle);
		tvICCIDTitle.setTypeface(fontDtacTogether);
		
		TextView tvMSISDNTitle = (TextView) findViewById(R.id.tvMSISDNTitle);
		tvMSISDNTitle.setTypeface(fontDtacTogether);
		
		TextView tvStatusTitle = (TextView) findViewById(R.id.tvStatusTitle);
		tvStatusTitle.setTypeface(fontDtacTogether);
		
		TextView tvIMSIGroupTitle = (TextView) findViewById(R.id.tvIMSIGroupTitle); 
		tvIMSIGroupTitle.setTypeface(fontDtacTogether);	
		
		tvICCIDValue = (TextView) findViewById(R.id.tvICCIDValue); 
		tvICCIDValue.setTypeface(fontDtacTogether);	
		tvICCIDValue.setText("");
		
		tvMSISDNValue = (TextView) findViewById(R.id.tvMSISDNValue); 
		tvMSISDNValue.setTypeface(fontDtacTogether);	
		tvMSISDNValue.setText("");
		
		tvStatusValue = (TextView) findViewById(R.id.tvStatusValue); 
		tvStatusValue.setTypeface(fontDtacTogether);	
		tvStatusValue.setText("");
		
		tvIMSIGroupValue = (TextView) findViewById(R.id.tvIMSIGroupValue);
		tvIMSIGroupValue.setTypeface(fontDtacTogether);	
		tvIMSIGroupValue.setText("");
		
		llSIMSummary = (LinearLayout) findViewById(R.id.llSIMSummary);
		llSIMSummary.setVisibility(View.INVISIBLE);
		
		bReRead = (Button) findViewById(R.id.bReRead);
		bReRead.setTypeface(fontDtacTogether);
		bReRead.setOnClickListener(this);
		bReRead.setVisibility(View.GONE);
		bReRead.setEnabled(true);
		
		tvIMSIGroupValue.setVisibility(View.INVISIBLE);
		tvIMSIGroupTitle.setVisibility(View.INVISIBLE);
		
		// Continue stays disabled with tag 0 until a SIM is removed, a lookup finishes, or
		// PortingCheckData updates the button.
		bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
		bPortingContinue.setEnabled(false);
		bPortingContinue.setTag(0);
		
		cv = new CustomView();
		
		bPortingContinue.setText(R.string.porting_data_continue_button);
		bPortingContinue.setOnClickListener(this);
		
		// The OTP is set again only in postExecHttp case 3, after the server accepts the key.
		ProfileSIM.OTP = "";
		Jug.Log(TAG,"Clear OTP");
	}
	
	/**
	 * UI changes are posted with runOnUiThread so the SIM callbacks can call this method; the read
	 * thread is started after posting, so it may start before the posted UI update has run.
	 */
	private void insertSIMCard(){
		PortingActivity activity = this;
		runOnUiThread(new Runnable(){
			public void run() {
				tvUsbPlusStatus.setText(R.string.porting_first_activity_sim_card_insert_title);
				tvStatusValue.setText(R.string.porting_first_activity_sim_card_insert_status);
				cv.RemoveSimStatusView(0);
				AnimateUI.setVisibility(activity, llSIMSummary, View.VISIBLE);
				ivPorting1.setImageResource(R.drawable.porting_icon);
				bPortingContinue.setText(R.string.porting_data_continue_button);
				bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
				bPortingContinue.setEnabled(false);
				bPortingContinue.setTag(0);
				bReRead.setVisibility(View.GONE);
				if(startOffset != -1){
					llSIMSummary.startAnimation(CustomView.createFadeInAnim(200, startOffset));
				}
			}
		});
		// Interrupts any earlier read so that iccidTh always refers to the newest thread.
		if(iccidTh != null)iccidTh.interrupt();				
		iccidTh = new SimGetICCIDThread(this, 1);
		iccidTh.start();
		// Back stays blocked until postExecSim or a slot or USB change clears the flag.
		disableBack = true;
	}
	
	/**
	 * Instead of a SIM read, the screen offers barcode reading through continue (tag
	 * GO_TO_BARCODE) or manual input through bReRead, which is relabelled and shown.
	 */
	private void removeSIMCard(){
		PortingActivity activity = this;
		runOnUiThread(new Runnable(){
			public void run() {
				if(startOffset != -1){
					llSIMSummary.startAnimation(CustomView.createFadeOutAnim(200,startOffset));
				}
				AnimateUI.setVisibility(activity, llSIMSummary, View.INVISIBLE);
				tvUsbPlusStatus.setText(R.string.porting_first_activity_insert_sim_card_title);
				tvStatusValue.setText(R.string.porting_first_activity_insert_sim_card_status);
				tvICCIDValue.setText("");
	    		tvMSISDNValue.setText("");
				tvIMSIGroupValue.setText("");
				bPortingContinue.setText(R.string.view_barcode_button_read_barcode);
				bPortingContinue.setTag(Constants.GO_TO_BARCODE);
				bPortingContinue.setBackgroundResource(R.drawable.button_pink);
				bPortingContinue.setEnabled(true);
				bReRead.setText(R.string.view_barcode_button_manual_ipnut);
				bReRead.setVisibility(View.VISIBLE);
				cv.CreateSimStatusView(activity, R.id.tvUsbPlusStatus, (RelativeLayout)findViewById(R.id.rlPhonebook), Constants.SIM_ANIM_INSERT, 0);

			}
		});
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
		if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT){
			insertSIMCard();
		}else{
			removeSIMCard();
		}
		// If the card reader is not ready, the same path as a USB unplug hands reconnection to
		// jug.
		if(!SmartCardInterface.mSmartCardReady){
			onUsbChange(Constants.USB_PLUG_REMOVE);
		}
		startOffset = 0;
		ivPorting1.setImageResource(R.drawable.porting_icon);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		if(disableBack){
			Jug.jToast(PortingActivity.this, getResources().getString(R.string.sim_card_reading));
		}else{
			Intent returnIntent = new Intent(); 
			returnIntent.putExtra("result","BackPress");
			setResult(RESULT_OK, returnIntent);
			finish();
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		}
	}

	@Override
	public void postExecHttp(int returnID, Map<String, String> resultIn) {
		// Each reply first re-enables back; the success paths below block it again before sending
		// the next request.
		disableBack = false;
		switch(returnID){
			case 1:
				// An empty "Error" value means success.
				if(resultIn.get("Error").isEmpty()){
					PortingCheckData.setCustomerProfile(resultIn);
					disableBack = true;
					AnimateUI.setText(this, tvMSISDNValue,ProfileSIM.CCB.getMSISDN());
					// Prepaid numbers need the nationwide lookup (id 2, handled in case 2) before
					// consent; postpaid numbers go straight to the consent request (id 4, handled
					// in case 4).
					if(ProfileSIM.CCB.isPrepaid()){
						Map<String,String> requestIn = new HashMap<String,String>();
						requestIn.put("id", "2");
						requestIn.put("cmd","nationwide");
						requestIn.put("request", "subscriberNumber=" + ProfileSIM.CCB.getMSISDN());	
						requestIn.put("ConnectionTimeOut","20000");
						requestIn.put("SocketTimeOut","20000");
						OMRHttps.requestGet(this, requestIn);
					}else{
						getConsentData();
					}	
				}else{
					PortingCheckData.getCustomerDataFailed(this, ivPorting1, tvStatusValue, bPortingContinue, resultIn.get("Error"));
				}
				break;
			case 2:
				if(resultIn.get("Error").isEmpty()){
					PortingCheckData.setNationWide(resultIn);	
					getConsentData();
				}else{
					PortingCheckData.getCustomerDataFailed(this, ivPorting1, tvStatusValue, bPortingContinue, resultIn.get("Error"));
				}
				break;	
			// OTP reply. It has three outcomes: "ok" stores the key and moves on, an empty Error
			// without "ok" shows a generic failure, and anything else shows the server's Error
			// text.
			case 3:
				Jug.Log(TAG, "otpResult:" + resultIn.get("otpResult"));
				// containsKey is checked before get, so a reply without otpResult falls through to
				// the error branches instead of dereferencing null.
				if(resultIn.containsKey("otpResult") && resultIn.get("otpResult").contentEquals("ok")){
					ProfileSIM.OTP = this.OTPKey;
					nextIntent();
				}else if(resultIn.containsKey("Error") && resultIn.get("Error").isEmpty()){
					runOnUiThread(new Runnable(){
						public void run() {
							AnimateUI.setText(PortingActivity.this, tvStatusValue, Jug.getString(R.string.smartvas_api_otp_failed));
							// Re-enables continue with its tag unchanged; requestOTP is only
							// reached from the GO_TO_CONSENT case, so another click sends a fresh
							// OTP.
							bPortingContinue.setBackgroundResource(R.drawable.button_pink);
							bPortingContinue.setEnabled(true);
						}
					});
				}else{
					// Copied into a final local so the anonymous Runnable can capture it.
					final String message = resultIn.get("Error");
					runOnUiThread(new Runnable(){
						public void run() {
							AnimateUI.setText(PortingActivity.this, tvStatusValue,message);
							bPortingContinue.setBackgroundResource(R.drawable.button_pink);
							bPortingContinue.setEnabled(true);
						}
					});
				}
				break;
			case 4:
				if(resultIn.get("Error").isEmpty()){
					PortingCheckData.setConsentInfo(resultIn);	
					// checkAllProfile receives the icon, status text and continue button, so it
					// can show the outcome and change what continue does.
					PortingCheckData.checkAllProfile(this,ivPorting1,tvStatusValue,bPortingContinue);
				}else{
					PortingCheckData.getCustomerDataFailed(this, ivPorting1, tvStatusValue, bPortingContinue,resultIn.get("Error"));
				}
				break;			
		}
	}
	
	/**
	 * The id value matches the postExecHttp case that handles the reply, here case 4; the request
	 * carries the subscriber's MSISDN and the logged-in user code.
	 */
	private void getConsentData(){		
		Map<String,String> requestIn;
		requestIn = new HashMap<String,String>();
		requestIn.put("id", "4");
		requestIn.put("cmd","consentDTN");
		disableBack = true;
		requestIn.put("request", "subscriberNumber=" + ProfileSIM.CCB.getMSISDN()+"&userCode="  + OMRApi.getUserCode());	
		requestIn.put("ConnectionTimeOut","20000");
		requestIn.put("SocketTimeOut","20000");
		OMRHttps.requestGet(this, requestIn);
	}

	@Override
	public void postExecSim(int returnID, Map<String, String> resultIn) {
		disableBack = false;			
		String error;
		Map<String,String> requestIn ;
		switch(returnID){
			case 1:
				error = resultIn.get("error");
				// The error code is parsed as an integer: 0 is success, 7 is an invalid PIN, and
				// every other value gives the generic read failure. Placing default before case 7
				// does not change matching.
				switch(Integer.parseInt(error)){
					case 0:
						disableBack = true;
						// Shows the serial, then looks up the active customer by that serial; the
						// reply arrives in postExecHttp case 1.
						setICCID(ProfileSIM.getSimSerial());	
						requestIn = new HashMap<String,String>();
						requestIn.put("id", "1");
						requestIn.put("cmd","getActiveCustomer");
						requestIn.put("request", OMRApi.encodeGetActiveCustomer(ProfileSIM.getSimSerial()));	
						requestIn.put("ConnectionTimeOut","20000");
						requestIn.put("SocketTimeOut","20000");
						OMRHttps.requestPost(this, requestIn);
						break;
					default:				
						readSIMFailed(R.string.activity_read_sim_failed);
						break;
					case 7:
						readSIMFailed(R.string.activity_invalid_pin_failed);
						break;
				}			
				break;
		}
	}
	
	/**
	 * Shows the same message in the header and the status line; disableBack was already cleared by
	 * postExecSim, so the user can leave.
	 */
	public void readSIMFailed(int msg){
		AnimateUI.setText(this, tvUsbPlusStatus, Jug.getString(msg));
		AnimateUI.setText(this, tvStatusValue, Jug.getString(msg));
	}
	
	/**
	 * The ICCID is set through AnimateUI, while the status text is posted to the UI thread
	 * directly.
	 */
	private void setICCID(String iccid){
		AnimateUI.setText(this, tvICCIDValue, iccid);
		
		runOnUiThread(new Runnable(){
			public void run() {
				tvStatusValue.setText(R.string.porting_first_activity_check_sim_serial_status);
			}
		});
	}
	
	/**
	 * The key is derived from the formatted MSISDN and kept in OTPKey, so case 3 can store exactly
	 * the key that was sent. The request goes out as id 3 through SmartVAS.
	 */
	private void requestOTP(){
		Jug.Log(TAG, "send otp");
		String msisdn = SIMReader.formatMSISDN(ProfileSIM.CCB.getMSISDN());
		OTPKey = Jug.generateOTPkey(msisdn);
		List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
		// Inserting at index 0 of the empty list places id first, the same as a plain add.
		logInfo.add(0, new BasicNameValuePair("id", "3"));
		logInfo.add(new BasicNameValuePair("cmd", "sendOTP"));
		logInfo.add(new BasicNameValuePair("msisdn", msisdn));
		logInfo.add(new BasicNameValuePair("key", OTPKey));
		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
		SmartVASHttps.requestPost(this, logInfo);
		
	}
	
	@Override
	public void onSimSlotChange(int SimStatus) {
		if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT){
			insertSIMCard();
		}
		if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE){
			disableBack = false;
			removeSIMCard();
			
		}
	}

	@Override
	public void onUsbChange(int Status) {
		disableBack = false;
		jug.usbReconnect(this, true, true);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.bReRead:
				bReRead.setBackgroundResource(R.drawable.button_disabled);
				bReRead.setEnabled(false);
				goToInput();
				break;
			case R.id.bPortingContinue:
				bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
				bPortingContinue.setEnabled(false);
				// The tag was stored as a boxed int by setTag, so it is cast back to Integer
				// before switching.
				switch((Integer)bPortingContinue.getTag()){
					case Constants.GO_TO_HAPPY_RTR:
						// Checks whether that package is installed and passes the answer to
						// happyRTRAccept.
						boolean happyInstalled = jug.appInstalledOrNot(this,"th.co.dtac.happy.rtr");
						jug.happyRTRAccept(this,happyInstalled);
						break;
					case Constants.GO_TO_CONSENT:
						requestOTP();
						break;
					// Behaves like an allowed back press and returns "BackPress" to the caller.
					case Constants.BACK_TO_MENU:
						Intent returnIntent = new Intent(); 
						returnIntent.putExtra("result","BackPress");
						setResult(RESULT_OK, returnIntent);
						finish();
						overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
						break;
					case Constants.GO_TO_BARCODE:
						goToBarCode();
						break;
					default:
				}
				break;
		}
		
	}
	
	private void nextIntent(){
		// Menu "1" is passed to the customer info screen, and request code 1 is used, which
		// onActivityResult handles.
		Intent ConsentIntent = new Intent(this, CustomerInfoActivity.class);	
		ConsentIntent.putExtra("Menu", "1");	
		startActivityForResult(ConsentIntent, 1);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		finish();		
	}
	
	/**
	 * Opens barcode scanning with menu "2"; goToInput opens the same activity with menu "0" for
	 * manual entry. Both finish this screen.
	 */
	private void goToBarCode(){
		Intent barcodeIntent = new Intent(PortingActivity.this, PortingBarcodeActivity.class);	
		barcodeIntent.putExtra("menu", "2");
		this.startActivity(barcodeIntent);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		finish();
	}
	
	private void goToInput(){
		Intent barcodeIntent = new Intent(PortingActivity.this, PortingBarcodeActivity.class);	
		barcodeIntent.putExtra("menu", "0");
		startActivity(barcodeIntent);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
		switch(requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// The three checks are independent, but at most one can match a given result
					// string.
					if(result.contentEquals("BackPress")){
						bPortingContinue.setBackgroundResource(R.drawable.button_pink);
						bPortingContinue.setEnabled(true);
					}
					if(result.contentEquals("PortingSuccess")){
						String phonebook = data.getStringExtra("phonebook");
						Jug.Log(TAG, "onActivityResult 2 result:"+result+" phonebook:"+phonebook);
						// A phonebook value of "1" continues to the phonebook screen in porting
						// mode; any other value passes "PortingSuccess" back to the caller.
						if(phonebook.contentEquals("1")){
							Intent nextIntent = new Intent(this, PhonebookActivity1.class);	
							nextIntent.putExtra("Menu", "3");
							nextIntent.putExtra("porting", "1");
							startActivityForResult(nextIntent, 1);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
							finish();
						}else{
							Intent returnIntent = new Intent(); 
							returnIntent.putExtra("result","PortingSuccess");
							setResult(RESULT_OK, returnIntent);
							finish();
							overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
						}
					}
					if(result.contentEquals("TokenExpired")){
						Intent returnIntent = new Intent(); 
						returnIntent.putExtra("result","TokenExpired");
						setResult(RESULT_OK, returnIntent);
						Jug.Log(TAG, "onActivityResult 2 requestCode:"+requestCode+" result:"+result);
						finish();
						overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
					}
		        }
				// A cancelled child that reports "UsbRemove" triggers the same reconnection path
				// as an unplug.
				if (resultCode == RESULT_CANCELED) { 
					if(result.contentEquals("UsbRemove")){
						onUsbChange(Constants.USB_PLUG_REMOVE);
					}
				}
				break;
			case 3:
				Jug.Log(TAG, "onActivityResult 3 requestCode:"+requestCode+" result:"+result);	
				break;
			case 9:
				// "UsbOk" restarts this activity with its original intent, "5" opens barcode
				// scanning, "7" opens manual input, and any other result returns RESULT_OK with no
				// extras.
				if(result.contentEquals("UsbOk")){
					Intent intent = getIntent();
					finish();
					startActivity(intent);
				}else if(result.contentEquals("5")){
					goToBarCode();
				}else if(result.contentEquals("7")){
					goToInput();
				}else{
					Intent returnIntent = new Intent(); 
					setResult(RESULT_OK, returnIntent);
					finish();
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				}
				break;
		}
	}
}
