/*
 * Lets the user pick a package for a number port and then submits the port request. On creation it
 * reads the target type from ProfileSIM.MNP and calls WSListPackage, which posts a qryPackageSet
 * request through MNPHttps. The reply arrives in postExecHttp under id 1, and createPackageList
 * builds one card per package from the shared MNPPackage instance. Tapping a card opens
 * showDescription, whose select button calls selectPackageId to mark that card and enable
 * Continue. Continue copies the marked card's tags into ProfileSIM.MNP, and StartPorting posts
 * savePortIn under id 2, whose reply either logs and reports success or shows an error dialog.
 */
package com.obvoto.magicporting.activity.mnp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.MNPApi;
import com.obvoto.magicporting.api.MNPHttps;
import com.obvoto.magicporting.dao.MNPPackage;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Selection state lives on the card views themselves as tags, so llPackage is the only list that
 * ties the cards, their selection and the Continue button together.
 */
public class MNPPackageActivity extends Activities implements View.OnClickListener
{
    private final String TAG = "MNPPackageActivity";
    private Jug jug = Jug.getInstance(this);
    private ProgressDialog progressDialog;

    private int startOffset = -1;

    Context mContext;
    Button bContinue;

    private TextView tvUsbPlusStatus;
    ImageView ivLogo;
    private LinearLayout llPackageList;
    ProgressBar pbLoading;
    /**
     * Holds the frame of each package card in display order; it is cleared together with the views
     * in WSListPackage and scanned by selectPackageId and onClick.
     */
    List<LinearLayout> llPackage;
    private int packageSelection;

    Typeface fontDtacTogether;
    Typeface fontDtacBold;

