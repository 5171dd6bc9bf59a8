/*
 * Shows the users reported near a latitude and longitude, lets the user pick rows to book, and
 * copies numbers to the clipboard. onCreate reads the location and filter extras from the
 * launching intent and calls WSGetCustomerData, whose JSON reply goes to updateView; that method
 * fills the cell title and builds one row per available user with createIcon, createText,
 * createDeviceIcon, createSpace and createTime. Tapping a row's icon adds or removes its number in
 * mBook, and updateBookingCount keeps the booking button in step; WSBookNumber posts the selection
 * and then reloads the list. msisdnList and mBook are rebuilt on every load, and every load or
 * booking error goes to errorDialog, whose OK button closes the screen with the same "BackPress"
 * result as the back key.
 */
package com.obvoto.magicporting.activity.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.SmartVASApi;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.view.AnimateUI;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click listener for the booking button, the copy button and the reload icon,
 * and onClick dispatches on the view id.
 */
public class SearchDtacDetailActivity extends Activity implements View.OnClickListener
{
    private final String TAG = "SearchDtacDetailActivity";
    private LinearLayout llList;
    private TextView tvCellTitle;
    private TextView tvCellDesc;
    /**
     * Numbers selected for booking, in tap order. Null until the first user list parses, then
     * replaced with an empty list on every load, so selections never survive a reload.
     */
    private ArrayList<String> mBook;
    private Button bBookNumber;
    /**
     * Pressing it copies msisdnList to the clipboard (see onClick). It stays disabled until a load
     * succeeds.
     */
    private Button bGetDirection;
    /**
     * Each request replaces this. updateView, the booking handler and errorDialog dismiss
     * whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    private Typeface fontDtacTogether;
    private Typeface fontDtacBold;
    private Context mContext;
    private ImageView ivCellReload;
    /**
     * Alpha that updateStatus gives a row whose status is "2". Every other status gets full
     * opacity.
     */
    private float alphaLevel = (float) 0.25;
    /**
     * Newline-joined display numbers of the rows built by the last load, for example "A\nB\n" for
     * two rows. createText appends to it and updateView resets it. The copy button puts it on the
     * clipboard.
     */
    private String msisdnList = "";
    /**
     * Kept as the raw intent strings and sent unchanged on every reload.
     */
    private String latitude;
    private String longitude;
    /**
     * Sent as the prepost parameter. It is 0 when the intent has no such extra.
     */
    private int prePost;
    /**
     * These three checkbox flags from the intent become "1"/"0" request parameters in
     * WSGetCustomerData.
     */
    private boolean filterNot3g;
    private boolean filterDTN;
    private boolean filterAircard;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_dtac_detail);
        mContext = this;
        fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        fontDtacBold = Typeface.createFromAsset(getAssets(), "fonts/dtacBold.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);

        tvCellTitle = (TextView) findViewById(R.id.tvCellTitle);
        tvCellTitle.setTypeface(fontDtacTogether);
        // The selected state is what lets a marquee-ellipsized TextView scroll, if the layout sets
        // that mode.
        tvCellTitle.setSelected(true);

        tvCellDesc = (TextView) findViewById(R.id.tvCellDesc);
        tvCellDesc.setTypeface(fontDtacTogether);
        tvCellDesc.setSelected(true);

        bGetDirection = (Button) findViewById(R.id.bGetDirection);
        bGetDirection.setTypeface(fontDtacTogether);
        // Both action buttons start disabled and grey. updateView enables the copy button after a
        // good load, and updateBookingCount manages the booking button.
        bGetDirection.setBackgroundResource(R.drawable.button_disabled);
        bGetDirection.setEnabled(false);
        bGetDirection.setOnClickListener(this);

        bBookNumber = (Button) findViewById(R.id.bBookNumber);
        bBookNumber.setTypeface(fontDtacTogether);
        bBookNumber.setBackgroundResource(R.drawable.button_disabled);
        bBookNumber.setEnabled(false);
        bBookNumber.setOnClickListener(this);

        llList = (LinearLayout) findViewById(R.id.llList);

        //Import Parameter
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");
        prePost = getIntent().getIntExtra("prePost", 0);
        filterDTN = getIntent().getBooleanExtra("cbDTN", false);
        filterNot3g = getIntent().getBooleanExtra("cbNot3g", false);
        filterAircard = getIntent().getBooleanExtra("cbAircard", false);

        ivCellReload = (ImageView) findViewById(R.id.ivCellReload);
        ivCellReload.setOnClickListener(this);

        // The initial load uses plain setters rather than AnimateUI transitions.
        WSGetCustomerData(false);

        //Log event
        Answers.getInstance().logCustom(new CustomEvent("Maps")
                .putCustomAttribute("Content", "Search")
                .putCustomAttribute("Search", ProfileUser.username));
    }

    /**
     * Starts an asynchronous POST for the cell and user list at the intent's location and returns
     * at once; the reply reaches updateView through onSuccess. animate chooses AnimateUI
     * transitions or plain setters for the placeholder text, and it is passed on so updateView
     * fills in the real text the same way. The progress dialog created here is dismissed by
     * updateView or errorDialog.
     */
    private void WSGetCustomerData(final boolean animate)
    {
        //Show Progress Dialog;
        progressDialog = ProgressDialog.show(this, null, Jug.getString(R.string.activity_seract_dtac_detail_loading));
        //Disable & Hide Reload Button
        ivCellReload.setEnabled(false);
        //Clear All Sub View
        llList.removeAllViews();

        if(animate)
        {
            AnimateUI.setVisibility(this, ivCellReload, View.INVISIBLE);
            AnimateUI.setText(this, tvCellTitle, Jug.getString(R.string.activity_seract_dtac_detail_loading));
            AnimateUI.setText(this, tvCellDesc, "");
        }
        else
        {
            ivCellReload.setVisibility(View.INVISIBLE);
            tvCellTitle.setText(R.string.activity_seract_dtac_detail_loading);
            tvCellDesc.setText("");
        }


        Jug.Log(TAG, "WSGetCustomerData lat:" + latitude + " lng:" + longitude + " prepost:" + prePost);
        RequestParams params = new RequestParams();
        params.put("cmd", "maps");
        params.put("login_name", ProfileUser.username);
        params.put("user_imsi", ProfileUser.Device.IMSI);
        params.put("user_imie", ProfileUser.Device.IMIE);
        params.put("lat", latitude);
        params.put("lng", longitude);
        params.put("prepost", prePost);
        params.put("filter_not_3g", filterNot3g?"1":"0");
        params.put("filter_dtn", filterDTN?"1":"0");
        // The aircard parameter is reversed: a checked box sends "0" as filter_not_aircard and an
        // unchecked one sends "1". The other two flags send "1" when checked.
        params.put("filter_not_aircard", filterAircard?"0":"1");
        // This list request sends getuser=1, while WSBookNumber sends booking=1 with a number list
        // instead.
        params.put("getuser", 1);
        AsyncHttpClient client = new AsyncHttpClient();
        // Basic auth with the password from SmartVASApi.getPA(). WSBookNumber uses the same
        // credentials.
        client.setBasicAuth("magicport", SmartVASApi.getPA());
        // Sets the library's retry settings: up to 2 retries with a 600 ms pause between attempts.
        client.setMaxRetriesAndTimeout(2, 600);
        // Captured so the anonymous handler can pass the activity to AnimateUI.
        final Activity activity = this;
        client.post("https://api.example:12001/android_45.php", params, new JsonHttpResponseHandler()
        {
            private String TAG_LOCAL = "WSGetCustomerData";

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Jug.Log(TAG_LOCAL, "onSuccess response:" + response.toString());
                updateView(response, animate);
                // Runs after updateView whatever it decided, so the reload icon comes back even
                // when updateView opened an error dialog.
                ivCellReload.setEnabled(true);
                AnimateUI.setVisibility(activity, ivCellReload, View.VISIBLE);
            }

            // Failure with a non-JSON body. It logs the body, restores the reload icon and shows
            // the load error, whose OK closes the screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                Jug.Log(TAG_LOCAL, "onFailure statusCode:" + statusCode + " responseString:" + responseString);
                AnimateUI.setVisibility(activity, ivCellReload, View.VISIBLE);
                ivCellReload.setEnabled(true);
                errorDialog(R.string.activity_seract_dtac_detail_get_customer_error, true);
            }

            // Failure whose body is JSON or missing. A timeout or lost connection arrives here
            // with a null response, which is why the timeout message is shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
            {
                Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
                AnimateUI.setVisibility(activity, ivCellReload, View.VISIBLE);
                ivCellReload.setEnabled(true);
                errorDialog(R.string.activity_seract_dtac_detail_get_customer_timeout, true);
            }

        });
    }

    /**
     * Posts the selected numbers in mBook as one booking request. onClick reaches it only through
     * the booking button, which updateBookingCount enables only when mBook has entries. On success
     * the list reloads, which clears every selection. On failure the booking button is turned back
     * on.
     */
    private void WSBookNumber()
    {
        //Show Progress Dialog;
        progressDialog = ProgressDialog.show(this, null, Jug.getString(R.string.activity_seract_dtac_booking_loading));
        //Disable Reload Button
        ivCellReload.setEnabled(false);

        // Joins with a trailing comma, so ["A","B"] becomes "A,B,". These are the raw msisdn
        // values, not the display form with the leading 0.
        String listMsisdn = "";
        for (String msisdn : mBook)
        {
            listMsisdn += msisdn + ",";
        }
        Jug.Log(TAG, "WSBookNumber listMsisdn:" + listMsisdn);
        RequestParams params = new RequestParams();
        params.put("cmd", "maps");
        params.put("login_name", ProfileUser.username);
        params.put("user_imsi", ProfileUser.Device.IMSI);
        params.put("user_imie", ProfileUser.Device.IMIE);
        // booking=1 with numberList marks this call. No location or filter parameters are sent.
        params.put("booking", 1);
        params.put("numberList", listMsisdn);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth("magicport", SmartVASApi.getPA());
        client.setMaxRetriesAndTimeout(2, 600);
        client.post("https://api.example:12001/android_45.php", params, new JsonHttpResponseHandler()
        {
            private String TAG_LOCAL = "WSBookNumber";

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    // Dismissed before count is read, so the dialog is gone whether or not the
                    // parse below succeeds.
                    progressDialog.dismiss();
                    // response.get throws JSONException when count is missing, which jumps to the
                    // catch below instead of the reload that follows.
                    Jug.jToast(Jug.getString(R.string.activity_seract_dtac_booking_number_success_pre) +" "+ response.get("count") +" "+ Jug.getString(R.string.activity_seract_dtac_booking_number_success_post));
                    //Reload Customer Data
                    WSGetCustomerData(false);
                }
                catch (JSONException e)
                {
                    // The reply lacked count, so the booking button is restored for another try.
                    // The error dialog's OK still closes the screen.
                    bBookNumber.setBackgroundResource(R.drawable.button_pink);
                    bBookNumber.setEnabled(true);
                    Jug.Log(TAG_LOCAL, "onFailure cannot decode count");
                    ivCellReload.setEnabled(true);
                    errorDialog(R.string.activity_seract_dtac_booking_number_error, true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                bBookNumber.setBackgroundResource(R.drawable.button_pink);
                bBookNumber.setEnabled(true);
                Jug.Log(TAG_LOCAL, "onFailure statusCode:" + statusCode + " responseString:" + responseString);
                ivCellReload.setEnabled(true);
                errorDialog(R.string.activity_seract_dtac_booking_number_error, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
            {
                Jug.Log(TAG_LOCAL, "onFailure as Timeout statusCode:" + statusCode);
                bBookNumber.setBackgroundResource(R.drawable.button_pink);
                bBookNumber.setEnabled(true);
                ivCellReload.setEnabled(true);
                // A booking timeout reuses the load-timeout message.
                errorDialog(R.string.activity_seract_dtac_detail_get_customer_timeout, true);
            }

        });
    }

    /**
     * Resource-id overload. It resolves the text through Jug.getString and delegates to the String
     * overload.
     */
    private void errorDialog(int ResId, final boolean exit)
    {
        errorDialog(Jug.getString(ResId), exit);
    }

    /**
     * Shows a non-cancelable alert on the UI thread after dismissing the current progress dialog.
     * With exit true, OK sets RESULT_OK with result "BackPress" and finishes with the same slide
     * animation as onBackPressed. With exit false, OK only closes the alert. Every call in this
     * class passes true.
     */
    private void errorDialog(final String error, final boolean exit)
    {
        final Activity activity = this;
        // Posted through runOnUiThread, so callers on any thread can use it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A request must have created progressDialog before any call here.
                progressDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(error);
                alertDialogBuilder
                        .setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (exit)
                                {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("result", "BackPress");
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                }
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                // If show throws, the message falls back to a toast. With no OK button, the screen
                // then stays open.
                try
                {
                    alertDialog.show();
                }
                catch (Exception e)
                {
                    Jug.jToast(activity, error);
                    Jug.Log(TAG, "failed to show alertDialog " + e.toString());
                }
            }
        });
    }

    /**
     * Opens a dialog with one user's display number, device model, HTML support summary and large
     * device icon. comp_code "10" colours the number blue and any other value pink, the same as
     * createText. Copy copies the number and keeps the dialog open. Close dismisses it.
     */
    private void showDescription(final String phoneNo, final String makeModel, final String description, final int deviceIcon, final String comp_code)
    {
        final Activity activity = this;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                // Copy gets a null listener here and its real handler in onShow. A listener set
                // directly on the Button replaces the dialog's auto-dismiss, so copying leaves the
                // dialog up. Close's empty listener relies on that auto-dismiss.
                alertDialogBuilder.setCancelable(false).setNeutralButton(R.string.alert_serach_dtac_detail_copy_button, null).setPositiveButton(R.string.alert_serach_dtac_detail_close_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated with a null parent because the dialog supplies its own container.
                View view = inflater.inflate(R.layout.view_search_dtac_detail, null);
                alertDialogBuilder.setView(view);

                ImageView ivPhoneIcon = (ImageView) view.findViewById(R.id.ivPhoneIcon);
                TextView tvMSISDN = (TextView) view.findViewById(R.id.tvMSISDN);
                TextView tvMakeModel = (TextView) view.findViewById(R.id.tvMakeModel);
                tvMakeModel.setSelected(true);
                TextView tvDeviceDesc = (TextView) view.findViewById(R.id.tvDeviceDesc);

                tvMSISDN.setTypeface(fontDtacTogether);
                tvMakeModel.setTypeface(fontDtacTogether);
                tvDeviceDesc.setTypeface(fontDtacBold);

                tvMSISDN.setText(phoneNo);
                if (comp_code.contentEquals("10"))
                    tvMSISDN.setTextColor(getResources().getColor(R.color.dtac_blue));
                else
                    tvMSISDN.setTextColor(getResources().getColor(R.color.dtac_pink));
                tvMakeModel.setText(makeModel);
                // description is HTML from getDeviceDescription, and its <br> and <font> tags are
                // rendered here.
                tvDeviceDesc.setText(Html.fromHtml(description));
                ivPhoneIcon.setImageResource(deviceIcon);

                final AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        // getButton returns the button only once the dialog is shown, which is why
                        // this lookup runs in the show listener.
                        Button b = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        b.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The toast is the number plus a suffix string. The clip label and
                                // the copied text are both the number.
                                copyToClipboard(phoneNo + " " + Jug.getString(R.string.activity_seract_dtac_detail_single_number), phoneNo, phoneNo);
                            }
                        });
                    }
                });

                alertDialog.show();
            }
        });

    }

    /**
     * Applies a call status to a row. Status "2" dims the whole row to alphaLevel, any other
     * status shows it at full opacity, and the icon is redrawn for the row's telp_type. It reads
     * telp_type from the icon's tag, so it must run before that tag is reused for selection state.
     * The new status replaces the one in the text view's tag, and the old one is returned.
     */
    private String updateStatus(LinearLayout layout, ImageView ivIcon, TextView tv, String newstatus)
    {
        //Update Alpha
        if (newstatus.contentEquals("1"))
        {
            layout.setAlpha(1);
        }
        else if (newstatus.contentEquals("2"))
        {
            layout.setAlpha(alphaLevel);
        }
        else
        {
            layout.setAlpha(1);
        }

        //Update Icon Resource
        int resId = getIconRes(ivIcon.getTag().toString(), newstatus);
        // For example, an icon tag "P" with status "2" gives icon_prepaid_2.
        ivIcon.setImageResource(resId);

        //Update TextView Tag with current status
        String old_status = tv.getTag().toString();
        // createText set this tag to the row's first status, so it is set when updateView calls
        // here.
        tv.setTag(newstatus);
        return old_status;
    }

    /**
     * Turns the list reply into the screen. Each of these dismisses the progress dialog and opens
     * a closing error dialog: a reply holding an "error" key, a missing or malformed cell, or any
     * failure while building rows. Otherwise the title becomes the cell name with its count, for
     * example "name (12)". One row is added for each user whose call_status is "0", and the copy
     * button is enabled.
     */
    private void updateView(JSONObject response, boolean animate)
    {
        // Reset before parsing, so a failed load keeps no numbers from the previous list.
        // createText refills it row by row.
        msisdnList = "";
        try
        {
            // getString throws when the key is absent. Reaching the next line means the reply
            // carried an error, and the catch below is the normal path.
            response.getString("error");
            progressDialog.dismiss();
            errorDialog(R.string.activity_seract_dtac_detail_location_not_found, true);
        }
        catch (Exception e1)
        {
            //No Error
            try
            {
                // Any missing field in cell, or a non-integer user_count, lands in the catch and
                // ends the load.
                JSONObject cell = response.getJSONObject("cell");
                if(animate)
                {
                    AnimateUI.setText(this, tvCellTitle, cell.getString("name") + " (" + cell.getInt("user_count") + ")");
                    AnimateUI.setText(this, tvCellDesc, cell.getString("description"));
                }
                else
                {
                    //Update Cell Title & Description
                    tvCellTitle.setText(cell.getString("name") + " (" + cell.getInt("user_count") + ")");
                    tvCellDesc.setText(cell.getString("description"));
                }
            }
            catch (Exception e2)
            {
                progressDialog.dismiss();
                errorDialog(R.string.activity_seract_dtac_detail_location_not_found, true);
                return;
            }
            //Update user List
            try
            {
                // A fresh, empty selection list for this load. Calling updateBookingCount with it
                // greys out the booking button.
                JSONArray userList = response.getJSONArray("user");
                mBook = new ArrayList<>();
                updateBookingCount();
                // If a later row fails, the rest are abandoned and the rows already added stay on
                // screen behind the error dialog.
                for (int i = 0; i < userList.length(); i++)
                {
                    final String msisdn = userList.getJSONObject(i).getString("msisdn");
                    final String telp_type = userList.getJSONObject(i).getString("telp_type");
                    final String status = userList.getJSONObject(i).getString("call_status");
                    // Only status "0" rows are drawn. Every other status is logged and skipped, so
                    // user_count in the title can exceed the number of rows.
                    if (status.contentEquals("0"))
                    {
                        // 0 = Available to Call
                        String relative_min = userList.getJSONObject(i).getString("relative_min");
                        final String comp_code = userList.getJSONObject(i).getString("comp_code");
                        final String deviceOS = userList.getJSONObject(i).getString("os");
                        final String deviceGroup = userList.getJSONObject(i).getString("hierarchy_group");
                        final String deviceMake = userList.getJSONObject(i).getString("make");
                        final String deviceModel = userList.getJSONObject(i).getString("model");
                        // getBoolean throws for a missing key or a non-boolean value, which ends
                        // the whole load with the customer-not-found dialog.
                        final boolean usim = userList.getJSONObject(i).getBoolean("usim");
                        final boolean support_2g = userList.getJSONObject(i).getBoolean("device2g");
                        final boolean support_3g = userList.getJSONObject(i).getBoolean("device3g");
                        final boolean support_4g = userList.getJSONObject(i).getBoolean("device4g");
                        Jug.Log(TAG, "userlist:" + msisdn + " telp_type:" + telp_type + " status:" + status + " relative_min:" + relative_min);

                        //Creating new layout for each msisdn
                        //     icon, number, device icon, space, time
                        LinearLayout container = new LinearLayout(this);
                        // The row spans the full width, so the weighted spacer can push the time
                        // to the right edge.
                        LinearLayout.LayoutParams containerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        containerParam.setMargins(Jug.dpToPx(8), Jug.dpToPx(3), Jug.dpToPx(13), Jug.dpToPx(3));
                        container.setLayoutParams(containerParam);

                        final ImageView icon = createIcon(telp_type, status);
                        container.addView(icon);

                        final TextView text = createText(container, icon, msisdn, status, comp_code);
                        container.addView(text);

                        // The small device icon is added only when both group and OS are known.
                        // JSON null comes through getString as the text "null", hence the extra
                        // checks.
                        if ((!deviceGroup.isEmpty()) && (!deviceOS.isEmpty()) && (!deviceGroup.contentEquals("null")) && (!deviceOS.contentEquals("null")))
                        {
                            ImageView device = createDeviceIcon(deviceGroup, deviceOS);
                            container.addView(device);
                        }
                        TextView space = createSpace();
                        container.addView(space);
                        TextView time = createTime(relative_min);
                        container.addView(time);

                        // A tag of "0" means not selected. Selecting shows the status "2" icon as
                        // the selected look, and unselecting restores the status "0" icon. Row
                        // alpha and the text tag are left alone.
                        icon.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                ImageView iv = (ImageView) v;
                                if (v.getTag().toString().contentEquals("0"))
                                {
                                    //Select
                                    Jug.Log(TAG, "Logo Click:" + msisdn + " Selected");
                                    mBook.add(msisdn);
                                    iv.setImageResource(getIconRes(telp_type, "2"));
                                    v.setTag("1");
                                }
                                else
                                {
                                    //Unselect
                                    Jug.Log(TAG, "Logo Click:" + msisdn + " Unselected");
                                    // remove(Object) drops one equal entry, so two rows with the
                                    // same number each add and remove their own copy.
                                    mBook.remove(msisdn);
                                    iv.setImageResource(getIconRes(telp_type, "0"));
                                    v.setTag("0");
                                }
                                // Re-checks the booking button after every toggle.
                                updateBookingCount();
                            }
                        });
                        text.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                String phoneModel = deviceMake + " " + deviceModel;
                                // Falls back to a generic string when make or model is empty or
                                // the text "null".
                                if (deviceMake.isEmpty() || deviceModel.isEmpty() || deviceMake.contentEquals("null") || deviceModel.contentEquals("null"))
                                {
                                    //Cannot check device
                                    phoneModel = Jug.getString(R.string.alert_serach_dtac_detail_support_unknown);
                                }
                                // The same display conversion as createText: drop the first two
                                // characters and prefix "0".
                                showDescription("0" + msisdn.substring(2), phoneModel, getDeviceDescription(deviceOS, deviceGroup, usim, support_2g, support_3g, support_4g), getIconDevice(deviceGroup, deviceOS, true), comp_code);
                            }
                        });
                        //Set Status Alpha
                        updateStatus(container, icon, text, status);
                        // From here on the icon tag holds only the selection state, "0" not
                        // selected and "1" selected. The click listener reads and flips it.
                        icon.setTag("0"); // 0 = Not select, 1 = Select
                        //Add new layout to main linear layout
                        llList.addView(container);
                    }
                    else
                    {
                        // Skip with log, if it is not available.
                        Jug.Log(TAG, "Skip Booking number:" + msisdn);
                    }
                }

            }
            catch (Exception e2)
            {
                progressDialog.dismiss();
                errorDialog(R.string.activity_seract_dtac_detail_customer_not_found, true);
                return;
            }
            // Reached only when the cell and every row parsed. If no user had status "0", the copy
            // button still turns on and copies an empty string.
            bGetDirection.setBackgroundResource(R.drawable.button_pink);
            bGetDirection.setEnabled(true);
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the row's left icon and stores telp_type in its tag. updateStatus reads that tag
     * before updateView replaces it with the selection flag.
     */
    private ImageView createIcon(String telp_type, String status)
    {
        ImageView ivIcon = new ImageView(this);
        ivIcon.setTag(telp_type);
        ivIcon.setImageResource(getIconRes(telp_type, status));
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.setMargins(Jug.dpToPx(5), 0, 0, 0);
        ivIcon.setLayoutParams(llParams);
        return ivIcon;
    }

    /**
     * Builds the tappable number label. The display form drops the first two characters of msisdn
     * and prefixes "0", so a value shorter than two characters makes substring throw and the load
     * ends. The tag stores the status for updateStatus. As a side effect, the display number is
     * appended to msisdnList, which keeps the copied list in row order.
     */
    private TextView createText(LinearLayout layout, ImageView ivIcon, String msisdn, String status, String comp_code)
    {
        String phoneNo = "0" + msisdn.substring(2);
        TextView valueTV = new TextView(this);
        valueTV.setText(phoneNo);
        valueTV.setTag(status);
        valueTV.setTypeface(fontDtacTogether);
        valueTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dtac_phoneno_size));
        // comp_code "10" gives blue and any other value pink. showDescription uses the same rule.
        if (comp_code.contentEquals("10"))
            valueTV.setTextColor(getResources().getColor(R.color.dtac_blue));
        else
            valueTV.setTextColor(getResources().getColor(R.color.dtac_pink));
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.setMargins(Jug.dpToPx(10), 0, 0, 0);
        valueTV.setLayoutParams(llParams);

        msisdnList += phoneNo + "\n";

        return valueTV;
    }

    /**
     * Row-sized device icon, from getIconDevice with bigSize false.
     */
    private ImageView createDeviceIcon(String group, String os)
    {
        ImageView ivIcon = new ImageView(this);
        ivIcon.setImageResource(getIconDevice(group, os, false));
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.setMargins(Jug.dpToPx(3), Jug.dpToPx(5), 0, 0);
        ivIcon.setLayoutParams(llParams);
        return ivIcon;
    }

    private TextView createSpace()
    {
        TextView text = new TextView(this);
        text.setText(" ");
        // Zero width with weight 1 takes all the spare width in the row, pushing the time label to
        // the right.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        text.setLayoutParams(llParams);
        return text;
    }

    /**
     * Formats minutes since the last update as a relative time in parentheses. parseInt throws
     * NumberFormatException for non-numeric input, which ends the load through updateView's catch.
     * Negative values fall into the under-60 branch and print as given.
     */
    private TextView createTime(String loc_upd)
    {
        TextView valueTV = new TextView(this);
        String time;
        // The bands are: 0 is now, 1 is one minute, 2–59 a count of minutes, 60–119 one hour,
        // 120–1439 whole hours, 1440–2879 one day, 2880–43199 whole days, 43200–86399 one month,
        // and anything above that is months of 30 days.
        int min = Integer.parseInt(loc_upd);
        if (min == 0)
        {
            time = Jug.getString(R.string.activity_seract_dtac_detail_time_now);
        }
        else if (min == 1)
        {
            time = Jug.getString(R.string.activity_seract_dtac_detail_time_min);
        }
        else if (min < 60)
        {
            //9 minutes
            time = min + " " +Jug.getString(R.string.activity_seract_dtac_detail_time_mins);
        }
        else if (min < 120)
        {
            time = Jug.getString(R.string.activity_seract_dtac_detail_time_hour);
        }
        else if (min < 1440)
        {
            //10 hours
            int hour = min / 60;
            // Integer division truncates: 150 minutes gives 2 hours.
            time = hour +" "+ Jug.getString(R.string.activity_seract_dtac_detail_time_hours);
        }
        else if (min < 2880)
        {
            time = Jug.getString(R.string.activity_seract_dtac_detail_time_day);
        }
        else if (min < 43200)
        {
            //10 days
            int day = (min / 60) / 24;
            // For example, 4320 minutes gives 72 hours, then 3 days. 2880 gives 2.
            time = day +" "+ Jug.getString(R.string.activity_seract_dtac_detail_time_days);
        }
        else if (min < 86400)
        {
            time = Jug.getString(R.string.activity_seract_dtac_detail_time_month);
        }
        else
        {
            //10 months
            int month = ((min / 60) / 24) / 30;
            // For example, 90000 minutes gives 1500 hours, 62 days, then 2 months. The smallest
            // value here, 86400, also gives 2.
            time = month +" "+ Jug.getString(R.string.activity_seract_dtac_detail_time_months);
        }

        valueTV.setText("(" + time + ")");
        valueTV.setTypeface(fontDtacTogether);
        valueTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dtac_phoneno_time));
        valueTV.setTextColor(getResources().getColor(R.color.id_number_hint));
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.setMargins(Jug.dpToPx(10), 0, 0, 0);
        valueTV.setLayoutParams(llParams);
        return valueTV;
    }

    /**
     * Maps telp_type and status to a row icon. "P" picks the prepaid set and any other value the
     * postpaid set. Status "1" and "2" pick variants, and any other status the plain icon. The
     * selection listener relies on "2" for the selected look and on "0" falling through to plain.
     */
    private int getIconRes(String telp_type, String status)
    {
        if (telp_type.contentEquals("P"))
        {
            //Prepaid
            if (status.contentEquals("1"))
            {
                return R.drawable.icon_prepaid_1;
            }
            else if (status.contentEquals("2"))
            {
                return R.drawable.icon_prepaid_2;
            }
            else
            {
                return R.drawable.icon_prepaid;
            }
        }
        else
        {
            //Postpaid
            if (status.contentEquals("1"))
            {
                return R.drawable.icon_postpaid_1;
            }
            else if (status.contentEquals("2"))
            {
                return R.drawable.icon_postpaid_2;
            }
            else
            {
                return R.drawable.icon_postpaid;
            }
        }
    }

    /**
     * Chooses a device icon from the group code and OS, with bigSize picking the dialog size over
     * the row size. The OS match ignores case through toLowerCase. The first matching branch wins,
     * so group "1" with Android is checked before plain group "1". Groups other than "1" to "4"
     * get the other icon.
     */
    private int getIconDevice(String group, String os, boolean bigSize)
    {
        // Always overwritten, because the chain below ends in an else.
        int iconRes = R.drawable.icon_search_dtac_android_s;
        String osName = os.toLowerCase();

        if (group.contentEquals("1") && osName.contentEquals("android"))
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_connectivity_android : R.drawable.icon_search_dtac_connectivity_android_s;
        }
        else if (group.contentEquals("1"))
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_connectivity : R.drawable.icon_search_dtac_connectivity_s;
        }
        else if (group.contentEquals("2"))
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_featurephone : R.drawable.icon_search_dtac_featurephone_s;
        }
        else if (group.contentEquals("3") && osName.contentEquals("android"))
        {
            // In the small size, group 3 and 4 devices running Android or iOS share one OS icon,
            // so only the big size tells smartphone from tablet.
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_smartphone_android : R.drawable.icon_search_dtac_android_s;
        }
        else if (group.contentEquals("3") && osName.contentEquals("ios"))
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_smartphone_ios : R.drawable.icon_search_dtac_ios_s;
        }
        else if (group.contentEquals("3") && osName.contentEquals("windows phone"))
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_smartphone_window : R.drawable.icon_search_dtac_window_s;
        }
        else if (group.contentEquals("3"))
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_smartphone : R.drawable.icon_search_dtac_smartphone_s;
        }
        else if (group.contentEquals("4") && osName.contentEquals("android"))
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_tablet_android : R.drawable.icon_search_dtac_android_s;
        }
        else if (group.contentEquals("4") && osName.contentEquals("ios"))
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_tablet_ios : R.drawable.icon_search_dtac_ios_s;
        }
        else if (group.contentEquals("4"))
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_tablet : R.drawable.icon_search_dtac_tablet_s;
        }
        else
        {
            iconRes = (bigSize) ? R.drawable.icon_search_dtac_other : R.drawable.icon_search_dtac_other_s;
        }

        return iconRes;
    }

    /**
     * Builds the HTML shown in showDescription. The SIM 4G line is always there. The device 2G, 3G
     * and 4G lines follow, joined with <br>, only when OS and group are known, using the same test
     * updateView uses for the row icon.
     */
    private String getDeviceDescription(String deviceOS, String deviceGroup, boolean usim, boolean support_2g, boolean support_3g, boolean support_4g)
    {
        String output = "";

        output += Jug.getString(R.string.alert_serach_dtac_detail_sim_support) + " 4G: " + getTrueFalse(usim);
        if ((!deviceOS.isEmpty()) && (!deviceGroup.isEmpty()) && (!deviceGroup.contentEquals("null")) && (!deviceOS.contentEquals("null")))
        {
            output += "<br>"+Jug.getString(R.string.alert_serach_dtac_detail_device_support) + " 2G : " + getTrueFalse(support_2g);
            output += "<br>"+Jug.getString(R.string.alert_serach_dtac_detail_device_support) + " 3G : " + getTrueFalse(support_3g);
            output += "<br>"+Jug.getString(R.string.alert_serach_dtac_detail_device_support) + " 4G : " + getTrueFalse(support_4g);
        }
        return output;
    }

    /**
     * Wraps the localised yes or no in a font tag, blue for true and red for false. The colours
     * take effect only through Html.fromHtml.
     */
    private String getTrueFalse(boolean val)
    {
        if (val)
            return "<font color=\"#008fd3\">" + Jug.getString(R.string.alert_serach_dtac_detail_support_yes) + "</font>";
        else
            return "<font color=\"#ff0000\">" + Jug.getString(R.string.alert_serach_dtac_detail_support_no) + "</font>";
    }

    @Override
    protected void onResume()
    {
        // Jug is notified before the framework's own resume handling. onPause uses the same order.
        Jug.onResume(this, TAG);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // Reports RESULT_OK with result "BackPress" to the caller. errorDialog sends the same
        // result when it closes the screen.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BackPress");
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bBookNumber:
                // Disabled before the request so repeated taps cannot send the booking twice. The
                // failure handlers re-enable it, and a success reloads the list, which leaves it
                // off until a new selection.
                bBookNumber.setBackgroundResource(R.drawable.button_disabled);
                bBookNumber.setEnabled(false);
                WSBookNumber();
                break;

            case R.id.bGetDirection:
                // Copies msisdnList, which holds every number shown after the last load, not just
                // the selected ones.
                copyToClipboard(Jug.getString(R.string.activity_seract_dtac_detail_all_number), Jug.getString(R.string.activity_seract_dtac_detail_label), msisdnList);
                break;
            case R.id.ivCellReload:
                // Reloading keeps no selections, because updateView replaces mBook.
                WSGetCustomerData(false);
                break;
        }
    }

    /**
     * Enables the booking button only when at least one number is selected. A null mBook counts as
     * empty.
     */
    private void updateBookingCount()
    {
        if ((mBook != null) && (mBook.size() > 0))
        {
            bBookNumber.setBackgroundResource(R.drawable.button_pink);
            bBookNumber.setEnabled(true);
        }
        else
        {
            bBookNumber.setBackgroundResource(R.drawable.button_disabled);
            bBookNumber.setEnabled(false);
        }
    }

    /**
     * Puts text on the primary clip under label and confirms with a short toast showing the toast
     * argument.
     */
    private void copyToClipboard(String toast, String label, String text)
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(SearchDtacDetailActivity.this, toast, Toast
                .LENGTH_SHORT).show();
    }
}
