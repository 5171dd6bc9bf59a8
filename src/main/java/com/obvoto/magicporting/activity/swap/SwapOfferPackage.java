/*
 * Sells an extra voice or data package to the subscriber whose SIM is held in ProfileSIM.Swap,
 * acting for the seller in ProfileUser. Each time the screen starts, it asks SmartVASHttps whether
 * an offer is available and, if so, shows the two package choices. Continue saves the chosen
 * package through OMRHttps and then, only if that save succeeded, reports it through
 * SmartVASHttps. Every reply comes back through postExecHttp, which tells the steps apart by the
 * id sent with the request. currentPackage is the shared selection: -1 for none, 1 for voice, 2
 * for data.
 */
package com.obvoto.magicporting.activity.swap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SwapOfferPackage extends Activities implements View.OnClickListener {
    /**
     * Shared helper bound to this activity; the methods below use its static helpers for logging,
     * dialogs and strings.
     */
    private Jug jug = Jug.getInstance(this);
    private final String TAG = "SwapOfferPackage";

    private Button bContinue;

    private LinearLayout llPackage, llData, llVoice;
    private TextView tvStatusValue, tvRemainPackageValue;
    private ProgressDialog dialog;
    private Activity mAct;

    /**
     * Selection state: -1 means nothing is picked and Continue stays disabled; 1 is voice and 2 is
     * data. It is sent as the package number and passed to getPackageCode.
     */
    private int currentPackage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_offer_package);

        mAct = this;
        Jug.Log(TAG, "start SwapOfferPackage");

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(),
                "fonts/dtacTogether.ttf");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTypeface(fontDtacTogether);
        TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);

        // The package choices stay hidden until the offer check succeeds.
        llPackage = (LinearLayout) findViewById(R.id.llSelectPackage);
        llPackage.setVisibility(View.GONE);
        llData = (LinearLayout) findViewById(R.id.llData);
        llData.setOnClickListener(this);
        llVoice = (LinearLayout) findViewById(R.id.llVoice);
        llVoice.setOnClickListener(this);

        tvStatusValue = (TextView) findViewById(R.id.tvStatusValue);
        tvStatusValue.setTypeface(fontDtacTogether);
        tvStatusValue.setText("");
        TextView tvMSISDN = (TextView) findViewById(R.id.tvMSISDN);
        tvMSISDN.setTypeface(fontDtacTogether);
        TextView tvSellerId = (TextView) findViewById(R.id.tvSellerId);
        tvSellerId.setTypeface(fontDtacTogether);
        TextView tvRemainPackage = (TextView) findViewById(R.id.tvRemainPackage);
        tvRemainPackage.setTypeface(fontDtacTogether);

        TextView tvMSISDNValue = (TextView) findViewById(R.id.tvMSISDNValue);
        tvMSISDNValue.setTypeface(fontDtacTogether);
        tvMSISDNValue.setText(ProfileSIM.Swap.msisdn);
        TextView tvSellerIdValue = (TextView) findViewById(R.id.tvSellerIdValue);
        tvSellerIdValue.setTypeface(fontDtacTogether);
        tvSellerIdValue.setText(ProfileUser.seller_id);

        TextView tvVoice = (TextView) findViewById(R.id.tvVoice);
        tvVoice.setTypeface(fontDtacTogether);
        TextView tvData = (TextView) findViewById(R.id.tvData);
        tvData.setTypeface(fontDtacTogether);

        tvRemainPackageValue = (TextView) findViewById(R.id.tvRemainPackageValue);
        tvRemainPackageValue.setTypeface(fontDtacTogether);
        tvRemainPackageValue.setText("");

        // Continue starts disabled and is only enabled by a package selection or by a failed save
        // or apply, so the user can retry.
        bContinue = (Button) findViewById(R.id.bContinue);
        bContinue.setTypeface(fontDtacTogether);
        bContinue.setOnClickListener(this);
        bContinue.setBackgroundResource(R.drawable.button_disabled);
        bContinue.setEnabled(false);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including a return from the background, so the offer is checked
        // again and a successful check clears any earlier selection.
        WScheckOfferPackage();
    }

    @Override
    public void onBackPressed() {
        // Back goes through Jug's confirmation alert instead of closing the screen at once.
        Jug.onBackAlert(this);
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, SwapOfferPackage.class.getSimpleName());
        super.onPause();
    }

    @Override
    protected void onResume() {
        Jug.onResume(this, SwapOfferPackage.class.getSimpleName());
        super.onResume();
    }

    private void WScheckOfferPackage() {
        Jug.Log(TAG, "WScheckOfferPackage");

        // Dismisses any spinner that is still open so repeated starts don't stack dialogs; the
        // reference is then replaced.
        if (dialog != null) dialog.dismiss();
        dialog = ProgressDialog.show(SwapOfferPackage.this, "", Jug.getString(R.string.alert_swap_offer_pack_checking), true);

        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        // The id "100" is the number postExecHttp switches on for this step; id and cmd are
        // inserted at indexes 0 and 1 so they lead the list.
        logInfo.add(0, new BasicNameValuePair("id", "100"));
        logInfo.add(1, new BasicNameValuePair("cmd", "checkOfferPackage"));

        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("msisdn", ProfileSIM.Swap.msisdn));

        logInfo.add(new BasicNameValuePair("telptype", ProfileSIM.Swap.telephoneType));

        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));

        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Step one of the purchase: saves the selected package and shows a spinner that stays open
     * until the apply step (id 101) finishes or the save fails. It is synchronized on the
     * activity, so two calls cannot overlap inside this method.
     */
    private synchronized void saveAdditionalPackage() {
        dialog = ProgressDialog.show(SwapOfferPackage.this, "", Jug.getString(R.string.alert_swap_offer_pack_adding), true);

        Map<String, String> param = new HashMap<>();
        param.put("id", "1");
        param.put("cmd", "package/save/additional");
        // getPackageCode maps the current selection (1 or 2) to the code this request sends; the
        // "Y" and 1 arguments are passed through to the encoder as they are.
        param.put("request", OMRApi.encodeSaveAdditionalPackage(ProfileSIM.Swap.msisdn,
                ProfileSIM.Swap.customerNumber,
                ProfileSIM.Swap.getOMRTelpType(),
                ProfileSIM.Swap.getPackageCode(currentPackage), "Y", 1));
        // Both timeouts are sent as strings inside the parameter map, next to the request fields.
        param.put("ConnectionTimeOut", "20000");
        param.put("SocketTimeOut", "20000");

        OMRHttps.requestPost(this, param);
    }

    /**
     * Step two, called only after a successful save: reports the chosen package number as text,
     * for example "2" for data. It opens no new spinner because the one from saveAdditionalPackage
     * is still showing.
     */
    private void WSapplyOfferPackage() {
        Jug.Log(TAG, "WSapplyOfferPackage");

        List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
        logInfo.add(0, new BasicNameValuePair("id", "101"));
        logInfo.add(1, new BasicNameValuePair("cmd", "applyOfferPackage"));
        logInfo.add(new BasicNameValuePair("seller_id", ProfileUser.seller_id));
        logInfo.add(new BasicNameValuePair("package", "" + currentPackage));

        logInfo.add(new BasicNameValuePair("msisdn", ProfileSIM.Swap.msisdn));

        logInfo.add(new BasicNameValuePair("telptype", ProfileSIM.Swap.telephoneType));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));

        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * SIM events need no handling on this screen.
     */
    @Override
    public void postExecSim(int returnID, Map<String, String> response) {
    }

    @Override
    public void postExecHttp(int returnID, Map<String, String> response) {
        // Every case below reads "Error" and calls isEmpty on it, so each reply must contain that
        // key; an empty value means the step succeeded.
        Jug.Log(TAG, "postExecSim returnID:" + returnID + " Error:" + response.get("Error"));

        switch (returnID) {
            case 100: // Check offer package
                Jug.dialogDismiss(mAct, dialog);

                // Both branches below overwrite the status text, so only the remaining-package
                // count keeps the server's value.
                tvStatusValue.setText(response.get("package_name"));
                tvRemainPackageValue.setText(response.get("package_count"));

                if (response.get("Error").isEmpty()) {
                    tvStatusValue.setText(R.string.activity_swap_offer_pack_select_package);
                    tvStatusValue.setLines(1);
                    llPackage.setVisibility(View.VISIBLE);

                    // A zero duration dims both choices at once to the 0.3 alpha, and the
                    // selection is reset to match.
                    llUnSelectAnim(llVoice, 0);
                    llUnSelectAnim(llData, 0);
                    currentPackage = -1;
                    bContinue.setBackgroundResource(R.drawable.button_disabled);
                    bContinue.setEnabled(false);
                } else {
                    tvStatusValue.setText(response.get("Error"));
                    // Three lines give room for the server's error text; on success the status is
                    // a single-line prompt.
                    tvStatusValue.setLines(3);
                    llPackage.setVisibility(View.GONE);
                    bContinue.setBackgroundResource(R.drawable.button_disabled);
                    bContinue.setEnabled(false);
                }
                break;


            // On a successful save the spinner stays open and the flow continues to the apply
            // request; on failure Continue is enabled again so the same package can be retried.
            case 1: // Save additional package
                if (response.get("Error").isEmpty()) {
                    WSapplyOfferPackage();
                } else {
                    Jug.dialogDismiss(mAct, dialog);

                    tvStatusValue.setText(response.get("Error"));
                    bContinue.setBackgroundResource(R.drawable.button_pink);
                    bContinue.setEnabled(true);
                }
                break;

            // The final step closes the spinner whether it succeeds or fails.
            case 101: // Apply
                Jug.dialogDismiss(mAct, dialog);

                if (response.get("Error").isEmpty()) {
                    addPackSuccess();
                } else {
                    tvStatusValue.setText(response.get("Error"));
                    bContinue.setBackgroundResource(R.drawable.button_pink);
                    bContinue.setEnabled(true);
                }
                break;


            default:
                break;
        }
    }

    private void addPackSuccess() {
        // Logs a custom analytics event tagged with the SIM's telephone type before the
        // confirmation is shown.
        Answers.getInstance().logCustom(new CustomEvent("Swap Offer Package")
                .putCustomAttribute("Telptype", ProfileSIM.Swap.telephoneType)
                .putCustomAttribute("Success", "Success"));

        final SwapOfferPackage sop = this;
        // The dialog is built inside runOnUiThread, so it is created on the UI thread whichever
        // thread delivers the reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(sop);
                // The dialog cannot be cancelled, so the only way out is the done button, which
                // closes this screen with a slide transition.
                alertDialogBuilder.setCancelable(false)
                        .setMessage(R.string.alert_swap_offer_pack_success_title)
                        .setNegativeButton(R.string.alert_porting_success_done_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        mAct.finish();
                                        mAct.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                    }
                                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llVoice:
                setPackageSelect(1);
                break;

            case R.id.llData:
                setPackageSelect(2);
                break;

            case R.id.bContinue:
                // Disabling Continue right away stops a second tap from sending a second save
                // while one is running.
                bContinue.setBackgroundResource(R.drawable.button_disabled);
                bContinue.setEnabled(false);
                saveAdditionalPackage();
                break;

        }
    }

    /**
     * Selects a package (1 voice, 2 data) and fades the other choice out. Animations run only when
     * the state changes: picking voice while data is chosen brightens voice and dims data, and
     * picking voice again starts no animation.
     */
    private void setPackageSelect(int set) {
        switch (set) {
            case 1: // Voice
                if (currentPackage != 1)
                    llSelectAnim(llVoice, 250);

                if (currentPackage == 2) {
                    llUnSelectAnim(llData, 250);
                }

                bContinue.setBackgroundResource(R.drawable.button_pink);
                bContinue.setEnabled(true);
                break;
            case 2: // Data
                if (currentPackage != 2)
                    llSelectAnim(llData, 250);

                if (currentPackage == 1) {
                    llUnSelectAnim(llVoice, 250);
                }
                break;
        }
        // The state is stored after the animations, because the checks above compare against the
        // previous selection.
        currentPackage = set;
        bContinue.setBackgroundResource(R.drawable.button_pink);
        bContinue.setEnabled(true);
    }

    @Override
    public void onSimSlotChange(int SimStatus) {
    }

    @Override
    public void onUsbChange(int Status) {
    }

    /**
     * The fade goes from 0.3 to full opacity, and fillAfter keeps the view at its final alpha once
     * the animation ends, which is how the selected look persists.
     */
    private void llSelectAnim(final LinearLayout ll, final int duration) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlphaAnimation alpha = new AlphaAnimation(0.3F, 1.0F);
                alpha.setDuration(duration);
                alpha.setFillAfter(true);
                ll.startAnimation(alpha);
            }
        });
    }

    /**
     * The reverse fade leaves the view held at 0.3 alpha, the unselected look.
     */
    private void llUnSelectAnim(final LinearLayout ll, final int duration) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F);
                alpha.setDuration(duration);
                alpha.setFillAfter(true);
                ll.startAnimation(alpha);
            }
        });
    }
}
