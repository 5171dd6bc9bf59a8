/*
 * Lists the numbers the server reports as booked for the signed-in user and lets each one be
 * opened on the call screen. onCreate sets up the layout and font, then WSGetBooking posts the
 * user's name and device identifiers while a progress dialog shows. The response handler fills
 * llList with one row per usable number through createRow, or with a single message row when none
 * qualify. Any failure goes to errorDialog, which closes the screen once the user confirms.
 */
package com.obvoto.magicporting.activity.maps;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.SmartVASApi;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My bookings: the numbers this user booked on the detail screen. A tapped number opens the call
 * screen with it as the "msisdn" extra.
 */
public class SearchDtacBookingActivity extends Activities {

	private final String TAG = "SearchDtacBookingActivity";
	private LinearLayout llList;
	private ProgressDialog progressDialog;
	/**
	 * Loaded once in onCreate before the request starts, then shared by the title and every row
	 * built in the response handler.
	 */
	private Typeface fontDtacTogether;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_dtac_booking);
		fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
		TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
		tvAppName.setTypeface(fontDtacTogether);
		llList = (LinearLayout) findViewById(R.id.llList);
		WSGetBooking();
	}

	private void WSGetBooking() {
		// Kept in a field because both the success handler and errorDialog dismiss it.
		progressDialog = ProgressDialog.show(this, null, Jug.getString(R.string.activity_seract_dtac_detail_loading));
		RequestParams params = new RequestParams();
		params.put("cmd", "maps");
		params.put("login_name", ProfileUser.username);
		params.put("user_imsi", ProfileUser.Device.IMSI);
		params.put("user_imie", ProfileUser.Device.IMIE);
		params.put("booking_list", 1);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setBasicAuth("magicport", SmartVASApi.getPA());
		// At most two retries, 600 ms apart, before a failure callback fires.
		client.setMaxRetriesAndTimeout(2, 600);
		client.post("https://api.example:12001/android_45.php", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray list) {
				progressDialog.dismiss();
				Jug.Log(TAG, "onSuccess response:" + list.toString());
				for (int i = 0; i < list.length(); i++) {
					// Entries that are not objects read as an empty string and, like any number
					// shorter than 7 characters, are skipped.
					String msisdn = list.optJSONObject(i) == null ? "" : list.optJSONObject(i).optString("msisdn");
					if (msisdn.length() >= 7) {
						// The shown text drops the first two characters and adds a leading 0, so
						// "12345678" shows as "0345678"; a tap still passes the unaltered msisdn.
						llList.addView(createRow("0" + msisdn.substring(2), msisdn));
					}
				}
				// Reached with an empty array or when every entry was skipped; the message row
				// gets no msisdn, so it cannot be tapped.
				if (llList.getChildCount() == 0) {
					llList.addView(createRow(Jug.getString(R.string.activity_search_dtac_booking_empty), null));
				}
			}

			// Both failure overloads, for a body that is not JSON and for a JSON object body, end
			// in the same dialog.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Jug.Log(TAG, "onFailure statusCode:" + statusCode + " responseString:" + responseString);
				errorDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				Jug.Log(TAG, "onFailure statusCode:" + statusCode);
				errorDialog();
			}
		});
	}

	/** A row of the list; with an msisdn, a tap calls that number. */
	private TextView createRow(String text, final String msisdn) {
		TextView row = new TextView(this);
		row.setText(text);
		row.setTypeface(fontDtacTogether);
		// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to keep it
		// from being scaled twice.
		row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dtac_phoneno_size));
		row.setPadding(Jug.dpToPx(10), Jug.dpToPx(8), Jug.dpToPx(10), Jug.dpToPx(8));
		// Only number rows get the link colour and the click handler; the empty-list message stays
		// plain.
		if (msisdn != null) {
			row.setTextColor(getResources().getColor(R.color.dtac_blue));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(SearchDtacBookingActivity.this, SearchDtacCallActivity.class);
					myIntent.putExtra("msisdn", msisdn);
					startActivity(myIntent);
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				}
			});
		}
		return row;
	}

	/** The list could not be loaded: the screen closes when the user confirms. */
	private void errorDialog() {
		progressDialog.dismiss();
		// Not cancelable, so the back key cannot dismiss it; only the button closes it, and that
		// finishes the activity.
		new AlertDialog.Builder(this).setMessage(R.string.activity_search_dtac_booking_error).setCancelable(false)
				.setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
	}

	@Override
	protected void onResume() {
		// Jug is told of the resume before the framework's own handling, and onPause does the
		// same.
		Jug.onResume(this, TAG);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Jug.onPause(this, TAG);
		super.onPause();
	}

	/**
	 * This screen takes no action on reader, SIM slot or request callbacks.
	 */
	public void onUsbChange(int status) {}
	public void onSimSlotChange(int status) {}
	public void postExecHttp(int pid, Map<String, String> result) {}
	public void postExecSim(int pid, Map<String, String> result) {}
}
