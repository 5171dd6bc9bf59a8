/*
 * Collects a customer's identity number and name, either typed by hand or read from an ID card in
 * a USB smart-card reader, and then runs a chain of server requests before moving to the next
 * screen. Asynchronous replies come back through postExecHttp with the request id that started
 * them: 1 checks the ID, 2 loads the card photo, 3 looks up the consent timestamp, 4 saves or
 * modifies consent, and 5 fetches migrate data. A successful reply to one step sends the next
 * request, so the order is 1, 3, 4, 5, then goCatureConsent. Card reading runs separately:
 * onSimSlotChange starts a reader thread, postExecSim parses the card, and getPhotoIdCard issues
 * request 2. Shared state lives in static ProfileCustomer and ProfileSIM fields, and the flags
 * idcardPlug and disableBack change how validation and the back key behave.
 */
package com.obvoto.magicporting.activity.shared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.api.OMRApi;
import com.obvoto.magicporting.api.OMRHttps;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SIMReader;
import com.obvoto.magicporting.usb.SimReadIdCardThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.AnimateUI;
import com.obvoto.magicporting.util.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomerInfoActivity extends Activities implements View.OnClickListener {
    /**
     * Helper bound to this activity; the code mostly calls Jug's static helpers instead.
     */
    private Jug jug = Jug.getInstance(CustomerInfoActivity.this);
    private final String TAG = "CustomerInfoActivity";
    private TextView tvIdCardInfo, tvIDCardInformation;
    private Button bPortingContinue;
    private EditText etFirstName, etLastName, etIdNumber;
    private TextInputLayout tilFirstName, tilLastName;
    private ImageView ivIdCard;
    private ProgressBar pbReadIdCard;
    /**
     * idcardPlug is true only between a successful card parse in postExecSim and a removal or USB
     * reset, and while it is true name validation is skipped. disableBack blocks the back key
     * while a card read or request is still pending.
     */
    private boolean idcardPlug = false, disableBack = false;
    /**
     * Menu code from the launching intent; it sets the title and whether the consent requests run
     * (codes starting with 6, and 9, skip them).
     */
    private String menu;
    /**
     * Progress dialog shared by the request chain; each step that shows a new one overwrites this
     * field, so only the latest one can be dismissed.
     */
    private ProgressDialog dialog;
    /**
     * The card reader thread that is running now, kept so that a second insert can interrupt it
     * before starting a new one.
     */
    private SimReadIdCardThread SimReadIdCardTh = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);
        ProfileSIM.Swap.idCard = "122222";
        Jug.Log(TAG, "ProfileUser.username:" + ProfileUser.username);
        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        menu = getIntent().getStringExtra("Menu");
        Jug.Log(TAG, "menu:" + menu);
        String title = "";
        // The Menu extra must be present, and it must be non-empty when it reaches the substring
        // test. For example, "0" gives menu_title_0 + " (2/total)", "61" matches the
        // first-character test and gives menu_title_6 with no step counter, and "3" falls through
        // to menu_title_2.
        if (menu.contentEquals("0") == true) {
            title = getResources().getText(R.string.menu_title_0) + " (2/" + getResources().getText(R.string.porting_total_step) + ")";
        } else if (menu.contentEquals("1") == true) {
            title = getResources().getText(R.string.menu_title_1) + " (2/" + getResources().getText(R.string.porting_total_step) + ")";
        } else if (menu.substring(0, 1).contentEquals("6") == true) {
            title = "" + getResources().getText(R.string.menu_title_6);
        } else if (menu.contentEquals("9") == true) {
            title = "" + getResources().getText(R.string.menu_title_9);
        } else {
            title = getResources().getText(R.string.menu_title_2) + " (2/" + getResources().getText(R.string.porting_total_step) + ")";
        }

        tvAppName.setText(title);
        tvAppName.setTypeface(fontDtacTogether);

        LinearLayout idRoot;
        idRoot = (LinearLayout) findViewById(R.id.idRoot);
        Jug.hideKeyboard(CustomerInfoActivity.this, idRoot);

        tvIDCardInformation = (TextView) findViewById(R.id.tvIDCardInformation);
        tvIDCardInformation.setTypeface(fontDtacTogether);
        TextView tvMSISDN = (TextView) findViewById(R.id.tvMSISDN);
        tvMSISDN.setTypeface(fontDtacTogether);
        tvMSISDN.setText(ProfileSIM.CCB.getMSISDN());
        TextView tvUsbPlusStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvUsbPlusStatus.setTypeface(fontDtacTogether);
        ivIdCard = (ImageView) findViewById(R.id.ivIdCard);
        etIdNumber = (EditText) findViewById(R.id.etIdNumber);
        etIdNumber.setTypeface(fontDtacTogether);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etFirstName.setTypeface(fontDtacTogether);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etLastName.setTypeface(fontDtacTogether);
        tvIdCardInfo = (TextView) findViewById(R.id.tvIdCardInfo);
        tvIdCardInfo.setTypeface(fontDtacTogether);
        tvIdCardInfo.setText("");
        bPortingContinue = (Button) findViewById(R.id.bPortingContinue);
        bPortingContinue.setTypeface(fontDtacTogether);
        bPortingContinue.setOnClickListener(this);
        pbReadIdCard = (ProgressBar) findViewById(R.id.pbReadIdCard);
        pbReadIdCard.setVisibility(View.INVISIBLE);
        pbReadIdCard.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dtac_text_menu),
                android.graphics.PorterDuff.Mode.SRC_IN);

        //tilIdNumber
        TextInputLayout tilIdNumber = (TextInputLayout) findViewById(R.id.tilIdNumber);
        // The next three try blocks set the custom font on each floating hint by reading
        // TextInputLayout's private mCollapsingTextHelper and its mTextPaint through reflection.
        // If either field is missing, the exception is swallowed and the hint keeps its default
        // font.
        tilIdNumber.getEditText().setTypeface(fontDtacTogether);
        try {
            Field cthf = tilIdNumber.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilIdNumber);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) {
        }

        //tilFirstName
        tilFirstName = (TextInputLayout) findViewById(R.id.tilFirstName);
        tilFirstName.getEditText().setTypeface(fontDtacTogether);
        try {
            Field cthf = tilFirstName.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilFirstName);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) {
        }

        //tilLastName
        tilLastName = (TextInputLayout) findViewById(R.id.tilLastName);
        tilLastName.getEditText().setTypeface(fontDtacTogether);
        try {
            Field cthf = tilLastName.getClass().getDeclaredField("mCollapsingTextHelper");
            cthf.setAccessible(true);
            Object cth = cthf.get(tilLastName);
            Field tpf = cth.getClass().getDeclaredField("mTextPaint");
            tpf.setAccessible(true);
            ((TextPaint) tpf.get(cth)).setTypeface(fontDtacTogether);
        } catch (Exception e) {
        }

        // All three watchers re-run verifyIdCardNumberChange on every keystroke, so the continue
        // button always reflects the current ID and names, including text set from code.
        etFirstName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyIdCardNumberChange();
            }
        });

        etLastName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyIdCardNumberChange();
            }
        });

        etIdNumber.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyIdCardNumberChange();
            }
        });


        // Prefills the ID from the intent; setText fires the watcher, so the button state is
        // evaluated at once.
        String idcard = getIntent().getStringExtra("idcard");

        if (idcard != null && !idcard.isEmpty()) {
            Jug.Log(TAG, "get idcard from intent idcard:" + idcard);
            etIdNumber.setText(idcard);
        }
    }

    /**
     * Chooses the next screen. If ProfileCustomer.isInitial is set (a card photo was loaded in
     * postExecHttp case 2), it goes to JunctionActivity with a lower-case "menu" extra. Otherwise
     * it goes to CameraLoadingActivity with a "Menu" extra and nextIntent "camera" so the customer
     * can be photographed. Both paths finish this activity.
     */
    private void goCatureConsent() {
        if (ProfileCustomer.isInitial) {
            Intent myIntent = new Intent(CustomerInfoActivity.this, JunctionActivity.class);
            myIntent.putExtra("menu", menu);
            startActivity(myIntent);
            finish();
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } else {
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    final Intent CameraIntent = new Intent(activity, CameraLoadingActivity.class);
                    CameraIntent.putExtra("nextIntent", "camera");
                    CameraIntent.putExtra("Menu", menu);
                    startActivity(CameraIntent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    finish();
                }
            });
        }
    }

    /**
     * Recomputes the continue button for the current input. Each UI step is wrapped in
     * runOnUiThread, so it can be called from non-UI callbacks such as postExecSim. Without a
     * loaded card, stored names and the card image are reset first, because edited input no longer
     * matches any earlier data.
     */
    private void verifyIdCardNumberChange() {
        String value = etIdNumber.getText().toString().trim();

        runOnUiThread(new Runnable() {
            public void run() {
                if (ProfileCustomer.isInitial == false) {
                    ProfileCustomer.first_name = "";
                    ProfileCustomer.last_name = "";
                    ivIdCard.setImageResource(R.drawable.id_card_icon);
                }
            }
        });

        // A value that Jug.isNumeric accepts must be exactly 13 characters. Any other value (the
        // passport branch in verifyIdCardNumberButton) needs only 6 or more. For example,
        // "1234567890123" with names "Ab" and "Cd" enables the button, "123456789012" does not,
        // and "AB1234" does.
        if (Jug.isNumeric(value)) {
            if (value.length() == 13 && validateName()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                        bPortingContinue.setEnabled(true);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                        bPortingContinue.setEnabled(false);
                        etIdNumber.setEnabled(true);
                    }
                });
            }
        } else {
            if (value.length() >= 6 && validateName()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                        bPortingContinue.setEnabled(true);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                        bPortingContinue.setEnabled(false);
                        etIdNumber.setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Runs when continue is pressed; it starts step 1 of the chain. Spaces are removed and written
     * back before anything else, so "1 2345 67890 123" is sent as "1234567890123".
     */
    private void verifyIdCardNumberButton() {
        String value = etIdNumber.getText().toString().trim().replaceAll(" ", "");
        etIdNumber.setText(value);
        dialog = ProgressDialog.show(this, "", getResources().getString(R.string.progress_dialog_id_number), true);
        // The watcher fired by setText above may have re-enabled the button, so it is disabled
        // again here while the request is pending.
        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
        bPortingContinue.setEnabled(false);
        ProfileCustomer.idcard = value;
        // Names are stored after the setText, because the watcher it fires clears ProfileCustomer
        // names when no card is loaded; storing them earlier would lose them.
        ProfileCustomer.first_name = etFirstName.getText().toString().trim();
        ProfileCustomer.last_name = etLastName.getText().toString().trim();
        Map<String, String> params = new HashMap<>();
        // Values that Jug.isNumeric accepts are checked by the server with idType 01 and 20000 ms
        // connection and socket timeouts. Other values skip the server and go straight to the
        // success path of postExecHttp case 1 with an empty Error.
        if (Jug.isNumeric(value)) {
            params.put("id", "1");
            params.put("cmd", "identityNumber");
            params.put("request", "idType=01&idNumber=" + value);
            params.put("ConnectionTimeOut", "20000");
            params.put("SocketTimeOut", "20000");
            OMRHttps.requestGet(this, params);
        } else { //passport
            params.put("Error", "");
            postExecHttp(1, params);
        }
    }

    /**
     * Passes when a card has been read, or when both trimmed names are at least 2 characters long
     * ("A" fails, "Al" passes).
     */
    private boolean validateName() {
        String firstname = etFirstName.getText().toString().trim();
        String lastname = etLastName.getText().toString().trim();
        return (idcardPlug ||
                (firstname != null && firstname.length() > 1 && lastname != null && lastname.length() > 1));
    }

    /**
     * Shows the spinner and starts a fresh reader thread; its result arrives in postExecSim. Back
     * is blocked until that callback or a USB change clears disableBack.
     */
    private void insertSIMCard() {
        AnimateUI.setText(this, tvIdCardInfo, "");
        runOnUiThread(new Runnable() {
            public void run() {
                pbReadIdCard.setVisibility(View.VISIBLE);
            }
        });
        if (SimReadIdCardTh != null) {
            SimReadIdCardTh.interrupt();
        }
        SimReadIdCardTh = new SimReadIdCardThread(this, 1, true);
        SimReadIdCardTh.start();
        disableBack = true;
    }

    /**
     * Clearing idcardPlug makes validateName require typed names again.
     */
    private void removeSIMCard() {
        idcardPlug = false;
        runOnUiThread(new Runnable() {
            public void run() {
                pbReadIdCard.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While a card read is pending, back only shows a toast, so the screen cannot close under
        // the reader thread.
        if (disableBack) {
            Jug.jToast(this, getResources().getString(R.string.sim_card_reading));
        } else {
            Jug.onBackAlert(this);
        }
    }

    @Override
    public void onResume() {
        Jug.setCurrentContext(this);
        Jug.onResume(this, TAG);
        // Layout depends on reader readiness. With no reader, the screen goes to manual entry, and
        // onUsbChange(Constants.USB_PLUG_REMOVE) also resets the card state. With a reader, the ID and name fields are
        // locked or hidden, so the card must supply them.
        if (SmartCardInterface.mSmartCardReady == false) {
            AnimateUI.fadeIn(this, tilFirstName, 0);
            AnimateUI.fadeIn(this, tilLastName, 0);
            AnimateUI.fadeOut(this, tvIDCardInformation, View.GONE);
            etIdNumber.setEnabled(true);
            onUsbChange(Constants.USB_PLUG_REMOVE);
        } else {
            etIdNumber.setEnabled(false);
            AnimateUI.fadeOut(this, tilFirstName, View.GONE);
            AnimateUI.fadeOut(this, tilLastName, View.GONE);
            AnimateUI.fadeIn(this, tvIDCardInformation, 0);
        }
        // The button is forced off and then re-evaluated, so the screen never resumes with a stale
        // enabled state.
        bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
        bPortingContinue.setEnabled(false);
        verifyIdCardNumberChange();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        Jug.Log(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void postExecHttp(int returnID, final Map<String, String> result) {
        // Any reply ends the busy state, so back works again.
        disableBack = false;
        switch (returnID) {
            case 1:
                // The field already holds the space-stripped value written by
                // verifyIdCardNumberButton.
                final String value = etIdNumber.getText().toString().trim();
                Jug.dialogDismiss(this, dialog);
                bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                bPortingContinue.setEnabled(true);
                // An empty Error means success; every reply map must contain the Error key,
                // because a missing key would make the isEmpty call fail.
                if (result.get("Error").isEmpty()) {
                    Jug.Log(TAG, "getRegisterIDNumber:" + ProfileSIM.CCB.getRegisterIDNumber() + " editText:" + value);

                    // Menus starting with 6, and menu 9, skip the registered-ID comparison and the
                    // consent requests and go straight to the next screen.
                    if (menu.substring(0, 1).contentEquals("6") || menu.contentEquals("9")) {
                        goCatureConsent();
                    } else {
                        // If the entered ID differs from the subscriber's registered ID, the user
                        // chooses: the positive button continues with the consent lookup anyway,
                        // and the negative button stays on this screen. The isFinishing check
                        // avoids showing a dialog on an activity that is closing.
                        if (ProfileSIM.CCB.getRegisterIDNumber().contentEquals(value) == false) {
                            if (this.isFinishing() == false) {
                                final Activity activity = this;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                        alertDialogBuilder.setTitle(getResources().getString(R.string.alert_consent_mismatch_id_title));
                                        alertDialogBuilder
                                                .setMessage(getResources().getString(R.string.alert_consent_mismatch_id_message))
                                                .setCancelable(false)
                                                .setPositiveButton(getResources().getString(R.string.alert_consent_mismatch_id_button1), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        getlastChangeDatetime();
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.alert_consent_mismatch_id_button2), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // On cancel, the button is re-enabled only if an ID
                                                        // is still entered, so the user can edit and retry.
                                                        if (etIdNumber.getText().toString().trim().isEmpty()) {
                                                            bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                                                            bPortingContinue.setEnabled(false);
                                                        } else {
                                                            bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                                                            bPortingContinue.setEnabled(true);
                                                        }
                                                    }
                                                });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                });
                            }
                        } else {
                            getlastChangeDatetime();
                        }
                    }
                } else {
                    OMRError(getResources().getString(R.string.alert_consent_invalid_id_title), getResources().getString(R.string.alert_consent_invalid_id_message));
                }
                break;
            case 2:
                // Case 2 is the card photo reply. It is used only while a card is still marked as
                // plugged, so a photo that arrives after removal is dropped.
                if (result.get("Error").isEmpty() && idcardPlug) {
                    byte[] bitmapdata = Base64.decode(result.get("img"), Base64.DEFAULT);
                    ProfileCustomer.setPhotoIdCard(bitmapdata, ProfileSIM.CCB.getMSISDN());
                    // isInitial routes goCatureConsent to JunctionActivity and stops
                    // verifyIdCardNumberChange from clearing the stored names.
                    ProfileCustomer.isInitial = true;
                    Bitmap oriBitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                    // The decoded photo is shown at twice its size (for example 100x120 becomes
                    // 200x240), and the original is recycled once the scaled copy exists.
                    final Bitmap bitmap = Bitmap.createScaledBitmap(oriBitmap, oriBitmap.getWidth() * 2, oriBitmap.getHeight() * 2, true);
                    oriBitmap.recycle();
                    Jug.Log(TAG, "bitmap w:" + bitmap.getWidth() + " h:" + bitmap.getHeight());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ivIdCard.setImageBitmap(bitmap);
                            pbReadIdCard.setVisibility(View.INVISIBLE);
                            bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                            bPortingContinue.setEnabled(true);
                        }
                    });
                } else {
                    // On failure, card data is cleared; the suffix on the toast tells this path
                    // apart from the failure toast in postExecSim.
                    ProfileCustomer.clear();
                    Jug.jToast(getResources().getString(R.string.layout_activity_consent_readcard_failed) + " (rocket2)");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pbReadIdCard.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                break;
            case 3:
                // Case 3: an empty c_lastChangeDatetime leads to saveConsent, and a non-empty one
                // to modifyConsent with that timestamp. Both send request 4.
                if (result.get("Error").isEmpty()) {
                    if (result.get("c_lastChangeDatetime").isEmpty()) {
                        saveConsent();
                    } else {
                        modifyConsent(result.get("c_lastChangeDatetime"));
                    }
                } else {
                    // Failures in steps 3, 4 and 5 are logged as a Consent custom event through
                    // Answers, tagged with the step that failed, before the error dialog is shown.
                    Answers.getInstance().logCustom(new CustomEvent("Consent")
                            .putCustomAttribute("Success", "Failed")
                            .putCustomAttribute("Failed", "getConsent"));
                    OMRError(getResources().getString(R.string.alert_input_error_title), result.get("Error"));
                }
                break;
            case 4:
                // Case 4: saving or modifying consent worked, so the migrate data request (step 5)
                // is next.
                if (result.get("Error").isEmpty()) {
                    getMigratetData();
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Consent")
                            .putCustomAttribute("Success", "Failed")
                            .putCustomAttribute("Failed", "saveConsent"));
                    OMRError(getResources().getString(R.string.alert_input_error_title), result.get("Error"));
                }
                break;
            case 5:
                if (result.get("Error").isEmpty()) {
                    ProfileSIM.CCB.Subscriber.setGroupType(result.get("groupType"));

                    Jug.Log(TAG, "set simCardNumber:" + result.get("simCardNumber") + " getSimSerial:" + ProfileSIM.getSimSerial());
                    // The server's SIM card number replaces the subscriber's value only when the
                    // locally known SIM serial is shorter than 15 characters.
                    if (ProfileSIM.getSimSerial().length() < 15) {
                        ProfileSIM.CCB.Subscriber.simcardNumber = result.get("simCardNumber");
                    }

                    // The progress dialog from getlastChangeDatetime is dismissed here, at the end
                    // of the chain, before navigating.
                    Jug.dialogDismiss(this, dialog);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                    goCatureConsent();
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Consent")
                            .putCustomAttribute("Success", "Failed")
                            .putCustomAttribute("Failed", "getMigrateDTN"));
                    OMRError(getResources().getString(R.string.alert_input_error_title), result.get("Error"));
                }
                break;
        }
    }

    /**
     * Receives the reader thread's result. On success it requests the card photo (case 2 of
     * postExecHttp), shows the name, and fills the fields. idcardPlug is set before the fields are
     * filled, so the watchers they fire pass validateName.
     */
    @Override
    public void postExecSim(int returnID, final Map<String, String> result) {
        disableBack = false;
        if (setIdCardData(result)) {
            getPhotoIdCard();
            AnimateUI.setText(this, tvIdCardInfo, result.get("name_th"));
            idcardPlug = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    // name_th_raw is split on '#', with field 1 used as the first name and field 3
                    // as the last name. For example, "a#b#c#d" gives "b" and "d".
                    etFirstName.setText(result.get("name_th_raw").split("#")[1]);
                    etLastName.setText(result.get("name_th_raw").split("#")[3]);
                    // The ID field is locked because its value came from the card.
                    etIdNumber.setText(result.get("idnumber"));
                    etIdNumber.setEnabled(false);
                }
            });
        } else {
            // On a failed read, card data is cleared and the spinner hidden; idcardPlug keeps its
            // previous value.
            ProfileCustomer.clear();
            Jug.jToast(getResources().getString(R.string.layout_activity_consent_readcard_failed));
            runOnUiThread(new Runnable() {
                public void run() {
                    pbReadIdCard.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void onSimSlotChange(int SimStatus) {
        // 1: card inserted, 0: card removed
        if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT) {
            insertSIMCard();
        }
        if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE) {
            disableBack = false;
            removeSIMCard();
        }
    }

    @Override
    public void onUsbChange(final int Status) {
        disableBack = false;
        ProfileCustomer.clear();
        switch (Status) {
            case Constants.USB_PLUG_SUCCESS:
                AnimateUI.setVisibility(this, tvIDCardInformation, View.VISIBLE);
                AnimateUI.fadeOut(this, tilFirstName, View.GONE);
                AnimateUI.fadeOut(this, tilLastName, View.GONE);
                runOnUiThread(new Runnable() {
                    public void run() {
                        etIdNumber.setEnabled(false);
                    }
                });
                break;
            case Constants.USB_PLUG_DENINED:
                AnimateUI.setVisibility(this, tvIDCardInformation, View.GONE);
                AnimateUI.fadeIn(this, tilFirstName, 0);
                AnimateUI.fadeIn(this, tilLastName, 0);
                runOnUiThread(new Runnable() {
                    public void run() {
                        etIdNumber.setEnabled(true);
                    }
                });
                AnimateUI.setText(this, tvIdCardInfo, "");
                break;
            case Constants.USB_PLUG_FAILED:
                AnimateUI.setVisibility(this, tvIDCardInformation, View.GONE);
                AnimateUI.fadeIn(this, tilFirstName, 0);
                AnimateUI.fadeIn(this, tilLastName, 0);
                runOnUiThread(new Runnable() {
                    public void run() {
                        etIdNumber.setEnabled(true);
                    }
                });
                AnimateUI.setText(this, tvIdCardInfo, "");
                break;
            case Constants.USB_PLUG_REMOVE:
                AnimateUI.setVisibility(this, tvIDCardInformation, View.GONE);
                AnimateUI.fadeIn(this, tilFirstName, 0);
                AnimateUI.fadeIn(this, tilLastName, 0);
                AnimateUI.setText(this, tvIdCardInfo, "");
                runOnUiThread(new Runnable() {
                    public void run() {
                        etIdNumber.setEnabled(true);
                    }
                });
                // Removal also drops the loaded-card state, so the next continue goes to the
                // camera path and typed names are required again.
                ProfileCustomer.isInitial = false;
                removeSIMCard();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId() /* to get clicked view id**/) {
            case R.id.bPortingContinue:
                // The button is disabled immediately so a second tap cannot send a duplicate
                // request before the progress dialog appears.
                bPortingContinue.setBackgroundResource(R.drawable.button_disabled);
                bPortingContinue.setEnabled(false);
                verifyIdCardNumberButton();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extracted result must be non-null for the contentEquals calls below.
        String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
        switch (requestCode) {
            case 1:
                Jug.Log(TAG, "onActivityResult " + "1 requestCode:" + requestCode + " result:" + result);
                if (resultCode == Activity.RESULT_OK) {
                    // BackPress returns to editable manual entry and re-evaluates the button.
                    if (result.contentEquals("BackPress")) {
                        etIdNumber.setEnabled(true);
                        AnimateUI.setText(this, tvIdCardInfo, "");
                        verifyIdCardNumberChange();
                    }
                    // PortingSuccess and TokenExpired are passed up to this activity's caller with
                    // RESULT_OK, and this screen closes. The success case also forwards the
                    // phonebook extra and marks the source as Consent.
                    if (result.contentEquals("PortingSuccess")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "PortingSuccess");
                        returnIntent.putExtra("phonebook", data.getStringExtra("phonebook"));
                        returnIntent.putExtra("from", "Consent");
                        setResult(Activity.RESULT_OK, returnIntent);
                        Jug.Log(TAG, "onActivityResult " + "2 result:" + result + " phonebook:" + data.getStringExtra("phonebook"));
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                    if (result.contentEquals("TokenExpired")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "TokenExpired");
                        setResult(Activity.RESULT_OK, returnIntent);
                        Jug.Log(TAG, "onActivityResult " + "2 requestCode:" + requestCode + " result:" + result);
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancel caused by the reader being unplugged resets this screen the same
                    // way a live USB removal does.
                    if (result.contentEquals("UsbRemove")) {
                        onUsbChange(Constants.USB_PLUG_REMOVE);
                    }
                }
                break;
            case 3:
                Jug.Log(TAG, "onActivityResult " + "3 requestCode:" + requestCode + " result:" + result);
                break;
        }
    }

    /**
     * Returns true only when the map is non-null, error is "0", and all nine required keys are
     * present; sex is not required, so gender may be null. ProfileCustomer is written only after
     * every key has been checked, so a partial read leaves it untouched.
     */
    private boolean setIdCardData(Map<String, String> data) {
        boolean value = false;
        if (data != null) {
            if (data.containsKey("error")) {
                if (data.get("error").contentEquals("0")) {
                    String inforamtion[] = {"idnumber", "name_th_raw", "name_en_raw", "birthday", "address_raw", "photo_id",
                            "issue_date", "expired_date", "photo"};
                    for (String key : inforamtion) {
                        if (data.containsKey(key) == false) {
                            value = false;
                            Jug.Log(TAG, "cannot read card info:" + key);
                            return value;
                        }
                    }
                    ProfileCustomer.idcard = data.get("idnumber");
                    ProfileCustomer.raw_name_th = data.get("name_th_raw");
                    ProfileCustomer.raw_name_en = data.get("name_en_raw");
                    ProfileCustomer.birthdate = data.get("birthday");
                    ProfileCustomer.raw_address = data.get("address_raw");
                    ProfileCustomer.photo_id = data.get("photo_id");
                    ProfileCustomer.gender = data.get("sex");
                    ProfileCustomer.card_issue = data.get("issue_date");
                    ProfileCustomer.card_expire = data.get("expired_date");
                    // The card photo arrives as a hex string and is stored as bytes.
                    ProfileCustomer.photo = SIMReader.hexStringToByteArray(data.get("photo"));
                    value = true;
                } else {
                    value = false;
                }
            } else {
                value = false;
            }
        }
        return value;
    }

    /**
     * Sends the parsed card fields to the SmartVAS service as form parameters with id 2; the reply
     * is handled in postExecHttp case 2. Dates and the photo go through ProfileCustomer's
     * formatting getters rather than the raw fields.
     */
    private void getPhotoIdCard() {
        Jug.Log(TAG, "getPhotoIdCard:" + ProfileUser.Device.LANGUAGE);

        List<NameValuePair> logInfo = new ArrayList<>();
        logInfo.add(0, new BasicNameValuePair("id", "2"));
        logInfo.add(1, new BasicNameValuePair("cmd", "getIdCard"));
        logInfo.add(new BasicNameValuePair("msisdn", "" + ProfileSIM.CCB.getMSISDN()));
        logInfo.add(new BasicNameValuePair("idcard", ProfileCustomer.idcard));
        logInfo.add(new BasicNameValuePair("raw_name_th", ProfileCustomer.raw_name_th));
        logInfo.add(new BasicNameValuePair("raw_name_en", ProfileCustomer.raw_name_en));
        logInfo.add(new BasicNameValuePair("birthdate", ProfileCustomer.getBirthDate()));
        logInfo.add(new BasicNameValuePair("raw_address", ProfileCustomer.raw_address));
        logInfo.add(new BasicNameValuePair("photo_id", ProfileCustomer.photo_id));
        logInfo.add(new BasicNameValuePair("card_issue", ProfileCustomer.getCardIssueDate()));
        logInfo.add(new BasicNameValuePair("card_expire", ProfileCustomer.getCardExpireDate()));
        logInfo.add(new BasicNameValuePair("photo", ProfileCustomer.getBase64Photo()));
        logInfo.add(new BasicNameValuePair("lang", ProfileUser.Device.LANGUAGE));
        SmartVASHttps.requestPost(this, logInfo);
    }

    /**
     * Step 3: shows the consent progress dialog and requests the subscriber's consent record by
     * MSISDN and user code; the reply arrives in postExecHttp case 3.
     */
    private void getlastChangeDatetime() {
        dialog = ProgressDialog.show(this, "", getResources().getString(R.string.progress_dialog_get_consent), true);
        Map<String, String> params2 = new HashMap<>();
        params2.put("id", "3");
        params2.put("cmd", "consentDTN");
        params2.put("request", "subscriberNumber=" + ProfileSIM.CCB.getMSISDN() + "&userCode=" + OMRApi.getUserCode());
        params2.put("ConnectionTimeOut", "20000");
        params2.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params2);
    }

    /**
     * Step 4 for an existing record: encodes mode 2 with the server's last-change timestamp. It
     * shares id 4 with saveConsent, so both replies are handled in the same place.
     */
    private void modifyConsent(String lastchange) {
        Map<String, String> params2 = new HashMap<>();
        params2.put("id", "4");
        params2.put("cmd", "consentDTN");
        params2.put("request", OMRApi.encodeSaveConsent(2, lastchange));
        params2.put("ConnectionTimeOut", "20000");
        params2.put("SocketTimeOut", "20000");
        OMRHttps.requestPost(this, params2);
    }

    /**
     * Step 4 for a new record: encodes mode 1 with an empty timestamp.
     */
    private void saveConsent() {
        Map<String, String> params2 = new HashMap<>();
        params2.put("id", "4");
        params2.put("cmd", "consentDTN");
        params2.put("request", OMRApi.encodeSaveConsent(1, ""));
        params2.put("ConnectionTimeOut", "20000");
        params2.put("SocketTimeOut", "20000");
        OMRHttps.requestPost(this, params2);
    }

    /**
     * Step 5: requests migrate data for the subscriber; the reply sets the group type and may set
     * the SIM number in postExecHttp case 5.
     */
    private void getMigratetData() {
        Map<String, String> params = new HashMap<>();
        params.put("id", "5");
        params.put("cmd", "migrateToDTN");
        params.put("request", OMRApi.encodeGetMigrateToDTN(ProfileSIM.CCB.getMSISDN()));
        params.put("ConnectionTimeOut", "20000");
        params.put("SocketTimeOut", "20000");
        OMRHttps.requestGet(this, params);
    }

    /**
     * Shared failure path for the request chain. It dismisses any progress dialog and re-enables
     * continue so the user can retry, then shows a dialog whose only button just closes it. It
     * does nothing when the activity is finishing.
     */
    private void OMRError(final String title, final String result) {
        if (this.isFinishing() == false) {
            Jug.dialogDismiss(this, dialog);
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(title);
                    alertDialogBuilder
                            .setMessage(result)
                            .setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.alert_consent_invalid_id_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }
}
