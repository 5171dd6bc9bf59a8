/*
 * Runs the phone-selection step of a SIM swap, with all data read from and written to the static
 * ProfileSIM.Swap record. onCreate picks a route: when ProfileSIM.Swap.isInitialId() is false it
 * hands off to CustomerInfoActivity; for MNP it opens the barcode scanner; otherwise it shows the
 * selection screen at once. A scanned SIM is checked by an OMR getActiveCustomer request (returnID
 * 0) and then a SmartVAS checkAOU request (returnID 100), after which the screen is rendered. The
 * user taps one of two tiles, which sets phoneSelection, and Continue either moves on directly or
 * first runs checkSelectPhone (returnID 1). Server replies arrive through postExecHttp, matched by
 * the "id" value sent with each request, and one ProgressDialog field is shown before a request
 * and dismissed in the matching reply branch.
 */
package com.obvoto.magicporting.activity.swap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.util.Activities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Receives its own clicks through onClick, and HTTP replies through postExecHttp, the callback
 * that the Https helpers are handed as this.
 */
public class SwapSelectPhoneActivity extends Activities implements View.OnClickListener {

	/**
	 * Initialised when the field is created, so it already exists before onCreate runs.
	 */
	Jug jug = Jug.getInstance(this);
	private final String TAG = "SwapSelectPhoneActivity";

	private Activity mAct;
	private ProgressDialog dialog;
	private TextView tvMSISDNValue, tvFullnameValue, tvNewSimNumberValue;
	private Button bReRead, bContinue;
	private LinearLayout ll100, ll400, llNewSimNumber;
	/**
	 * 0 means nothing chosen yet, 1 the ll100 tile and 2 the ll400 tile; it is copied into
	 * ProfileSIM.Swap.phoneSelection before leaving the screen.
	 */
	private int phoneSelection;
	/**
	 * Holds the normalised value of the last scan; an empty string marks a scan that SIMReader
	 * rejected.
	 */
	private String ScanIccid = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAct = this;

		setContentView(R.layout.activity_swap_select_phone);

		final Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

		final TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
		jug.Log(TAG, "start SwapSelectPhoneActivity");

		tvAppName.setText(R.string.menu_title_6);
		tvAppName.setTypeface(fontDtacTogether);

		final TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
		tvUsbPlusStatus.setTypeface(fontDtacTogether);

		final TextView tvPhoneTitle100 = (TextView) findViewById(R.id.tvPhoneTitle100);
		tvPhoneTitle100.setTypeface(fontDtacTogether);

		final TextView tvPhoneTitle400 = (TextView) findViewById(R.id.tvPhoneTitle400);
		tvPhoneTitle400.setTypeface(fontDtacTogether);

		final TextView tvMSISDN = (TextView) findViewById(R.id.tvMSISDN);
		tvMSISDN.setTypeface(fontDtacTogether);

		final TextView tvFullname = (TextView) findViewById(R.id.tvFullname);
		tvFullname.setTypeface(fontDtacTogether);

		final TextView tvNewSimNumber = (TextView) findViewById(R.id.tvNewSimNumber);
		tvNewSimNumber.setTypeface(fontDtacTogether);

		tvNewSimNumberValue = (TextView) findViewById(R.id.tvNewSimNumberValue);
		tvNewSimNumberValue.setTypeface(fontDtacTogether);

		tvFullnameValue = (TextView) findViewById(R.id.tvFullnameValue);
		tvFullnameValue.setTypeface(fontDtacTogether);

		tvMSISDNValue = (TextView) findViewById(R.id.tvMSISDNValue);
		tvMSISDNValue.setTypeface(fontDtacTogether);
		tvMSISDNValue.setText(ProfileSIM.Swap.msisdn);

		llNewSimNumber = (LinearLayout) findViewById(R.id.llNewSimNumber);
		llNewSimNumber.setVisibility(View.INVISIBLE);

		ll100 = (LinearLayout) findViewById(R.id.ll100);
		ll400 = (LinearLayout) findViewById(R.id.ll400);
		ll100.setOnClickListener(this);
		ll400.setOnClickListener(this);

		// Starting from 0 lets the first tap in updateSelection highlight its tile without
		// clearing the other one.
		phoneSelection = 0;

		bReRead = (Button) findViewById(R.id.bReRead);
		bReRead.setTypeface(fontDtacTogether);
		bReRead.setOnClickListener(this);

		bContinue = (Button) findViewById(R.id.bContinue);
		bContinue.setTypeface(fontDtacTogether);
		bContinue.setOnClickListener(this);

		// Both tiles begin white and Continue stays disabled until updateSelection is first
		// called.
		UnSelectAnim(ll100, 10);
		UnSelectAnim(ll400, 10);
		bContinue.setBackgroundResource(R.drawable.button_disabled);
		bContinue.setEnabled(false);

