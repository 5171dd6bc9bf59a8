/*
 * Runs the first step of a porting flow. It gets a subscriber number or SIM serial from a
 * manual-input screen (request code 0) or a barcode scanner (request code 1), stores it in
 * ProfileSIM and posts a getActiveCustomer lookup. Replies arrive in postExecHttp, keyed by the
 * "id" put in each request. The customer lookup (1) leads to the nationwide check (2) for prepaid
 * lines and then to consent data (4). OTP sending (3) runs only from the continue button. The
 * Integer tags on the two buttons select what each click does, and ProfileSIM.OTP decides whether
 * an OTP is sent before CustomerInfoActivity opens.
 */
package com.obvoto.magicporting.activity.portdtn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.activity.shared.CustomerInfoActivity;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.manager.PortingCheckData;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;
import com.obvoto.magicporting.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PortingBarcodeActivity extends Activities implements View.OnClickListener{
	/**
	 * Shared helper, used in onClick to check whether an app is installed and to hand over to the
	 * HappyRTR flow.
	 */
	private Jug jug = Jug.getInstance(this);
	private final String TAG = "PortingBarcodeActivity";
	private TextView tvICCIDValue,tvMSISDNValue,tvStatusValue,tvIMSIGroupValue;
	private TextView tvUsbPlusStatus;
	private Button bPortingContinue,bReRead;
	private ImageView ivPorting1;
	private TableRow trSerial,trImsiGroup,trAssetNo;
	/**
	 * The "menu" extra. "0" starts with manual input, "6" changes the title, and the value is
	 * forwarded as "Menu" to CustomerInfoActivity.
	 */
	private String menu;
	/**
	 * Key made in requestOTP. It is copied into ProfileSIM.OTP only when the id 3 reply reports
	 * "ok".
	 */
	private String OTPKey = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Starts from an empty customer profile. postExecHttp fills it again from the lookup
        // reply.
        ProfileSIM.CCB.clearCCBProfile();
    	setContentView(R.layout.activity_porting_first);
    	Typeface myfont = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
    	Jug.Log(TAG, "onCreate");
    	menu = getIntent().getStringExtra("menu");
    	TextView tvAppName = (TextView)findViewById(R.id.tvAppName);
    	// The menu extra must be present. Menu 6 shows only its title; every other menu adds
    	// "(1/total steps)".
    	if(menu.contentEquals("0")){
    		tvAppName.setText(getResources().getText(R.string.menu_title_0)+" (1/"+getResources().getText(R.string.porting_total_step)+")");
    	}else if(menu.contentEquals("6")){
    		tvAppName.setText(R.string.menu_title_6);
    	}else{
    		tvAppName.setText(getResources().getText(R.string.menu_title_2)+" (1/"+getResources().getText(R.string.porting_total_step)+")");
    	}
    	tvAppName.setTypeface(myfont);
    	
    	tvUsbPlusStatus = (TextView)findViewById(R.id.tvUsbPlusStatus);
    	tvUsbPlusStatus.setTypeface(myfont);
    	
    	ivPorting1 = (ImageView)findViewById(R.id.ivPorting1);

    	bPortingContinue = (Button)findViewById(R.id.bPortingContinue);
		bPortingContinue.setTypeface(myfont);
		bPortingContinue.setOnClickListener(this);
    	
		bReRead = (Button)findViewById(R.id.bReRead);
		bReRead.setTypeface(myfont);
		bReRead.setOnClickListener(this);
		
		TextView tvICCIDTitle = (TextView)findViewById(R.id.tvICCIDTitle);
		tvICCIDTitle.setTypeface(myfont);
		TextView tvMSISDNTitle = (TextView)findViewById(R.id.tvMSISDNTitle);
		tvMSISDNTitle.setTypeface(myfont);
		TextView tvStatusTitle = (TextView)findViewById(R.id.tvStatusTitle);
		tvStatusTitle.setTypeface(myfont);
		TextView tvIMSIGroupTitle = (TextView)findViewById(R.id.tvIMSIGroupTitle);
		tvIMSIGroupTitle.setTypeface(myfont);

    	tvICCIDValue = (TextView)findViewById(R.id.tvICCIDValue);
    	tvICCIDValue.setTypeface(myfont);
    	tvMSISDNValue = (TextView)findViewById(R.id.tvMSISDNValue);
    	tvMSISDNValue.setTypeface(myfont);
    	tvStatusValue = (TextView)findViewById(R.id.tvStatusValue);
    	tvStatusValue.setTypeface(myfont);
    	tvIMSIGroupValue = (TextView)findViewById(R.id.tvIMSIGroupValue);
    	tvIMSIGroupValue.setTypeface(myfont);

		// Continue starts disabled. Only a later network result turns it back on.
		bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
		bPortingContinue.setEnabled(false);
		
    	trSerial = (TableRow) findViewById(R.id.trSerial);
    	trAssetNo = (TableRow) findViewById(R.id.trAssetNo);
    	trImsiGroup = (TableRow) findViewById(R.id.trImsiGroup);

        tvMSISDNValue.setText("");
        tvIMSIGroupValue.setVisibility(View.INVISIBLE);
		tvIMSIGroupTitle.setVisibility(View.INVISIBLE);
		ivPorting1.setImageResource(R.drawable.porting_icon);
        
        
        // Menu 0 opens manual entry at once. Other menus first try the msisdn extra and open the
        // scanner only when no lookup was sent.
        if(menu.contentEquals("0")){
    		startInputActivity();
    	}else{
    		if(!hasIntentExtraMSISDN())
    			startBarcodeActivity(true);
    	}
    	bPortingContinue.setText(R.string.porting_data_continue_button);
    }
    
    /**
     * Puts the screen in manual-input mode. When an msisdn extra exists and an OTP is already
     * stored, it formats the number and posts the id 1 lookup. It returns true only if that
     * request went out. Example: an extra is present but ProfileSIM.OTP is empty, so it returns
     * false and onCreate opens the scanner.
     */
    private boolean hasIntentExtraMSISDN(){
    	boolean has = false;
    	ivPorting1.setImageResource(R.drawable.porting_icon);
        // The START_INPUT tag makes the re-read button reopen manual input.
        bReRead.setTag(Constants.START_INPUT);
        bReRead.setText(R.string.layout_activity_porting_first_button_reread_input);
        tvUsbPlusStatus.setText(R.string.layout_activity_porting_first_subtitle_manual);
        String msisdn = getIntent().getStringExtra("msisdn");
        Jug.Log(TAG, "hasIntentExtraMSISDN msisdn:"+msisdn+" ProfileSIM.OTP set:"+(ProfileSIM.OTP!=null && !ProfileSIM.OTP.isEmpty()));
        if(msisdn!=null && !ProfileSIM.OTP.isEmpty()){
        	msisdn = SIMReader.formatMSISDN(msisdn);
            // An empty result from formatMSISDN sends no request, so the method returns false.
            if(!msisdn.isEmpty()) {
				ProfileSIM.setSimSerial(msisdn);
				setICCID(msisdn);
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", "1");
				params.put("cmd", "getActiveCustomer");
				params.put("request", OMRApi.encodeGetActiveCustomer(msisdn));
				params.put("ConnectionTimeOut", "20000");
				params.put("SocketTimeOut", "20000");
				OMRHttps.requestPost(this, params);	
				has = true;
			}
        }
	    
	    return has;
    }
    
    /**
     * Disables continue and opens the scanner for request code 1. With animation it goes through
     * CameraLoadingActivity with a slide. Without it, BarcodeActivity opens directly with no
     * transition, which barcodeReadFailed uses.
     */
    public void startBarcodeActivity(final boolean animation){
    	final Activity activity = this;
    	Jug.Log(TAG, "startBarcodeActivity:"+animation);
    	// Posted to the UI thread because it changes views and starts an activity.
    	runOnUiThread(new Runnable() {
            public void run() {
   			 	bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
				bPortingContinue.setEnabled(false);
				Intent BarcodeIntent;
				if(animation) {
					BarcodeIntent = new Intent(activity, CameraLoadingActivity.class);
				} else {
					BarcodeIntent = new Intent(activity, BarcodeActivity.class);
				}
				BarcodeIntent.putExtra("nextIntent", "barcode");
				BarcodeIntent.putExtra("en_manual", true);
				BarcodeIntent.putExtra("en_smartcard", true);
				BarcodeIntent.putExtra("alert_on_back", false);
				BarcodeIntent.putExtra("type","old");
				BarcodeIntent.putExtra("title", getResources().getString(R.string.barcode_activity_old_subtitle));
				// Request code 1 routes the result to the barcode branch of onActivityResult.
				startActivityForResult(BarcodeIntent,1);
				if(animation) {
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				} else {
					overridePendingTransition(0, 0);
				}
            }
    	});
    }
    
    /**
     * Passes the msisdn extra as a prefill, or "" when it is absent, so InputActivity always gets
     * a non-null value.
     */
    private void startInputActivity(){
		String msisdn = getIntent().getStringExtra("msisdn");
		if(msisdn!=null){
			startInputActivity(msisdn);
		}else{
			startInputActivity("");
		}
    }
    
    private void startInputActivity(final String msisdn){
    	final Activity activity = this;
    	runOnUiThread(new Runnable() {
            public void run() {
   			 	bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
				bPortingContinue.setEnabled(false);
				Intent InputIntent = new Intent(activity, InputActivity.class);
				InputIntent.putExtra("en_barcode", true);
				InputIntent.putExtra("en_smartcard", true);
				InputIntent.putExtra("msisdn", msisdn);
				// Request code 0 routes the result to the manual-input branch of onActivityResult.
				startActivityForResult(InputIntent,0);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
    		});
    }
    
    
    /**
     * Values longer than 11 characters are shown as a SIM serial: the serial row is shown and the
     * ICCID field filled. Shorter values are shown as a phone number: the serial row is hidden and
     * the MSISDN field filled. Example: a 10-character number takes the MSISDN path, while a
     * 19-character serial takes the ICCID path.
     */
    private void setICCID(final String iccid){
		if(iccid.length()>11){
			final Activity activity = this;
			runOnUiThread(new Runnable() {
				public void run() {
					trSerial.setVisibility(View.VISIBLE);
					AnimateUI.setText(activity, tvICCIDValue, iccid);
					AnimateUI.setText(activity, tvStatusValue, Jug.getString(R.string.porting_first_activity_check_sim_serial_status)); 		
				}
			});
		}else{
			final Activity activity = this;
			runOnUiThread(new Runnable() {
				public void run() {
					trSerial.setVisibility(View.GONE);
					AnimateUI.setText(activity, tvMSISDNValue, iccid);
					AnimateUI.setText(activity, tvStatusValue, Jug.getString(R.string.porting_first_activity_check_msisdn_status));
				}
			});
		}
    }
    
    @Override
    public void onBackPressed() {
    	// Back goes through Jug's alert instead of closing the screen directly.
    	Jug.onBackAlert(this);
    }
    
    @Override
    public void onResume() {
        // Registers this screen as the current context before Jug's resume handling.
        Jug.setCurrentContext(this);
		Jug.onResume(this, TAG);
    	super.onResume();
    }
    
    /**
     * Shows a toast, then reopens the scanner without animation.
     */
    private void barcodeReadFailed(){
    	Jug.jToast(this, getResources().getString(R.string.barcode_activity_invalid_toast));
    	startBarcodeActivity(false);
    }
    
    @Override
    protected void onPause() {
    	Jug.onPause(this, TAG);
    	super.onPause();
    }
    
    //CallBack from network communication
    public void postExecHttp(int returnID, Map<String, String> result){
    	// returnID is the "id" sent with the request. Cases 1, 2 and 4 read the "Error" entry
    	// directly, so that entry must be present; an empty value means success.
    	switch(returnID){
    	case 1:
			if (result.get("Error").isEmpty()) {
				// Stores the customer profile and shows its MSISDN. Prepaid lines go on to the
				// nationwide GET (id 2); all others go straight to consent data (id 4).
				PortingCheckData.setCustomerProfile(result);
				AnimateUI.setText(this, tvMSISDNValue, ProfileSIM.CCB.getMSISDN());
				if(ProfileSIM.CCB.isPrepaid()){							
					Map<String, String> params = new HashMap<String, String>();
					params.put("id", "2");
					params.put("cmd", "nationwide");
					// GET requests carry their arguments as a query string in "request".
					params.put("request", "subscriberNumber="+ProfileSIM.CCB.getMSISDN());		
					params.put("ConnectionTimeOut", "20000");
					params.put("SocketTimeOut", "20000");
					OMRHttps.requestGet(this, params);
				}else{
					getConsentData();
				}				
			}else{
				// On a lookup error, the shared failure handler updates the icon, status and
				// continue button.
				PortingCheckData.getCustomerDataFailed(this, ivPorting1, tvStatusValue, bPortingContinue, result.get("Error"));
			}
    		break;
    	case 2:
			if (result.get("Error").isEmpty()) {
				// The nationwide result is stored before consent data is requested, so prepaid
				// lines run 1, 2, 4 in that order.
				PortingCheckData.setNationWide(result);				
				getConsentData();
			}else{
				PortingCheckData.getCustomerDataFailed(this, ivPorting1, tvStatusValue, bPortingContinue, result.get("Error"));
			}
    		break;
    	case 3:// SmartVas Response
			Jug.Log(TAG, "otpResult:"+result.get("otpResult"));
			// An "ok" reply saves the key as the stored OTP and opens CustomerInfoActivity. Any
			// other reply re-enables continue so the user can try again.
			if(result.containsKey("otpResult") && result.get("otpResult").contentEquals("ok")) {
				ProfileSIM.OTP = OTPKey;
				nextIntent();
			}else {
				// An empty Error means the service answered but not with "ok", so a generic
				// OTP-failed text is shown. Otherwise the error text itself is shown.
				if (result.containsKey("Error") && result.get("Error").isEmpty()) {
					final Activity activity = this;
					runOnUiThread(new Runnable() {
						public void run() {
							AnimateUI.setText(activity, tvStatusValue, Jug.getString(R.string.smartvas_api_otp_failed));
							bPortingContinue.setBackgroundResource(R.drawable.button_pink);
							bPortingContinue.setEnabled(true);
						}
					});
				}else {
					final String message = result.get("Error");
					final Activity activity = this;
					runOnUiThread(new Runnable() {
						public void run() {
							AnimateUI.setText(activity, tvStatusValue, message);
							bPortingContinue.setBackgroundResource(R.drawable.button_pink);
							bPortingContinue.setEnabled(true);
						}
					});
				}
			}
			break;
    	case 4:// Consent data response
    		// After consent info is stored, checkAllProfile sets the final icon, status and
    		// continue button from the whole profile.
    		if(result.get("Error").isEmpty()){
    			PortingCheckData.setConsentInfo(result);
    			PortingCheckData.checkAllProfile(this, ivPorting1, tvStatusValue, bPortingContinue);    			
    		}else{
    			PortingCheckData.getCustomerDataFailed(this, ivPorting1, tvStatusValue, bPortingContinue, result.get("Error"));
    		}
    		break;
    	}
    }

	/**
	 * SIM and USB reader events are ignored on this screen.
	 */
	public void postExecSim(int returnID, Map<String, String> result){}
	
	//CallBack from USB reader changes
	public void onUsbChange(int status) {}
    public void onSimSlotChange(int SimStatus) {}
    
    /**
     * Requests consent data (id 4) for the stored MSISDN and the user code. It is called after the
     * lookup for non-prepaid lines, or after the nationwide check for prepaid ones.
     */
    private void getConsentData(){
		Map<String, String> params2 = new HashMap<String, String>();
		params2.put("id", "4");
		params2.put("cmd", "consentDTN");
		params2.put("request", "subscriberNumber="+ProfileSIM.CCB.getMSISDN()+"&userCode="+ OMRApi.getUserCode());
		params2.put("ConnectionTimeOut", "20000");
		params2.put("SocketTimeOut", "20000");
		OMRHttps.requestGet(this, params2);
    }
   
	//Handles the continue and re-read buttons
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bPortingContinue: // When Click - Porting Continue
			// Disabling continue first means further taps are ignored until a callback or result
			// re-enables it.
			bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
			bPortingContinue.setEnabled(false);
			// The tag must hold an Integer. It selects the HappyRTR handoff, the consent path or a
			// return to the menu.
			switch ((Integer)bPortingContinue.getTag()) {
			case Constants.GO_TO_HAPPY_RTR: // Redirect to HappyRTR
				boolean installed = jug.appInstalledOrNot(this, "th.co.dtac.happy.rtr");
				jug.happyRTRAccept(this, installed);
				break;
			case Constants.GO_TO_CONSENT: // Continue active Operation
				// With no stored OTP, one is sent first, and postExecHttp case 3 calls nextIntent
				// once it succeeds.
				if(ProfileSIM.OTP.isEmpty())
					requestOTP();//FOR MSISDN OTP
				else 
					nextIntent();
				break;
			case Constants.BACK_TO_MENU:
				Intent returnIntent = new Intent();
				// Reports BackPress to the caller, the same result the input-screen branches send.
				returnIntent.putExtra("result","BackPress");
				setResult(RESULT_OK, returnIntent);
	            finish();
	            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				break;
			}
			break;
		case R.id.bReRead:
			// Clears the shown values before reading again.
			tvMSISDNValue.setText("");
			tvIMSIGroupValue.setText("");
			// The tag follows the last input screen used: START_INPUT after manual entry,
			// START_BARCODE after a scan.
			switch ((Integer)bReRead.getTag()) {
			case Constants.START_BARCODE: // Barcode 
				startBarcodeActivity(true);
				break;
			case Constants.START_INPUT: // Manual Input
				startInputActivity();
				break;
			}
			break;
		}
	}
    
	/**
	 * Opens CustomerInfoActivity with the menu value and finishes, so back does not return to this
	 * step.
	 */
	private void nextIntent(){			
		Intent ConsentIntent = new Intent(this, CustomerInfoActivity.class);
		ConsentIntent.putExtra("Menu", menu);
		startActivity(ConsentIntent);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		finish();
	}
	/**
	 * Formats the profile MSISDN, builds a key from it, keeps that key in OTPKey and posts sendOTP
	 * (id 3) with the device language. The reply is handled in postExecHttp case 3.
	 */
	private void requestOTP(){
		Jug.Log(TAG,"send otp");			
		String msisdn = SIMReader.formatMSISDN(ProfileSIM.CCB.getMSISDN());
		OTPKey = Jug.generateOTPkey(msisdn);
		List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
		logInfo.add(0, new BasicNameValuePair("id", "3"));
		logInfo.add(new BasicNameValuePair("cmd", "sendOTP"));
		logInfo.add(new BasicNameValuePair("msisdn", msisdn));
		logInfo.add(new BasicNameValuePair("key", OTPKey));
		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
		
		SmartVASHttps.requestPost(this, logInfo);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The "result" extra read here decides each branch below.
		String result = Jug.getExtraRestult(requestCode,resultCode,data, "result");
    	switch(requestCode){
    	// Manual input returned. The screen is set back to manual mode first, whatever the result.
    	case 0:
	    	ivPorting1.setImageResource(R.drawable.porting_icon);
	        bReRead.setTag(Constants.START_INPUT);
	        bReRead.setText(R.string.layout_activity_porting_first_button_reread_input);
	        tvUsbPlusStatus.setText(R.string.layout_activity_porting_first_subtitle_manual);
	    	if(resultCode == Activity.RESULT_OK){
	        	// A successful entry that formats to a non-empty value starts the id 1 lookup. An
	        	// empty value reopens the input screen.
	        	if(result.contentEquals("InputSuccess")){
	        		String msisdn = data.getStringExtra("msisdn");
	            	msisdn = SIMReader.formatMSISDN(msisdn);
	                if(!msisdn.isEmpty()) {
	                	ProfileSIM.setSimSerial(msisdn);
	                    setICCID(msisdn);
	                    Map<String, String> params = new HashMap<String, String>();
	                    params.put("id", "1");
	                    params.put("cmd", "getActiveCustomer");
	                    params.put("request", OMRApi.encodeGetActiveCustomer(msisdn));
	                    params.put("ConnectionTimeOut", "20000");
	                    params.put("SocketTimeOut", "20000");
	                    OMRHttps.requestPost(this, params);	
	                }else{
	               	startInputActivity();
	               }
	        	}
	        	if(result.contentEquals("BackPress")){
	        		Intent returnIntent = new Intent();
	    			returnIntent.putExtra("result","BackPress");
	    			setResult(RESULT_OK, returnIntent);
	                finish();
	        	}
	        	// Result "6" opens PortingActivity and finishes this step. Result "5" opens the
	        	// barcode scanner.
	        	if(result.contentEquals("6")){
					Jug.Log(TAG,"Go to SmartCard Activity");
	       	        Intent portingIntent = new Intent(this, PortingActivity.class);
	       	     	startActivity(portingIntent);
	       	     	overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	       	     	finish();
				}
	        	if(result.contentEquals("5")){
					Jug.Log(TAG,"Go to Manual Input Activity");
	        		startBarcodeActivity(true);
				}
			}
    		break;
    	case 1:
			// Each return from the scanner clears the stored OTP, so a later continue on this path
			// sends a new OTP.
			ProfileSIM.OTP = "";
			Jug.Log(TAG,"Clear OTP");
	    	ivPorting1.setImageResource(R.drawable.porting_icon);
	        bReRead.setTag(Constants.START_BARCODE);
	        bReRead.setText(R.string.layout_activity_porting_first_button_reread);
	        tvUsbPlusStatus.setText(R.string.layout_activity_porting_first_subtitle_barcode);
			Jug.Log(TAG,"onActivityResult 1 requestCode:"+requestCode+" result:"+result);
			if(resultCode == Activity.RESULT_OK){
				if(result.contentEquals("BackPress")){
        		Intent returnIntent = new Intent();
					returnIntent.putExtra("result", "BackPress");
					setResult(RESULT_OK, returnIntent);
					finish();
				}
				// Passes the porting result and its phonebook extra back to the caller.
				if(result.contentEquals("PortingSuccess")){
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", "PortingSuccess");
					returnIntent.putExtra("phonebook", data.getStringExtra("phonebook"));
					setResult(RESULT_OK, returnIntent);
					Jug.Log(TAG,"onActivityResult 2 result:"+result+" phonebook:"+data.getStringExtra("phonebook"));
					finish();
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				}
				// TokenExpired is passed to the caller unchanged.
				if(result.contentEquals("TokenExpired")){
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", "TokenExpired");
					setResult(RESULT_OK, returnIntent);
					Jug.Log(TAG,"onActivityResult 2 requestCode:"+requestCode+" result:"+result);
					finish();
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				}
				if(result.contentEquals("BarcodeSuccess")){
					String iccid = data.getStringExtra("iccid");
					String format = data.getStringExtra("format");
					Jug.Log(TAG,"onActivityResult 2 requestCode:"+requestCode+" result:"+result+" iccid:"+iccid+" format:"+format);
					// The serial is put through checkSumSimSerial. An empty result counts as a
					// failed read and reopens the scanner without animation.
					iccid = SIMReader.checkSumSimSerial(iccid);
					if(!iccid.isEmpty()) {
						ProfileSIM.setSimSerial(iccid);
						setICCID(iccid);
						Map<String, String> params = new HashMap<>();
						params.put("id", "1");
						params.put("cmd", "getActiveCustomer");
						params.put("request", OMRApi.encodeGetActiveCustomer(iccid));
						params.put("ConnectionTimeOut", "20000");
						params.put("SocketTimeOut", "20000");
						OMRHttps.requestPost(this, params);
					}else{
						barcodeReadFailed();
					}
				}
				if(result.contentEquals("6")){
					Jug.Log(TAG,"Go to SmartCard Activity");
					Intent portingIntent = new Intent(this, PortingActivity.class);
					startActivity(portingIntent);
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
					finish();
				}
				// Result "7" switches to manual input, prefilled from the msisdn extra when there
				// is one.
				if(result.contentEquals("7")){
					Jug.Log(TAG,"Go to Manual Input Activity");
					startInputActivity();
				}
			}
    		break;
    	}
	}
}
