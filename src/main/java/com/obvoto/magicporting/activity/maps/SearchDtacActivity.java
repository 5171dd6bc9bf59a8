/*
 * Lets the user narrow a location through four chained spinners (province, Amphur, Tumbon, site),
 * each filled from a POST to one maps endpoint, then opens a detail screen with the chosen site's
 * coordinates and filters. Choosing a real item calls the next WS* method, whose success handler
 * fills the next spinner and shows its frame. Choosing the prompt at position 0 hides the lower
 * levels through hideFrame. The current* fields keep each level's choice so a repeated selection
 * does not refetch, and a failed request resets the parent spinner to its prompt.
 */
package com.obvoto.magicporting.activity.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.SmartVASApi;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDtacActivity extends Activities implements View.OnClickListener {

	private final String TAG = "SearchDtacActivity";
	
	private Context mContext;
	private Activity mActivity;
	
	private Spinner spProvince;
	private Spinner spAmphur;
	private Spinner spTumbon;
	private Spinner spSite;
	/**
	 * Each frame wraps one spinner level, so hiding a frame hides that whole level; framePrePost
	 * holds the prepaid/postpaid options shown only once a site is chosen.
	 */
	private FrameLayout frameProvince, frameAmphur, frameTumbon, frameSite;
	private FrameLayout framePrePost;
	private RadioButton rbBoth, rbPostpaid, rbPrepaid;
	private CheckBox cbDTN, cbNot3g, cbAircard;
	private Button bPortingContinue;
	private Button bMyBooking;
	
	private ProgressDialog progressDialog;
	
	private Typeface fontDtacTogether;

	/**
	 * Backing lists reused for the first three spinners; renderingSpinner clears and refills them,
	 * and the adapter it builds is given the same list object.
	 */
	private ArrayList<String> arrayProvince, arrayAmphur, arrayTumbon;

	/**
	 * Null until the first site response arrives; replaced by each WSGetSite success and read by
	 * renderingSite and enableContinue.
	 */
	private SiteData sitedata;
	
	/**
	 * An empty string means no item is chosen at that level; a listener resets its field to ""
	 * when its prompt is picked, so picking the same real item again fails the contentEquals check
	 * and fetches again.
	 */
	private String currentProvince = "", 
			currentAmphur = "", 
			currentTumbon = "",
			currentSite = "";
	
	/**
	 * Filled by enableContinue from the chosen site; onClick refuses to continue while either is
	 * empty.
	 */
	private String currentLat = "", currentLng = "";
	
	/**
	 * Decides which prompt text the Amphur and Tumbon lists get; it is set only when a province is
	 * chosen.
	 */
	private boolean isBangkok = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_dtac);

		mContext = this;
		mActivity = this;

		arrayProvince = new ArrayList<String>();
		arrayAmphur = new ArrayList<String>();
		arrayTumbon = new ArrayList<String>();
		
		fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
		
		TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
		tvAppName.setTypeface(fontDtacTogether);
		
		TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
		tvUsbPlusStatus.setTypeface(fontDtacTogether);

		spProvince = (Spinner) findViewById(R.id.spProvince);
		spAmphur = (Spinner) findViewById(R.id.spAmphur);
		spTumbon = (Spinner) findViewById(R.id.spTumbon);
		spSite = (Spinner) findViewById(R.id.spSite);
		
		frameProvince = (FrameLayout) findViewById(R.id.frameProvince);
		frameAmphur = (FrameLayout) findViewById(R.id.frameAmphur);
		frameTumbon = (FrameLayout) findViewById(R.id.frameTumbon);
		frameSite = (FrameLayout) findViewById(R.id.frameSite);
		framePrePost = (FrameLayout) findViewById(R.id.framePrePost);

		rbBoth = (RadioButton) findViewById(R.id.rbBoth);
		rbBoth.setTypeface(fontDtacTogether);
		
		rbPrepaid = (RadioButton) findViewById(R.id.rbPrepaid);
		rbPrepaid.setTypeface(fontDtacTogether);
		
		rbPostpaid = (RadioButton) findViewById(R.id.rbPostpaid);
		rbPostpaid.setTypeface(fontDtacTogether);
		
		cbDTN = (CheckBox) findViewById(R.id.cbDTN);
		cbDTN.setTypeface(fontDtacTogether);
		
		cbNot3g = (CheckBox) findViewById(R.id.cbNot3g);
		cbNot3g.setTypeface(fontDtacTogether);
		
		cbAircard = (CheckBox) findViewById(R.id.cbAircard);
		cbAircard.setTypeface(fontDtacTogether);
		
		bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
		bPortingContinue.setTypeface(fontDtacTogether);
		bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
		bPortingContinue.setEnabled(false);
		bPortingContinue.setOnClickListener(this);
		
		bMyBooking = (Button) findViewById(R.id.bMyBooking);
		bMyBooking.setTypeface(fontDtacTogether);
		bMyBooking.setOnClickListener(this);
		
		// Starts the chain. The province spinner has no adapter until this request succeeds, so
		// none of the listeners below can fire with data before then.
		WSGetProvince();
		spProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(
					AdapterView<?> parent, View v, int position, long id) {
				
				// position 0 is the prompt item
				if (position == 0) {
					hideFrame(false, true, true, true);
					currentProvince = "";
				} else {
					String temp = parent.getItemAtPosition(position).toString();
					// Skips a refetch when the spinner reports the item that is already current,
					// for example after a new adapter is set or the same row is tapped again.
					if (!temp.contentEquals(currentProvince)) {
						// Must be set before WSGetAmphur, because its success handler reads
						// isBangkok to choose the Amphur prompt and the Tumbon request reads it
						// later.
						isBangkok = temp.contentEquals(Jug.getString(R.string.lbs_api_bangkok));
						currentProvince = temp;
						WSGetAmphur(temp);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spAmphur.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(
					AdapterView<?> parent, View v, int position, long id) {
				
				if (position == 0) {
					// Keeps the Amphur frame visible, since the province is still chosen, but
					// hides Tumbon and site and disables continue.
					hideFrame(false, false, true, true);
					currentAmphur = "";
				} else {
					String temp = parent.getItemAtPosition(position).toString();
					if (!temp.contentEquals(currentAmphur)) {
						currentAmphur = temp;
						// Sends the stored province with the new Amphur, so this depends on
						// currentProvince having been set by the province listener.
						WSGetTumbon(currentProvince, temp);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spTumbon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(
					AdapterView<?> parent, View v, int position, long id) {
				
				if (position == 0) {
					// Only the site frame is hidden here; Tumbon stays visible so the user can
					// pick again.
					hideFrame(false, false, false, true);
					currentTumbon = "";
				} else {
					String temp = parent.getItemAtPosition(position).toString();
					if (!temp.contentEquals(currentTumbon)) {
						currentTumbon = temp;
						WSGetSite(currentProvince, currentAmphur, temp);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(
					AdapterView<?> parent, View v, int position, long id) {
				
				if (position == 0) {
					// All four flags are false, so no spinner frame is hidden, but hideFrame still
					// disables continue and hides the prepaid/postpaid frame.
					hideFrame(false, false, false, false);
					currentSite = "";
				} else {
					String temp = parent.getItemAtPosition(position).toString();
					if (!temp.contentEquals(currentSite)) {
						currentSite = temp;
						// Runs only for a site label not already current; this is the one path
						// that enables the continue button.
						enableContinue(temp);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Each flag hides one spinner level, and a listener passes true only for the levels below its
	 * own. Every call, whatever the flags, also disables the continue button and hides
	 * framePrePost, so continuing always needs a fresh site choice.
	 */
	private void hideFrame(boolean province, boolean amphur, boolean tumbon, boolean site) {
		
		if (province) AnimateUI.setVisibility(mActivity, frameProvince, View.INVISIBLE);
		if (amphur) AnimateUI.setVisibility(mActivity, frameAmphur, View.INVISIBLE);
		if (tumbon) AnimateUI.setVisibility(mActivity, frameTumbon, View.INVISIBLE);
		if (site) AnimateUI.setVisibility(mActivity, frameSite, View.INVISIBLE);
		bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
		bPortingContinue.setEnabled(false);
		AnimateUI.setVisibility(mActivity, framePrePost, View.INVISIBLE);
	}
	
	/**
	 * Fetches the province list; the getSite value rises from 1 here to 4 in WSGetSite, and each
	 * step also sends the choices made so far as p, a and t.
	 */
	private void WSGetProvince() {
		// The dialog is stored in a shared field; the success handler or alertFailed dismisses
		// whichever request last replaced it.
		progressDialog = ProgressDialog.show(this, null, Jug.getString(R.string.lbs_api_status_loading));
		String api_url = "https://maps-api.example:12001/android_45.php";
		RequestParams params = new RequestParams();
		params.put("cmd", "maps");
		params.put("login_name", ProfileUser.username);
		params.put("user_imsi", ProfileUser.Device.IMSI);
		params.put("user_imie", ProfileUser.Device.IMIE);
		params.put("getSite", "1");

		AsyncHttpClient client = new AsyncHttpClient();
		// Every request authenticates as the same fixed user, with the password taken from
		// SmartVASApi.getPA().
		client.setBasicAuth("magicport", SmartVASApi.getPA());
		client.setResponseTimeout(600);
		client.setTimeout(600);
		client.post(api_url, params, new JsonHttpResponseHandler() {

			private String TAG_LOCAL = "WSGetProvince";

			// Only a JSON array body counts as success; the list is passed straight to
			// renderingSpinner, which ignores a null or empty array and leaves the province frame
			// as it was.
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				progressDialog.dismiss();
				Jug.Log(TAG_LOCAL, "onSuccess response:" + response.toString());
				renderingSpinner(arrayProvince, response, spProvince, frameProvince, R.string.lbs_api_list_province);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Jug.Log(TAG_LOCAL, "onFailure statusCode:" + statusCode + " responseString:" + responseString);
				// Passes exit=true, so dismissing this alert closes the screen, since without
				// provinces nothing below can be reached.
				alertFailed(Jug.getString(R.string.lbs_api_status_error) + "(" + statusCode + ")", true);

			}

			// Both error overloads with a JSON body are reported with the timeout message and the
			// status code, not the body.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
				Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
				alertFailed("" + statusCode + " " + Jug.getString(R.string.lbs_api_status_timeout), true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
				alertFailed("" + statusCode + " " + Jug.getString(R.string.lbs_api_status_timeout), true);
			}

		});
	}

	private void WSGetAmphur(String province) {
		progressDialog = ProgressDialog.show(this, null, Jug.getString(R.string.lbs_api_status_loading));
		String api_url = "https://maps-api.example:12001/android_45.php";
		RequestParams params = new RequestParams();
		params.put("cmd", "maps");
		params.put("login_name", ProfileUser.username);
		params.put("user_imsi", ProfileUser.Device.IMSI);
		params.put("user_imie", ProfileUser.Device.IMIE);
		params.put("getSite", "2");
		params.put("p", province);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setBasicAuth("magicport", SmartVASApi.getPA());
		client.setResponseTimeout(600);
		client.setTimeout(600);
		client.post(api_url, params, new JsonHttpResponseHandler() {

			private String TAG_LOCAL = "WSGetAmphur";

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				progressDialog.dismiss();
				Jug.Log(TAG_LOCAL, "onSuccess response:" + response.toString());
				// Bangkok gets a different prompt string as item 0 of the Amphur list; the entries
				// come from the server either way.
				if (isBangkok) {
					renderingSpinner(arrayAmphur, response, spAmphur, frameAmphur, R.string.lbs_api_list_amphur_b);
				} else {
					renderingSpinner(arrayAmphur, response, spAmphur, frameAmphur, R.string.lbs_api_list_amphur);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Jug.Log(TAG_LOCAL, "onFailure statusCode:" + statusCode + " responseString:" + responseString);
				// Unlike the province request, a failure here keeps the screen open (exit=false).
				alertFailed(Jug.getString(R.string.lbs_api_status_error) + "(" + statusCode + ")", false);
				// Resetting the parent to its prompt fires the province listener at position 0,
				// which hides the lower frames and clears currentProvince, so choosing the same
				// province again retries the request.
				spProvince.setSelection(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
				Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
				alertFailed("" + statusCode + " " + Jug.getString(R.string.lbs_api_status_timeout), false);
				spProvince.setSelection(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
				alertFailed("" + statusCode + " " + Jug.getString(R.string.lbs_api_status_timeout), false);
				spProvince.setSelection(0);
			}

		});
	}

	private void WSGetTumbon(String province, String amphur) {
		progressDialog = ProgressDialog.show(this, null, Jug.getString(R.string.lbs_api_status_loading));
		String api_url = "https://maps-api.example:12001/android_45.php";
		RequestParams params = new RequestParams();
		params.put("cmd", "maps");
		params.put("login_name", ProfileUser.username);
		params.put("user_imsi", ProfileUser.Device.IMSI);
		params.put("user_imie", ProfileUser.Device.IMIE);
		params.put("getSite", "3");
		params.put("p", province);
		params.put("a", amphur);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setBasicAuth("magicport", SmartVASApi.getPA());
		client.setResponseTimeout(600);
		client.setTimeout(600);
		client.post(api_url, params, new JsonHttpResponseHandler() {

			private String TAG_LOCAL = "WSGetTumbon";

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				progressDialog.dismiss();
				Jug.Log(TAG_LOCAL, "onSuccess response:" + response.toString());
				if (isBangkok) {
					renderingSpinner(arrayTumbon, response, spTumbon, frameTumbon, R.string.lbs_api_list_tumbun_b);
				} else {
					renderingSpinner(arrayTumbon, response, spTumbon, frameTumbon, R.string.lbs_api_list_tumbun);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Jug.Log(TAG_LOCAL, "onFailure statusCode:" + statusCode + " responseString:" + responseString);
				alertFailed(Jug.getString(R.string.lbs_api_status_error) + "(" + statusCode + ")", false);
				// Returns the Amphur spinner to its prompt; its listener then hides Tumbon and
				// site and clears currentAmphur so the same Amphur can be retried.
				spAmphur.setSelection(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
				Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
				alertFailed("" + statusCode + " " + Jug.getString(R.string.lbs_api_status_timeout), false);
				spAmphur.setSelection(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
				alertFailed("" + statusCode + " " + Jug.getString(R.string.lbs_api_status_timeout), false);
				spAmphur.setSelection(0);
			}

		});
	}

	private void WSGetSite(String province, String amphur, String tumbon) {
		progressDialog = ProgressDialog.show(this, null, Jug.getString(R.string.lbs_api_status_loading));
		String api_url = "https://maps-api.example:12001/android_45.php";
		RequestParams params = new RequestParams();
		params.put("cmd", "maps");
		params.put("login_name", ProfileUser.username);
		params.put("user_imsi", ProfileUser.Device.IMSI);
		params.put("user_imie", ProfileUser.Device.IMIE);
		params.put("getSite", "4");
		params.put("p", province);
		params.put("a", amphur);
		params.put("t", tumbon);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setBasicAuth("magicport", SmartVASApi.getPA());
		client.setResponseTimeout(600);
		client.setTimeout(600);
		client.post(api_url, params, new JsonHttpResponseHandler() {

			private String TAG_LOCAL = "WSGetProvince";

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				progressDialog.dismiss();
				Jug.Log(TAG_LOCAL, "onSuccess response:" + response.toString());
				// Keeps the raw site objects in sitedata, because enableContinue later needs their
				// coordinates, not just the displayed labels.
				sitedata = new SiteData(response);
				renderingSite();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Jug.Log(TAG_LOCAL, "onFailure statusCode:" + statusCode + " responseString:" + responseString);
				alertFailed(Jug.getString(R.string.lbs_api_status_error) + "(" + statusCode + ")", false);
				// A failed site request sends the Tumbon spinner back to its prompt, hiding the
				// site frame and clearing currentTumbon.
				spTumbon.setSelection(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
				Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
				alertFailed("" + statusCode + " " + Jug.getString(R.string.lbs_api_status_timeout), false);
				spTumbon.setSelection(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
				alertFailed("" + statusCode + " " + Jug.getString(R.string.lbs_api_status_timeout), false);
				spTumbon.setSelection(0);
			}

		});
	}

	/**
	 * Rebuilds one spinner from a JSON array of strings: item 0 is the prompt from defaultVal
	 * wrapped in a colored font tag, then each array entry. Listeners treat position 0 as "nothing
	 * chosen", so the prompt must stay first.
	 */
	private void renderingSpinner(final ArrayList<String> arrayData, JSONArray data, Spinner spinner, FrameLayout frame, int defaultVal) {

		// A null or empty response returns before clear(), so the spinner keeps its old adapter
		// and the frame keeps its old visibility.
		if (data == null) return;
		if (data.length() == 0) return;

		arrayData.clear();
		
		arrayData.add("<font color=\"#db0f8c\">" + Jug.getString(defaultVal) + "</font>");
		for (int i = 0; i < data.length(); i++) {
			try {
				// An entry that cannot be read as a string is logged and skipped, so later entries
				// move up one place, e.g. a bad entry at index 2 puts index 3 at spinner position
				// 3 instead of 4.
				arrayData.add(data.getString(i));
			} catch (Exception e) {
				Jug.Log(TAG, "Failed to decode province at " + i);
			}
		}
		
		// The HTML markup in the items is turned into styled text by LBSArrayAdapter, not by the
		// spinner itself.
		LBSArrayAdapter adp = new LBSArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayData);
		spinner.setAdapter(adp);

		AnimateUI.setVisibility(mActivity, frame, View.VISIBLE);
	}

	/**
	 * Same pattern as renderingSpinner for sites, but the labels come from sitedata so each shows
	 * its name and a formatted count.
	 */
	private void renderingSite() {

		if (sitedata == null) return;
		if (sitedata.length() == 0) return;

		ArrayList<String> array = sitedata.getArray();

		// getArray builds a new list on every call, so inserting the prompt at index 0 does not
		// shift the indices of sitedata's own JSON array.
		array.add(0, "<font color=\"#db0f8c\">" + Jug.getString(R.string.lbs_api_list_site) + "</font>");
		LBSArrayAdapter adp = new LBSArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, array);
		spSite.setAdapter(adp);

		AnimateUI.setVisibility(mActivity, frameSite, View.VISIBLE);
	}

	/**
	 * Maps the chosen label back to its JSON index by rebuilding labels in SiteData.getPosition,
	 * then copies that site's coordinates into the fields onClick sends on.
	 */
	private void enableContinue(String siteName) {
		
		int position = sitedata.getPosition(siteName);
		currentLat = sitedata.getLatitude(position);
		currentLng = sitedata.getLongitude(position);
		
		// The button change is posted through runOnUiThread, which runs it at once when already on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bPortingContinue.setBackgroundResource(R.drawable.button_pink);
				bPortingContinue.setEnabled(true);
			}
		});

		AnimateUI.setVisibility(mActivity, framePrePost, View.VISIBLE);
	}

	/**
	 * Spinner items are HTML strings, e.g. a site label with a colored count. Both overrides read
	 * back the text the base adapter set and replace it with Html.fromHtml output in the screen's
	 * font. getView styles the closed spinner and getDropDownView styles the open list, so both
	 * are needed.
	 */
	class LBSArrayAdapter extends ArrayAdapter {

		public LBSArrayAdapter(Context context, int resource, List objects) {
			super(context, resource, objects);
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

        	TextView view = (TextView) super.getView(position, convertView, parent);
        	view.setTypeface(fontDtacTogether);
        	String text = view.getText().toString();
        	view.setText(Html.fromHtml(text));
        	
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
        	TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        	view.setTypeface(fontDtacTogether);
        	String text = view.getText().toString();
        	view.setText(Html.fromHtml(text));
        	
            return view;
        }
		
	}

	/**
	 * Every failure path ends here, so it also dismisses the progress dialog left open by the
	 * failed request. The dialog cannot be cancelled and has a single button; exit decides whether
	 * that button also closes the screen with the slide animation.
	 */
	private void alertFailed(final String text, final boolean exit) {

		final Activity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(R.string.alert_input_error_title);
				alertDialogBuilder.setMessage(text).setCancelable(false).setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (exit) {
							finish();
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
						}
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

	}

	/**
	 * Encodes the radio choice for the detail screen: 2 for postpaid, 1 for prepaid, and 0 when
	 * neither is checked (rbBoth or nothing). Postpaid is tested first, so it wins if both report
	 * checked.
	 */
	private int getRadioCheck() {
		if (rbPostpaid.isChecked())
			return 2;
		if (rbPrepaid.isChecked())
			return 1;
		return 0;
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.bPortingContinue:
			
			// Coordinates are empty when the site lookup or the JSON read failed, so an alert is
			// shown and the screen stays open instead of starting the next screen.
			if ((currentLng.isEmpty() || currentLat.isEmpty())) {
				alertFailed(Jug.getString(R.string.lbs_api_get_lat_lng_error), false);
			} else {
				Intent myIntent = new Intent(SearchDtacActivity.this, SearchDtacDetailActivity.class);
				myIntent.putExtra("latitude", currentLat);
				myIntent.putExtra("longitude", currentLng);
				// Sends the radio choice as an int from getRadioCheck and each checkbox as its own
				// boolean extra.
				myIntent.putExtra("prePost", getRadioCheck());
				myIntent.putExtra("cbDTN", cbDTN.isChecked());
				myIntent.putExtra("cbNot3g", cbNot3g.isChecked());
				myIntent.putExtra("cbAircard", cbAircard.isChecked());
				SearchDtacActivity.this.startActivity(myIntent);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			}
			
			break;

		case R.id.bMyBooking:
			
			Intent myIntent = new Intent(SearchDtacActivity.this, SearchDtacBookingActivity.class);
			SearchDtacActivity.this.startActivity(myIntent);
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			
			break;
		}

	}
	
	/**
	 * Wraps the site response, a JSON array of objects with name, count, latitude and longitude
	 * keys, and answers lookups by index or by display label.
	 */
	class SiteData {
		
		String TAG = "SiteData";
		JSONArray mData;
		
		SiteData(JSONArray data) {
			mData = data;
		}
		
		/**
		 * Returns a fresh list with one label per JSON element, in the same order, so list index i
		 * matches JSON index i; a null array gives an empty list.
		 */
		public ArrayList<String> getArray() {
			ArrayList<String> array;
			
			if (mData == null) {
				array = new ArrayList<String>();
			} else {
				array = new ArrayList<String>();
				for (int i = 0; i < mData.length(); i++) {
					array.add(getLabel(i));
				}
			}
			
			return array;
		}

		/**
		 * Builds the display label, e.g. name "Central" with count 1234567 becomes "Central"
		 * followed by "(1,234,567)" in a colored font tag, with grouping as the default locale
		 * formats it. A missing key or a non-integer count gives "-".
		 */
		private String getLabel(int position) {
			String label;
			
			try {
				DecimalFormat df2 = new DecimalFormat("#,###,###,###");
				String name = mData.getJSONObject(position).getString("name");
				String count = df2.format(mData.getJSONObject(position).getInt("count"));
				Jug.Log(TAG, "name:" + name + " count:" + count);
				label = name + " <font color=\"#db0f8c\">(" + count + ")</font>";
			} catch (JSONException e1) {
				Jug.Log(TAG, "cannot decode site name at " + position);
				label = "-";
			}
			
			return label;
		}
		
		public int length() {
			if (mData == null) {
				return 0; 
			} else {
				return mData.length();
			}
		}
		
		/**
		 * Matches by rebuilding each label and comparing it with the spinner text, so it depends
		 * on getLabel producing exactly what renderingSite displayed. It returns the first match,
		 * so a duplicate label resolves to the earlier site, and it returns -1 when nothing
		 * matches or the data is null.
		 */
		public int getPosition(String siteName) {
			Jug.Log(TAG, "finding sitename:" + siteName);
			if (mData == null) return -1;
			for (int i = 0; i < mData.length(); i++) {
				if (siteName.contentEquals(getLabel(i))) {
					Jug.Log(TAG, "Position match at " + i);
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Returns "" when the data is null, when the length is below position, or when the
		 * latitude cannot be read. onClick treats that empty result as "no coordinates".
		 */
		public String getLatitude(int position) {
			String latitude = "";
			
			if ((mData == null) || (mData.length() < position)) {
				return latitude;
			} else {
				try {
					latitude = mData.getJSONObject(position).getString("latitude");
				} catch (JSONException e) {
					Jug.Log(TAG, "cannot decode latitude name at " + position);
				}
			}
			
			return latitude;			
		}
		
		/**
		 * Mirrors getLatitude for the longitude key, with the same empty-string results.
		 */
		public String getLongitude(int position) {
			String longitude = "";
			
			if ((mData == null) || (mData.length() < position)) {
				return longitude;
			} else {
				try {
					longitude = mData.getJSONObject(position).getString("longitude");
				} catch (JSONException e) {
					Jug.Log(TAG, "cannot decode longitude name at " + position);
				}
			}
			
			return longitude;			
		}
		
	}
	
	@Override
	protected void onResume() {
		// The Jug hook runs before the base class resume; onPause keeps the same order.
		Jug.onResume(this, TAG);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Jug.onPause(this, TAG);
		super.onPause();
	}

	/**
	 * The USB, SIM and HTTP callbacks from the base class do nothing on this screen.
	 */
	@Override
	public void onUsbChange(int Status) {
		
	}

	@Override
	public void onSimSlotChange(int simStatus) {
		
	}

	@Override
	public void postExecHttp(int returnID, Map<String, String> result) {
		
	}

	@Override
	public void postExecSim(int returnID, Map<String, String> result) {
		
	}

	/**
	 * Replaces the default back handling: it returns RESULT_OK with result "BackPress" to the
	 * caller, then finishes with the reverse slide animation used elsewhere when opening screens.
	 */
	@Override
    public void onBackPressed() {
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "BackPress");
		setResult(RESULT_OK, returnIntent);
		finish();

		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

}