		// Only the branch with neither hand-off calls RenderingSelectPhone here; in the MNP branch
		// the screen is filled later by postExecHttp case 100, once the scanned SIM has passed
		// both checks.
		if (!ProfileSIM.Swap.isInitialId()) {
			startCustomerInfoActivity();
		} else {
			if (ProfileSIM.Swap.isMNP()) {
				bReRead.setVisibility(View.VISIBLE);
				startBarcodeActivity(true);
			} else {
				bReRead.setVisibility(View.GONE);
				RenderingSelectPhone();
			}
		}

	}

	/**
	 * Finishing right after the start keeps this screen off the back stack, so back from customer
	 * info does not return here.
	 */
	private void startCustomerInfoActivity() {
		Intent nextIntent = new Intent(this, CustomerInfoActivity.class);
		nextIntent.putExtra("Menu", "6");
		nextIntent.putExtra("idcard", ProfileSIM.Swap.idCard);
		startActivity(nextIntent);
		finish();
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	}

	private void RenderingSelectPhone() {

		jug.Log(TAG,
				"msisdn:" + ProfileSIM.Swap.msisdn + " first:" + ProfileSIM.Swap.firstname + " last:"
						+ ProfileSIM.Swap.lastname + " newMSISDN:" + ProfileSIM.Swap.newSimNumber + " newIccid:"
						+ ProfileSIM.Swap.newSimSerial + " idcard:" + ProfileSIM.Swap.idCard + " operator:"
						+ ProfileSIM.Swap.operator_code);

		// The full-name row shows the masked ID card value, not a name.
		tvFullnameValue.setText(ProfileSIM.Swap.getMaskedIdCard());

		// The new SIM number row is only filled for MNP, where case 0 of postExecHttp has stored
		// newSimNumber from the scan lookup.
		if (ProfileSIM.Swap.isMNP()) {
			llNewSimNumber.setVisibility(View.VISIBLE);
			tvNewSimNumberValue.setText(ProfileSIM.Swap.newSimNumber);
		} else {
			llNewSimNumber.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Posts the change to the UI thread, so it can be called from any thread; it only swaps the
	 * background to the bold pink box.
	 */
	private void SelectAnim(final LinearLayout tr, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				tr.setBackgroundResource(R.drawable.input_box_bg_bold_pink);
			}
		});
	}

	private void UnSelectAnim(final LinearLayout tr, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				tr.setBackgroundResource(R.drawable.input_box_bg_white);
			}
		});
	}

	/**
	 * Example: with phoneSelection 1, a tap on ll400 gives newvalue 2, so ll400 is highlighted,
	 * ll100 is cleared and phoneSelection becomes 2. Tapping the tile already chosen changes no
	 * background, and any tap enables Continue.
	 */
	private void updateSelection(final int newvalue, int duration) {

		jug.Log(TAG, "Update new:" + newvalue + " current:" + phoneSelection);
		bContinue.setBackgroundResource(R.drawable.button_pink);
		bContinue.setEnabled(true);

		switch (newvalue) {
		case 1:
			if (phoneSelection != 1) {
				SelectAnim(ll100, duration);
			}
			if (phoneSelection == 2) {
				UnSelectAnim(ll400, duration);
			}
			phoneSelection = 1;
			break;
		case 2:
			if (phoneSelection != 2) {
				SelectAnim(ll400, duration);
			}
			if (phoneSelection == 1) {
				UnSelectAnim(ll100, duration);
			}

			phoneSelection = 2;
			break;
		}

	}

	protected void onPause() {
		Jug.onPause(this, TAG);
		super.onPause();
	}

	protected void onResume() {
		Jug.onResume(this, TAG);
		super.onResume();
	}

	@Override
	protected void onStop() {
		Jug.onStop(this, TAG);
		super.onStop();
	}

	public void onBackPressed() {
		Jug.onBackAlert(this);
	}

	@Override
	public void onSimSlotChange(int SimStatus) {

	}

	@Override
	public void onUsbChange(int Status) {

	}

	@Override
	public void postExecHttp(int returnID, Map<String, String> value) {

		// Each returnID equals the "id" param of the request: 0 for getActiveCustomer, 1 for
		// checkSelectPhone and 100 for checkAOU.
		switch (returnID) {
		case 2:
			Jug.dialogDismiss(mAct, dialog);

			// An empty Error entry counts as success; any text in it is shown to the user as the
			// message.
			if (value.get("Error").isEmpty()) {
				ProfileSIM.Swap.phoneSelection = phoneSelection;
				nextIntent();
			} else {
				// Continue is turned back on and the alert keeps the activity open, so the user
				// can retry.
				bContinue.setEnabled(true);
				omrFailed(value.get("Error"), false);
			}
			break;
		case 1:
			Jug.dialogDismiss(mAct, dialog);

			if (value.get("Error").isEmpty()) {
				nextIntent();
			} else {
				bContinue.setEnabled(true);
				omrFailed(value.get("Error"), false);
			}
			break;
		case 100:
			Jug.dialogDismiss(mAct, dialog);

			// Last step of the scan chain, so rendering only happens after both the OMR and the
			// SmartVAS checks have passed.
			if (value.get("Error").isEmpty()) {
				RenderingSelectPhone();
			} else {
				barcodeFailed(value.get("Error"));
			}
			break;
		case 0:
			// The progress dialog is left open on the active path, because checkAOU reuses it and
			// case 100 dismisses it.
			if (value.get("Error").isEmpty()) {

				// The type check comes before the status check, so an active postpaid SIM is still
				// rejected.
				if (value.get("s_telephoneType").contentEquals("T")) {// Postpaid
					Jug.dialogDismiss(mAct, dialog);
					barcodeFailed(Jug.getString(R.string.alert_swap_subscriber_status_postpaid));
				} else if (value.get("s_subscriberStatus").contentEquals("A")) { // Active
					// Stored before checkAOU, which sends it as new_msisdn.
					ProfileSIM.Swap.newSimNumber = value.get("s_subscriberNumber");
					checkAOU();
				} else {
					Jug.dialogDismiss(mAct, dialog);

					barcodeFailed(Jug.getString(R.string.alert_swap_subscriber_status_not_active));
				}
			} else {
				Jug.dialogDismiss(mAct, dialog);

				barcodeFailed(value.get("Error"));
			}
			break;
		}

	}

	@Override
	public void postExecSim(int returnID, Map<String, String> value) {

	}

	/**
	 * Both branches finish this activity after starting the next one, so back never lands here
	 * again.
	 */
	private void nextIntent() {
		ProfileSIM.Swap.phoneSelection = phoneSelection;
		Intent nextIntent;
		if (ProfileSIM.Swap.isPostpaid()) {

			nextIntent = new Intent(this, SwapChangePhoneActivity.class);
			startActivity(nextIntent);

			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			finish();

		} else { // Prepaid
			nextIntent = new Intent(this, SwapTopupActivity.class);
			startActivity(nextIntent);

			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			finish();

		}

	}

	/**
	 * The check on isFinishing skips the alert when the activity is going away. The dialog cannot
	 * be cancelled, so the user must press OK, which finishes the activity only when
	 * finishActivity is true.
	 */
	private void omrFailed(final String string, final boolean finishActivity) {

		if (!isFinishing()) {
			final Activity activity = this;
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setTitle(R.string.alert_input_error_title);
					alertDialogBuilder.setMessage(string).setCancelable(false).setPositiveButton(
							R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (finishActivity) {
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
	 * Pressing OK reopens the scanner with animation, so every rejected SIM loops back to a new
	 * scan.
	 */
	private void barcodeFailed(final String string) {

		if (!isFinishing()) {
			final Activity activity = this;
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setTitle(R.string.alert_input_error_title);
					alertDialogBuilder.setMessage(string).setCancelable(false).setPositiveButton(
							R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									startBarcodeActivity(true);
								}
							});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
		}
	}

	/**
	 * The id 100 makes the reply arrive in postExecHttp case 100; the pipe comment lists the
	 * params after id and cmd.
	 */
	private synchronized void checkAOU() {
		jug.Log(TAG, "checkSelectPhone:" + ProfileUser.Device.LANGUAGE);

		List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
		logInfo.add(0, new BasicNameValuePair("id", "100"));
		logInfo.add(1, new BasicNameValuePair("cmd", "checkAOU"));
		logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
		logInfo.add(new BasicNameValuePair("new_msisdn", ProfileSIM.Swap.newSimNumber + ""));
		logInfo.add(new BasicNameValuePair("msisdn", ProfileSIM.Swap.msisdn + ""));
		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));

		// |seller_id|new_msisdn|msisdn|lang|

		SmartVASHttps.requestPost(this, logInfo);

	}

	/**
	 * The id 1 sends the reply to postExecHttp case 1, and select carries the current
	 * phoneSelection, 1 or 2.
	 */
	private synchronized void checkSelectPhone() {
		jug.Log(TAG, "checkSelectPhone:" + ProfileUser.Device.LANGUAGE);

		List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
		logInfo.add(0, new BasicNameValuePair("id", "1"));
		logInfo.add(1, new BasicNameValuePair("cmd", "checkSelectPhone"));
		logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
		logInfo.add(new BasicNameValuePair("select", phoneSelection + ""));
		logInfo.add(new BasicNameValuePair("msisdn", ProfileSIM.Swap.msisdn + ""));
		logInfo.add(new BasicNameValuePair("telephone_type", ProfileSIM.Swap.telephoneType));
		logInfo.add(new BasicNameValuePair("operator_code", ProfileSIM.Swap.operator_code));

		logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
		// |seller_id|select|msisdn|telephone_type|operator_code|lang|

		SmartVASHttps.requestPost(this, logInfo);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll100:
			jug.Log(TAG, "ll 100 click");
			updateSelection(1, 250);
			break;
		case R.id.ll400:
			jug.Log(TAG, "ll 400 click");
			updateSelection(2, 250);
			break;
		case R.id.bContinue:
			// Postpaid and MNP swaps move on with no server check; other swaps show the progress
			// dialog and wait for postExecHttp case 1.
			if (ProfileSIM.Swap.isPostpaid() || ProfileSIM.Swap.isMNP()) {
				nextIntent();
			} else {
				dialog = ProgressDialog.show(this, "",
						Jug.getString(R.string.activity_swap_loading), true);
				checkSelectPhone();
			}
			break;
		case R.id.bReRead:
			startBarcodeActivity(true);
			break;
		}

	}

	/**
	 * With animation it opens CameraLoadingActivity with a slide; without it, BarcodeActivity
	 * directly with no transition, used to retry after an invalid scan. Request code 1 matches
	 * case 1 of onActivityResult.
	 */
	public void startBarcodeActivity(final boolean animation) {
		jug.Log(TAG, "startBarcodeActivity:" + animation);

		runOnUiThread(new Runnable() {
			public void run() {
				final Intent BarcodeIntent;
				if (animation) {
					BarcodeIntent = new Intent(SwapSelectPhoneActivity.this, CameraLoadingActivity.class);
				} else {
					BarcodeIntent = new Intent(SwapSelectPhoneActivity.this, BarcodeActivity.class);
				}

				BarcodeIntent.putExtra("nextIntent", "barcode");
				BarcodeIntent.putExtra("en_manual", false);
				BarcodeIntent.putExtra("disabled_smartcard", true);
				BarcodeIntent.putExtra("alert_on_back", true);
				BarcodeIntent.putExtra("type", "old");
				BarcodeIntent.putExtra("title", Jug.getString(R.string.layout_activity_swap_scan_new_sim));

				startActivityForResult(BarcodeIntent, 1);
				if (animation) {
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				} else {
					overridePendingTransition(0, 0);
				}
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");

		switch (requestCode) {
		case 1: // new SIM barcode
			jug.Log(TAG, "onActivityResult 1 requestCode:" + requestCode + " result:" + result);
			if (resultCode == Activity.RESULT_OK) {

				// A back press in the scanner is passed up to this activity's own caller as a
				// RESULT_OK with the same result, and this screen closes.
				if (result.contentEquals("BackPress")) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", "BackPress");
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				}
				if (result.contentEquals("BarcodeSuccess")) {
					String iccid = data.getStringExtra("iccid");
					String format = data.getStringExtra("format");

					jug.Log(TAG, "onActivityResult 2 requestCode:" + requestCode + " result:" + result + " iccid:"
							+ iccid + " format:" + format);

					// A 13-character scan goes through SIMReader.barcodeMsisdn and any other
					// length through checkSumSimSerial; either way an empty return means the scan
					// is rejected.
					if (iccid.length() == 13) {
						ScanIccid = SIMReader.barcodeMsisdn(iccid);
					} else {
						ScanIccid = SIMReader.checkSumSimSerial(iccid);
					}

					if (!ScanIccid.isEmpty()) {

						dialog = ProgressDialog.show(mAct, "",
								Jug.getString(R.string.activity_swap_summary_checking), true);

						// Saved before the request goes out, so the scanned serial is already in
						// ProfileSIM.Swap when the replies are handled.
						ProfileSIM.Swap.newSimSerial = ScanIccid;

						final Map<String, String> params = new HashMap<String, String>();
						params.put("id", "0");
						params.put("cmd", "getActiveCustomer");
						params.put("request", OMRApi.encodeGetActiveCustomer(ScanIccid));
						// Both timeouts are passed as strings inside the same params map as the
						// request.
						params.put("ConnectionTimeOut", "20000");
						params.put("SocketTimeOut", "20000");
						OMRHttps.requestPost(this, params);

					} else {
						// An invalid scan shows a toast and reopens BarcodeActivity straight away,
						// with no slide.
						jug.jToast(this, getResources().getString(R.string.barcode_activity_invalid_toast));
						startBarcodeActivity(false);
					}

				}

			}
			break;
		}
	}

}
