/*
 * Shows a "plug in USB" screen, replaces any running UsbThread held by Jug with a new one, and
 * hands a result string back to the caller through setResult. The "button" extra picks the layout:
 * "1" shows a not-supported button, while any other value shows barcode and manual-input buttons,
 * each enabled by its own extra. UsbThread reports plug events back through onUsbChange. Success
 * returns "UsbOk", a denied permission offers a retry dialog that starts a fresh thread, and
 * removal restarts the cable animation. The shared booleans usb_skip and usb_not_support carry the
 * user's choices into later launches.
 */
package com.obvoto.magicporting.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.UsbThread;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Constants;

import java.util.Map;

public class UsbPlugActivity extends Activities implements View.OnClickListener {
	private final String TAG = "UsbPlugActivity";
	private TextView tvUsbPlusStatus, tvUsbPlusStatus2;
	private ImageView ivUsbFailed, ivUsbCable;
	private Animation animUsbCable;
	private Jug jug = Jug.getInstance(this);
	private Context c;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept so the anonymous dialog listeners in onUsbChange can use the activity as a Context.
		c = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plugusb);

		Intent intent = getIntent();

		Jug.Log(TAG, "start UsbPlugActivity");
		Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(),
				"fonts/dtacTogether.ttf");

		TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
		tvAppName.setTypeface(fontDtacTogether);

		tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
		tvUsbPlusStatus.setTypeface(fontDtacTogether);

		tvUsbPlusStatus2 = (TextView) findViewById(R.id.tvUsbPlugStatus2);
		tvUsbPlusStatus2.setTypeface(fontDtacTogether);

		Button bNotSupport = (Button) findViewById(R.id.bNoSupport);
		bNotSupport.setTypeface(fontDtacTogether);

		tvUsbPlusStatus.setText(R.string.usbplug_activity_title);
		tvUsbPlusStatus2.setText(R.string.usbplug_activity_subtitle);

		ivUsbFailed = (ImageView) findViewById(R.id.ivUsbFailed);
		ivUsbCable = (ImageView) findViewById(R.id.ivUsbCable);
		ivUsbFailed.setVisibility(View.INVISIBLE);

		// Stops the thread left by an earlier launch before registering a new one, so the old one
		// does not keep running beside it.
		if (Jug.getUsbThread() != null) {
			Jug.Log(TAG, "jug.usbThread is killed");
			Jug.stopUsbThread();
		}

		// The value returned by setUsbThread is started at once; the thread receives the cable
		// image view.
		Jug.setUsbThread(new UsbThread(this, null, ivUsbCable))
				.start();

		// If the user earlier ticked "don't show" and this is the "button" = "1" launch, the
		// screen returns "NoUsbDevice" at once. finish() does not stop onCreate, so the rest of
		// the setup below still runs.
		if (Jug.getShareBoolean("usb_skip", false)
				&& intent.getStringExtra("button").contentEquals("1")) {
			returnActivity(false);
		}
		animUsbCable = AnimationUtils.loadAnimation(this, R.anim.usb_cable);
		ivUsbCable.startAnimation(animUsbCable);

		LinearLayout llSwapInput = (LinearLayout) findViewById(R.id.llSwapInput);

		Button bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
		Button bReRead = (Button) findViewById(R.id.bReRead);
		bPortingContinue.setTypeface(fontDtacTogether);
		bReRead.setTypeface(fontDtacTogether);
		CheckBox cbDontShow = (CheckBox) findViewById(R.id.cbDontShow);
		cbDontShow.setTypeface(fontDtacTogether);

		// The "don't show" box appears only in the "1" mode and only after the user has once
		// pressed the not-supported button, which sets usb_not_support.
		if (!(Jug.getShareBoolean("usb_not_support", false) && intent
				.getStringExtra("button").contentEquals("1"))) {
			cbDontShow.setVisibility(View.INVISIBLE);
		}
		cbDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Jug.Log(TAG, "usb skip check box change to " + isChecked);
				// Saves the choice that the usb_skip check in onCreate reads on the next launch.
				Jug.setShareBoolean("usb_skip", isChecked);
			}
		});

		// Mode "1" shows only the not-supported button. Any other value hides it and shows the
		// input row instead.
		if (intent.getStringExtra("button").contentEquals("1")) {
			bNotSupport.setOnClickListener(this);
			llSwapInput.setVisibility(View.GONE);
		} else {
			bNotSupport.setVisibility(View.GONE);
			llSwapInput.setVisibility(View.VISIBLE);

			// The barcode button is shown unless en_barcode is explicitly false. The manual button
			// is hidden unless en_manual is explicitly true.
			if (intent.getBooleanExtra("en_barcode", true)) {
				bPortingContinue
						.setText(R.string.view_barcode_button_read_barcode);
				bPortingContinue.setBackgroundResource(R.drawable.button_pink);
				bPortingContinue.setEnabled(true);
				bPortingContinue.setVisibility(View.VISIBLE);
				bPortingContinue.setOnClickListener(this);
			} else
				bPortingContinue.setVisibility(View.GONE);

			if (intent.getBooleanExtra("en_manual", false)) {
				// A non-empty en_manual_name overrides the default manual-input label.
				if (intent.getStringExtra("en_manual_name") != null
						&& !intent.getStringExtra("en_manual_name").isEmpty())
					bReRead.setText(intent.getStringExtra("en_manual_name"));
				else
					bReRead.setText(R.string.view_barcode_button_manual_ipnut);
				bReRead.setVisibility(View.VISIBLE);
				bReRead.setBackgroundResource(R.drawable.button_pink);
				bReRead.setEnabled(true);
				bReRead.setOnClickListener(this);
			} else
				bReRead.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Jug.Log(TAG, "button click");
		Intent returnIntent = new Intent();
		// Each button finishes with RESULT_OK. Barcode returns "5" and manual input returns "7".
		// The not-supported button also records usb_not_support and returns "NoUsbDevice".
		switch (v.getId()) {
		case R.id.bPortingContinue:
			returnIntent.putExtra("result", "5");
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
			this.overridePendingTransition(R.anim.pull_in_right,
					R.anim.push_out_left);
			break;
		case R.id.bReRead:
			returnIntent.putExtra("result", "7");
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
			this.overridePendingTransition(R.anim.pull_in_right,
					R.anim.push_out_left);
			break;
		case R.id.bNoSupport:
			Jug.setShareBoolean("usb_not_support", true);
			returnActivity(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The caller tells the outcomes apart only by the "result" extra, since the result code is
	 * always RESULT_OK.
	 */
	private void returnActivity(boolean support) {
		Intent returnIntent = new Intent();
		if (support)
			returnIntent.putExtra("result", "UsbOk");
		else
			returnIntent.putExtra("result", "NoUsbDevice");
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
		this.overridePendingTransition(R.anim.pull_in_right,
				R.anim.push_out_left);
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

	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {

	}

	@Override
	public void postExecSim(int returnID, Map<String, String> result) {

	}

	/**
	 * Status codes come from Constants. Other values are ignored.
	 */
	@Override
	public void onUsbChange(int Status) {
		switch (Status) {
		case Constants.USB_PLUG_SUCCESS:
			Jug.Log(TAG, "USB_PLUG_SUCCESS");
			returnActivity(true);
			break;
		case Constants.USB_PLUG_DENINED:
			Jug.Log(TAG, "USB_PLUG_DENINED");
			tvUsbPlusStatus
					.setText(R.string.usbplug_activity_permission_denined_title);
			tvUsbPlusStatus2
					.setText(R.string.usbplug_activity_permission_denined_subtitle);

			// The dialog cannot be dismissed by tapping outside, so the user must retry or cancel.
			// Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
			alertDialogBuilder
					.setTitle(R.string.alert_usb_permission_retry_title);
			alertDialogBuilder
					.setMessage(R.string.alert_usb_permission_retry_message)
					.setCancelable(false)
					.setPositiveButton(
							R.string.alert_usb_permission_retry_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ivUsbCable
													.startAnimation(animUsbCable);
										}
									});
									// Retry registers a new UsbThread in Jug and starts it, with
									// the same view as the thread started in onCreate.
									Jug.setUsbThread(new UsbThread(c, null,
											ivUsbCable))
											.start();
								}
							})
					.setNegativeButton(
							R.string.alert_usb_permission_retry_cancel_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
			break;

		case Constants.USB_PLUG_REMOVE:
			Jug.Log(TAG, "USB_PLUG_REMOVE");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Hides the failure icon and restarts the cable animation while waiting for
					// the device to be plugged in again.
					if (ivUsbCable != null) {
						ivUsbFailed.setVisibility(View.INVISIBLE);
						ivUsbCable.startAnimation(animUsbCable);
					}
				}
			});
			break;
		default:
			break;
		}

	}

	@Override
	public void onSimSlotChange(int SimStatus) {

	}
}
