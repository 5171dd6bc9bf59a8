/*
 * Lets the user choose between a voice and a data discount package for a swapped SIM, then submits
 * that choice over HTTPS and reports the outcome in a dialog. onCreate fills the labels from the
 * static ProfileSIM and ProfileUser fields and preselects voice. Taps go through onClick: the
 * panels call setPackageSelect, which records the choice in currentPackage, while Continue either
 * prompts for a seller id or reuses RTRCode before WSapplyOfferPackage posts the request. The
 * reply comes back to postExecHttp, which is matched on returnID and leads to either
 * addPackSuccess or omrFailed.
 */
package com.obvoto.magicporting.activity.swap.discount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DiscountOfferPackageActivity extends Activities implements View.OnClickListener {
	private Jug jug = Jug.getInstance(this);
	
	private final String TAG = "DiscountOfferPackageActivity";
	
	private ProgressDialog dialog;
	private TextView tvStatusValue;
	private Button bContinue;
	private LinearLayout llData, llVoice,llPackage;
	private Activity mAct;
	
	/**
	 * Holds the selected package: -1 before the first selection, 1 for voice, 2 for data.
	 * WSapplyOfferPackage passes it to getPackageCode and getPackageName.
	 */
	private int currentPackage = -1;
	
	/**
	 * Sent as the "id" parameter and matched against returnID in postExecHttp to recognise the
	 * reply to this request.
	 */
	private static final int ID_WS_APPLY_OFFERPACKAGE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swap_discount_package);
		mAct=this;
		Jug.Log(TAG,"start DiscountOfferPackageActivity");
		
		Typeface fontDtacTogether=Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
		
		TextView tvAppName=(TextView)findViewById(R.id.tvAppName);
		tvAppName.setTypeface(fontDtacTogether);
		
		TextView tvUsbPlusStatus=(TextView)findViewById(R.id.tvUsbPlusStatus);
		tvUsbPlusStatus.setTypeface(fontDtacTogether);
		
		llPackage=(LinearLayout)findViewById(R.id.llSelectPackage);
		
		llData=(LinearLayout)findViewById(R.id.llData);
		llData.setOnClickListener(this);
		llVoice=(LinearLayout)findViewById(R.id.llVoice);
		llVoice.setOnClickListener(this);
		
		tvStatusValue=(TextView)findViewById(R.id.tvStatusValue);
		tvStatusValue.setTypeface(fontDtacTogether);
		tvStatusValue.setText("");
		
		TextView tvMSISDN=(TextView)findViewById(R.id.tvMSISDN);
		tvMSISDN.setTypeface(fontDtacTogether);
		TextView tvSellerId=(TextView)findViewById(R.id.tvSellerId);
		tvSellerId.setTypeface(fontDtacTogether);
		
		TextView tvMSISDNValue=(TextView)findViewById(R.id.tvMSISDNValue);
		tvMSISDNValue.setTypeface(fontDtacTogether);
		// Prefixing a char to a String concatenates, so the first two characters are replaced by
		// '0': a stored "66812345678" is shown as "0812345678". A value shorter than two
		// characters would make substring throw.
		tvMSISDNValue.setText('0'+ProfileSIM.Swap.msisdn.substring(2));
		
		TextView tvSellerIdValue=(TextView)findViewById(R.id.tvSellerIdValue);
		tvSellerIdValue.setTypeface(fontDtacTogether);
		tvSellerIdValue.setText(ProfileUser.seller_id);
		
		TextView tvVoice=(TextView)findViewById(R.id.tvVoice);
		tvVoice.setTypeface(fontDtacTogether);
		TextView tvData=(TextView)findViewById(R.id.tvData);
		tvData.setTypeface(fontDtacTogether);
		
		bContinue=(Button)findViewById(R.id.bContinue);
		bContinue.setTypeface(fontDtacTogether);
		bContinue.setOnClickListener(this);
		// Continue starts disabled, but setPackageSelect(1) below enables it straight away.
		bContinue.setBackgroundResource(R.drawable.button_disabled);
		bContinue.setEnabled(false);

		// Because currentPackage is still -1, this shows the voice package name and fades the
		// voice panel in, with nothing to fade out.
		setPackageSelect(1);
	}
	
	@Override
	public void onBackPressed() {
		Jug.onBackAlert(this);
		return;
	}
	
	@Override
	protected void onPause() {
		Jug.onPause(this, TAG);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Jug.onResume(this, TAG);
		super.onResume();
	}

	/**
	 * Animations run only when the choice changes, so tapping the already selected panel replays
	 * nothing. For example, with currentPackage 1 and selected 2, the data name is shown, llData
	 * fades from 0.3 to 1 and llVoice fades from 1 to 0.3. A value other than 1 or 2 skips the
	 * switch but is still stored.
	 */
	private void setPackageSelect(int selected){
		switch (selected) {
		case 1:
			if (currentPackage!=1) {
				tvStatusValue.setText(Html.fromHtml(ProfileSIM.Swap.Discount.packageNameVoice), TextView.BufferType.SPANNABLE);
				llSelectAnim(llVoice, 250);
			}
			if (currentPackage==2) {
				llUnSelectAnim(llData, 250);
			}
			bContinue.setBackgroundResource(R.drawable.button_pink);
			bContinue.setEnabled(true);
			break;
			
		case 2:
			if (currentPackage!=2) {
				tvStatusValue.setText(Html.fromHtml(ProfileSIM.Swap.Discount.packageNameData), TextView.BufferType.SPANNABLE);
				llSelectAnim(llData, 250);
			}
			if (currentPackage==1) {
				llUnSelectAnim(llVoice, 250);
			}
			break;
			
		}
		// Assigned only after the switch, so the comparisons above still see the previous
		// selection.
		currentPackage=selected;
		bContinue.setBackgroundResource(R.drawable.button_pink);
		bContinue.setEnabled(true);
	}

	/**
	 * setFillAfter keeps the final alpha once the animation ends, so a selected panel stays fully
	 * opaque until it is faded out again.
	 */
	private void llSelectAnim(final LinearLayout ll, final int duration){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlphaAnimation alpha = new AlphaAnimation(0.3f, 1f);
				alpha.setDuration(duration);
				alpha.setFillAfter(true);
				ll.startAnimation(alpha);
			}
		});
	}
	
	/**
	 * The mirror of llSelectAnim: the panel fades to 0.3 and stays dimmed because of setFillAfter.
	 */
	private void llUnSelectAnim(final LinearLayout ll, final int duration){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlphaAnimation alpha = new AlphaAnimation(1f, 0.3f);
				alpha.setDuration(duration);
				alpha.setFillAfter(true);
				ll.startAnimation(alpha);
			}
		});
	}

	/**
	 * These overrides take no action; this screen ignores SIM results, SIM slot changes and USB
	 * changes.
	 */
	@Override
	public void postExecSim(int returnID, Map<String, String> result) {
		
	}

	@Override
	public void onSimSlotChange(int SimStatus) {
	}
	
	@Override
	public void onUsbChange(int Status) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bContinue:
			// Continue is disabled while a request may be in flight. postExecHttp enables it again
			// only when the reply carries an error.
			bContinue.setBackgroundResource(R.drawable.button_disabled);
			bContinue.setEnabled(false);
			// A non-empty RTRCode replaces seller_id and skips the prompt. An empty one asks the
			// user for a seller id first.
			if (ProfileUser.RTRCode.isEmpty()) {
				AlertSellerId();
			}else {
				ProfileUser.seller_id=ProfileUser.RTRCode;
				WSapplyOfferPackage();
			}
			break;
			
		case R.id.llVoice:
			setPackageSelect(1);
			break;
			
		case R.id.llData:
			setPackageSelect(2);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Builds a dialog that cannot be dismissed by tapping outside it, holding a numeric field
	 * prefilled from the shared "seller_id" value. OK stores the typed text in
	 * ProfileUser.seller_id and submits the request. Cancel clears seller_id and sends nothing.
	 */
	private void AlertSellerId() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		alert.setCancelable(false);
		alert.setMessage(R.string.alert_swap_seller_title);
		
		final TextInputLayout til = new TextInputLayout(this);
		Typeface fontDtacTogether=Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
		final EditText input = new EditText(this);
		input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// The length filter caps input at 10 characters. Using DigitsKeyListener as a filter also
		// strips non-digits from pasted text, which the key listener alone would not catch.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), DigitsKeyListener.getInstance()});
		input.setKeyListener(DigitsKeyListener.getInstance());
		input.setEms(10);
		input.setTextSize(18);
		input.setHint(R.string.alert_swap_seller_hint);
		input.setText(Jug.getShareString("seller_id"));
		til.addView(input);
		input.setTypeface(fontDtacTogether);
        til.getEditText().setTypeface(fontDtacTogether);
        // Apply the font to the floating hint through the private text helper
        try {
            // These private field names belong to the support library. If the lookup fails, the
            // exception is swallowed, the hint keeps its default typeface and the dialog still
            // opens.
            Field cthf = til.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(til);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception ignored) {}
		// Pads the field with 60, 20, 120 and 0 of spacing on the left, top, right and bottom.
		alert.setView(til, 60, 20, 120, 0);
		alert.setPositiveButton(R.string.alert_swap_seller_button,new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			ProfileUser.seller_id=input.getText().toString();
			WSapplyOfferPackage();
		 }});
		alert.setNegativeButton(R.string.alert_swap_seller_button_cancel,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				ProfileUser.seller_id="";
			}
		});
		alert.show();
	}
	
	/**
	 * Reads every value from the static profiles at call time, so seller_id must already be set.
	 * "id" and "cmd" are placed at indexes 0 and 1 and the rest are appended in order. Non-string
	 * values are turned into text with +"". The reply arrives in postExecHttp.
	 */
	private void WSapplyOfferPackage() {
		Jug.Log(TAG, "WSapplyOfferPackage");
		List<NameValuePair> logInfo = new ArrayList<>();
		logInfo.add(0, new BasicNameValuePair("id", ID_WS_APPLY_OFFERPACKAGE+""));
		logInfo.add(1, new BasicNameValuePair("cmd", "applyDiscountOfferPackage"));
		logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
		logInfo.add(new BasicNameValuePair("cust_numb", ProfileSIM.Swap.customerNumber+""));
		logInfo.add(new BasicNameValuePair("package_id", ProfileSIM.Swap.Discount.getPackageCode(currentPackage)+""));
		logInfo.add(new BasicNameValuePair("package", ProfileSIM.Swap.Discount.getPackageName(currentPackage)+""));
		logInfo.add(new BasicNameValuePair("otp", ProfileSIM.OTP));
		logInfo.add(new BasicNameValuePair("msisdn", ProfileSIM.Swap.msisdn));
		logInfo.add(new BasicNameValuePair("telptype", ProfileSIM.Swap.telephoneType));
		logInfo.add(new BasicNameValuePair("id_card", ProfileSIM.Swap.idCard));
		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
		SmartVASHttps.requestPost(this, logInfo);
	}

	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {
		// Assumes the result always has an "Error" entry, which is empty on success, since the
		// value is dereferenced without a null check.
		Jug.Log(TAG, "postExecSim returnID:"+returnID+" Error:"+result.get("Error"));
		switch (returnID) {
		case ID_WS_APPLY_OFFERPACKAGE:
			// Dismisses the progress dialog through the Jug helper before either outcome is shown.
			Jug.dialogDismiss(mAct, dialog);
			if (result.get("Error").isEmpty()) {
				addPackSuccess();
			}else {
				// Passing false keeps the user on this screen after the error is acknowledged, so
				// they can retry with the re-enabled Continue button.
				omrFailed(result.get("Error"), false);
				bContinue.setBackgroundResource(R.drawable.button_pink);
				bContinue.setEnabled(true);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Records a custom analytics event tagged with the telephone type. It then shows a dialog that
	 * cannot be cancelled, and its only button closes the activity with a slide-out transition.
	 */
	private void addPackSuccess() {
		Answers.getInstance().logCustom(new CustomEvent("Discount Offer Package")
		.putCustomAttribute("Telptype", ProfileSIM.Swap.telephoneType)
		.putCustomAttribute("Success", "Success"));
		
		final Activity activity = this;
			// Posting to the UI thread lets this method be called from any thread, since dialogs
			// must be built and shown on the main thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder
							.setCancelable(false)
							.setMessage(R.string.alert_swap_offer_pack_success_title)
							.setNegativeButton(R.string.alert_porting_success_done_button,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									mAct.finish();
									mAct.overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
								}
							});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
	}
	
	/**
	 * Shows the error text in a modal dialog. When finishOnDone is true, pressing OK also closes
	 * the activity.
	 */
	private void omrFailed(final String text,final boolean finishOnDone) {
		Jug.dialogDismiss(mAct, dialog);
		// The dialog is skipped when the activity is finishing, so no dialog is attached to a
		// window that is going away.
		if (!isFinishing()) {
			final Activity activity = this;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							activity);
					alertDialogBuilder.setTitle(R.string.alert_input_error_title);
					// set dialog message
					alertDialogBuilder.setMessage(text)
							.setCancelable(false)
							.setPositiveButton(R.string.alert_input_error_ok_button,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											if(finishOnDone){
												finish();
											}
										}
									});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
		}
	}
	
}
