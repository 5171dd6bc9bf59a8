/*
 * Runs the first of three phonebook-copy screens: it waits for a SIM in the card reader, reads its
 * ICCID, then the phonebook header, then the contacts, and finally opens the second screen. Each
 * read runs on its own thread, created with a return ID of 1, 2 or 3, and reports back through
 * postExecSim, which starts the next step or shows a failure. SIM insert and remove events from
 * onSimSlotChange restart or reset this sequence. The disableBack flag, shared by all these paths,
 * holds the back key while a read is pending. Results from the later screens come back through
 * onActivityResult and are passed up to this screen's caller.
 */
package com.obvoto.magicporting.activity.phonebook;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.usb.SimGetICCIDThread;
import com.obvoto.magicporting.usb.SimReadHeaderPhonebookThread;
import com.obvoto.magicporting.usb.SimReadPhonebookThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.util.Map;

public class PhonebookActivity1
        extends Activities implements View.OnClickListener {
    private Jug jug = Jug.getInstance(this);
    private final String TAG = PhonebookActivity1.class.getSimpleName();
    private CustomView cv;

    private Button bReadPhonebook;
    private TextView tvPhonebookStatus, tvReadingStatus, tvReadingCount;
    private ProgressBar pbPhoneBook;
    private ImageView ivReadPhonebookLogo;
    /**
     * Holds -1 while onResume runs, which makes insertSIMCard and removeSIMCard skip the logo
     * fade, and 0 afterwards, when it is the fade's start offset.
     */
    private int startOffset;
    /**
     * Set when a SIM read thread is started and cleared when a result arrives or the SIM or USB
     * goes away; while set, back shows a toast instead of leaving.
     */
    private boolean disableBack = false;

    /**
     * One field per read step; before a new thread is started, any previous thread of that step is
     * interrupted.
     */
    private SimGetICCIDThread iccidTh = null;
    private SimReadPhonebookThread readPhonebookTh = null;
    private SimReadHeaderPhonebookThread headerTh = null;
    /**
     * Value of the "porting" extra; "1" makes onResume ask for the inserted SIM to be removed
     * instead of reading it, and it is reset to "0" after that first use.
     */
    private String fromPorting = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonebook_1);
        // getStringExtra returns null when the extra is absent, which is why onResume checks for
        // null before comparing.
        fromPorting = getIntent().getStringExtra("porting");

        startOffset = -1;

        // Keeps the display on so the screen stays visible through SIM reads.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Typeface fontDtacTogether = Typeface.createFromAsset(getAssets(), "fonts/dtacTogether.ttf");
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setText(getResources().getText(R.string.menu_title_3) + " (1/3)");
        tvAppName.setTypeface(fontDtacTogether);

        bReadPhonebook = (Button) findViewById(R.id.bReadPhonebook);
        bReadPhonebook.setTypeface(fontDtacTogether);
        bReadPhonebook.setOnClickListener(this);

        Button bGetFromBackup = (Button) findViewById(R.id.bGetFromBackup);
        bGetFromBackup.setTypeface(fontDtacTogether);
        bGetFromBackup.setOnClickListener(this);
        bGetFromBackup.setVisibility(View.GONE);

        tvPhonebookStatus = (TextView) findViewById(R.id.tvUsbPlusStatus);
        tvPhonebookStatus.setTypeface(fontDtacTogether);

        tvReadingStatus = (TextView) findViewById(R.id.tvReadingStatus);
        tvReadingStatus.setTypeface(fontDtacTogether);

        tvReadingCount = (TextView) findViewById(R.id.tvReadingCount);
        tvReadingCount.setTypeface(fontDtacTogether);
        tvReadingCount.setText("");

        pbPhoneBook = (ProgressBar) findViewById(R.id.pbPhoneBook);
        // The bar stays indeterminate until phonebookReady knows the slot count to use as its
        // maximum.
        pbPhoneBook.setIndeterminate(true);
        Jug.setProgressBarColor(this, pbPhoneBook);

        ivReadPhonebookLogo = (ImageView) findViewById(R.id.ivReadPhonebookLogo);
        ivReadPhonebookLogo.setVisibility(View.INVISIBLE);

        cv = new CustomView();
        // The read button stays disabled until the header read succeeds and phonebookReady enables
        // it.
        bReadPhonebook.setBackgroundResource(R.drawable.button_disabled);
        bReadPhonebook.setEnabled(false);
    }

    @Override
    protected void onPause() {
        Jug.onPause(this, TAG);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Set to -1 before the insert or remove UI updates; runOnUiThread runs its Runnable at
        // once when called on the UI thread, so those updates see -1 and skip the fade.
        startOffset = -1;
        Jug.setCurrentContext(this);
        Jug.onResume(this, TAG);

        if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT) {
            // Returning from porting: the new SIM is still inserted, ask for it to be removed first
            if (fromPorting != null && fromPorting.contentEquals("1")) {
                cv.CreateSimStatusView(this,
                        R.id.tvUsbPlusStatus,
                        (RelativeLayout) findViewById(R.id.rlPhonebook),
                        Constants.SIM_ANIM_REMOVE,
                        startOffset);
                tvPhonebookStatus.setText(getResources().getString(R.string.phonebook_activity_1_remove_new_sim_title));
                tvReadingStatus.setText(getResources().getString(R.string.phonebook_activity_1_waiting_sim_card_progress));
                // Reset so that a later resume with a SIM inserted starts reading it.
                fromPorting = "0";
            } else {
                insertSIMCard();
            }
        } else {
            removeSIMCard();
        }

        // A smart card reader that is not ready is handled the same way as a USB unplug.
        if (!SmartCardInterface.mSmartCardReady) {
            onUsbChange(Constants.USB_PLUG_REMOVE);
        }

        // From here on, slot-change events fade the logo in or out starting at offset 0.
        startOffset = 0;
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (disableBack) {
            Jug.jToast(this, getResources().getString(R.string.sim_card_reading));
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "BackPress");
            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    @Override
    public void postExecHttp(int returnID, Map<String, String> result) {
    }

    /**
     * returnID is the ID each thread was created with: 1 for ICCID, 2 for header, 3 for contacts.
     * The "error" entry is parsed as an int, and 0 means success. disableBack is cleared first and
     * set again only when the next read is started.
     */
    @Override
    public void postExecSim(int returnID, Map<String, String> result) {
        disableBack = false;
        switch (returnID) {
            // ICCID read finished
            case (1):
                switch (Integer.parseInt(result.get("error"))) {
                    case (0):
                        // Success moves straight on to the header read, which reports back here
                        // with ID 2.
                        if (headerTh != null) headerTh.interrupt();
                        headerTh = new SimReadHeaderPhonebookThread(this, 2);
                        headerTh.start();
                        disableBack = true;
                        break;
                    // Error 7 gets its own PIN failure message; any other non-zero code gets the
                    // general one.
                    case (7):
                        readSIMFailed(R.string.activity_invalid_pin_failed);
                        break;
                    default:
                        readSIMFailed(R.string.activity_read_sim_failed);
                        break;
                }
                break;
            // Phonebook header read finished
            case (2):
                switch (Integer.parseInt(result.get("error"))) {
                    case (0):
                        phonebookReady();
                        break;
                    default:
                        readSIMFailed(R.string.phonebook_activity_read_phonebook_failed);
                        break;
                }
                break;
            // Contacts read finished
            case (3):
                switch (Integer.parseInt(result.get("error"))) {
                    case (0):
                        final PhonebookActivity1 activity = this;
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The button is re-enabled before screen two opens, so a read can
                                // be repeated after coming back; request code 1 ties screen two's
                                // result to onActivityResult.
                                bReadPhonebook.setBackgroundResource(R.drawable.button_pink);
                                bReadPhonebook.setEnabled(true);
                                Intent myIntent = new Intent(activity, PhonebookActivity2.class);
                                startActivityForResult(myIntent, 1);
                                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                            }
                        });
                        break;
                    default:
                        readSIMFailed(R.string.phonebook_activity_1_read_contact_failed);
                        break;
                }
                break;
        }
    }

    /**
     * Uses the slot count from ProfileSIM as the progress maximum; for example, 250 slots gives a
     * bar of max 250 and the text "0/250". A count of zero or less is treated as a failed slot
     * read.
     */
    private void phonebookReady() {
        final int slotCount = ProfileSIM.getAllSlot();

        if (slotCount > 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    tvReadingStatus.setText(getResources().getString(R.string.phonebook_activity_1_ready_to_read_contact));
                    pbPhoneBook.setIndeterminate(false);
                    pbPhoneBook.setMax(slotCount);
                    pbPhoneBook.setProgress(0);
                    tvReadingCount.setText("0/" + slotCount);
                    bReadPhonebook.setBackgroundResource(R.drawable.button_pink);
                    bReadPhonebook.setEnabled(true);
                }
            });
        } else {
            readSIMFailed(R.string.phonebook_activity_read_sim_slot_failed);
        }
    }

    /**
     * Shows the given string resource and resets the bar to an empty determinate 0 of 100. The
     * read button is not touched here and stays as the caller left it. Posting to the UI thread
     * lets callers on other threads use this method.
     */
    public void readSIMFailed(final int reason) {
        runOnUiThread(new Runnable() {
            public void run() {
                tvReadingStatus.setText(reason);
                pbPhoneBook.setIndeterminate(false);
                pbPhoneBook.setMax(100);
                pbPhoneBook.setProgress(0);
                tvReadingCount.setText("");
            }
        });
    }

    /**
     * Puts the UI into a reading state and starts the ICCID read with return ID 1, the first link
     * of the chain in postExecSim. The UI work is posted, but the thread is started right after,
     * on the calling thread.
     */
    private void insertSIMCard() {
        runOnUiThread(new Runnable() {
            public void run() {
                tvPhonebookStatus.setText(getResources().getString(R.string.phonebook_activity_1_sim_card_insert_title));
                tvReadingCount.setText("");
                pbPhoneBook.setIndeterminate(true);
                tvReadingStatus.setText(getResources().getString(R.string.phonebook_activity_1_reading_sim_card_progress));
                cv.RemoveSimStatusView(0);
                bReadPhonebook.setBackgroundResource(R.drawable.button_disabled);
                bReadPhonebook.setEnabled(false);
                ivReadPhonebookLogo.setVisibility(View.VISIBLE);
                // No fade while startOffset is -1, which is the case during onResume.
                if (startOffset != -1) {
                    ivReadPhonebookLogo.startAnimation(CustomView.createFadeInAnim(200, startOffset));
                }
            }
        });

        if (iccidTh != null) iccidTh.interrupt();
        iccidTh = new SimGetICCIDThread(this, 1);
        iccidTh.start();
        // Back stays held until postExecSim receives the ICCID result.
        disableBack = true;
    }

    /**
     * Resets the screen to wait for the old SIM: it hides the logo, disables reading and shows the
     * insert animation, but starts no thread.
     */
    private void removeSIMCard() {
        final PhonebookActivity1 activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                // Fades out only outside onResume; the logo is hidden either way.
                if (startOffset != -1) {
                    ivReadPhonebookLogo.startAnimation(CustomView.createFadeOutAnim(200, startOffset));
                }
                ivReadPhonebookLogo.setVisibility(View.INVISIBLE);
                tvPhonebookStatus.setText(R.string.phonebook_activity_1_insert_old_sim_title);
                tvReadingStatus.setText(R.string.phonebook_activity_1_waiting_sim_card_progress);
                pbPhoneBook.setIndeterminate(true);
                tvReadingCount.setText("");
                bReadPhonebook.setBackgroundResource(R.drawable.button_disabled);
                bReadPhonebook.setEnabled(false);
                cv.CreateSimStatusView(activity,
                        R.id.tvUsbPlusStatus,
                        (RelativeLayout) findViewById(R.id.rlPhonebook),
                        Constants.SIM_ANIM_INSERT,
                        0);
            }
        });
    }

    /**
     * Reads the static SmartCardInterface.SimStatus, not the parameter; a status that is neither
     * insert nor remove changes nothing.
     */
    @Override
    public void onSimSlotChange(int SimStatus) {
        if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT) {
            insertSIMCard();
        }

        if (SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE) {
            disableBack = false;
            removeSIMCard();
        }
    }

    /**
     * Every USB change, whatever Status is, releases the back key and hands over to
     * Jug.usbReconnect.
     */
    @Override
    public void onUsbChange(int Status) {
        disableBack = false;
        Jug.usbReconnect(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.bReadPhonebook):
                // Button and back key are held until postExecSim gets the contacts result with ID
                // 3.
                bReadPhonebook.setBackgroundResource(R.drawable.button_disabled);
                bReadPhonebook.setEnabled(false);
                disableBack = true;
                tvReadingStatus.setText(R.string.phonebook_activity_1_reading_contact_progress);
                if (readPhonebookTh != null) readPhonebookTh.interrupt();
                // The thread gets the progress bar, whose maximum phonebookReady set to the slot
                // count, and the count text view.
                readPhonebookTh = new SimReadPhonebookThread(this,
                        3,
                        pbPhoneBook,
                        tvReadingCount);
                readPhonebookTh.start();
                break;
        }
    }

    /**
     * Request 1 is screen two: a "CopySuccess" result is passed on to this screen's caller and the
     * screen closes, while a cancelled "UsbRemove" goes to onUsbChange. For request 9, "UsbOk"
     * restarts this screen with its own intent, extras included, and any other result closes it
     * reporting "CopySuccess".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && result.contentEquals("CopySuccess")) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "CopySuccess");
                setResult(RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
            if (resultCode == RESULT_CANCELED && result.contentEquals("UsbRemove")) {
                onUsbChange(Constants.USB_PLUG_REMOVE);
            }
        } else if (requestCode == 9) {
            if (result.contentEquals("UsbOk")) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "CopySuccess");
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }
}
