/*
 * Collects a four-digit top-up PIN for the number in ProfileSIM.Swap.msisdn and submits it to the
 * server. onCreate styles the views, leaves Continue disabled and attaches a text watcher;
 * verifyPinChange enables Continue only while the field holds a numeric four-character value.
 * Clicking Continue disables it, shows a progress dialog and calls redeemTopup, which posts a
 * "swapTopUp" request with id "1" through SmartVASHttps. postExecHttp handles returnID 1: an empty
 * "Error" entry moves on to NewDeviceChangePhoneActivity and finishes this screen, otherwise
 * Continue is re-enabled and omrFailed shows the error. Each lifecycle override calls Jug with
 * this activity and TAG before the superclass.
 */
package com.obvoto.magicporting.activity.swap.newsim;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class NewDeviceTopupActivity extends Activities implements View.OnClickListener {

    /**
     * Each lifecycle override hands this activity and its TAG to Jug first, then lets the
     * superclass run.
     */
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
    protected void onStop() {
        Jug.onStop(this, TAG);
        super.onStop();
    }

    /**
     * Initialized when the activity object is constructed, so getInstance receives the activity
     * before onCreate has run.
     */
    Jug jug = Jug.getInstance(this);
    private final String TAG = "NewDeviceTopupActivity";
    private TextView tvModel, tvUsbPlusStatus;
    private EditText etTopupPin;
    private Button bContinue, bSwitchDevice;
    private Activity mAct;
    private ProgressDialog dialog;
    /**
     * Overwritten in onCreate by the "Menu" intent extra, so it becomes null when the launching
     * intent carries no such extra; the empty default holds only before onCreate.
     */
    private String menu = "";
    private ImageView ivTopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_swap_topup );

        mAct = this;
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");

        TextView tvAppName = (TextView) findViewById( R.id.tvAppName );
        menu = getIntent().getStringExtra( "Menu" );

        LinearLayout idRoot = (LinearLayout) findViewById( R.id.idRoot );
        Jug.hideKeyboard( this, idRoot );

        tvAppName.setText( R.string.menu_title_9 );
        tvAppName.setTypeface( fontDtacTogether );

        tvUsbPlusStatus = (TextView) findViewById( R.id.tvUsbPlusStatus );
        tvUsbPlusStatus.setTypeface( fontDtacTogether );

        etTopupPin = (EditText) findViewById( R.id.etTopupPin );
        bContinue = (Button) findViewById( R.id.bContinue );
        bContinue.setTypeface( fontDtacTogether );
        // Continue starts in the same disabled look that verifyPinChange's else branch applies, so
        // it stays consistent until a valid PIN is typed.
        bContinue.setBackgroundResource( R.drawable.button_disabled );
        bContinue.setEnabled( false );
        bContinue.setOnClickListener( this );

        tvModel = (TextView) findViewById( R.id.tvModel );
        tvModel.setTypeface( fontDtacTogether );

        bSwitchDevice = (Button) findViewById( R.id.bSwitchDevice );
        bSwitchDevice.setTypeface( fontDtacTogether );
        bSwitchDevice.setOnClickListener( this );
        // onClick has no case for this button's id, so a click on it would fall into the default
        // branch and do nothing.
        bSwitchDevice.setVisibility( View.GONE );

        ivTopup = (ImageView) findViewById( R.id.ivTopup );

        // Builds two lines: the first title followed by the swap number, then the second title
        // with the fixed amount 600 and its unit.
        tvUsbPlusStatus.setText( Jug.getString( R.string.activity_swap_topup_title )+" "+ProfileSIM.Swap.msisdn+"\n"+
                Jug.getString( R.string.activity_swap_topup_title2 )+" 600 "+Jug.getString( R.string.activity_swap_topup_unit ) );
        ivTopup.setImageResource( R.drawable.dtac_phone_400 );
        tvModel.setText( R.string.activity_swap_select_phone_400_title );

        TextInputLayout tilTopupPin = (TextInputLayout) findViewById( R.id.tilTopupPin  );
        tilTopupPin.getEditText().setTypeface( fontDtacTogether );
        // apply the font to the floating hint, which is not exposed publicly
        try {
            // getDeclaredField looks only at fields declared on the runtime class itself, so a
            // subclass or a renamed field throws and the catch below leaves the hint in its
            // default font.
            Field cthf = tilTopupPin.getClass().getDeclaredField( "mCollapsingTextHelper" );
            cthf.setAccessible( true );
            Object cth = cthf.get( tilTopupPin );

            // Second reflective step: the helper's text paint is what draws the floating hint, so
            // setting its typeface changes the hint font.
            Field tpf = cth.getClass().getDeclaredField( "mTextPaint" );
            tpf.setAccessible( true );
            ( (TextPaint) tpf.get( cth ) ).setTypeface( fontDtacTogether );
        } catch ( Exception e ) {
        }

        // Only onTextChanged acts, so the PIN is re-checked after every edit, including deletions.
        etTopupPin.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                verifyPinChange();
            }

            @Override
            public void afterTextChanged( Editable s ) {
            }

        } );

    }

    /**
     * Toggles both the enabled state and the background together, so the button's look always
     * matches whether it can be pressed.
     */
    private void verifyPinChange() {

        // The check uses the trimmed text, while redeemTopup sends the raw field text.
        String value = etTopupPin.getText().toString().trim();

        // For example "1234" passes and turns the button pink; "123" fails the length check and a
        // five-character value fails too, both leaving it disabled.
        if ( Jug.isNumeric( value ) && value.length() == 4 ) {
            // The watcher already runs on the UI thread, where runOnUiThread executes the action
            // immediately.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    bContinue.setBackgroundResource( R.drawable.button_pink );
                    bContinue.setEnabled( true );
                }
            } );
        } else {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    bContinue.setBackgroundResource( R.drawable.button_disabled );
                    bContinue.setEnabled( false );
                }
            } );
        }
    }

    /**
     * SIM slot and USB change events are ignored on this screen.
     */
    @Override
    public void onSimSlotChange( final int SimStatus ) {
    }

    @Override
    public void onUsbChange( final int Status ) {

    }


    /**
     * Does not call super, so Back never closes the activity directly; Jug.onBackAlert decides
     * what happens.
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
            // Matches the id "1" that redeemTopup puts first in its request.
            case 1: // Topup Service

                // The progress dialog is dismissed before either branch, so it never stays up
                // after a reply.
                Jug.dialogDismiss( mAct, dialog );
                // Requires an "Error" entry in the map; an absent key would make get return null
                // and isEmpty throw.
                if ( HashData.get( "Error" ).isEmpty() ) {
                    Answers.getInstance().logCustom( new CustomEvent( "Swap Topup" )
                            .putCustomAttribute( "Success", "Success" ) );

                    // On success the flow advances to the next swap screen and this activity
                    // finishes, so Back cannot return to the PIN entry.
                    Intent nextIntent = new Intent(this, NewDeviceChangePhoneActivity.class);
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    finish();

                } else {
                    MSG = HashData.get( "Error" );
                    Answers.getInstance().logCustom( new CustomEvent( "Swap Topup" )
                            .putCustomAttribute( "Success", "Failed" )
                            .putCustomAttribute( "Failed", HashData.get( "Error" ) ) );
                    // Re-enabled so the user can retry; the background stays pink because a valid
                    // PIN was needed to press it.
                    bContinue.setEnabled( true );
                    omrFailed(MSG, false);

                }
                break;
        }
    }// end postExecHttp

    /**
     * Shows a non-cancelable alert with a fixed error title and the given text; its OK button
     * closes the activity only when finishOnDone is true.
     */
    private void omrFailed(final String text, final boolean finishOnDone) {
        final Activity activity = this;

        // Skips the dialog when the activity is already finishing, so none is attached to a window
        // that is going away.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // start alert dialog
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
                    // set title
                    alertDialogBuilder.setTitle(R.string.alert_input_error_title);
                    // set dialog message
                    alertDialogBuilder
                            .setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_input_error_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (finishOnDone) {
                                        finish();
                                    }
                                }
                            });
                    // create alert dialog
                    android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
            });

        }
    }

    @Override
    public void postExecSim( int returnID, Map< String, String > HashData ) {
    }


    @Override
    public void onClick( View v ) {

        switch ( v.getId() ) {
            case R.id.bContinue:
                // Disabled before the request so a second tap cannot send a duplicate top-up while
                // the first is pending.
                bContinue.setEnabled( false );
                // Kept in the field so postExecHttp can dismiss it when the reply arrives.
                dialog = ProgressDialog.show( this, "", Jug.getString( R.string.activity_swap_loading ), true );
                redeemTopup();
                break;
            default:
                break;
        }

    }

    /**
     * Synchronized on the activity, so two calls cannot build and send their requests at the same
     * time.
     */
    private synchronized void redeemTopup() {

        Jug.Log( TAG, "redeemTopup:" + ProfileUser.Device.LANGUAGE );
        List<NameValuePair> logInfo = new ArrayList< NameValuePair >();
        // Explicit indexes 0 and 1 on an empty list just append in order, placing id and cmd
        // first.
        logInfo.add( 0, new BasicNameValuePair( "id", "1" ) );
        logInfo.add( 1, new BasicNameValuePair( "cmd", "swapTopUp" ) );
        logInfo.add( new BasicNameValuePair( "seller_id", ProfileUser.seller_id ) );
        logInfo.add( new BasicNameValuePair( "select", "2" ) );
        logInfo.add( new BasicNameValuePair( "pin", etTopupPin.getText().toString() ) );
        logInfo.add( new BasicNameValuePair( "msisdn", ProfileSIM.Swap.msisdn ) );
        logInfo.add( new BasicNameValuePair( "lang", ProfileUser.Device.LANGUAGE ) );
        SmartVASHttps.requestPost( NewDeviceTopupActivity.this, logInfo );

    }

}
