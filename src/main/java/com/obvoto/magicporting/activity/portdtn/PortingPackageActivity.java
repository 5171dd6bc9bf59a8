/*
 * Lets the user pick one of three package rows (voice, data or none) and then start porting,
 * carrying the "Menu" extra on to the next screen. The selected row is shown at full opacity and
 * the others are faded to 30%. packageSelection records which row is lit, and updateSelection
 * changes it and its animations together. The "Menu" value decides the title, which screen
 * follows, and whether a USB removal is acted on. Results from the barcode step are handed back to
 * this screen's caller with setResult before it finishes.
 */
package com.obvoto.magicporting.activity.portdtn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Constants;

import java.util.Map;

public class PortingPackageActivity extends Activities implements View.OnClickListener{
	private Jug jug 			= Jug.getInstance(this);
	private final String TAG	= "PortingPackageActivity";
	private String menu;
	/**
	 * Set to -1 in onCreate and at the start of onResume, and to 0 once onResume's reader check
	 * has run.
	 */
	private int startOffset     = -1;
	
	private TableRow trSelectVoice,trSelectData,trSelectNone;
	/**
	 * 0 = none, 1 = voice, 2 = data. It must match the row drawn at full opacity, because
	 * updateSelection fades rows based on this value rather than on what is on screen.
	 */
	private int packageSelection;
	private TextView tvUsbPlusStatus;
	private Button bStartPorting;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package);
		
		startOffset = -1;
		// The caller must supply the "Menu" extra, since contentEquals is called on it here and
		// again later. "1" picks the first title, a direct porting screen and USB-removal
		// handling; any other value picks the second title and the barcode step.
		menu = getIntent().getStringExtra("Menu");
		
        String title;
        if(menu.contentEquals("1"))
        	title = getResources().getText(R.string.menu_title_1) + " (4/5)";
        else
        	title = getResources().getText(R.string.menu_title_2) + " (4/5)";
		
  		Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
  		
  		TextView tvAppName	= (TextView) findViewById(R.id.tvAppName);
  		tvAppName.setText(title);
  		tvAppName.setTypeface(fontDtacTogether);
  		
  		tvUsbPlusStatus	  = (TextView) findViewById(R.id.tvUsbPlusStatus);
  		tvUsbPlusStatus.setTypeface(fontDtacTogether);
  		
  		TextView tvPackageVoice	 = (TextView) findViewById(R.id.tvPackageVoice);
  		tvPackageVoice.setTypeface(fontDtacTogether);
  		
  		TextView tvPackageData	 = (TextView) findViewById(R.id.tvPackageData);
  		tvPackageData.setTypeface(fontDtacTogether);
  		
  		TextView tvPackageNone	 = (TextView) findViewById(R.id.tvPackageNone);
  		tvPackageNone.setTypeface(fontDtacTogether);
  		
  		bStartPorting	= (Button) findViewById(R.id.bStartPorting);
  		bStartPorting.setTypeface(fontDtacTogether);
  		bStartPorting.setOnClickListener(this); 		
  		
  		trSelectVoice	= (TableRow) findViewById(R.id.trSelectVoice);
  		trSelectData	= (TableRow) findViewById(R.id.trSelectData);
  		trSelectNone	= (TableRow) findViewById(R.id.trSelectNone);
  		
  		trSelectVoice.setOnClickListener(this);
  		trSelectData.setOnClickListener(this);
  		trSelectNone.setOnClickListener(this);

  		// Starts with "none" selected. A zero duration puts the rows straight at their end alpha,
  		// and fillAfter keeps that alpha after the animation ends.
  		packageSelection  = 0;
  		
  		trUnSelectAnim(trSelectVoice,0);
  		trUnSelectAnim(trSelectData,0);
  		trSelectAnim(trSelectNone,0);
    }
    
    /**
     * Fades a row from 0.3 to full opacity. fillAfter keeps it lit once the animation ends;
     * without it the row would jump back to its layout alpha. Posting through runOnUiThread lets
     * this be called from any thread.
     */
    private void  trSelectAnim (final TableRow tr, final int duration){
            runOnUiThread(new Runnable() {
                public void run() {
                	AlphaAnimation alpha;	
                	alpha = new AlphaAnimation(0.3F, 1.0F);
                	alpha.setDuration(duration);	
                	alpha.setFillAfter(true);
                	tr.startAnimation(alpha);	 				
                }
            });
    }   
    
    /**
     * Mirror of trSelectAnim: fades a row from full opacity to 0.3 and holds it there.
     */
    private void  trUnSelectAnim (final TableRow tr, final int duration){
        runOnUiThread(new Runnable() {
            public void run() {
            	AlphaAnimation alpha;	
            	alpha = new AlphaAnimation(1.0F, 0.3F);
            	alpha.setDuration(duration);	
            	alpha.setFillAfter(true);
            	tr.startAnimation(alpha);	 				
            }
        });
   }    

    /**
     * Animates only the two rows whose state changes. Example: going from 2 to 1 fades voice in
     * and data out, while none is left untouched. Choosing the current value does nothing. Any
     * value other than 1 or 2 means "none". Each else branch assumes the previous value was 0.
     */
    private void updateSelection(int newvalue, int duration){
    	switch (newvalue){
    	case 1:
    		if(packageSelection != 1) {
    			if(packageSelection == 2){
    				trSelectAnim(trSelectVoice, duration);
    				trUnSelectAnim(trSelectData, duration);
    			} else {
    				trSelectAnim(trSelectVoice, duration);
    				trUnSelectAnim(trSelectNone, duration);
    			}
    			packageSelection = 1;
    		}    		
    		break;
    	case 2:
    		if(packageSelection != 2) {
    			if(packageSelection == 1){
    				trUnSelectAnim(trSelectVoice, duration);
    				trSelectAnim(trSelectData, duration);
    			} else {
    				trSelectAnim(trSelectData, duration);
    				trUnSelectAnim(trSelectNone, duration);
    			}
    			packageSelection = 2;
    		}
    		break;
    	default:
    		// Already "none", so nothing needs to fade.
    		if(packageSelection != 1 && packageSelection != 2)
    			break;
    		if(packageSelection == 1) {
    			trUnSelectAnim(trSelectVoice, duration);
    			trSelectAnim(trSelectNone, duration);
    		} else {
    			trUnSelectAnim(trSelectData, duration);
    			trSelectAnim(trSelectNone, duration);
    		}
    		packageSelection = 0;
    	}
    }   
    
    @Override
    protected void onPause() {
        Jug.onPause(this,TAG);
        super.onPause();

    }
    
    @Override
	protected void onResume() {
    	startOffset = -1;
    	Jug.onResume(this,TAG);
    	Jug.setCurrentContext(this);
		// If the card reader is not ready when the screen comes back, this is treated as an
		// unplug.
		if(!SmartCardInterface.mSmartCardReady) 
		{
			onUsbChange(Constants.USB_PLUG_REMOVE);
		}
		startOffset = 0;
		super.onResume();
	}	
    
    @Override
	public void onBackPressed() {
    	// super is not called, so Back does not close the screen by default; what happens is left
    	// to Jug.onBackAlert.
    	Jug.onBackAlert(this);
	}
    
	@Override
	public void onUsbChange(int Status) {
		// Only menu "1" reacts to a removal here; other menus ignore it.
		if(menu.contentEquals("1")) {
			Jug.onUsbRemvoe(this);
		}
	}	
	
	@Override
	public void onSimSlotChange(int SimStatus) {
	}
	
	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {
	}
	@Override
	public void postExecSim(int returnID, Map<String, String> result) {
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) 
		{
		case R.id.trSelectVoice:
			updateSelection(1, 250);
			break;
		case R.id.trSelectData:
			updateSelection(2, 250);
			break;
		case R.id.trSelectNone:
			updateSelection(0, 250);
			break;
		case R.id.bStartPorting:
			// Menu "1" goes straight to the porting screen and closes this one. Any other menu goes
			// through the barcode step first, and this screen stays to pass its result on.
			if(menu.contentEquals("1")) {
				Intent startIntent = new Intent(this,PortingStartActivity.class);
				startIntent.putExtra("Menu",menu);
				startActivity(startIntent);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				this.finish();
			} else {
				Intent startIntent = new Intent(this,PortingStartBarcodeActivity.class);
				startIntent.putExtra("Menu",menu);
				startActivityForResult(startIntent,1);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Jug.Log(TAG, "onActivityResult 0 requestCode:" + requestCode);
		// Request code 1 is the one passed when starting the barcode step. A step that ends with
		// no result, as when it goes on to the card reader, reads as "".
		if (requestCode == 1) {
			// The three checks below are separate ifs, not else-ifs, so each is tested against the
			// same result.
			String result=Jug.getExtraRestult(requestCode, resultCode, data, "result");
			Jug.Log(TAG, "onActivityResult 1 requestCode:" + requestCode + " resul:" + result);
			// On success the phonebook extra from the barcode step is passed up unchanged, and the
			// screen closes with the reverse slide.
			if (resultCode == Activity.RESULT_OK && result.contentEquals("PortingSuccess")) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result","PortingSuccess");
				returnIntent.putExtra("phonebook",data.getStringExtra("phonebook"));
				setResult(Activity.RESULT_OK,returnIntent);
				Jug.Log(TAG, "onActivityResult 2 result:" + result + " phonebook:" + data.getStringExtra("phonebook"));
				finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			}
			// Checked whatever the resultCode is, and reported upward as RESULT_OK with
			// "TokenExpired" so the caller can tell it apart from success.
			if (result.contentEquals("TokenExpired")) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result","TokenExpired");
				setResult(Activity.RESULT_OK,returnIntent);
				Jug.Log(TAG, "onActivityResult 2 requestCode:" + requestCode + " result:" + result);
				finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			}			
			// A cancel caused by USB removal goes through the same handler as a local unplug.
			if (resultCode == Activity.RESULT_CANCELED && result.contentEquals("UsbRemove")) {
				onUsbChange(Constants.USB_PLUG_REMOVE);
			}
		}
	}
}
