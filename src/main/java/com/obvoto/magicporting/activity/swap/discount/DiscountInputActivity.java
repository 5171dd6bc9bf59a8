/*
 * Collects a customer's ID number and phone number, has the server send a one-time code, and opens
 * the discount summary screen once the typed code matches. Text watchers call verifyMSISDN to
 * enable the Send button. A click runs getActiveSub; postExecHttp then takes replies 1 and 2 to
 * checkIdCard, which makes the code locally and posts request 100, whose reply stores the discount
 * packages and calls otpSent. A separate card-reader path (onSimSlotChange, postExecSim, request
 * 12) fills the ID field from a read card. Results pass through static ProfileSIM and
 * ProfileCustomer fields and the OTPKey, OTPTime and disableHandler fields of this class.
 */
package com.obvoto.magicporting.activity.swap.discount;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.usb.SimReadIdCardThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DiscountInputActivity extends Activities implements View.OnClickListener{
	private final String TAG = "DiscountInputActivity";
	private Activity mAct;
	private TextView tvUsbPlusStatus;

	private LinearLayout trIdCard;
	private ImageView ivIdCard;
	private EditText etIdCard;
	private EditText etMsisdn;
	private EditText etOtp;
	private Button bSendOtp;
	private Button bCheckOtp;
	private LinearLayout trOtp;
	private Button bPortingContinue;

	private ProgressBar pbIdcard;
	private TextView tvIdCardImageStatus;
	private ProgressBar pbMsisdn;
	private ProgressBar pbOtp;
	
	private Jug jug = Jug.getInstance(this);
	private TextInputLayout tilIdCard;
	/**
	 * When true, a back press goes through Jug.onBackAlert instead of finishing; otpSent sets it
	 * and resetMSISDN clears it.
	 */
	private boolean alertBack = false;
	/**
	 * Created anew on each Send click. Together with enableRunnable it holds the pending re-enable
	 * of the Send button, which resetMSISDN cancels and otpSent replaces.
	 */
	private Handler disableHandler;
	private Runnable enableRunnable;
	/**
	 * Code made in checkIdCard and sent with request 100; verifyOTPKey compares the typed code
	 * against it.
	 */
	private String OTPKey="";
	/**
	 * Milliseconds at which OTPKey was made. Setting it to 0 makes any later check exceed the
	 * 15-minute window, so the code counts as expired.
	 */
	private long OTPTime = 0;
	private int otpFailCount = 0;
	/**
	 * Cleared in otpSent; the 5-second re-enable posted there only acts while it is false.
	 */
	boolean passValidOtp;
	/**
	 * True while a card-read thread runs, so a back press shows a "reading" toast instead of
	 * leaving.
	 */
	private boolean disableBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swap_discount_input);
		mAct = this;
		alertBack = false;
		// One font is loaded once and applied to the title, the status line, the fields, the
		// buttons and the floating hints.
		Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(),"fonts/dtacTogether.ttf");
		TextView tvAppName = (TextView)findViewById(R.id.tvAppName);
		tvAppName.setTypeface(fontDtacTogether);
		tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
		tvUsbPlusStatus.setTypeface(fontDtacTogether);

		LinearLayout idRoot = (LinearLayout)findViewById(R.id.idRoot);
		Jug.hideKeyboard(this, idRoot);
		
		ivIdCard = (ImageView) findViewById(R.id.ivIdCard);
		
		etIdCard = (EditText) findViewById(R.id.etIdCard);
		etIdCard.setTypeface(fontDtacTogether);
		etMsisdn = (EditText) findViewById(R.id.etMsisdn);
		etMsisdn.setTypeface(fontDtacTogether);
		etOtp = (EditText) findViewById(R.id.etOtp);
		etOtp.setTypeface(fontDtacTogether);
		
		trIdCard = (LinearLayout) findViewById(R.id.trIdCard);
		trOtp = (LinearLayout) findViewById(R.id.trOtp);
		// The code row stays hidden until otpSent shows it and resetMSISDN hides it again.
		trOtp.setVisibility(View.INVISIBLE);
		
		bSendOtp = (Button) findViewById(R.id.bSendOtp);
		bSendOtp.setTypeface(fontDtacTogether);
		bSendOtp.setOnClickListener(this);
		// Tag "0" means no code has been sent yet and "1" means one has; resetMSISDN sets it back
		// to "0". The button stays disabled until verifyMSISDN passes.
		bSendOtp.setTag("0");
		bSendOtp.setBackgroundResource(R.drawable.button_disabled);
		bSendOtp.setEnabled(false);

		bCheckOtp = (Button) findViewById(R.id.bCheckOtp);
		bCheckOtp.setTypeface(fontDtacTogether);
		bCheckOtp.setOnClickListener(this);
		bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
		bCheckOtp.setEnabled(false);

		bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
		bPortingContinue.setTypeface(fontDtacTogether);

		pbIdcard = (ProgressBar) findViewById(R.id.pbIdcard);
		pbIdcard.setVisibility(View.INVISIBLE);
		pbIdcard.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);
		
		pbMsisdn = (ProgressBar) findViewById(R.id.pbMsisdn);
		pbMsisdn.setVisibility(View.INVISIBLE);
		pbMsisdn.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);

		pbOtp = (ProgressBar) findViewById(R.id.pbOtp);
		pbOtp.setVisibility(View.INVISIBLE);
		pbOtp.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);

		tilIdCard = (TextInputLayout)findViewById(R.id.tilIdCard);
		tilIdCard.getEditText().setTypeface(fontDtacTogether);
		// Reflection reaches the private collapsing-text helper of the TextInputLayout so its
		// floating hint gets the font too; if those private fields are missing, the exception is
		// swallowed and the hint keeps its default font.
		try {
			Field cthf = tilIdCard.getClass().getDeclaredField("mCollapsingTextHelper");
			cthf.setAccessible(true);
			Object cth = cthf.get(tilIdCard);
			Field tpf = cth.getClass().getDeclaredField("mTextPaint");
			tpf.setAccessible(true);
			((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
		} catch (Exception ignored) {}

		TextInputLayout tilMsisdn = (TextInputLayout)findViewById(R.id.tilMsisdn);
		tilMsisdn.getEditText().setTypeface(fontDtacTogether);
		try {
			Field cthf = tilMsisdn.getClass().getDeclaredField("mCollapsingTextHelper");
			cthf.setAccessible(true);
			Object cth = cthf.get(tilMsisdn);
			Field tpf = cth.getClass().getDeclaredField("mTextPaint");
			tpf.setAccessible(true);
			((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
		} catch (Exception ignored) {}

		TextInputLayout tilOtp = (TextInputLayout)findViewById(R.id.tilOtp);
		tilOtp.getEditText().setTypeface(fontDtacTogether);
		try {
			Field cthf = tilOtp.getClass().getDeclaredField("mCollapsingTextHelper");
			cthf.setAccessible(true);
			Object cth = cthf.get(tilOtp);
			Field tpf = cth.getClass().getDeclaredField("mTextPaint");
			tpf.setAccessible(true);
			((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
		} catch (Exception ignored) {}

		// Any edit to the ID marks the profile as not taken from a card, rechecks the Send button,
		// and clears and hides the code row.
		etIdCard.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ProfileCustomer.isInitial = false;
				verifyMSISDN();
				resetMSISDN();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});

		etMsisdn.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				verifyMSISDN();
				resetMSISDN();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});

		// Each edit to the code rechecks whether the Check button may be used.
		etOtp.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				verifyOTP();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		// Prefilled values come from intent extras. setText also fires the watchers above, and
		// verifyMSISDN then checks once more.
		String msisdn = getIntent().getStringExtra("msisdn");
		if(msisdn != null && !msisdn.isEmpty()) {
			Jug.Log(TAG,"get msisdn from intent msisdn:" + msisdn);
			etMsisdn.setText(msisdn);
			verifyMSISDN();
		}
		
		String idcard = getIntent().getStringExtra("idcard");
		if(idcard != null && !idcard.isEmpty()) {
			Jug.Log(TAG,"get idcard from intent idcard:" + idcard);
			etIdCard.setText(idcard);
			verifyMSISDN();
		}
	}

	/**
	 * Enables Send only when both fields pass format checks. For example, "0812345678" (10 digits,
	 * leading 0) and "66812345678" (11 digits, leading 66) pass as phone numbers; an all-digit ID
	 * must be 13 long, and any other ID passes when it has more than 4 characters. UI changes go
	 * through runOnUiThread, so callers on any thread may use it.
	 */
	private void verifyMSISDN() {

		String idcard = etIdCard.getText().toString().trim();
		String msisdn = etMsisdn.getText().toString().trim();
		boolean chk_idcard	= false;
		boolean chk_msisdn = false;
		
		// A non-numeric phone number disables Send and resets the code row at once, without
		// looking at the ID.
		if(!Jug.isNumeric(msisdn)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bSendOtp.setBackgroundResource(R.drawable.button_disabled);
					bSendOtp.setEnabled(false);
					resetMSISDN();
				}
			});
			return;
		}
		
		// The length is tested first, so substring never reads past the end.
		if(msisdn.length() == 10 && msisdn.substring(0, 1).contentEquals("0"))
			chk_msisdn = true;

		if(msisdn.length() == 11 && msisdn.substring(0, 2).contentEquals("66"))
			chk_msisdn = true;
				
		if(Jug.isNumeric(idcard)) {
			if(idcard.length() == 13)
				chk_idcard = true;
		} else {
			if(idcard.length() > 4)
				chk_idcard = true;
		}
		
		// Any failure also runs resetMSISDN, so a code row shown for earlier values disappears.
		if(chk_msisdn && chk_idcard) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bSendOtp.setBackgroundResource(R.drawable.button_pink);
					bSendOtp.setEnabled(true);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bSendOtp.setBackgroundResource(R.drawable.button_disabled);
					bSendOtp.setEnabled(false);
					resetMSISDN();
				}
			});
		}
	}
	
	/**
	 * The Check button is enabled only for exactly 4 digits, for example "1234"; "123" or "12a4"
	 * disable it.
	 */
	private void verifyOTP() {
		String value = etOtp.getText().toString().trim();
				
		if(Jug.isNumeric(value)	&& value.length() == 4) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bCheckOtp.setBackgroundResource(R.drawable.button_pink);
					bCheckOtp.setEnabled(true);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
					bCheckOtp.setEnabled(false);
				}
			});
		}
	}
	
	/**
	 * Returns the screen to its pre-send state: it cancels the pending Send re-enable, restores
	 * the title, clears the typed code, clears alertBack, resets the tag, hides both spinners and
	 * disables Continue. It touches views directly, so it has to run on the UI thread.
	 */
	private void resetMSISDN() {
		if(disableHandler != null)
			disableHandler.removeCallbacks(enableRunnable);
		tvUsbPlusStatus.setText(Jug.getString(R.string.layout_activity_mnp_input_title));
		etOtp.setText("");
		alertBack = false;
		bSendOtp.setTag("0");
		bSendOtp.setText(R.string.layout_activity_porting_input_request_button);
		pbMsisdn.setVisibility(View.INVISIBLE);
		pbOtp.setVisibility(View.INVISIBLE);
		Animation fadeOut = CustomView.createFadeOutAnim(300, 0);
		// It fades out only when the row is visible, so an already hidden row gets no animation.
		if(trOtp.getVisibility() == View.VISIBLE) {
			trOtp.startAnimation(fadeOut);
			trOtp.setVisibility(View.INVISIBLE);
		}
		bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
		bPortingContinue.setEnabled(false);
	}

	/**
	 * Runs after a successful reply 100 and switches the screen into code-entry mode.
	 */
	private void otpSent() {
		passValidOtp = false;
		alertBack = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bSendOtp.setTag("1");
				bSendOtp.setText(R.string.layout_activity_porting_input_change_button);
				if(disableHandler != null)
					disableHandler.removeCallbacks(enableRunnable);
				// Replaces the 15-second fallback posted by onClick with a 5-second one, so after
				// a send the button comes back sooner unless passValidOtp is set.
				enableRunnable = new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!passValidOtp) {
									bSendOtp.setBackgroundResource(R.drawable.button_pink);
									bSendOtp.setEnabled(true);
								}
							}
						});
					}
				};

				// Relies on disableHandler having been created by the Send click that started this
				// request chain.
				disableHandler.postDelayed(enableRunnable, 5000);
				if(trOtp.getVisibility() == View.INVISIBLE) {
					trOtp.setVisibility(View.VISIBLE);
					Animation fadeIn = CustomView.createFadeInAnim(300, 0);
					trOtp.startAnimation(fadeIn);
				}
				pbMsisdn.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Success needs an exact match with OTPKey within 15*60*1000 = 900000 ms of OTPTime. For
	 * example, a key made at t and checked at t+16 min gives 960000 ms, which is over the limit
	 * and counts as expired. On success the code is stored in ProfileSIM.OTP, and
	 * DiscountSummaryActivity opens with Menu "8" while this screen finishes.
	 */
	private void verifyOTPKey() {
		String otp = 	etOtp.getText().toString().trim();
		if(otp.contentEquals(OTPKey)) {
			if(System.currentTimeMillis() - OTPTime <= 15*60*1000) {
				ProfileSIM.OTP = otp;
				Jug.Log(TAG,"Save OTP");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent summaryIntent = new Intent(mAct, DiscountSummaryActivity.class);
						Jug.Log(TAG,"start SwapSummaryActivity ProfileCustomer.isInitial" + ProfileCustomer.isInitial);
						summaryIntent.putExtra("Menu", "8");
						startActivity(summaryIntent);
						overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
						finish();
					}
				});
			} else {
				// An expired code also resets the form, so a new code must be requested through
				// Send.
				Jug.jToast(Jug.getString(R.string.layout_activity_porting_input_verify_expired));
				resetMSISDN();
			}
		} else {
			// After three wrong tries the code counts as expired, so a new one has to be requested.
			if (++otpFailCount > 3) OTPTime = 0;
			Jug.jToast(Jug.getString(R.string.layout_activity_porting_input_verify_failed));
		}
	}
	
	/**
	 * Hides both spinners and shows a non-cancelable dialog whose OK button only closes it. It
	 * posts to the UI thread, so the HTTP callbacks can call it directly.
	 */
	private void omrFailed(final String text) {
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pbMsisdn.setVisibility(View.INVISIBLE);
				pbOtp.setVisibility(View.INVISIBLE);
				AlertDialog.Builder alertDialogBuilder = new  AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(R.string.alert_input_error_title);
				alertDialogBuilder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});	
	}
	
	/**
	 * Starts reading the ID card once a card is inserted.
	 */
	
	private void insertSIMCard() {
		// Manual ID entry is locked while the card is read.
		runOnUiThread(new Runnable() {
			public void run() {
				pbIdcard.setVisibility(View.VISIBLE);
				etIdCard.setEnabled(false);
			}
		});
		// Any earlier reader thread is interrupted before a new one starts, so only the latest
		// read keeps running; disableBack stays set until postExecSim, a slot removal or a USB
		// change clears it.
		if(SimReadIdCardTh != null)
			SimReadIdCardTh.interrupt();
		SimReadIdCardTh = new SimReadIdCardThread(this,1, true);
		SimReadIdCardTh.start();
		disableBack = true;
	}

	private SimReadIdCardThread SimReadIdCardTh = null;
	
	/**
	 * Clearing idcardPlug makes a late reply 12 fall into its failure branch instead of filling
	 * the ID field.
	 */
	private void removeSIMCard() {
		idcardPlug = false;
		if(SimReadIdCardTh != null)
			SimReadIdCardTh.interrupt();
		runOnUiThread(new Runnable() {
			public void run() {
				pbIdcard.setVisibility(View.INVISIBLE);
				etIdCard.setEnabled(true);
				verifyMSISDN();
			}
		});
	}
	
	/**
	 * A running card read blocks leaving. After a code is sent, leaving goes through an alert.
	 * Otherwise the screen returns RESULT_OK with result "BackPress".
	 */
	@Override
	public void onBackPressed() {
		if(disableBack) {
			Jug.jToast(this, getResources().getString(R.string.sim_card_reading));
		} else {
			if(alertBack) {
				Jug.onBackAlert(this);
			} else { 
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result","BackPress");
				setResult(RESULT_OK,returnIntent);
				finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			}
		}
		
	}

	@Override
	protected void onPause() {
		Jug.onPause(this,TAG);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Jug.onStop(this,TAG);
		super.onStop();
	}
	
	/**
	 * If the reader is not ready, manual entry is enabled, and a card read earlier is handled as a
	 * USB removal to reset the card state; the Send button is then rechecked.
	 */
	@Override
	protected void onResume() {
		Jug.setCurrentContext(this);
		Jug.onResume(this,TAG);
		if(!SmartCardInterface.mSmartCardReady) {
			etIdCard.setEnabled(true);
			if(idcardPlug)
				onUsbChange(Constants.USB_PLUG_REMOVE);
		} else {
			etIdCard.setEnabled(false);
		}
		verifyMSISDN();
		super.onResume();
	}
		
	/**
	 * Stores the formatted number in ProfileSIM.Swap.msisdn, where later steps read it, and posts
	 * request id 1, answered in postExecHttp case 1. Both timeouts are 20000 ms and are passed as
	 * strings.
	 */
	private void getActiveSub() {
		ProfileSIM.Swap.msisdn = SIMReader.formatMSISDN(etMsisdn.getText().toString().trim());
		Map<String,String> params = new HashMap<String, String>();
		params.put("id", "1");
		params.put("cmd", "getActiveCustomer");
		params.put("request", OMRApi.encodeGetActiveCustomer(ProfileSIM.Swap.msisdn));
		params.put("ConnectionTimeOut", "20000");
		params.put("SocketTimeOut", "20000");
		OMRHttps.requestPost(this, params);
	}

	/**
	 * Dispatches each reply on the id sent with its request; in every case an empty "Error" value
	 * marks success.
	 */
	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {
		switch(returnID) {
		case 1:
			if(result.get("Error").isEmpty()) {
				String idNumber = result.get("p_identityNumber");
				ProfileSIM.Swap.telephoneType= result.get("s_telephoneType");
				ProfileSIM.Swap.customerNumber= result.get("p_customerNumber");
				// Postpaid replies carry the identity number directly; otherwise request id 2
				// looks it up by subscriber number before checkIdCard runs.
				if(ProfileSIM.Swap.isPostpaid()) {
					checkIdCard(idNumber);
				}
				else {
					Map<String,String> params = new HashMap<String, String>();
					params.put("id", "2");
					params.put("cmd", "nationwide");
					params.put("request", "subscriberNumber="+ProfileSIM.Swap.msisdn);
					params.put("ConnectionTimeOut", "20000");
					params.put("SocketTimeOut", "20000");
					OMRHttps.requestGet(this, params);
				}
			} else {
				// Code "100017" gets its own message; any other error shows the server's text.
				if(result.get("Code") != null && result.get("Code").contentEquals("100017")) {
					omrFailed(Jug.getString(R.string.activity_swap_discount_not_dtac_number));
				} else {
					omrFailed(result.get("Error"));
				}
			}
			break;
		case 2: 
			if(result.get("Error").isEmpty()) {
					String idNumber = result.get("identityNumber");
					checkIdCard(idNumber);
			} else {
					omrFailed(result.get("Error"));
			}
			break;
		// Reply to the card-photo request. It fails if the server reports an error or the card was
		// removed since the read began.
		case 12:
			if(!result.get("Error").isEmpty() || !idcardPlug) {
				ProfileCustomer.clear();
				pbIdcard.setVisibility(View.INVISIBLE);
				Jug.jToast(Jug.getString(R.string.layout_activity_consent_readcard_failed)+" (rocket2)");
			} else {
				// Flag 0 is Base64.DEFAULT.
				byte[] bitmapdata = Base64.decode(result.get("img"), 0);
				ProfileCustomer.setPhotoIdCard(bitmapdata,ProfileSIM.Swap.msisdn);
				runOnUiThread(new Runnable() {
					public void run() {
						pbIdcard.setVisibility(View.INVISIBLE);
						etIdCard.setText(ProfileCustomer.idcard);
						// isInitial is set after setText, because the ID watcher clears it on
						// every change.
						ProfileCustomer.isInitial = true;
						Jug.Log(TAG,"ProfileCustomer isInitial:" + ProfileCustomer.isInitial);
					}
				});
			}
			break;
		// Reply to checkSwapDiscount; the discount package fields are stored before otpSent shows
		// the code row.
		case 100:
			if(result.get("Error").isEmpty()) {
				ProfileSIM.Swap.Discount.packageIdData		= result.get("package_data_id");
				ProfileSIM.Swap.Discount.packageNameData	= result.get("package_data_name");
				ProfileSIM.Swap.Discount.packageIdVoice		= result.get("package_voice_id");
				ProfileSIM.Swap.Discount.packageNameVoice	= result.get("package_voice_name");
				ProfileSIM.Swap.Discount.discount			= result.get("discount");
				otpSent();
			} else {
				omrFailed(result.get("Error"));
			}
			break;
		}
	}
	
	/**
	 * The server's identity number must equal the typed ID exactly; a mismatch shows a dialog and
	 * no code is made.
	 */
	private void checkIdCard(String idNumber) {
		
		String inputIdNumber = etIdCard.getText().toString().trim();
		
		if(!idNumber.contentEquals(inputIdNumber)) {
			omrFailed(Jug.getString(R.string.activity_swap_discount_id_missmatch));
		} else {
			Jug.Log(TAG,"WScheckSwapDiscount");
			// The key is made here and its time is recorded. The fail count restarts at 0 because
			// verifyOTPKey counts wrong tries against this key.
			OTPKey = Jug.generateOTPkey(ProfileSIM.Swap.msisdn);
			OTPTime = System.currentTimeMillis();
			otpFailCount = 0;
			
			ProfileSIM.Swap.idCard = inputIdNumber;

			List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
			logInfo.add(0, new BasicNameValuePair("id", "100"));
			logInfo.add(1, new BasicNameValuePair("cmd", "checkSwapDiscount"));
			logInfo.add(new BasicNameValuePair("OTPKey", OTPKey));
			logInfo.add(new BasicNameValuePair("id_card", inputIdNumber));
			logInfo.add(new BasicNameValuePair("msisdn", ProfileSIM.Swap.msisdn));
			logInfo.add(new BasicNameValuePair("telptype", ProfileSIM.Swap.telephoneType));
			logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
			SmartVASHttps.requestPost(this, logInfo);
		}
	}

	private boolean idcardPlug = false;

	private boolean setIdCardData(Map<String, String> data) {
		if(data != null && data.containsKey("error")) {
			if(data.get("error").contentEquals("0")) {
				// Every one of these nine keys must be present; "sex" is not among them, so gender
				// may be stored as null.
				String[] inforamtion = new String[]{"idnumber", "name_th_raw", "name_en_raw", "birthday", "address_raw", "photo_id", "issue_date", "expired_date", "photo"};
				for (String params : inforamtion) {
					if (!data.containsKey(params)) {
						Jug.Log(TAG, "cannot read card info:" + params);
						return false;
					}
				}

				ProfileCustomer.idcard = data.get("idnumber");
				ProfileCustomer.raw_name_th = data.get("name_th_raw");
				ProfileCustomer.raw_name_en = data.get("name_en_raw");
				ProfileCustomer.birthdate = data.get("birthday");
				ProfileCustomer.raw_address = data.get("address_raw");
				ProfileCustomer.photo_id = data.get("photo_id");
				ProfileCustomer.gender = data.get("sex");
				ProfileCustomer.card_issue = data.get("issue_date");
				ProfileCustomer.card_expire = data.get("expired_date");
				ProfileCustomer.photo = SIMReader.hexStringToByteArray(data.get("photo"));

				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sends the read card's fields as request id 12, whose reply in postExecHttp case 12 fills the
	 * ID field.
	 */
	private void getPhotoIdCard() {
		Jug.Log(TAG,"getPhotoIdCard:"+ProfileUser.Device.LANGUAGE);
		List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
		logInfo.add(0, new BasicNameValuePair("id", "12"));
		logInfo.add(1, new BasicNameValuePair("cmd", "getIdCard"));
		logInfo.add(new BasicNameValuePair("msisdn", ""+ProfileSIM.CCB.getMSISDN()));
		logInfo.add(new BasicNameValuePair("idcard", ProfileCustomer.idcard));
		logInfo.add(new BasicNameValuePair("raw_name_th", ProfileCustomer.raw_name_th));
		logInfo.add(new BasicNameValuePair("raw_name_en", ProfileCustomer.raw_name_en));
		logInfo.add(new BasicNameValuePair("birthdate", ProfileCustomer.getBirthDate()));
		logInfo.add(new BasicNameValuePair("raw_address", ProfileCustomer.raw_address));
		logInfo.add(new BasicNameValuePair("photo_id", ProfileCustomer.photo_id));
		logInfo.add(new BasicNameValuePair("card_issue", ProfileCustomer.getCardIssueDate()));
		logInfo.add(new BasicNameValuePair("card_expire", ProfileCustomer.getCardExpireDate()));
		logInfo.add(new BasicNameValuePair("photo", ProfileCustomer.getBase64Photo()));
		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
		SmartVASHttps.requestPost(this, logInfo);
	}

	/**
	 * Any read result ends the back-press block. On success the photo request goes out and
	 * idcardPlug marks the card as present; on failure the profile is cleared.
	 */
	@Override
	public void postExecSim(int returnID, Map<String, String> result) {
		disableBack = false;
		if(setIdCardData(result)) {
			getPhotoIdCard();
			idcardPlug = true;
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					pbIdcard.setVisibility(View.INVISIBLE);
				}
			});
			ProfileCustomer.clear();
			Jug.jToast(Jug.getString(R.string.layout_activity_consent_readcard_failed));
		}
	}
	
	/**
	 * Tests the static SmartCardInterface.SimStatus rather than the parameter.
	 */
	@Override
	public void onSimSlotChange(int SimStatus) {
		if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT)
			insertSIMCard();
			
		if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE) {
			disableBack = false;
			removeSIMCard();
		}
	}

	/**
	 * Every status clears disableBack, but only a plug removal resets the card state.
	 */
	@Override
	public void onUsbChange(int Status) { 
		disableBack = false;
		switch(Status) {
			case Constants.USB_PLUG_REMOVE:
				removeSIMCard();
				break;
			default:
		}
	}
	
	/**
	 * Both buttons are disabled before their work starts, so a second tap cannot repeat it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.bSendOtp:
			// A new handler is made on each click; otpSent later posts its own delay on it.
			disableHandler = new Handler();
			enableRunnable = new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bSendOtp.setBackgroundResource(R.drawable.button_pink);
							bSendOtp.setEnabled(true);
						}
					});
				}
			};
			// After 15000 ms Send is enabled again, including after a failed request, because
			// omrFailed does not cancel this runnable.
			disableHandler.postDelayed(enableRunnable, 15000);
			pbMsisdn.setVisibility(View.VISIBLE);
			bSendOtp.setEnabled(false);
			bSendOtp.setBackgroundResource(R.drawable.button_disabled);
			getActiveSub();
			break;
		// Check stays disabled until the code text changes and verifyOTP enables it again.
		case R.id.bCheckOtp:
			bCheckOtp.setEnabled(false);
			bCheckOtp.setBackgroundResource(R.drawable.button_disabled);
			verifyOTPKey();
			break;
		default:
		}
	}
}
