/*
 * Runs the sign-in screen. It either checks a saved token or posts the typed credentials, then
 * chains several server calls before the main menu opens. Each request carries an id: 1 is auth, 2
 * is SmartVAS authorization, 3 is the token check and 4 is the user read. Each id matches a case
 * in postExecHttp, which passes on to checkToken, checkAutonrize and readCCBUser, so the calls run
 * as 1 or 3, then 2, then 4. Most failures reopen the sign-in panel through expandSignInBox and
 * show a snackbar. After step 4 the screen either finishes, when extending a token, or goes
 * through UsbPlugActivity to MenuActivity.
 */
package com.obvoto.magicporting.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.CustomView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends Activities implements View.OnClickListener {

    private final String TAG = "LoginActivity";

    private EditText etUsername;
    private EditText etPassword;
    private Button bLogin;
    /**
     * Progress dialog opened on a login click and shared by the later reply handlers, which
     * dismiss it when the chain stops.
     */
    private ProgressDialog dialog;
    /**
     * Token read from shared preferences in onCreate; case 3 puts it back into the reply so
     * checkToken saves it again.
     */
    private String token;
    private Activity mActivity;
    /**
     * True when the launching intent carries extendToken "1"; success then just finishes back to
     * the caller instead of opening the USB and menu screens.
     */
    private boolean extendToken = false;
    /**
     * Set just before UsbPlugActivity starts, so onActivityResult can measure how long that screen
     * stayed open.
     */
    private long startTime;

    /**
     * Request code for the Google Play services error dialog; its result comes back to the
     * matching case in onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Fabric.with(this, new Crashlytics());

        Jug.Log(TAG, "getFlags:" + getIntent().getFlags() + " isAppInForeground:" + Jug.isAppInForeground());

        // An intent that only brought an existing task to the front needs no new login screen, so
        // it finishes before any setup runs.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Jug.Log(TAG, "FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            finish();
        }
        else if (Jug.isAppInForeground() && getIntent().getFlags() != 270532608) {
            Jug.Log(TAG, "App is in Foreground");
            Jug.reloadCameraActivity = true;
            finish();
        }
        else {

            Intent intent = getIntent();
            // Both getStringExtra calls check for null first, so a missing extra leaves
            // extendToken false.
            extendToken = intent.getStringExtra("extendToken") != null && intent.getStringExtra("extendToken").contentEquals("1");


            Jug.getInstance(this);
            // Device info is loaded here because tvVersion below reads APP_VERSION, CODE_VERSION
            // and LANGUAGE from it.
            ProfileUser.Device.initDeviceInfo(this);

            Jug.initApp();
            Jug.httpLogging(1, "App Start", Jug.mapApplication(), true);

            Jug.Log(TAG, "start activity");

            CoordinatorLayout idRoot = (CoordinatorLayout) findViewById(R.id.idRoot);
            Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
            Typeface fontDtacBold = Typeface.createFromAsset(getAssets(), "fonts/dtacBold.ttf");

            TextView tvLoginAppName = (TextView) findViewById(R.id.tvLoginAppName);
            tvLoginAppName.setTypeface(fontDtacTogether);

            TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
            tvVersion.setText("v." + ProfileUser.Device.APP_VERSION + "." + ProfileUser.Device.CODE_VERSION + " (" + ProfileUser.Device.LANGUAGE + ")");

            TextInputLayout tilUsername = (TextInputLayout) findViewById(R.id.tilUsername);
            tilUsername.getEditText().setTypeface(fontDtacBold);
            try {     // work around to change font in hint and animation view
                java.lang.reflect.Field cthf = tilUsername.getClass().getDeclaredField("mCollapsingTextHelper");
                cthf.setAccessible(true);
                Object cth = cthf.get(tilUsername);
                java.lang.reflect.Field tpf = cth.getClass().getDeclaredField("mTextPaint");
                tpf.setAccessible(true);
                ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
            } catch (Exception ignored) {
            }


            TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
            tilPassword.getEditText().setTypeface(fontDtacBold);
            try {     // work around to change font in hint and animation view
                java.lang.reflect.Field cthf = tilPassword.getClass().getDeclaredField("mCollapsingTextHelper");
                cthf.setAccessible(true);
                Object cth = cthf.get(tilPassword);
                java.lang.reflect.Field tpf = cth.getClass().getDeclaredField("mTextPaint");
                tpf.setAccessible(true);
                ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
            } catch (Exception ignored) {
            }


            TextView tvSignInLoading = (TextView) findViewById(R.id.tvSignInLoading);
            tvSignInLoading.setTypeface(fontDtacTogether);

            ProgressBar pbSignInLoading = (ProgressBar) findViewById(R.id.pbSignInLoading);
            // Tints the spinner white by drawing its indeterminate drawable with the text_white
            // colour in SRC_IN mode.
            pbSignInLoading.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.text_white), PorterDuff.Mode.SRC_IN);

            TextView tvLoginSeperator = (TextView) findViewById(R.id.tvLoginSeperator);
            tvLoginSeperator.setTypeface(fontDtacTogether);

            etUsername = (EditText) findViewById(R.id.etUsername);
            etPassword = (EditText) findViewById(R.id.etPassword);
            bLogin = (Button) findViewById(R.id.bLogin);
            bLogin.setTypeface(fontDtacTogether);
            bLogin.setOnClickListener(this);

            // A non-empty cause means another screen sent the user back with a message. The panels
            // are shown at once, with no animation, and because llSignInSlide is then VISIBLE,
            // later expandSignInBox calls do nothing.
            if (intent.getStringExtra("cause") != null && !intent.getStringExtra("cause").isEmpty()) {
                Jug.SnackBar(etPassword, intent.getStringExtra("cause"));

                LinearLayout llSignInSlide = (LinearLayout) findViewById(R.id.llSignInSlide);
                LinearLayout llSignInFade = (LinearLayout) findViewById(R.id.llSignInFade);
                LinearLayout llSignInLoading = (LinearLayout) findViewById(R.id.llSignInLoading);

                llSignInSlide.setVisibility(View.VISIBLE);
                llSignInFade.setVisibility(View.VISIBLE);
                llSignInLoading.setVisibility(View.GONE);
            }

            Jug.hideKeyboard(this, idRoot);


            token = Jug.getShareString("token");
            String user = Jug.getShareString("user");

            Jug.Log(TAG, "sharedPref token present:" + (token != null && !token.isEmpty()) + " user:" + user);


            // When Play services are missing, neither branch runs; the screen stays as laid out
            // until the error dialog's result reaches onActivityResult.
            if (checkPlayServices()) {

                // A missing token or user opens the sign-in panel after a 300 ms delay. Otherwise
                // the stored pair is reused and checked with the server, without any typing.
                if (token.contentEquals("") || user.contentEquals("")) {
                    expandSignInBox(300);

                } else {
                    ProfileUser.setToken(token);
                    etUsername.setText(user);
                    ProfileUser.username = user;

                    // validate the stored session token
                    Map<String, String> params = new HashMap<>();
                    // Id 3 matches the case 3 branch of postExecHttp, which checks whether this
                    // stored session is still valid.
                    params.put("id", "3");
                    params.put("cmd", "ad/valid");
                    params.put("request", "");
                    params.put("ConnectionTimeOut", "10000");
                    params.put("SocketTimeOut", "10000");

                    OMRHttps.requestGet(this, params);
                }

            }
        }
    }

    /**
     * Returns true only when isGooglePlayServicesAvailable reports SUCCESS. A resolvable error
     * also shows Google's dialog, and cancelling it closes the activity. An unresolvable error
     * returns false with no dialog.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
            }
            return false;
        }

        return true;
    }


    /**
     * Reveals the sign-in form in two stages: llSignInSlide grows from 1 px to its measured height
     * over 500 ms, then llSignInFade plays slide_fade_singin_box. startOffset delays the start,
     * 300 ms on first launch and 0 after errors.
     */
    private void expandSignInBox(int startOffset) {

        final Animation slideFadeAnim = AnimationUtils.loadAnimation(this, R.anim.slide_fade_singin_box);
        final LinearLayout llSignInSlide = (LinearLayout) findViewById(R.id.llSignInSlide);
        final LinearLayout llSignInFade = (LinearLayout) findViewById(R.id.llSignInFade);

        Animation fadeOut = CustomView.createFadeOutAnim(100, 0);

        // Acts only in the collapsed state (fade panel INVISIBLE, slide panel GONE), so repeat
        // calls after an error leave an open form alone.
        if (llSignInFade.getVisibility() == View.INVISIBLE && llSignInSlide.getVisibility() == View.GONE) {

            final LinearLayout llSignInLoading = (LinearLayout) findViewById(R.id.llSignInLoading);
            // The loading panel is faded out and only set GONE when that animation ends, so it
            // stays in place until the fade has finished.
            if (llSignInLoading.getVisibility() == View.VISIBLE) {
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation arg0) {
                    }

                    public void onAnimationRepeat(Animation arg0) {
                    }

                    public void onAnimationEnd(Animation arg0) {
                        llSignInLoading.setVisibility(View.GONE);
                    }
                });
                llSignInLoading.startAnimation(fadeOut);
            }

            llSignInSlide.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            final int targetHeight = llSignInSlide.getMeasuredHeight();
            llSignInSlide.getLayoutParams().height = 1;
            llSignInSlide.setVisibility(View.VISIBLE);

            Animation slide = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Height grows in step with the animation; with a target of 400 px,
                    // interpolatedTime 0.25 gives 100 px. At exactly 1 it switches to
                    // WRAP_CONTENT, so later content changes can still resize the panel.
                    llSignInSlide.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT
                            : (int) (targetHeight * interpolatedTime);
                    // Without requestLayout, the new height in the layout params would not be
                    // applied on each frame.
                    llSignInSlide.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            slide.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation arg0) {
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    // The fade panel starts only after the slide finishes, so its content appears
                    // once the box has reached full size.
                    llSignInFade.startAnimation(slideFadeAnim);
                    llSignInFade.setVisibility(View.VISIBLE);
                }
            });
            slide.setDuration(500);
            slide.setStartOffset(startOffset);
            llSignInSlide.startAnimation(slide);
        }

    }

    public void onBackPressed() {
        // Leaving the login screen with back clears all app data kept by Jug before closing.
        Jug.clearAllDataApp();
        finish();
    }

    public void onClick(View v) {

        Jug.Log(TAG, "login click");

        switch (v.getId()) {

            case R.id.bLogin:

                // The button stays disabled until a reply reaches case 1 or case 2 of
                // postExecHttp, each of which enables it again.
                bLogin.setEnabled(false);
                String user = etUsername.getText().toString().trim();
                String pass = etPassword.getText().toString().trim();

                Map<String, String> params = new HashMap<String, String>();
                params.put("id", "1");
                params.put("cmd", "ad/auth");
                // OMRApi.encodeAuthen builds the request body from the trimmed username and
                // password.
                params.put("request", OMRApi.encodeAuthen(user, pass));
                params.put("ConnectionTimeOut", "10000");
                params.put("SocketTimeOut", "10000");
                dialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.progress_dialog_login), true);

                OMRHttps.requestPost(this, params);


                // Marks this session as coming from a fresh credential login, unlike the
                // stored-token path in onCreate, which never sets it.
                ProfileUser.newAuthen = true;

                break;


            case R.id.tvLoginSeperator:

                etUsername.setText("demo_user");
                etPassword.setText("PASSWORD_PLACEHOLDER");

                break;

        }

    }


    @Override
    public void postExecSim(int returnID, Map<String, String> result) {

    }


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

    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {

        // Dispatches replies by the id each request was tagged with. Cases 1 and 3 go to
        // checkToken, case 2 to checkAutonrize, and case 4 finishes the chain.
        switch (returnID) {

            case 1:

                bLogin.setEnabled(true);
                checkToken(result);

                break;

            case 2:
                bLogin.setEnabled(true);
                // Authorization data is used only when new_authorized is present and non-empty;
                // otherwise the reply is treated as an error.
                if (result.containsKey("new_authorized") && !result.get("new_authorized").isEmpty()) {

                    checkAutonrize(result.get("new_authorized"), result.get("can_ported"), result.get("can_changesim"), result.get("can_maps"), result.get("can_mnp"), result.get("can_swap2g"), result.get("can_pre2post"), result.get("can_mnp_device"), result.get("can_swap2g_discount"), result.get("can_swap2g_newsim"));

                } else {

                    // An Error key with an empty value but no new_authorized means the reply
                    // lacked the expected fields, so a generic invalid-parameter message is shown
                    // instead of the empty text.
                    if (result.containsKey("Error") && result.get("Error").isEmpty()) {
                        Jug.dialogDismiss(this, dialog);
                        expandSignInBox(0);
                        Jug.SnackBar(etPassword, Jug.getString(R.string.smartvas_api_invalid_parameter));
                    } else {

                        Jug.dialogDismiss(this, dialog);
                        expandSignInBox(0);
                        Jug.SnackBar(etPassword, result.get("Error"));
                    }
                }

                break;

            case 3:

                // An empty Error means the stored token is still valid; any other value clears the
                // saved preferences and shows the session-expired message.
                if (result.get("Error").isEmpty()) {

                    // Copies the stored token into the reply under ccbToken, so checkToken finds
                    // it where a fresh auth reply would hold it.
                    result.put("ccbToken", token);
                    checkToken(result);

                } else {

                    expandSignInBox(0);
                    Jug.dialogDismiss(this, dialog);
                    Jug.clearSharePref();
                    Jug.SnackBar(etPassword, this.getResources().getString(R.string.login_activity_session_expired));
                }

                break;


            case 4:

                // The dialog is dismissed at the top of case 4, so none of the branches below
                // leave it showing.
                Jug.dialogDismiss(this, dialog);

                // When Jug.updateAlert is set, the reply is dropped and the screen neither
                // advances nor shows an error.
                if (!Jug.updateAlert) {

                    int count;

                    if (result.containsKey("count")) {
                        // A missing count counts as 0. A present count must parse as an integer,
                        // or parseInt throws.
                        count = Integer.parseInt(result.get("count"));
                    } else {
                        count = 0;
                    }

                    Jug.Log(TAG, "next intent count:" + count + " code:" + result.get("Code") + " error:" + result.get("Error"));

                    // Success is an empty Error, or a Code of "200008" even when Error holds text.
                    if ((result.containsKey("Error") && result.get("Error").isEmpty()) || (result.containsKey("Code") && result.get("Code").contentEquals("200008"))) {

                        // A negative count shows the omr_api_null message but, unlike the other
                        // failures, does not reopen the sign-in panel.
                        if (count < 0) {
                            Jug.dialogDismiss(this, dialog);
                            Jug.SnackBar(etPassword, this.getResources().getString(R.string.omr_api_null));
                        } else {

                            if (count > 0) {
                                // With users returned, the list is stored and the location comes
                                // from the first entry, user_0; with none, both are cleared, so no
                                // stale location from an earlier login stays.
                                ProfileUser.setCCBUserList(result, count);

                                Jug.Log(TAG, "locationCode:" + result.get("user_0_locationCode"));
                                ProfileUser.userLocation = result.get("user_0_locationCode");
                            } else {
                                ProfileUser.clearCCBUserList();
                                ProfileUser.userLocation = "";
                            }

                            // Tags crash reports with the signed-in username.
                            Crashlytics.setUserName(ProfileUser.username);

                            if (extendToken) {
                                finish();
                                overridePendingTransition(R.anim.pull_in_up, R.anim.push_out_up);
                            } else {
                                startTime = System.currentTimeMillis();

                                Intent UsbIntent = new Intent(this, UsbPlugActivity.class);
                                UsbIntent.putExtra("button", "1");

                                // Request code 1 routes UsbPlugActivity's result to case 1 of
                                // onActivityResult, which opens the menu.
                                startActivityForResult(UsbIntent, 1);
                                overridePendingTransition(R.anim.pull_in_up, R.anim.push_out_up);


                            }

                        }

                    } else {
                        expandSignInBox(0);
                        Jug.SnackBar(etPassword, result.get("Error"));
                    }
                }

                break;


        }

    }

    @Override
    public void onSimSlotChange(int SimStatus) {

    }

    @Override
    public void onUsbChange(int Status) {

    }

    /**
     * Reads the ccbToken from a successful reply into ProfileUser and shared preferences, derives
     * RTRCode, then posts the SmartVAS auth request (id 2). A non-empty Error stops the chain
     * here.
     */
    private void checkToken(Map<String, String> result) {

        if (result.get("Error").isEmpty()) {

            Jug.Log(TAG, "ccbToken present:" + (result.get("ccbToken") != null) + " userCode:" + result.get("userCode"));

            ProfileUser.setToken(result.get("ccbToken"));
            // The username comes from the text field, which onCreate fills with the stored user on
            // the token path, so both paths save the same name.
            ProfileUser.username = etUsername.getText().toString().trim();

            Jug.setShareString("token", result.get("ccbToken"));
            Jug.setShareString("user", ProfileUser.username);

            if (Jug.isNumeric(ProfileUser.username)) {

                // A numeric username of 10 characters keeps its first 8 as RTRCode, so
                // "0812345678" gives "08123456"; other numeric lengths use the whole name, and a
                // non-numeric name gives "".
                if (ProfileUser.username.length() == 10) {
                    ProfileUser.RTRCode = ProfileUser.username.substring(0, 8);
                } else {
                    ProfileUser.RTRCode = ProfileUser.username;
                }

            } else {
                ProfileUser.RTRCode = "";
            }

            Jug.Log(TAG, "check authorize");

            List<NameValuePair> logInfo = new ArrayList<NameValuePair>();
            // Id 2 matches case 2 of postExecHttp, which reads new_authorized and the can_ flags
            // from the reply.
            logInfo.add(0, new BasicNameValuePair("id", "2"));
            logInfo.add(new BasicNameValuePair("cmd", "auth"));
            SmartVASHttps.requestPost(this, logInfo);
        } else {

            expandSignInBox(0);
            Jug.dialogDismiss(this, dialog);
            Jug.SnackBar(etPassword, result.get("Error"));
        }

    }

    /**
     * Posts the readUser request (id 4) for ProfileUser.username, with longer timeouts than the
     * other calls, 15000 against 10000.
     */
    private void readCCBUser() {

        Jug.Log(TAG, "readCCBUser:" + ProfileUser.username);

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "4");
        params.put("cmd", "readUser");
        params.put("request", OMRApi.encodeReadUser(ProfileUser.username));
        params.put("ConnectionTimeOut", "15000");
        params.put("SocketTimeOut", "15000");
        OMRHttps.requestPost(this, params);

    }

    /**
     * new_authorized "1" means not authorized and "2" means disabled. Any value of 5 or more
     * characters is a flag string: character 0 grants the porting menu and character 3 the
     * phonebook, so "10010" grants both. Shorter values show the unknown-authorization message.
     */
    private void checkAutonrize(String result, String canPorted, String canChangeSIM, String canMaps, String canMNP, String canSwap2g, String canPre2Post, String canMnpDevice, String canSwap2GDiscount, String canSwap2GNewSim) {

        Jug.Log(TAG, "new_authorized:" + result + " canPorted:" + canPorted + " canChangeSIM:" + canChangeSIM + " canMNP:" + canMNP + " canSwap2g:" + canSwap2g + " canPre2Post:" + canPre2Post + " canSwap2GDiscount:" + canSwap2GDiscount + "canSwap2GNewSim:" + canSwap2GNewSim);

        if (result.contentEquals("1")) {

            Jug.dialogDismiss(this, dialog);
            expandSignInBox(0);
            Jug.SnackBar(etPassword, this.getResources().getString(R.string.login_activity_no_authorized));

        } else if (result.contentEquals("2")) {

            Jug.dialogDismiss(this, dialog);
            expandSignInBox(0);
            Jug.SnackBar(etPassword, this.getResources().getString(R.string.login_activity_user_disabled));

        } else if (result.length() >= 5) {

            ProfileUser.access_menu_porting = result.substring(0, 1).contentEquals("1");
            ProfileUser.access_menu_phonebook = result.substring(3, 4).contentEquals("1");

            // Each can_ flag is on only when its value is exactly "1"; any other text turns it
            // off.
            ProfileUser.canPorted = canPorted.contentEquals("1");
            ProfileUser.setCanChangeSIM(canChangeSIM.contentEquals("1"));
            ProfileUser.canMaps = canMaps.contentEquals("1");
            ProfileUser.access_menu_mnp = canMNP.contentEquals("1");
            ProfileUser.access_menu_swap2g = canSwap2g.contentEquals("1");
            ProfileUser.access_menu_swap2g_newsim = canSwap2GNewSim.contentEquals("1");
            ProfileUser.canMnpDevice = canMnpDevice.contentEquals("1");
            ProfileUser.canSwap2GDiscount = canSwap2GDiscount.contentEquals("1");
            ProfileUser.canSwap2GNewSim = canSwap2GNewSim.contentEquals("1");
            ProfileUser.canPre2Post = canPre2Post.contentEquals("1");

            // The chain only continues to the user read when the flag string was accepted; every
            // other branch stops with a snackbar.
            readCCBUser();

        } else {
            Jug.dialogDismiss(this, dialog);
            expandSignInBox(0);
            Jug.SnackBar(etPassword, this.getResources().getString(R.string.login_activity_authorized_unknown));
        }


    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        Jug.Log(TAG, "onActivityResult 0 requestCode:" + requestCode);

        // A missing intent or extra becomes an empty string, so the contentEquals checks below
        // never see null.
        String result = null;

        if (data != null) {
            result = data.getStringExtra("result");
        }

        if (result == null) {
            result = "";
        }

        switch (requestCode) {

            case 1:

                // USB support is on only when UsbPlugActivity returned "UsbOk".
                ProfileUser.usb_support = result.contentEquals("UsbOk");


                long diff = System.currentTimeMillis() - startTime;

                Intent MenuIntent = new Intent(this, MenuActivity.class);
                startActivity(MenuIntent);
                // If the USB screen stayed open longer than 1000 ms, the menu slides in from the
                // side. A quicker return, say after 400 ms, keeps the same vertical transition
                // used to open the USB screen.
                if (diff > 1000) {
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else {
                    overridePendingTransition(R.anim.pull_in_up, R.anim.push_out_up);
                }
                // The login screen finishes after starting the menu, so back from the menu does
                // not return here.
                finish();


                break;

            // If the services are still unavailable, checkPlayServices shows its dialog again. If
            // they now work, a dialog is shown whose only button closes the activity.
            case PLAY_SERVICES_RESOLUTION_REQUEST:

                if (checkPlayServices()) {

                    // Held in a local because, inside the Runnable, this refers to the Runnable
                    // rather than the activity.
                    final Activity activity = this;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                            // set title
                            alertDialogBuilder.setTitle(R.string.application_updated_google_play_title);
                            // With cancelling turned off, back or an outside tap cannot dismiss
                            // the dialog, so the button is the only way out.
                            alertDialogBuilder.setCancelable(false);
                            // set dialog message
                            alertDialogBuilder
                                    .setMessage(R.string.application_updated_google_play_message)
                                    .setPositiveButton(R.string.application_updated_google_play_button, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    });

                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();

                            alertDialog.show();

                        }
                    });


                }


                break;

        }
    }
}