    // extra
    String portFrom = "";
    /**
     * Both extras are overwritten in onCreate; portFrom is used as an analytics attribute key and
     * inputTag becomes change_by in the success log.
     */
    String inputTag = "0";

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mnp_package);

        startOffset = -1;

        // Get value from intent
        portFrom = getIntent().getStringExtra("portFrom");
        // getStringExtra returns null when an extra is absent, so in that case these assignments
        // replace the field defaults with null.
        inputTag = getIntent().getStringExtra("inputTag");

        Jug.Log(TAG, "onCreate msisdn" + ProfileSIM.MNP.getMsisdn() + " idNumber:" + ProfileCustomer.idcard + " PortTo:" + ProfileSIM.MNP.toTelpType + " custname:" + ProfileCustomer.getName());

        mContext = this;

        // The two typefaces are loaded once here and reused for every card and dialog built later.
        fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        fontDtacBold = Typeface.createFromAsset(getAssets(), "fonts/dtacBold.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);

        tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setOnClickListener(this);
        bContinue.setTypeface(fontDtacTogether);

        ivLogo = (ImageView) findViewById(R.id.ivLogo);

        llPackageList = (LinearLayout) findViewById(R.id.llPackageList);

        pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
        // Tints the indeterminate spinner with the menu text color; SRC_IN keeps the drawable's
        // shape and replaces only its color.
        pbLoading.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dtac_text_menu), PorterDuff.Mode.SRC_IN);
        // The list must exist before WSListPackage runs, because that method clears it first.
        llPackage = new ArrayList<>();

        // The request starts straight away; the screen stays in its loading state with Continue
        // disabled until postExecHttp answers.
        WSListPackage(ProfileSIM.MNP.toTelpType);
    }

    /**
     * Resets the screen and fetches the package list for the given type. It is also the retry path
     * from omrFailed, so it must leave no stale cards or selection behind.
     */
    private void WSListPackage(String telpType)
    {
        // Reset UI
        llPackageList.removeAllViews();
        llPackage.clear();

        // Continue stays disabled until selectPackageId marks a card, so a selection from an
        // earlier load can never be submitted after a reload.
        bContinue.setBackgroundResource(R.drawable.button_disabled);
        bContinue.setEnabled(false);
        pbLoading.setVisibility(View.VISIBLE);

        // Only the exact value "T" counts as postpaid; any other value, including an empty one,
        // takes the prepaid branch. The flag stored on MNPPackage here is read later by
        // createPackageList and showDescription to choose the title and the price-unit display.
        if (telpType.contentEquals("T"))
        {
            // Postpaid
            tvUsbPlusStatus.setText(R.string.layout_activity_mnp_package_postpaid_title);
            ivLogo.setImageResource(R.drawable.icon_postpaid);
            MNPPackage.getInstance().setPostpaid(true);
        }
        else
        {
            // Prepaid as default
            tvUsbPlusStatus.setText(R.string.layout_activity_mnp_package_prepaid_title);
            ivLogo.setImageResource(R.drawable.icon_prepaid);

            MNPPackage.getInstance().setPostpaid(false);
        }

        // Make map for httpRequest
        Map<String, String> params = new HashMap<String, String>();
        // This id comes back as returnID in postExecHttp, where case 1 handles the package list
        // reply.
        params.put("id", "1");
        params.put("cmd", "qryPackageSet");
        params.put("request", MNPApi.encodeQryPackageSet(ProfileSIM.MNP.getMsisdn(), telpType));
        // These timeouts are a tenth of those StartPorting sends for savePortIn.
        params.put("ConnectionTimeOut", "30000");
        params.put("SocketTimeOut", "30000");

        // Request WebService
        MNPHttps.requestPost(this, params);
    }

    /**
     * Shows the full details of one package in a dialog that cannot be cancelled: Close only
     * dismisses it, while Select passes package_id to selectPackageId. Running the body through
     * runOnUiThread lets this be called from any thread.
     */
    private void showDescription(final String name, final String description, final String price, final String package_id, final String price_unit)
    {
        final Activity activity = this;

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set dialog message
                alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(R.string.alert_mnp_package_close_description_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    })
                    .setNegativeButton(R.string.alert_mnp_package_select_description_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            selectPackageId(package_id);
                        }
                    })
                ;

                // create alert dialog
                View view = LayoutInflater.from(mContext).inflate(R.layout.view_mnp_package_detail, null);
                alertDialogBuilder.setView(view);

                TextView tvDialogPkgName = (TextView) view.findViewById(R.id.tvDialogPkgName);
                TextView tvDialogPkgPrice  = (TextView) view.findViewById(R.id.tvDialogPkgPrice);
                TextView tvDialogPkgDesc  = (TextView) view.findViewById(R.id.tvDialogPkgDesc);
                TextView tvDialogPriceUnit  = (TextView) view.findViewById(R.id.tvDialogPriceUnit);
                ImageView ivDialogPkgIcon  = (ImageView) view.findViewById(R.id.ivDialogPkgIcon);

                tvDialogPkgName.setSelected(true);

                tvDialogPkgName.setTypeface(fontDtacTogether);
                tvDialogPkgPrice.setTypeface(fontDtacTogether);
                tvDialogPkgDesc.setTypeface(fontDtacBold);
                tvDialogPriceUnit.setTypeface(fontDtacTogether);

                // Set dialog data
                if(MNPPackage.getInstance().isPostpaid())
                {
                    tvDialogPkgName.setText(name);
                }
                else
                {
                    tvDialogPkgName.setText("[SET" + package_id + "]:" + name);
                }
                // An empty price means createPackageList found no market price or a price of "0",
                // so the price line is hidden.
                if(price.isEmpty())
                {
                    tvDialogPkgPrice.setVisibility(View.GONE);
                }
                else
                {
                    tvDialogPkgPrice.setText(price);
                    tvDialogPkgPrice.setVisibility(View.VISIBLE);
                }
                // The unit is shown only for postpaid packages, because for prepaid the id already
                // sits in the title.
                if(price_unit.isEmpty() || !MNPPackage.getInstance().isPostpaid())
                {
                    tvDialogPriceUnit.setVisibility(View.GONE);
                }
                else
                {
                    tvDialogPriceUnit.setText(price_unit);
                    tvDialogPriceUnit.setVisibility(View.VISIBLE);
                }
                // The description is HTML assembled in createPackageList; its img tags are
                // resolved to icons through imgGetter.
                tvDialogPkgDesc.setText(Html.fromHtml(description, imgGetter, null));

                // set App Icon
                if(MNPPackage.getInstance().isPostpaid())
                {
                    ivDialogPkgIcon.setImageResource(R.drawable.icon_postpaid);
                }
                else
                {
                    ivDialogPkgIcon.setImageResource(R.drawable.icon_prepaid);
                }

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * Error dialog for the package list that cannot be cancelled. Exit finishes the screen with
     * result "BackPress", and when retry is true a Retry button reloads the list through
     * WSListPackage.
     */
    private void omrFailed(final String text, final boolean retry)
	{
        final Activity activity = this;

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set dialog message
                alertDialogBuilder
                        .setTitle(R.string.alert_input_error_title)
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_mnp_package_exit_button, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("result", "BackPress");
                                // The "BackPress" extra lets the caller tell this exit apart from
                                // the "PortingSuccess" result, since both use RESULT_OK.
                                setResult(RESULT_OK, returnIntent);

                                finish();
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        });

                if(retry)
                {
                    alertDialogBuilder.setNegativeButton(R.string.alert_mnp_package_retry_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // toTelpType is read at click time, so the reload uses the current
                            // target type.
                            WSListPackage(ProfileSIM.MNP.toTelpType);
                        }
                    });
                }

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * Builds one card per package from the MNPPackage instance, indexed from 0 to
     * getPackageCount() minus 1; the result map itself is not read here. Each card stores its id,
     * name and price as view tags and opens showDescription when tapped.
     */
    private void createPackageList(Map<String, String> result)
    {
        String package_id;
        String name = "";
        String short_desc = "";
        String full_desc = "";
        String price = "";
        String prepaid_price = "";
        String price_unit = "";

        int package_count;
        MNPPackage mnpPackage = MNPPackage.getInstance();
        package_count = mnpPackage.getPackageCount();
        for(int i=0 ; i<package_count ; i++)
        {
            // Fields are reset on every pass so that a failing getter leaves blanks rather than
            // the previous package's values.
            package_id = "";
            name = "";
            short_desc = "";
            full_desc = "";
            price = "";
            prepaid_price = "";
            price_unit = "";

            try
            {
                package_id = mnpPackage.getSetid(i);
                name = mnpPackage.getPackageSetDesc(i);
                short_desc = mnpPackage.getPackInfoListSummary(i);
                full_desc = mnpPackage.getPackageDetail(i);

                // The full description is the package detail followed by the full pack info and
                // the sub-package summary, each appended after two HTML line breaks and skipped
                // when empty.
                String packInfo = mnpPackage.getPackInfoListFull(i);
                if(!packInfo.isEmpty())
                    full_desc += "<br><br>" + packInfo;

                String SubPackage = mnpPackage.getListSubPackageSummary(i);
                if(!SubPackage.isEmpty())
                    full_desc += "<br><br>" + SubPackage;

                // For example, a market price of "299" becomes "299.-", while "" or "0" leave
                // price empty so both the card and the dialog hide it.
                if(mnpPackage.getMarketPrice(i).isEmpty() || mnpPackage.getMarketPrice(i).contentEquals("0"))
                    price = "";
                else
                    price = mnpPackage.getMarketPrice(i) + ".-";

                // prepaid_price is always empty here, so the pre-price view is hidden for every
                // card below.
                prepaid_price = "";
                // The unit holds the set id, e.g. "[SET12]" for id "12"; it is only displayed for
                // postpaid.
                price_unit = "[SET" + package_id + "]";
            }
            catch (Exception e)
            {
                // A throw from any getter queues a retryable error dialog, but the loop carries on
                // and this card is still built from whatever fields were filled before the throw.
                omrFailed(Jug.getString(R.string.alert_mnp_package_ws_display_failed), true);
            }

            Jug.Log(TAG, "package_id:" + package_id + " name:" + name + " short_desc:" + short_desc + " full_desc:" + full_desc + " price:" + price);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View menuLayout = inflater.inflate(R.layout.view_mnp_package, llPackageList, false); // Set false for avoid to duplicate child view group Exception

            // Item card & button for navigation
            LinearLayout llpkgFrame = (LinearLayout) menuLayout.findViewById(R.id.llpkgFrame);

            // Item content
            TextView tvPackageName = (TextView) menuLayout.findViewById(R.id.tvPackageName);
            tvPackageName.setTypeface(fontDtacTogether);

            TextView tvShortDesc = (TextView) menuLayout.findViewById(R.id.tvShortDesc);
            tvShortDesc.setTypeface(fontDtacBold);

            TextView tvPrePrice = (TextView) menuLayout.findViewById(R.id.tvPrePrice);
            tvPrePrice.setTypeface(fontDtacTogether);

            TextView tvPrice = (TextView) menuLayout.findViewById(R.id.tvPrice);
            tvPrice.setTypeface(fontDtacTogether);

            TextView tvPriceUnit = (TextView) menuLayout.findViewById(R.id.tvPriceUnit);
            tvPriceUnit.setTypeface(fontDtacTogether);

            // llpkgFrame Action
            final String final_full_desc = full_desc;
            final String final_name = name;
            final String final_price = price;
            final String final_pkgId = package_id;
            final String final_price_unit = price_unit;

            llpkgFrame.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showDescription(final_name, final_full_desc, final_price, final_pkgId, final_price_unit);
                }
            });

            // Item Data
            llpkgFrame.setTag(R.string.mnp_package_id, package_id);
            llpkgFrame.setTag(R.string.mnp_package_name, name);
            llpkgFrame.setTag(R.string.mnp_package_price, price);
            llpkgFrame.setTag(R.string.mnp_package_select, "0");

            // Set text for item
            tvPackageName.setText(name);
            tvShortDesc.setText(Html.fromHtml(short_desc, imgGetter, null));

            if(prepaid_price.isEmpty())
            {
                tvPrePrice.setVisibility(View.GONE);
            }
            else
            {
                tvPrePrice.setVisibility(View.VISIBLE);
                tvPrePrice.setText(prepaid_price);
            }

            if(price.isEmpty())
            {
                tvPrice.setVisibility(View.GONE);
            }
            else
            {
                tvPrice.setText(price);
                tvPrice.setVisibility(View.VISIBLE);
            }

            // This uses the same rule as the dialog: the unit shows only when it is non-empty and
            // the list is postpaid.
            if(price_unit.isEmpty() || !mnpPackage.isPostpaid())
            {
                tvPriceUnit.setVisibility(View.GONE);
            }
            else
            {
                tvPriceUnit.setText(price_unit);
                tvPriceUnit.setVisibility(View.VISIBLE);
            }

            // The frame is recorded in the same order as the views are added, so llPackage indexes
            // match the on-screen order.
            llPackage.add(llpkgFrame);

            llPackageList.addView(menuLayout);
        }
    }

    /**
     * Resolves img sources in the package HTML to bundled icons by exact name. Any unknown source
     * falls back to pkg_icon_wifi, so every image tag gets some icon.
     */
    private Html.ImageGetter imgGetter = new Html.ImageGetter()
    {
        @Override
        public Drawable getDrawable(String source)
        {
            // Get icon from source
            Drawable drawable;
            Jug.Log("getDrawable", "source:" + source);

            if(source.contentEquals("pkg_icon_data"))
            {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.pkg_icon_data);
            }
            else if(source.contentEquals("pkg_icon_tel"))
            {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.pkg_icon_tel);
            }
            else if(source.contentEquals("pkg_icon_cloud"))
            {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.pkg_icon_cloud);
            }
            else if(source.contentEquals("pkg_icon_3g"))
            {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.pkg_icon_3g);
            }
            else if(source.contentEquals("pkg_icon_4g"))
            {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.pkg_icon_4g);
            }
            else if(source.contentEquals("pkg_icon_sms"))
            {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.pkg_icon_sms);
            }
            else if(source.contentEquals("pkg_icon_promotion"))
            {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.pkg_icon_promotion);
            }
            else
            {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.pkg_icon_wifi);
            }
            // Html lays out the returned drawable by its bounds, so without setting them the icon
            // would take no space.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    };

    /**
     * Each lifecycle hook calls Jug with this screen's tag before passing on to the superclass.
     */
    @Override protected void onPause()
    {
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override protected void onResume()
    {
        Jug.onResume(this, TAG);
        super.onResume();
    }

    @Override protected void onStop()
    {
        Jug.onStop(this, TAG);
        super.onStop();
    }

    /**
     * super.onBackPressed is not called, so the screen does not finish here; the back press is
     * handed entirely to Jug.onBackAlert.
     */
    @Override public void onBackPressed()
    {
        Jug.onBackAlert(this);
    }

    /**
     * Receives replies from MNPHttps.requestPost, keyed by the id put into the request. An empty
     * Error entry means the call succeeded; every reply map must contain Error, since a missing
     * key would make isEmpty throw.
     */
    @Override public void postExecHttp(int returnID, Map<String, String> result)
    {
        switch (returnID)
        {
            case 1: // qryPackageSet
                if (result.get("Error").isEmpty())
                {
                    // The spinner is hidden only on success; on an error it stays visible behind
                    // the dialog until a retry or exit.
                    pbLoading.setVisibility(View.INVISIBLE);
                    createPackageList(result);
                }
                else
                {
                    omrFailed(result.get("Error"), true);
                }
                break;
            case 2: // savePortIn
                // StartPorting opened this dialog before sending, and it is dismissed first so
                // that every outcome clears it.
                progressDialog.dismiss();
                if (result.get("Error").isEmpty())
                {
                    // Status "0" means the port was accepted; any other status is handled like a
                    // transport error.
                    if(result.get("status").contentEquals("0"))
                    {
                        // portingSuccess copies the ProfileSIM.MNP fields into its log map before
                        // clearMNP runs, so this order must be kept.
                        portingSuccess();
                        ProfileSIM.MNP.clearMNP();
                    }
                    else
                    {
                        // portFrom is used as the attribute key, so the failure count is split by
                        // where the porting started.
                        Answers.getInstance().logCustom(new CustomEvent("MNP").putCustomAttribute("SavePortIn", "Failed").putCustomAttribute(portFrom, "Failed"));
                        alertFailed(result.get("Error"));
                    }
                }
                else
                {
                    Answers.getInstance().logCustom(new CustomEvent("MNP").putCustomAttribute("SavePortIn", "Failed").putCustomAttribute(portFrom, "Failed"));
                    alertFailed(result.get("Error"));
                }
                break;
        }
    }

    /**
     * SIM replies, SIM slot changes and USB changes are not acted on from this screen.
     */
    @Override public void postExecSim(int returnID, Map<String, String> result)
    {

    }

    @Override public void onSimSlotChange(int SimStatus)
    {

    }

    @Override public void onUsbChange(int Status)
    {

    }

    /**
     * Marks every card whose id tag equals packageId with the pink border and select tag "1", and
     * resets all others to white and "0"; with unique ids exactly one card ends up selected.
     * Continue is enabled on a match and never disabled here, so an unmatched id leaves it as it
     * was.
     */
    private void selectPackageId(final String packageId)
    {
        LinearLayout llPkgItems;
        String package_id;
        for(int i=0 ; i<llPackage.size() ; i++)
        {
            llPkgItems = llPackage.get(i);
            package_id = llPkgItems.getTag(R.string.mnp_package_id).toString();
            if(package_id.contentEquals(packageId))
            {
                llPkgItems.setBackgroundResource(R.drawable.input_box_bg_bold_pink);
                bContinue.setBackgroundResource(R.drawable.button_pink);
                bContinue.setEnabled(true);

                llPkgItems.setTag(R.string.mnp_package_select, "1");
            }
            else
            {
                llPkgItems.setBackgroundResource(R.drawable.input_box_bg_white);
                llPkgItems.setTag(R.string.mnp_package_select, "0");
            }
        }
    }

    /**
     * Only bContinue is handled. It uses the first card tagged "1" and copies its id, name and
     * price tags into ProfileSIM.MNP, where portingSuccess later reads them, then starts porting.
     * If no card is marked, the click does nothing.
     */
    @Override public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bContinue:
                for(int i=0 ; i<llPackage.size() ; i++)
                {
                    LinearLayout radio = llPackage.get(i);
                    if(radio.getTag(R.string.mnp_package_select).toString().contentEquals("1"))
                    {
                        Jug.Log(TAG, "Button click packageId:" + radio.getTag(R.string.mnp_package_id).toString() + " Name:" + radio.getTag(R.string.mnp_package_name).toString() + " Price" + radio.getTag(R.string.mnp_package_price).toString());
                        ProfileSIM.MNP.packageId = radio.getTag(R.string.mnp_package_id).toString();
                        ProfileSIM.MNP.packageName = radio.getTag(R.string.mnp_package_name).toString();
                        ProfileSIM.MNP.packagePrice = radio.getTag(R.string.mnp_package_price).toString();

                        StartPorting();

                        // Returning here stops the scan, so each click sends at most one porting
                        // request.
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Failure dialog for savePortIn. OK only dismisses it, and the selection and enabled Continue
     * button are kept so the user can submit again.
     */
    private void alertFailed(final String text)
    {
        final Activity activity = this;

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set dialog message
                alertDialogBuilder
                    .setTitle(R.string.alert_input_error_title)
                    .setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Stay on this screen; do nothing
                        }
                    })
                ;

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * Shows a blocking progress dialog, kept in progressDialog so that case 2 of postExecHttp can
     * dismiss it, then posts savePortIn with id 2. Its timeouts are ten times those of the list
     * query.
     */
    private void StartPorting()
    {
        progressDialog = ProgressDialog.show(this, null, Jug.getString(R.string.status_mnp_save_save_sim_data));

        // Make map for httpRequest
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "2");
        params.put("cmd", "savePortIn");
        params.put("request", MNPApi.encodeSavePortIn(this, true));
        params.put("ConnectionTimeOut", "300000");
        params.put("SocketTimeOut", "300000");

        // Request WebService
        MNPHttps.requestPost(this, params);
    }

    /**
     * Sends a log entry with code 9 holding the porting and customer profile fields, and records
     * the analytics success event. It then shows a dialog that cannot be cancelled, whose button
     * finishes the screen with result "PortingSuccess" and phonebook "0".
     */
    private void portingSuccess()
    {
        Map<String, String> morelog = new HashMap<String, String>();
        morelog.put("type", "mnp");
        morelog.put("change_by", inputTag);
        morelog.put("msisdn", ProfileSIM.MNP.getMsisdn());
        morelog.put("operator", ProfileSIM.MNP.donorOperName);
        morelog.put("idcard", ProfileCustomer.idcard);
        morelog.put("package", ProfileSIM.MNP.packageId);
        morelog.put("package_name", ProfileSIM.MNP.packageName);
        morelog.put("package_price", ProfileSIM.MNP.packagePrice);
        morelog.put("new_iccid", ProfileSIM.MNP.newSIMSerial);
        morelog.put("to_telptype", ProfileSIM.MNP.toTelpType);
        morelog.put("raw_name_th", ProfileCustomer.raw_name_th);
        morelog.put("raw_name_en", ProfileCustomer.raw_name_en);
        morelog.put("birthdate", ProfileCustomer.getBirthDate());
        morelog.put("gender", ProfileCustomer.getGender());
        morelog.put("raw_address", ProfileCustomer.raw_address);
        morelog.put("card_issue", ProfileCustomer.getCardIssueDate());
        morelog.put("card_expire", ProfileCustomer.getCardExpireDate());
        morelog.put("otp", ProfileSIM.MNP.OTP);
        morelog.put("pincode", ProfileSIM.MNP.getPinCode());
        morelog.put("photo_id", ProfileCustomer.photo_id);
        // The photo entry is added only when a photo exists, so the log map has no photo key
        // otherwise.
        if(ProfileCustomer.photo != null)
            morelog.put("photo", ProfileCustomer.getBase64Photo());

        Jug.httpLogging(9, "Porting MNP Success", morelog);
        Answers.getInstance().logCustom(new CustomEvent("MNP").putCustomAttribute("SavePortIn", "Success").putCustomAttribute(portFrom, "Success"));

        final Context context = this;
        // The dialog is posted through runOnUiThread, so the thread that delivers postExecHttp
        // does not matter.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                    .setTitle(R.string.alert_porting_mnp_success_title)
                    .setMessage(R.string.alert_porting_mnp_success_message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.alert_porting_mnp_success_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("result", "PortingSuccess");
                            returnIntent.putExtra("phonebook", "0");
                            setResult(RESULT_OK, returnIntent);

                            finish();
                            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                        }
                    })
                ;

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }
}
