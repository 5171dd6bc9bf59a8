/*
 * Places a SIP audio call to the number passed in the "msisdn" extra and shows its progress in a
 * status text. onCreate creates the SipManager, builds and opens a local profile, and registers a
 * listener. When registration completes, that listener starts the call. Call-state callbacks
 * update the status through updateStatus, which always writes on the UI thread. The end-call
 * button and onDestroy both end the call. onDestroy then also closes the local profile.
 */
package com.obvoto.magicporting.activity.maps;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.text.ParseException;
import java.util.Map;

public class SearchDtacCallActivity extends Activities {

	private final String TAG = "SearchDtacCallActivity";
	private Typeface fontDtacTogether;
	private TextView tvStatus;
	private String msisdn;
	private Button btnEndCall;
	private SipManager manager = null;
	public SipProfile me = null;
	public SipAudioCall call = null;
	/**
	 * Stops repeated registration callbacks from starting a second call. It is never reset, so
	 * each activity instance calls at most once.
	 */
	boolean isCalling = false;
	private static final int CALL_ADDRESS = 1;
	private static final int SET_AUTH_INFO = 2;
	private static final int UPDATE_SETTINGS_DIALOG = 3;
	private static final int HANG_UP = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dtac_call);
		msisdn = getIntent().getStringExtra("msisdn");
		// Masks the number for display: for "66812345678", substring(2, 7) gives "81234" and the
		// label is "081234XXXX". The extra must be at least 7 characters long.
		String phoneNo = "0" + msisdn.substring(2, 7) + "XXXX";
		Jug.Log(TAG, "getIntent msisdn:" + msisdn);
		fontDtacTogether = Typeface.createFromAsset(getAssets(),
				"fonts/dtacTogether.ttf");
		TextView tvDisplayMSISDN = (TextView) findViewById(R.id.tvDisplayMSISDN);
		tvDisplayMSISDN.setTypeface(fontDtacTogether);
		tvDisplayMSISDN.setText(phoneNo);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvStatus.setTypeface(fontDtacTogether);
		btnEndCall = (Button) findViewById(R.id.btnEndCall);
		btnEndCall.setTypeface(fontDtacTogether);
		btnEndCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endCall();
				SearchDtacCallActivity.this.finish();
			}
		});
		initializeManager();
	}

	public void initializeManager() {
		Jug.Log(TAG, "initializeManager");
		// SipManager.newInstance returns null when the device lacks SIP support.
		// initializeLocalProfile then returns without doing anything.
		if (manager == null) {
			manager = SipManager.newInstance(this);
		}
		initializeLocalProfile();
	}

	public void initializeLocalProfile() {
		Jug.Log(TAG, "initializeLocalProfile");
		if (manager == null) {
			return;
		}
		// Any profile already open is closed before a new one replaces it.
		if (me != null) {
			closeLocalProfile();
		}

		try {
			SipProfile.Builder builder = new SipProfile.Builder(
					"YOUR_SIP_USERNAME", "203.0.113.10");
			builder.setPassword("YOUR_SIP_PASSWORD");
			me = builder.build();
			Jug.Log(TAG, "SipProfile build");
			// The broadcast PendingIntent is passed to open() for incoming calls. open() registers
			// the profile, and the listener set next drives the rest of the flow.
			Intent i = new Intent();
			i.setAction("android.SipDemo.INCOMING_CALL");
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
					Intent.FILL_IN_DATA);
			manager.open(me, pi, null);

			manager.setRegistrationListener(me.getUriString(),
					new SipRegistrationListener() {
						public void onRegistering(String localProfileUri) {
							Jug.Log(TAG, "onRegistering");
							updateStatus("Setup Connection...");
						}

						// Successful registration is the only trigger for placing the call.
						public void onRegistrationDone(String localProfileUri,
								long expiryTime) {
							Jug.Log(TAG, "onRegistrationDone");
							updateStatus("Ready");
							initiateCall();
						}

						public void onRegistrationFailed(
								String localProfileUri, int errorCode,
								String errorMessage) {
							Jug.Log(TAG,
									"onRegistrationFailed errorCode:"
											+ errorCode + " errorMessage:"
											+ errorMessage);
							updateStatus("Registration failed.");
						}
					});

		} catch (ParseException e) {
			Jug.Log(TAG, "Connection Error");
			updateStatus("Connection Error.");
		} catch (SipException e) {
			Jug.Log(TAG, "Connection error");
			updateStatus("Connection error.");
		}
	}

	public void closeLocalProfile() {
		if (manager == null) {
			return;
		}
		try {
			if (me != null) {
				manager.close(me.getUriString());

			}
		} catch (Exception ee) {
			Log.d("Walkie/onDestroy", "Failed to close local profile.", ee);
		}
	}

	public void initiateCall() {
		if (isCalling == false) {
			isCalling = true;
			Jug.Log(TAG, "initiateCall");
			updateStatus("Calling...");
			try {
				SipAudioCall.Listener listener = new SipAudioCall.Listener() {

					public void onCallEstablished(SipAudioCall call) {
						Jug.Log(TAG, "onCallEstablished Call ");
						updateStatus("Call Connected");
						// Audio does not flow until startAudio is called on the established call.
						call.startAudio();
					}

					@Override
					public void onChanged(SipAudioCall call) {
						super.onChanged(call);
						Jug.Log(TAG, "onChanged Call State:" + call.getState());
						// SipSession.State values
						switch (call.getState()) {
						case 0:
							updateStatus("Call Done.");
							break;
						case 5:
							updateStatus("Calling...");
							break;
						case 6:
							updateStatus("Ringing...");
							break;
						case 8:
							updateStatus("Connected");
							break;
						default:
							break;
						}
					}

					public void onCallBusy(SipAudioCall call) {
						Jug.Log(TAG, "onCallBusy Call ");
						updateStatus("Call Busy");
					}

					public void onRinging(SipAudioCall call, SipProfile caller) {
						Jug.Log(TAG, "onRinging Call ");
						updateStatus("Ringing call...");
					}

					public void onCallEnded(SipAudioCall call) {
						Jug.Log(TAG, "onCallEnded Call ");
						updateStatus("Call Ended");
					}
				};
				// Dials the msisdn as given (not the masked form), with a 15-second timeout. On
				// any failure the catch closes the profile and any call object it already holds.
				call = manager.makeAudioCall(me.getUriString(), msisdn, listener,
						15);
			} catch (Exception e) {
				Log.i("Walkie/InitiateCall",
						"Error when trying to close manager.", e);
				if (me != null) {
					try {
						manager.close(me.getUriString());
					} catch (Exception ee) {
						Log.i("Walkie/InitiateCall",
								"Error when trying to close manager.", ee);
						ee.printStackTrace();
					}
				}
				if (call != null) {
					call.close();
				}
			}
		}
	}

	/**
	 * close() runs even when endCall throws, so the call's resources are released either way.
	 */
	private void endCall() {
		if (call != null) {
			try {
				call.endCall();
			} catch (SipException se) {
				Log.d("Walkie/onOptionsItem", "Error ending call.", se);
			}
			call.close();
		}
	}
	@Override
	protected void onDestroy() {
		// The call is ended before the profile it was placed from is closed.
		endCall();
		closeLocalProfile();
		super.onDestroy();
	}

	/**
	 * Runs the text change on the UI thread, so SIP listener callbacks can call this from whatever
	 * thread they run on.
	 */
	public void updateStatus(final String status){
		runOnUiThread(new Runnable() {
			@Override
			public void run(){
				tvStatus.setText(status);
			}
		});
	}
	
	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {

	}

	@Override
	public void postExecSim(int returnID, Map<String, String> result) {

	}

	@Override
	public void onUsbChange(int Status) {

	}
	@Override
	public void onSimSlotChange(int SimStatus) {

	}
}
