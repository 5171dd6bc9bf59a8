/*
 * Shows the package offered for the swap and lets the user skip it with Back or accept it.
 * ProfileSIM.Swap.phoneSelection picks the content: 1 shows the "100" texts with the internet,
 * wifi and prime rows hidden, any other value shows the "400" texts. Back starts disabled and a
 * Runnable posted on a Handler enables it 3000 ms after onCreate. Accept disables itself, shows a
 * progress dialog and calls applyPackage, which posts a "ussd" request whose package type and code
 * follow the same phoneSelection rule. postExecHttp handles returnID 1: success shows a title-only
 * alert whose OK closes the screen, failure re-enables Accept and shows the server error.
 */
package com.obvoto.magicporting.activity.swap.old;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SwapSelectPackageActivity extends Activities implements View.OnClickListener {

    @Override
    protected void onPause() {
        Jug.onPause( this, TAG );
        super.onPause();
    }

    @Override
    protected void onResume() {
        Jug.onResume( this, TAG );
        super.onResume();
    }

    @Override
    protected void onStop() {
        Jug.onStop( this, TAG );
        super.onStop();
    }

    /**
     * Initialized during construction, so getInstance receives the activity before onCreate has
     * run.
     */
    Jug jug = Jug.getInstance( this );
    private final String TAG = "SwapSelectPackageActivity";
    private Button bBack, bAccept;
    private ProgressDialog dialog;
    private String menu = "";
    /**
     * Handler and Runnable are kept as fields so the delayed enabling of Back can be scheduled
     * after both exist.
     */
    private Handler disableHandler;
    private Runnable enableRunnable;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_swap_select_package );

        Typeface fontDtacTogether = Typeface.createFromAsset( getAssets(), "fonts/dtacTogether.ttf" );

        TextView tvAppName = (TextView) findViewById( R.id.tvAppName );
        tvAppName.setText( R.string.menu_title_6 );
        tvAppName.setTypeface( fontDtacTogether );

        TextView tvUsbPlusStatus = (TextView) findViewById( R.id.tvUsbPlusStatus );
        tvUsbPlusStatus.setTypeface( fontDtacTogether );

        TextView tvTextDesc = (TextView) findViewById( R.id.tvTextDesc );
        tvTextDesc.setTypeface( fontDtacTogether );

        TextView tvCall = (TextView) findViewById( R.id.tvCall );
        tvCall.setTypeface( fontDtacTogether );

        TextView tvInternet = (TextView) findViewById( R.id.tvInternet );
        tvInternet.setTypeface( fontDtacTogether );

        TextView tvWifi = (TextView) findViewById( R.id.tvWifi );
        tvWifi.setTypeface( fontDtacTogether );

        TextView tvPrime = (TextView) findViewById( R.id.tvPrime );
        tvPrime.setTypeface( fontDtacTogether );

        LinearLayout llInternet = (LinearLayout) findViewById( R.id.llInternet );

        TextView tvPrice = (TextView) findViewById( R.id.tvPrice );
        tvPrice.setTypeface( fontDtacTogether );

        LinearLayout llWifi = (LinearLayout) findViewById( R.id.llWifi );

        LinearLayout llPrime = (LinearLayout) findViewById( R.id.llPrime );

        bBack = (Button) findViewById( R.id.bBack );
        bBack.setTypeface( fontDtacTogether );
        bBack.setOnClickListener( this );

        bAccept = (Button) findViewById( R.id.bAccept );
        bAccept.setTypeface( fontDtacTogether );
        bAccept.setOnClickListener( this );

        // Back starts disabled with the disabled drawable; enableRunnable later switches both the
        // drawable and the enabled state.
        bBack.setBackgroundResource( R.drawable.button_disabled );
        bBack.setEnabled( false );

        // Only the exact value 1 selects the "100" package; for example 0 or 2 both take the else
        // branch and show the "400" texts.
        if ( ProfileSIM.Swap.phoneSelection == 1 ) {

            tvTextDesc.setText( Jug.getString( R.string.activity_swap_select_package_desc_100 ) );
            tvCall.setText( Jug.getString( R.string.activity_swap_select_package_desc_100_call ) );
            tvPrice.setText( Jug.getString( R.string.activity_swap_select_package_desc_100_price ) );

            // The internet, wifi and prime rows are hidden for the "100" package, leaving only the
            // call and price lines.
            llInternet.setVisibility( View.GONE );
            llWifi.setVisibility( View.GONE );
            llPrime.setVisibility( View.GONE );

        } else {

            // The "400" branch leaves every row visible; tvWifi and tvPrime keep whatever text the
            // layout gives them, since nothing here sets it.
            tvTextDesc.setText( Jug.getString( R.string.activity_swap_select_package_desc_400 ) );
            tvCall.setText( Jug.getString( R.string.activity_swap_select_package_desc_400_call ) );
            tvInternet.setText( Jug.getString( R.string.activity_swap_select_package_desc_400_internet ) );
            tvPrice.setText( Jug.getString( R.string.activity_swap_select_package_desc_400_price ) );

        }

        // the back button becomes usable only after a short delay
        disableHandler = new Handler();
        // The Handler is created in onCreate on the main thread, so this Runnable runs there and
        // runOnUiThread executes its action immediately.
        enableRunnable = new Runnable() {
            @Override
            public void run() {

                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        bBack.setBackgroundResource( R.drawable.button_pink );
                        bBack.setEnabled( true );
                    }
                } );

            }
        };

        // Back becomes usable 3000 ms, that is three seconds, after onCreate.
        disableHandler.postDelayed( enableRunnable, 3000 );

    }

    /**
     * Does not call super, so the system Back key never closes this screen directly; only the
     * on-screen Back button does.
     */
    @Override
    public void onBackPressed() {
        // call jug to make sure call on back of all activity
        Jug.onBackAlert( this );
    }

    @Override
    public void postExecHttp( int returnID, Map< String, String > HashData ) {
        String MSG;

        switch ( returnID ) {
            // Matches the id "1" that applyPackage sends first in its request.
            case 1: // Package Service

                // Calls dismiss on the field directly, so it relies on the Accept click having set
                // dialog before the request was sent.
                dialog.dismiss();
                if ( HashData.get( "Error" ).isEmpty() ) {
                    Answers.getInstance().logCustom( new CustomEvent( "Swap Sale Package" )
                            .putCustomAttribute( "Success", "Success" ) );
                    // On success the message is used as the title and the text is empty, so the
                    // alert shows a title only, and OK closes the activity.
                    MSG = Jug.getString( R.string.alert_swap_package_success_title );
                    omrFailed(MSG, "", true);
                } else {

                    MSG = HashData.get( "Error" );
                    Answers.getInstance().logCustom( new CustomEvent( "Swap Sale Package" )
                            .putCustomAttribute( "Success", "Failed" )
                            .putCustomAttribute( "Failed", HashData.get( "Error" ) ) );
                    // Failure re-enables Accept for another try and shows a generic error title
                    // with the server's error as the body; the screen stays open.
                    bAccept.setEnabled( true );
                    omrFailed(Jug.getString( R.string.alert_input_error_title ), MSG, false);

                }
                break;

        }
    }// end postExecHttp

    /**
     * Shows a non-cancelable alert with the given title; OK closes the activity only when
     * finishOnDone is true.
     */
    private void omrFailed(final String title, final String text, final boolean finishOnDone) {
        final Activity activity = this;

        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // start alert dialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    // set title
                    alertDialogBuilder.setTitle(title);
                    // set dialog message
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (finishOnDone) {
                                        // The slide-back animation is applied right after finish,
                                        // the same pair the Back button uses.
                                        finish();
                                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                    }
                                }
                            });
                    // An empty text leaves out the message body; text must not be null, because
                    // isEmpty would throw.
                    if (!text.isEmpty()) {
                        alertDialogBuilder.setMessage(text);
                    }
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
            });

        }
    }

    @Override
    public void postExecSim( int returnID, Map< String, String > HashData ) {
    }

    /**
     * SIM slot and USB change events are ignored on this screen.
     */
    @Override
    public void onSimSlotChange( final int SimStatus ) {
    }

    @Override
    public void onUsbChange( int Status ) {

    }

    /**
     * Synchronized on the activity, so concurrent calls cannot interleave building and sending
     * requests.
     */
    private synchronized void applyPackage() {

        // Defaults to the "400" package ("104" and its code); phoneSelection 1 replaces both with
        // "103" and the "100" code, mirroring the choice of texts in onCreate.
        String package_type = "104";
        String package_code = Jug.getString( R.string.activity_swap_select_package_400_code );

        if ( ProfileSIM.Swap.phoneSelection == 1 ) {

            package_type = "103";
            package_code = Jug.getString( R.string.activity_swap_select_package_100_code );

        }

        Jug.Log( TAG, "check211Balance:" + ProfileUser.Device.LANGUAGE );
        List<NameValuePair> logInfo = new ArrayList< NameValuePair >();
        // Explicit indexes on the empty list just append in order, putting id first and cmd
        // second.
        logInfo.add( 0, new BasicNameValuePair( "id", "1" ) );
        logInfo.add( 1, new BasicNameValuePair( "cmd", "ussd" ) );
        logInfo.add( new BasicNameValuePair( "package_type", package_type ) );
        logInfo.add( new BasicNameValuePair( "package_code", package_code ) );
        logInfo.add( new BasicNameValuePair( "seller_id", ProfileUser.seller_id ) );
        logInfo.add( new BasicNameValuePair( "msisdn", ProfileSIM.Swap.msisdn ) );
        logInfo.add( new BasicNameValuePair( "command", "5" ) );
        logInfo.add( new BasicNameValuePair( "lang", ProfileUser.Device.LANGUAGE ) );
        SmartVASHttps.requestPost( SwapSelectPackageActivity.this, logInfo );

    }

    @Override
    public void onClick( View v ) {

        switch ( v.getId() ) {
            case R.id.bBack:
                // Skipping logs a "Swap Consent" event as "Skip", then closes the screen with the
                // reverse slide animation, without sending any request.
                Answers.getInstance().logCustom( new CustomEvent( "Swap Consent" )
                        .putCustomAttribute( "Success", "Skip" ) );
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                break;
            case R.id.bAccept:
                // Accept is disabled before the request so repeated taps cannot send duplicates;
                // the progress dialog is stored in the field for postExecHttp to dismiss.
                bAccept.setEnabled(false);
                dialog = ProgressDialog.show(this, "", Jug.getString(R.string.activity_swap_loading), true);
                applyPackage();
                break;
            default:
                break;
        }

    }

}
