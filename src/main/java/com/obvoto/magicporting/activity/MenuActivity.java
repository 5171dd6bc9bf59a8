/*
 * Shows the home menu of six feature tiles and routes the user from a chosen tile into that
 * feature's screen. Tiles are enabled from ProfileUser permission flags, and the USB reader state,
 * when the screen is built. onResume clears the shared per-transaction profiles and posts an
 * "auth" request; postExecHttp then refreshes the permission flags and re-flips any tile whose
 * access changed. A tap runs an exit animation, sometimes after a seller-id or CCB-user prompt,
 * and the selected tile's animation end calls startMenu. startMenu launches the feature with
 * request code 1, and onActivityResult handles a returned token expiry or USB removal.
 */
package com.obvoto.magicporting.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.changesim.ChangeSIMInputActivity;
import com.obvoto.magicporting.activity.maps.SearchDtacActivity;
import com.obvoto.magicporting.activity.mnp.MNPInputActivity;
import com.obvoto.magicporting.activity.phonebook.PhonebookActivity1;
import com.obvoto.magicporting.activity.portdtn.PortingBarcodeActivity;
import com.obvoto.magicporting.activity.pre2post.Pre2postInputActivity;
import com.obvoto.magicporting.activity.shared.CameraData;
import com.obvoto.magicporting.activity.swap.SwapSummaryActivity;
import com.obvoto.magicporting.activity.swap.discount.DiscountInputActivity;
import com.obvoto.magicporting.activity.swap.newsim.NewDeviceInputActivity;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuActivity extends Activities implements OnClickListener, 
	AnimationListener {
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Static, so it is shared by every instance; it is true only between onResume and onPause.
	 */
	private static boolean menuActive = false;
	private CustomView cv;
	private ProgressDialog dialog;
	private Jug jug = Jug.getInstance(this);
	private boolean backPressedToExitOnce = false;
	private Toast toast = null;
	private final String TAG = "MenuActivity";
	/**
	 * Tiles in screen order; the array index is the tile number that onClick, exitAnimation and
	 * reRenderingMenu use.
	 */
	private LinearLayout[] squareMenu = new LinearLayout[6];
	/**
	 * True until the first onResume after onCreate, so that resume skips its own USB check and
	 * leaves it to showSnackUser after the intro animation.
	 */
	private boolean fromCreate = true;
	/**
	 * Destination code read by startMenu: 0 to 5 match the tiles, and 8 is the discount variant of
	 * tile 4.
	 */
	private int exitMenu = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fromCreate = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		Jug.Log(TAG, "start MenuActivity");
		
		Typeface fontdtac = Typeface.createFromAsset(this.getAssets(), "fonts/dtacTogether.ttf");
		
		final Activities activity = this;
		
		Jug.Log(TAG, "ProfileUser.username:" + ProfileUser.username);
		Jug.Log(TAG, "ProfileUser.Token set:" + (ProfileUser.getToken() != null && !ProfileUser.getToken().isEmpty()));
		Jug.Log(TAG, "ProfileUser.GcmToken set:" + (ProfileUser.getGcmToken() != null && !ProfileUser.getGcmToken().isEmpty()));

		// A missing username or token means there is no usable session, so the user is sent back
		// to the login screen.
		if (ProfileUser.username == null
			|| ProfileUser.username.isEmpty()
			|| ProfileUser.getToken() == null
			|| ProfileUser.getToken().isEmpty())
		{
			Jug.Log(TAG, "Parameter missing");
			Intent myIntent = new Intent(MenuActivity.this, LoginActivity.class);		
			MenuActivity.this.startActivity(myIntent);
			MenuActivity.this.overridePendingTransition(R.anim.pull_in_down, R.anim.push_out_down);
			MenuActivity.this.finish();
		}
		

		cv = new CustomView();
		TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
		tvAppName.setTypeface(fontdtac);
		
		TextView tvLb0 = (TextView) findViewById(R.id.tvMenuLabel0);
		tvLb0.setTypeface(fontdtac);
		
		TextView tvLb1 = (TextView) findViewById(R.id.tvMenuLabel1);
		tvLb1.setTypeface(fontdtac);
		
		TextView tvLb2 = (TextView) findViewById(R.id.tvMenuLabel2);
		tvLb2.setTypeface(fontdtac);
		
		TextView tvLb3 = (TextView) findViewById(R.id.tvMenuLabel3);
		tvLb3.setTypeface(fontdtac);
		
		TextView tvLb4 = (TextView) findViewById(R.id.tvMenuLabel4);
		tvLb4.setTypeface(fontdtac);
		
		TextView tvLb5 = (TextView) findViewById(R.id.tvMenuLabel5);
		tvLb5.setTypeface(fontdtac);
		
		TextView tvLb6 = (TextView) findViewById(R.id.tvMenuLabel6);
		tvLb6.setTypeface(fontdtac);
		// Label 6 is a plain text link rather than a tile; it opens the prepaid-to-postpaid flow
		// only when ProfileUser.canPre2Post is set.
		tvLb6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProfileUser.canPre2Post) startActivity(new Intent(MenuActivity.this, Pre2postInputActivity.class));
			}
		});
		
		squareMenu[0] = (LinearLayout) findViewById(R.id.relativeMenu0);		
		squareMenu[1] = (LinearLayout) findViewById(R.id.relativeMenu1);		
		squareMenu[2] = (LinearLayout) findViewById(R.id.relativeMenu2);		
		squareMenu[3] = (LinearLayout) findViewById(R.id.relativeMenu3);		
		squareMenu[4] = (LinearLayout) findViewById(R.id.relativeMenu4);		
		squareMenu[5] = (LinearLayout) findViewById(R.id.relativeMenu5);
	
		// All tiles are made visible before their slide-in animations start; onResume later reads
		// tile 4's visibility to tell a fresh screen from a return.
		squareMenu[0].setVisibility(View.VISIBLE);
		squareMenu[1].setVisibility(View.VISIBLE);
		squareMenu[2].setVisibility(View.VISIBLE);
		squareMenu[3].setVisibility(View.VISIBLE);
		squareMenu[4].setVisibility(View.VISIBLE);
		squareMenu[5].setVisibility(View.VISIBLE);
		
		Animation animationFadeIn0 = AnimationUtils.loadAnimation(this, R.anim.slide_menu0);
		squareMenu[0].startAnimation(animationFadeIn0);
		
		Animation animationFadeIn1 = AnimationUtils.loadAnimation(this, R.anim.slide_menu1);
		squareMenu[1].startAnimation(animationFadeIn1);
		
		Animation animationFadeIn2 = AnimationUtils.loadAnimation(this, R.anim.slide_menu2);
		squareMenu[2].startAnimation(animationFadeIn2);
		
		Animation animationFadeIn3 = AnimationUtils.loadAnimation(this, R.anim.slide_menu3);
		squareMenu[3].startAnimation(animationFadeIn3);
		
		Animation animationFadeIn4 = AnimationUtils.loadAnimation(this, R.anim.slide_menu4);
		squareMenu[4].startAnimation(animationFadeIn4);
		
		Animation animationFadeIn5 = AnimationUtils.loadAnimation(this, R.anim.slide_menu5);
		squareMenu[5].startAnimation(animationFadeIn5);
		
		// Only the last tile's animation gets a listener, so the sign-in snackbar appears once,
		// after the whole intro has played.
		animationFadeIn5.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {				
				showSnackUser();				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}			
			
		});
		
		// Initial enable state from the stored permissions; reRenderingMenu applies the same
		// conditions later with a flip animation.
		if (!ProfileUser.access_menu_porting) {
			squareMenu[0].setBackgroundResource(R.drawable.bg_menu_button_disabled);
			squareMenu[0].setEnabled(false);
		}
		
		// The phonebook tile also needs the USB reader to be present, not only the permission.
		if (!ProfileUser.access_menu_phonebook || !ProfileUser.usb_support) {
			squareMenu[1].setBackgroundResource(R.drawable.bg_menu_button_disabled);
			squareMenu[1].setEnabled(false);
		}
		
		Jug.Log(TAG, "getCCBUserCount:" + ProfileUser.getCCBUserCount());
		
		// Change SIM needs the permission and at least one CCB user, because AlertChangeSIM has
		// nothing to choose from when the count is 0.
		if (!ProfileUser.getAccessMenuChangeSIM() || ProfileUser.getCCBUserCount() == 0) {
			squareMenu[2].setBackgroundResource(R.drawable.bg_menu_button_disabled);
			squareMenu[2].setEnabled(false);
		}
		
		if (!ProfileUser.access_menu_mnp) {
			squareMenu[3].setBackgroundResource(R.drawable.bg_menu_button_disabled);
			squareMenu[3].setEnabled(false);
		}
		
		if (!ProfileUser.access_menu_swap2g) {
			squareMenu[4].setBackgroundResource(R.drawable.bg_menu_button_disabled);
			squareMenu[4].setEnabled(false);
		}
		
		if (!ProfileUser.access_menu_swap2g_newsim) {
			squareMenu[5].setBackgroundResource(R.drawable.bg_menu_button_disabled);
			squareMenu[5].setEnabled(false);
		}
		
		ImageView ivTopRight = (ImageView) findViewById(R.id.ivTopRight);
		ivTopRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MenuActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {		
		            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		            	alertDialogBuilder.setTitle(R.string.alert_menu_logout_title);
		            	// The negative button carries the logout label and calls reLogin(0), which
		            	// also clears the USB preferences; the positive button only closes the
		            	// dialog.
		            	alertDialogBuilder
						.setMessage(getResources().getString(R.string.alert_menu_logout_message) + ProfileUser.username)
						.setCancelable(false)
						.setNegativeButton(R.string.alert_menu_logout_logout_button,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								reLogin(0);
							}
						  })
						.setPositiveButton(R.string.alert_menu_logout_cancel_button,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						  });
						
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				  });
			}
		});
		
		ImageView ivTopLeft = (ImageView) findViewById(R.id.ivTopLeft);

		// The listener is attached only when canMaps is set at creation; a later change in canMaps
		// does not add or remove it.
		if (ProfileUser.canMaps) {
			ivTopLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(MenuActivity.this.getApplicationContext(), SearchDtacActivity.class);		
					MenuActivity.this.startActivity(myIntent);
					MenuActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				}
			});
		}
		
	} 
	
	@Override
	public void onBackPressed() {
		// A second back press within 500 ms clears all app data and closes the screen; otherwise
		// the first press shows a hint and arms the flag until the timer clears it.
		if (backPressedToExitOnce) {
			Jug.clearAllDataApp();			
			this.finish();
		} else {
		backPressedToExitOnce = true;
			showToast(this.getResources().getString(R.string.bact_to_exit));

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					backPressedToExitOnce = false;
				}
			}, 500);
		}		
	}
	@Override
	protected void onPause() {
		Jug.onPause(this, TAG);
		// Cleared here so that other code reading menuActive sees the menu as inactive while it is
		// paused.
		menuActive = false;
		killToast();
		super.onPause();		
	}
	
	@Override
	protected void onResume() {
		// Every return to the menu starts a new transaction, so the face-retry counter, OTP, swap,
		// MNP, CCB and customer data are reset before anything else runs.
		Jug.setCurrentContext(this);
		CameraData.faceRetry = 0;
		ProfileSIM.OTP = "";		
		ProfileSIM.Swap.clearSwap();
		ProfileSIM.MNP.clearMNP();
		ProfileSIM.CCB.clearCCBProfile();
		ProfileCustomer.clear();
		ProfileSIM.logMSISDN = "";		
		Jug.onResume(this, TAG);
		menuActive = true;
		Jug.httpLogging(2, "Menu Check version", "", true);
		// Each resume posts the auth request again; its answer arrives in postExecHttp as returnID
		// 2.
		resumeMenu();
		
		// Tile 4 is invisible only after exitAnimation hid the tiles, so this branch runs on
		// return from a feature and plays the slide-back animations.
		if (squareMenu[4].getVisibility() == View.INVISIBLE) {
			Animation animationFadeIn0 = AnimationUtils.loadAnimation(this, R.anim.return_slide_menu0);
			squareMenu[0].startAnimation(animationFadeIn0);
			
			Animation animationFadeIn1 = AnimationUtils.loadAnimation(this, R.anim.return_slide_menu1);
			squareMenu[1].startAnimation(animationFadeIn1);
			
			Animation animationFadeIn2 = AnimationUtils.loadAnimation(this, R.anim.return_slide_menu2);
			squareMenu[2].startAnimation(animationFadeIn2);
			
			Animation animationFadeIn3 = AnimationUtils.loadAnimation(this, R.anim.return_slide_menu3);
			squareMenu[3].startAnimation(animationFadeIn3);
			
			Animation animationFadeIn4 = AnimationUtils.loadAnimation(this, R.anim.return_slide_menu4);
			squareMenu[4].startAnimation(animationFadeIn4);
			
			Animation animationFadeIn5 = AnimationUtils.loadAnimation(this, R.anim.return_slide_menu5);
			squareMenu[5].startAnimation(animationFadeIn5);
			
			squareMenu[0].setVisibility(View.VISIBLE);
			squareMenu[1].setVisibility(View.VISIBLE);
			squareMenu[2].setVisibility(View.VISIBLE);
			squareMenu[3].setVisibility(View.VISIBLE);
			squareMenu[4].setVisibility(View.VISIBLE);
			squareMenu[5].setVisibility(View.VISIBLE);
			
			animationFadeIn5.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					
					// The USB state is checked once the tiles are back in place, so the flips from
					// reRenderingMenu do not overlap the return slide.
					checkUsbStatus();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}			
				
			});
		} else {
			// On later resumes the USB check runs at once; on the first resume after onCreate it
			// is skipped and fromCreate is cleared.
			if (!fromCreate) {
				checkUsbStatus();
			} else {
				fromCreate = false;
			}
		}
					
        // Setup listener for each button
		for (LinearLayout square : squareMenu) {
			square.setOnClickListener(this);
		}
		
		// An expired login takes precedence, and the user is sent to login with the
		// session-expired message.
		if (!ProfileUser.isLoginPass()) {
			reLogin(R.string.login_activity_session_expired);
		}
		
		super.onResume();
	}

	/**
	 * Turns the reader's ready flag into the same USB event codes a plug change sends, so
	 * onUsbChange does one shared update.
	 */
	private void checkUsbStatus() {
		if (!SmartCardInterface.mSmartCardReady) {
			onUsbChange(Constants.USB_PLUG_REMOVE);
		} else {
			onUsbChange(Constants.USB_PLUG_SUCCESS);
		}
	}
	
	private void showSnackUser() {
		Jug.Log(TAG, "newAuthen2:" + ProfileUser.newAuthen);
		Typeface fontdtac = Typeface.createFromAsset(this.getAssets(), "fonts/dtacTogether.ttf");
		// newAuthen is set to true below, so the snackbar and this USB check run only once per
		// login, not on every return to the menu.
		if (!ProfileUser.newAuthen) {	
			// The username is wrapped in bold HTML tags and rendered with Html.fromHtml on the
			// snackbar's text view, not as the raw string passed to make.
			String message = Jug.getString(R.string.snack_menu_sign_in_as) + " <b>\"" + ProfileUser.username + "\"</b>";
			Snackbar snack = Snackbar.make(squareMenu[0], message, Snackbar.LENGTH_LONG);
			snack.setActionTextColor(getResources().getColor(R.color.dtac_pink));
			snack.setAction(Jug.getString(R.string.snack_menu_sign_in_action), new OnClickListener(){
				@Override
				public void onClick(View v) {				
					// The snackbar action offers a switch of user, and uses the same full logout
					// as the top-right button.
					reLogin(0);
				}
			});
			View view = snack.getView();
			TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
			tv.setTextColor(getResources().getColor(R.color.actionbar_bg));
			tv.setTypeface(fontdtac);
			tv.setText(Html.fromHtml(message));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
			TextView tva = (TextView) view.findViewById(R.id.snackbar_action);
			tva.setTypeface(fontdtac);
			tva.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
			ViewGroup group = (ViewGroup) snack.getView();
			group.setBackgroundColor(getResources().getColor(R.color.menu_snackbar_bg));
			snack.show();	
			ProfileUser.newAuthen = true;
			checkUsbStatus();
		}
	}
	
	@Override
	protected void onStop() {
		Jug.onStop(this, TAG);
		super.onStop();
	}
	/**
	 * Builds the auth request as name-value pairs with id 2 first; SmartVASHttps returns that id
	 * to postExecHttp.
	 */
	private void resumeMenu() {
		Jug.Log(TAG, "check permission");
		List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
		logInfo.add(0, new BasicNameValuePair("id", "2"));
		logInfo.add(new BasicNameValuePair("cmd", "auth"));
		logInfo.add(new BasicNameValuePair("via", "menu"));
		SmartVASHttps.requestPost(this, logInfo); 
	}
	
	/**
	 * cause is a string resource id shown on the login screen; 0 means the user chose to log out,
	 * and only that case also clears the USB preferences.
	 */
	private void reLogin(int cause) {
		ProfileUser.setToken("");
		Jug.clearSharePref();
		Jug.clearAllDataApp();
		Intent myIntent = new Intent(MenuActivity.this, LoginActivity.class);
		// The "cause" extra carries the resolved message text, not the resource id.
		if (cause != 0) myIntent.putExtra("cause", Jug.getString(cause));
		  else
		    Jug.clearUsbPref();
		MenuActivity.this.startActivity(myIntent);
		MenuActivity.this.overridePendingTransition(R.anim.pull_in_down, R.anim.push_out_down);
		MenuActivity.this.finish();
	}
	
	private void showToast(String msg) {
		// One Toast is kept and its text updated, so fast repeated back presses do not queue
		// several toasts; a new one is made when the old one has no view.
		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);			 
	  	  	  } else {
	  		   if (toast.getView() == null)
	  			 toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
  		   else
	  		  	toast.setText(msg);
	  	   }
	  	   toast.show();	  	   
	}
	
	private void killToast() {
  	   // Called from onPause so the back-to-exit hint does not stay on screen over the next
  	   // activity.
  	   if (toast != null) 
  		   toast.cancel();	  	  
	}

	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {
		// returnID matches the id sent with the request: 2 from resumeMenu and 3 from
		// checkSeller_id.
		switch (returnID) {
			case 2:
				// An absent or empty new_authorized leaves every permission unchanged.
				if (result.containsKey("new_authorized") && !result.get("new_authorized").isEmpty()) {
				    checkAutonrize(result.get("new_authorized"), result.get("can_ported"),
				    	result.get("can_changesim"), result.get("can_maps"),
				    	result.get("can_mnp"), result.get("can_swap2g"),
				    	result.get("can_pre2post"), result.get("can_mnp_device"),
				    	result.get("can_swap2g_discount"), result.get("can_swap2g_newsim"));
				}
				break;
			case 3:
				// Closes the progress dialog opened by the seller-id prompt's confirm button; an
				// empty Error with a stored seller id makes AlertSellerId go straight to
				// exitAnimation, otherwise the prompt reopens showing the error.
				dialog.dismiss();
				AlertSellerId(result.get("Error"));
				break;
			default:
				break;
		}
	}

	/**
	 * new_authorized "1" or "2" ends the session with a matching message; any string shorter than
	 * 5 characters is ignored. For "10010", porting comes from character 0 ('1', on) and phonebook
	 * from character 3 ('1', on); the other menus come from their own can_* values.
	 */
	private void checkAutonrize(String result, String canPorted, String canChangeSIM, String canMaps, String canMNP, String canSwap2g, String canPre2Post, String canMnpDevice, String canSwap2GDiscount, String canSwap2GNewSim) {
		Jug.Log(TAG, "new_authorized:" + result + " canPorted:" + canPorted + " canChangeSIM:" + canChangeSIM + " canMNP:" + canMNP + " canSwap2g:" + canSwap2g + " canPre2Post:" + canPre2Post  + " canSwap2GDiscount:" + canSwap2GDiscount + " canSwap2GNewSim:" + canSwap2GNewSim);
	    if (result.contentEquals("1")) { reLogin(R.string.login_activity_no_authorized); }
	    else if (result.contentEquals("2")) { reLogin(R.string.login_activity_user_disabled); }
	    else if (result.length() >= 5){
	    	boolean access_menu_porting = result.substring(0, 1).contentEquals("1");
	    	boolean access_menu_phonebook = result.substring(3, 4).contentEquals("1");
	    	boolean access_menu_change_sim = canChangeSIM.contentEquals("1");
	    	boolean access_menu_mnp = canMNP.contentEquals("1");
	    	boolean access_menu_swap2g = canSwap2g.contentEquals("1");
	    	boolean access_menu_swap2g_newsim = canSwap2GNewSim.contentEquals("1");
	     	boolean re_render_flag = false;
	     	// These flags are stored directly and do not change tile layout, so they never set
	     	// re_render_flag.
	     	ProfileUser.canPorted = canPorted.contentEquals("1");
	     	ProfileUser.canMaps = canMaps.contentEquals("1");
	    	ProfileUser.canMnpDevice = canMnpDevice.contentEquals("1");
	    	ProfileUser.canSwap2GDiscount = canSwap2GDiscount.contentEquals("1");
	    	ProfileUser.canSwap2GNewSim = canSwap2GNewSim.contentEquals("1");
	    	ProfileUser.canPre2Post = canPre2Post.contentEquals("1");
	    	
            // Each tile flag is written only when it differs, and any difference triggers one
            // reRenderingMenu for all tiles.
            if (ProfileUser.access_menu_porting != access_menu_porting) { re_render_flag = true; ProfileUser.access_menu_porting = access_menu_porting; }
            if (ProfileUser.access_menu_phonebook != access_menu_phonebook) { re_render_flag = true; ProfileUser.access_menu_phonebook = access_menu_phonebook; }
            // Change SIM is written through its setter rather than a field.
            if (ProfileUser.getAccessMenuChangeSIM() != access_menu_change_sim) { re_render_flag = true; ProfileUser.setCanChangeSIM(canChangeSIM.contentEquals("1")); }
            if (ProfileUser.access_menu_mnp != access_menu_mnp) { re_render_flag = true; ProfileUser.access_menu_mnp = access_menu_mnp; }
            if (ProfileUser.access_menu_swap2g != access_menu_swap2g) { re_render_flag = true; ProfileUser.access_menu_swap2g = access_menu_swap2g; }
            if (ProfileUser.access_menu_swap2g_newsim != access_menu_swap2g_newsim) { re_render_flag = true; ProfileUser.access_menu_swap2g_newsim = access_menu_swap2g_newsim; }
            if (re_render_flag) { Jug.Log(TAG, "permission change re render menu"); reRenderingMenu(); }
	    }       		    
	}

	@Override
	public void postExecSim(int returnID, Map<String, String> result) {		
	}

	@Override
	public void onSimSlotChange(int SimStatus) {
		
	}

	/**
	 * Status uses the Constants USB codes; present and removed update usb_support, and
	 * permission-denied or failure only show a snackbar; every known code ends with a re-render.
	 */
	@Override
	public void onUsbChange(int Status) {
		switch (Status) {
		case Constants.USB_PLUG_SUCCESS: // USB reader available
			ProfileUser.usb_support = true;
			reRenderingMenu();
			break;
		case Constants.USB_PLUG_DENINED: // USB permission retry
			Jug.SnackBar(squareMenu[0], Jug.getString(R.string.alert_usb_permission_retry_message));
			reRenderingMenu();
			break;
		case Constants.USB_PLUG_FAILED: // USB failed
			Jug.SnackBar(squareMenu[0], Jug.getString(R.string.usbplug_activity_usb_failed_title));
			reRenderingMenu();
			break;
		case Constants.USB_PLUG_REMOVE: // USB removed
			ProfileUser.usb_support = false;
			reRenderingMenu();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Applies the same enable rules as onCreate but through AnimateUI.flipMenu, whose boolean
	 * gives the enabled state; the two numbers differ from tile to tile.
	 */
	private void reRenderingMenu() {
		Jug.Log(TAG, "reRenderingMenu");
		
		if (!ProfileUser.access_menu_porting) {
			AnimateUI.flipMenu(this, squareMenu[0], false, 250, 100);
		} else {
			AnimateUI.flipMenu(this, squareMenu[0], true, 250, 200);
		}

		
		// The phonebook tile flips to enabled only when both the permission and the USB reader are
		// present.
		if (ProfileUser.access_menu_phonebook && ProfileUser.usb_support) { 
			AnimateUI.flipMenu(this, squareMenu[1], true, 250, 250);
		} else {
			AnimateUI.flipMenu(this, squareMenu[1], false, 250, 150);
			
		}
		
		if (!ProfileUser.getAccessMenuChangeSIM() || ProfileUser.getCCBUserCount() == 0) {
			AnimateUI.flipMenu(this, squareMenu[2], false, 250, 200);			
		} else {
			AnimateUI.flipMenu(this, squareMenu[2], true, 250, 100);
		}
		
		
		if (!ProfileUser.access_menu_mnp) {
			AnimateUI.flipMenu(this, squareMenu[3], false, 250, 250);		
		} else {
			AnimateUI.flipMenu(this, squareMenu[3], true, 250, 100);
		}
		
		if (!ProfileUser.access_menu_swap2g) {
			AnimateUI.flipMenu(this, squareMenu[4], false, 250, 130);		
		} else {
			AnimateUI.flipMenu(this, squareMenu[4], true, 250, 130);
		}
		
		if (!ProfileUser.access_menu_swap2g_newsim) {
			AnimateUI.flipMenu(this, squareMenu[5], false, 250, 230);		
		} else {
			AnimateUI.flipMenu(this, squareMenu[5], true, 250, 180);
		}
		
	}

	@Override
	public void onClick(View v) {
	    // Tiles 0, 1 and 3 go straight to the exit animation; tile 2 first picks a CCB user; tiles
	    // 4 and 5 may first ask for a seller id.
	    switch (v.getId()) {
	        case R.id.relativeMenu0:
	        	exitMenu = 0;
	        	exitAnimation(exitMenu);
	            break;
	        case R.id.relativeMenu1:
	        	exitMenu = 1;
	        	exitAnimation(exitMenu);
	            break;
	        case R.id.relativeMenu2:
	        	exitMenu = 2;
	        	AlertChangeSIM(exitMenu);
	            break;
	        case R.id.relativeMenu3:
	        	exitMenu = 3;
	        	exitAnimation(exitMenu);
	            break;
	        case R.id.relativeMenu4:
	        	// With the discount right, tile 4 still animates as tile 4 but exitMenu 8 sends
	        	// startMenu to the discount screen and skips the seller-id prompt.
	        	if (ProfileUser.canSwap2GDiscount) {
		        	exitMenu = 8;
		        	exitAnimation(4);
	        	} else {
		        	exitMenu = 4;
		        	AlertSellerId("");
	        	}
	        	break;
	        case R.id.relativeMenu5:
	        	exitMenu = 5;
	        	AlertSellerId("");
	        	break;
	    } 
	}
	/**
	 * Asks for a seller id when none is stored or when the server reported an error; otherwise it
	 * continues to the tile stored in exitMenu.
	 */
	private void AlertSellerId(final String error) {
		String seller_id = ProfileUser.seller_id;
		Jug.Log(TAG, "seller_id:" + seller_id + " error:" + error);
		if (seller_id.isEmpty() || !error.isEmpty()) {
			final Activities activity = this;
			
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle("");
					alert.setCancelable(false);
					alert.setMessage(R.string.alert_swap_seller_title);

					final TextInputLayout til = new TextInputLayout(activity);
				    final EditText input = new EditText(activity);
				    input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				    // The field accepts at most 10 digits and is prefilled from the seller id last
				    // saved in shared preferences.
				    input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10), DigitsKeyListener.getInstance() });
				    input.setKeyListener(DigitsKeyListener.getInstance());
				    input.setEms(10);
				    input.setTextSize(18);
				    input.setHint(R.string.alert_swap_seller_hint);
				    String last_seller_id = Jug.getShareString("seller_id");
				    input.setText(last_seller_id);
				    
					til.addView(input);
					
				    Typeface fontdtac = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
					input.setTypeface(fontdtac);
					til.getEditText().setTypeface(fontdtac);
					
					// An empty error string clears the error line, so the first prompt shows no
					// error.
					til.setError(error);
					// Apply the font to the floating hint through the private helper
					try
					{
						// TextInputLayout has no public setter for the floating hint font, so its
						// private text paint is reached by reflection; if that fails, the hint
						// keeps its default font.
						Field cthf=til.getClass().getDeclaredField("mCollapsingTextHelper");
						cthf.setAccessible(true);
						Object cth=cthf.get(til);
						Field tpf=cth.getClass().getDeclaredField("mTextPaint");
						tpf.setAccessible(true);
						((TextPaint)tpf.get(cth)).setTypeface(fontdtac);
					}
					catch (Exception e)
					{
					}
					
				    alert.setView(til, 60, 20, 120, 0);
				    
					alert.setPositiveButton(R.string.alert_swap_seller_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
							// The progress dialog is stored in the field so postExecHttp case 3
							// can dismiss it when the seller check answers.
							MenuActivity.this.dialog = ProgressDialog.show(activity, "", Jug.getString(R.string.activity_swap_loading), true);
							ProfileUser.seller_id = input.getText().toString();
							Jug.setShareString("seller_id", ProfileUser.seller_id);
							checkSeller_id(ProfileUser.seller_id);
						}
					});
	
					alert.setNegativeButton(R.string.alert_swap_seller_button_cancel, new DialogInterface.OnClickListener() {
		
					public void onClick(DialogInterface dialog, int whichButton) {
							// Cancel clears the seller id, so the next swap tap asks again.
							ProfileUser.seller_id ="";
						}
					});
		
					alert.show();
					
				}
			});
		} else {
				exitAnimation(exitMenu);
		}
	}
	/**
	 * Posts the seller check as id 3 with the entered id and the device language; the result
	 * returns through postExecHttp case 3.
	 */
	synchronized private void checkSeller_id(String seller_id) {
		Jug.Log(TAG, "redeemTopup:" + ProfileUser.Device.LANGUAGE);
		List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
		logInfo.add(0, new BasicNameValuePair("id", "3"));
		logInfo.add(1, new BasicNameValuePair("cmd", "seller_map"));		
		logInfo.add(new BasicNameValuePair("seller_id", seller_id));
		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));				
		SmartVASHttps.requestPost(this, logInfo); 
	}
	
	/**
	 * A count of 0 does nothing; exactly one CCB user is taken automatically; more than one shows
	 * a spinner to choose from.
	 */
	private void AlertChangeSIM(final int menu) {
		int count = ProfileUser.getCCBUserCount();
		if (count > 0) {
			if (count > 1) {			
				final Spinner ccbUserSpinner = new Spinner(this);			
				AlertDialog.Builder builder = new AlertDialog.Builder(this).
				setTitle("Select CCB User Code").
				setCancelable(false).
				setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {					
					}

				}).
				setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						String ccbUser = ccbUserSpinner.getSelectedItem().toString();
						Jug.Log(TAG, "select ccbUser:" + ccbUser);						
						ProfileUser.ccb_username = ccbUser;
						exitAnimation(menu);
					}
				});			
				AlertDialog dialog = builder.create();
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ProfileUser.getCCBUserList());
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ccbUserSpinner.setAdapter(spinnerArrayAdapter); 
		        // Preselects the CCB user chosen last time, if it is in the list.
		        if (!ProfileUser.ccb_username.isEmpty()) {
		            int spinnerPosition = spinnerArrayAdapter.getPosition(ProfileUser.ccb_username);
		            ccbUserSpinner.setSelection(spinnerPosition);
		        }
		        LinearLayout linearView = new LinearLayout(this);
		        linearView.setOrientation(LinearLayout.VERTICAL);
		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		        layoutParams.setMargins(60, 60, 40, 0);
		        linearView.addView(ccbUserSpinner,layoutParams); 
				dialog.setView(linearView);			
				dialog.show();			
			} else {				
				ProfileUser.ccb_username = ProfileUser.getCCBUserList()[0];
				Jug.Log(TAG, "auto select ccbUser:" + ProfileUser.ccb_username);
				exitAnimation(menu);
			}
		}
	}

	@SuppressWarnings("unused")
	private void launchHappyRTR() {
		final Activities activity = this;
		final boolean installed = jug.appInstalledOrNot(MenuActivity.this, "th.co.dtac.happy.rtr");
		String message = this.getResources().getString(R.string.alert_menu_happy_rtr_message_not_install);
		if (installed)
			message = this.getResources().getString(R.string.alert_menu_happy_rtr_message);
					
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);    	
    	alertDialogBuilder.setTitle(this.getResources().getString(R.string.alert_menu_happy_rtr_title));    	
		// set dialog message
		alertDialogBuilder
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(this.getResources().getString(R.string.alert_menu_happy_rtr_button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				jug.happyRTRAccept(activity, installed);
			}
		  })
		.setNegativeButton(this.getResources().getString(R.string.alert_menu_happy_rtr_button_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		  });	 
		  
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// show it
		alertDialog.show();
	}

	/**
	 * Records the chosen menu in Jug.currentMenu, then maps exitMenu to its screen; request code 1
	 * is the one onActivityResult checks.
	 */
	private void startMenu() {
		Jug.currentMenu = exitMenu;
		Intent nextIntent = null;
		switch (exitMenu) {
	        case 0:
	        	nextIntent = new Intent(MenuActivity.this, PortingBarcodeActivity.class);
	            nextIntent.putExtra("menu", "0");
	            break;
	        case 1:
	        	nextIntent = new Intent(MenuActivity.this, PhonebookActivity1.class);
	            nextIntent.putExtra("porting", "0");
	            break;
	        case 2:
	        	nextIntent = new Intent(MenuActivity.this, ChangeSIMInputActivity.class);
	            nextIntent.putExtra("menu", "4");
	            break;
	        case 3:
	        	nextIntent = new Intent(MenuActivity.this, MNPInputActivity.class);
	            break;
	        case 4:
	        	nextIntent = new Intent(MenuActivity.this, SwapSummaryActivity.class);
	            nextIntent.putExtra("menu", "6");
	            break;
	        case 5:
	        	nextIntent = new Intent(MenuActivity.this, NewDeviceInputActivity.class);
	            nextIntent.putExtra("menu", "9");
	            break;
	        case 8:
	        	nextIntent = new Intent(MenuActivity.this, DiscountInputActivity.class);
	            nextIntent.putExtra("menu", "8");
	            break;
		}
		Jug.Log(TAG, "startActivityForResult");
		startActivityForResult(nextIntent, 1);
	    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);	
		
	}
	
	/**
	 * Every tile loses its click listener and slides out, and only the selected index gets this
	 * activity as animation listener, so startMenu runs once. select is the tile index, which for
	 * the discount path (4) differs from exitMenu (8).
	 */
	private void exitAnimation(int select) {		
		int i = 0;
		for (LinearLayout square : squareMenu) {			
			square.setOnClickListener(null);			
			Animation animationExit;
			if (select == i) {
				animationExit = AnimationUtils.loadAnimation(this, R.anim.exit_slide_menu_square_select);
				animationExit.setAnimationListener(this);
				Jug.Log(TAG, "square setAnimationListener i:" + i);
				
			} else {
				animationExit = AnimationUtils.loadAnimation(this, R.anim.exit_slide_menu_square);
			}
			square.startAnimation(animationExit);
			// Hiding the tiles leaves them invisible, which is what onResume tests to replay the
			// return animation.
			square.setVisibility(View.INVISIBLE);
			i++;
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {		
		Jug.Log(TAG, "onActivityResult 0 requestCode:" + requestCode);
		String result = null;
		if (data != null) {
			result = data.getStringExtra("result");
		}
		// A missing intent or extra becomes an empty string, so the contentEquals checks below
		// cannot fail on null.
		if (result == null) result = "";
		
		switch (requestCode) {
			case 1:
				Jug.Log(TAG, "onActivityResult 1 requestCode:" + requestCode + " result:" + result);
				if (resultCode == RESULT_OK) {
			        // A feature screen reporting TokenExpired with RESULT_OK ends the session with
			        // the session-expired message.
			        if (result.contentEquals("TokenExpired")) {
			        	Jug.Log(TAG, "onActivityResult 2 requestCode:" + requestCode + " result:" + result);
			            reLogin(R.string.login_activity_session_expired);
			        }
			    }
				if (resultCode == RESULT_CANCELED) {			        
			        // A feature screen cancelled by reader removal marks USB as unsupported and
			        // disables the phonebook tile.
			        if (result.contentEquals("UsbRemove")) {
			        	onUsbChange(Constants.USB_PLUG_REMOVE);
			        }
			    }
				break;
			case 3:
				Jug.Log(TAG, "onActivityResult 3 requestCode:" + requestCode + " result:" + result);
				break;
		}		
	}

	/**
	 * Reached only from the selected tile's exit animation, which is the one given this listener
	 * in exitAnimation.
	 */
	@Override
	public void onAnimationEnd(Animation arg0) {
		startMenu();
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
		
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		
	}
}
