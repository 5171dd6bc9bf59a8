/*
 * Runs the last step of a phonebook copy: it waits for a new SIM card, reads it, then writes the
 * stored contacts onto it and reports how many were copied. Each SIM step runs on a background
 * thread that is given a return id. Its result comes back through postExecSim, which chains the
 * steps in order: ICCID read (1), then phonebook header read (2), then phonebookReady enables the
 * write button, then the write (3) shows a result dialog. The slot-change and USB callbacks reset
 * the screen to an insert or remove prompt. The disableBack flag blocks the back button while a
 * thread is working, and startOffset controls whether the logo fades are animated.
 */
package com.obvoto.magicporting.activity.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import com.obvoto.magicporting.usb.SimWritePhonebookThread;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.view.CustomView;
import com.obvoto.magicporting.util.Constants;

import java.util.Map;

/**
 * Third step of the phonebook swap: writes the contacts to the new SIM card.
 */
public class PhonebookActivity3 extends Activities  implements View.OnClickListener{

    private Jug jug = Jug.getInstance(PhonebookActivity3.this);
    private final String TAG = "PhonebookActivity3";
    private ImageView ivReadPhonebookLogo;
    private ProgressBar pbPhoneBook;
    private TextView tvPhonebookStatus;
    private TextView tvReadingStatus;
    private TextView tvReadingCount;
    private Button bGetFromBackup;
    private Button bWritePhonebook;
    private CustomView cv;
    /**
     * Animation start offset passed to CustomView. It is -1 during onCreate and at the start of
     * onResume, where the insert and remove helpers skip their fade animations. It is set to 0 at
     * the end of onResume.
     */
    private int startOffset;
    /**
     * True while a SIM thread is running, so onBackPressed shows a toast instead of leaving. Every
     * postExecSim call, SIM removal and USB change clears it.
     */
    private boolean disableBack = false;
    /**
     * References to the running threads are kept so that starting a step again can interrupt the
     * earlier instance of that step first.
     */
    private SimGetICCIDThread iccidTh = null;
    private SimWritePhonebookThread writePhonebookTh = null;
    private SimReadHeaderPhonebookThread headerTh = null;

    //region Override Activities
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonebook_1);
        // Set before CreateSimStatusView below so the first status view is built with the -1
        // offset.
        startOffset = -1;

        // Set keep screen on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set dtac together font.
        Typeface fontDtacTogether = Typeface.createFromAsset(this.getAssets(), "fonts/dtacTogether.ttf");

        //region TextView.
        TextView tvAppName = (TextView) this.findViewById(R.id.tvAppName);
        tvAppName.setText(getResources().getText(R.string.menu_title_3) + " (3/3)");
        tvAppName.setTypeface(fontDtacTogether);

        // Get from backup Button
        this.bGetFromBackup = (Button) this.findViewById(R.id.bGetFromBackup);
        this.bGetFromBackup.setTypeface(fontDtacTogether);
        this.bGetFromBackup.setOnClickListener(this);
        // The backup option is not offered in this step, so the button is removed from the layout
        // flow.
        this.bGetFromBackup.setVisibility(View.GONE);

        // Write Phonebook Button
        this.bWritePhonebook = (Button) this.findViewById(R.id.bReadPhonebook);
        this.bWritePhonebook.setTypeface(fontDtacTogether);
        this.bWritePhonebook.setOnClickListener(this);
        this.bWritePhonebook.setText(R.string.phonebook_activity_3_button);

        // Phonebook status
        this.tvPhonebookStatus = (TextView) this.findViewById(R.id.tvUsbPlusStatus);
        this.tvPhonebookStatus.setTypeface(fontDtacTogether);
        this.tvPhonebookStatus.setText(R.string.phonebook_activity_3_remove_old_sim_title);

        // Reading status
        this.tvReadingStatus = (TextView) this.findViewById(R.id.tvReadingStatus);
        this.tvReadingStatus.setTypeface(fontDtacTogether);
        this.tvReadingStatus.setText(R.string.phonebook_activity_3_waiting_new_sim_card_progress);

        // Reading count
        this.tvReadingCount = (TextView) this.findViewById(R.id.tvReadingCount);
        this.tvReadingCount.setTypeface(fontDtacTogether);
        this.tvReadingCount.setText("");
        //endregion

        //region ProgressBar
        this.pbPhoneBook = (ProgressBar) this.findViewById(R.id.pbPhoneBook);
        this.pbPhoneBook.setIndeterminate(true);
        Jug.setProgressBarColor(this, pbPhoneBook);
        //endregion

        //region ImageView
        // Phonebook Logo
        this.ivReadPhonebookLogo = (ImageView) this.findViewById(R.id.ivReadPhonebookLogo);
        this.ivReadPhonebookLogo.setVisibility(View.INVISIBLE);
        //endregion

        //region CustomView
        cv = new CustomView();
        // The screen opens on the remove-SIM animation, which prompts the user to take out the old
        // card before inserting the new one.
        cv.CreateSimStatusView(this, R.id.tvUsbPlusStatus, (RelativeLayout) this.findViewById(R.id.rlPhonebook), Constants.SIM_ANIM_REMOVE, startOffset);
        //endregion

        // Disable Button in the first time.
        this.bWritePhonebook.setBackgroundResource(R.drawable.button_disabled);
        // The button stays disabled until phonebookReady finds at least one slot on the new card.
        this.bWritePhonebook.setEnabled(false);
    }

    @Override
    protected void onPause() {
        //region PreventFC
        Jug.onPause(this, TAG);
        //endregion

        super.onPause();
    }

    @Override
    protected void onResume() {
        //region Init variable
        startOffset = -1;
        //endregion

        //region PreventFC
        Jug.setCurrentContext(this);
        // Brings the UI in line with the slot and reader state that applies now. startOffset is
        // still -1 here. Because runOnUiThread runs at once on the UI thread, any reset made below
        // happens without the fade animation.
        Jug.onResume(this, TAG);
        //endregion

        // 0: no SIM card in the slot
        if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE) {
            removeSIMCard();
        }

        // A reader that is not ready is handled the same way as an unplugged USB device, which
        // leads to Jug.usbReconnect.
        if(SmartCardInterface.mSmartCardReady == false) {
            onUsbChange(Constants.USB_PLUG_REMOVE);
        }

        startOffset = 0;

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if(this.disableBack) {
            Jug.jToast(PhonebookActivity3.this, getResources().getString(R.string.sim_card_reading)); // Sim slot reading...
        } else {
            Intent returnIntent = new Intent();
            // Tells the calling activity that the user left with the back button rather than
            // finishing the copy.
            returnIntent.putExtra("result","BackPress");
            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    /*
     * Method to reset to insert sim.
     */
    private void insertSIMCard() {
        // runOnUiThread runs the block at once when called on the UI thread and posts it
        // otherwise, so this helper works from either thread.
        runOnUiThread (new Runnable() {
            public void run() {
                tvPhonebookStatus.setText(R.string.phonebook_activity_3_sim_card_insert_title);
                tvReadingStatus.setText(R.string.phonebook_activity_3_reading_sim_card_progress);
                cv.RemoveSimStatusView(0);
                ivReadPhonebookLogo.setVisibility(View.VISIBLE);
                pbPhoneBook.setIndeterminate(true);

                if (startOffset != -1) {
                    // The logo fades in only once onResume has finished and set startOffset to 0.
                    ivReadPhonebookLogo.startAnimation(CustomView.createFadeInAnim(200, startOffset));
                }
            }
        });

        // Interrupts any earlier ICCID read before a second card insert starts a new one.
        if(PhonebookActivity3.this.iccidTh != null) {
            PhonebookActivity3.this.iccidTh.interrupt();
        }

        // Return id 1 sends this thread's result to the "Read sim card" branch of postExecSim.
        iccidTh = new SimGetICCIDThread(this, 1);
        iccidTh.start();
        // Back stays blocked until postExecSim receives the read result.
        disableBack = true;
    }

    /*
     * Method to reset to remove sim.
     */
    private void removeSIMCard() {
        // Keeps a reference to the activity, because inside the anonymous Runnable "this" would
        // refer to the Runnable.
        final Context activity = this;

        runOnUiThread (new Runnable() {
            public void run() {
                // The logo fades out only if it is showing, so a second removal does not replay
                // the animation.
                if(ivReadPhonebookLogo.getVisibility() == View.VISIBLE) {
                    if (startOffset != -1) {
                        ivReadPhonebookLogo.startAnimation(CustomView.createFadeOutAnim(200, startOffset));
                    }
                    ivReadPhonebookLogo.setVisibility(View.INVISIBLE);
                }
                cv.CreateSimStatusView(activity, R.id.tvUsbPlusStatus, (RelativeLayout) findViewById(R.id.rlPhonebook), Constants.SIM_ANIM_INSERT, startOffset);
                tvPhonebookStatus.setText(R.string.phonebook_activity_3_insert_new_sim_title);
                tvReadingStatus.setText(R.string.phonebook_activity_3_waiting_new_sim_card_progress);
                tvReadingCount.setText("");

                // Disabling the button ensures contacts can only be written after a newly inserted
                // card has been read again.
                bWritePhonebook.setBackgroundResource(R.drawable.button_disabled);
                bWritePhonebook.setEnabled(false);
            }
        });

    }

    /**
     * Method to receive sim slot change status.
     * @param SimStatus 1 when a SIM card is present, 0 when none
     */
    @Override
    public void onSimSlotChange(int SimStatus) {
        // The branch depends on the static SmartCardInterface.SimStatus and not on the SimStatus
        // parameter.
        if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT) {
            insertSIMCard();
        } else if(SmartCardInterface.SimStatus == SmartCardInterface.SIM_REMOVE) {
            removeSIMCard();
            // With no card in the slot no SIM thread needs protecting, so back is allowed again.
            this.disableBack = false;
        }
    }

    /**
     * Method to receive USB connection changes.
     * @param usbStatus USB status
     */
    @Override
    public void onUsbChange(int usbStatus) {
        this.disableBack = false;
        // Hands reconnection to Jug. In this activity, the USB status argument does not change the
        // outcome.
        Jug.usbReconnect(PhonebookActivity3.this);
    }
    //endregion

    @Override
    public void postExecSim(int returnID, Map<String, String> result) {
        // Every result ends the running step. disableBack is set to true again only when a new
        // thread is chained below.
        this.disableBack = false;
        switch (returnID){
            case 1: // Read sim card
                // Each thread reports an "error" entry holding an integer string, where 0 means
                // success.
                switch (Integer.parseInt(result.get("error"))){
                    case 0: // Success
                        if(headerTh != null) {headerTh.interrupt();}
                        // Return id 2 chains the phonebook header read after a successful card
                        // read.
                        headerTh = new SimReadHeaderPhonebookThread(this, 2);
                        headerTh.start();
                        this.disableBack = true;
                        break;
                    // Error code 7 gets its own invalid-PIN message; any other nonzero code shows
                    // the generic read failure.
                    case 7: // 7 Invalid PIN 1
                        readSIMFailed(R.string.activity_invalid_pin_failed);
                        break;
                    default:
                        readSIMFailed(R.string.activity_read_sim_failed);
                        break;
                }
                break;
            case 2: // Read Phonebook
                switch (Integer.parseInt(result.get("error"))){
                    case 0: // Success
                        // phonebookReady checks the slot count itself and may still report a
                        // failure.
                        phonebookReady();
                        break;
                    default:
                        readSIMFailed(R.string.phonebook_activity_read_phonebook_failed);
                        break;
                }
                break;
            case 3: // Write contact
                switch (Integer.parseInt(result.get("error"))){
                    case 0: // Success
                        int copied;
                        // When the contacts fill or exceed the card, the count written by the
                        // thread is reported; otherwise the whole list is reported. For example,
                        // with 250 slots and 300 contacts the thread's contactWrited is shown, and
                        // with 250 slots and 120 contacts the message shows 120.
                        if(ProfileSIM.getAllSlot() <= Jug.SimContact.size()){
                            copied = SimWritePhonebookThread.contactWrited;
                        } else {
                            copied = Jug.SimContact.size();
                        }
                        // Final copies are needed so the anonymous Runnable can read these values.
                        final int copied_msg = copied;
                        final Activity activity = this;

                        // Show that the contacts have been copied.
                        runOnUiThread (new Runnable() {
                            public void run() {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                alertDialogBuilder.setTitle(R.string.alert_phonebook_done_title);
                                // setCancelable(false) forces the user to press the button, so the
                                // activity always finishes through the result below.
                                alertDialogBuilder
                                        .setMessage(getResources().getString(R.string.alert_phonebook_done_message_prefix) + copied_msg+ getResources().getString(R.string.alert_phonebook_done_message_suffix))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(R.string.alert_phonebook_done_button),new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                Intent returnIntent = new Intent();
                                                // The caller receives "CopySuccess" after a
                                                // completed write.
                                                returnIntent.putExtra("result", "CopySuccess");
                                                setResult(RESULT_OK, returnIntent);
                                                PhonebookActivity3.this.finish();
                                                PhonebookActivity3.this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                            }
                                        });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        });
                        break;
                    default:
                        // The dialog is skipped if the activity is already finishing, since
                        // showing a dialog on a finishing window raises an exception.
                        if(!isFinishing()) {
                            final Activity activity_failed = this;
                            // Show how many contacts were copied before the failure.
                            runOnUiThread(new Runnable() {
                                public void run() {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity_failed);
                            alertDialogBuilder.setTitle(R.string.alert_phonebook_done_title);
                            // The message reports the thread's static counters, for example 40
                            // written out of 120 in total.
                            alertDialogBuilder
                                    .setMessage(getResources().getString(R.string.alert_phonebook_failed_message_prefix) + SimWritePhonebookThread.contactWrited + getResources().getString(R.string.alert_phonebook_failed_message_middle) + SimWritePhonebookThread.TotalnumberContact + getResources().getString(R.string.alert_phonebook_failed_message_suffix))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.alert_phonebook_done_button,new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            Intent returnIntent = new Intent();
                                            // Accepting the failure still returns "CopySuccess" to
                                            // the caller, so the caller cannot tell a partial copy
                                            // from a full one.
                                            returnIntent.putExtra("result", "CopySuccess");
                                            setResult(RESULT_OK, returnIntent);
                                            PhonebookActivity3.this.finish();
                                            PhonebookActivity3.this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                        }
                                    })
                                    .setNegativeButton(R.string.alert_phonebook_try_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // "Try again" starts the write again from scratch,
                                            // subject to the isSimCardReady check in
                                            // startWriteSIM.
                                            startWriteSIM();
                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                                }
                            });
                        }
                        // The status line is updated even when the dialog above was skipped.
                        readSIMFailed(R.string.phonebook_activity_3_write_contact_failed);
                        break;
                }
                break;
        }
    }

    /**
     * This activity starts no HTTP requests, so their results are ignored.
     */
    @Override
    public void postExecHttp(int returnID, Map<String, String> result){

    }

    /*
     * Method to inform phonebook has already been got.
     */
    private void phonebookReady() {
        // The free-slot count sets the progress range. For example, 250 slots gives a bar with
        // maximum 250 and the text "0/250".
        int slotCount = ProfileSIM.getAllSlot();
        if(slotCount > 0) {
            runOnUiThread (new Runnable() {
                public void run() {
                    tvReadingStatus.setText(R.string.phonebook_activity_1_ready_to_write_contact);
                    pbPhoneBook.setIndeterminate(false);
                    pbPhoneBook.setMax(slotCount);
                    pbPhoneBook.setProgress(0);
                    tvReadingCount.setText("0/" + slotCount);
                    bWritePhonebook.setBackgroundResource(R.drawable.button_pink);
                    bWritePhonebook.setEnabled(true);
                }
            });
        } else {
            // A card reporting zero or fewer slots is treated as a failed read, and the write
            // button stays disabled.
            readSIMFailed(R.string.phonebook_activity_read_sim_slot_failed);
        }
    }

    /*
     * Method to inform read failed.
     */
    private void readSIMFailed(int reason) {
        // reason is a string resource id. The bar returns to a determinate 0 of 100 so the
        // indeterminate spinner stops.
        runOnUiThread (new Runnable() {
            public void run(){
                tvReadingStatus.setText(reason);
                pbPhoneBook.setIndeterminate(false);
                pbPhoneBook.setMax(100);
                pbPhoneBook.setProgress(0);
                tvReadingCount.setText("");
            }
        });
    }

    /**
     * Start write SIM
     */
    private void startWriteSIM() {
        // If the card is not ready, nothing happens and the button keeps its current state.
        if (ProfileSIM.isSimCardReady()) {
            this.bWritePhonebook.setBackgroundResource(R.drawable.button_disabled);
            this.bWritePhonebook.setEnabled(false);
            // Back is blocked until the write thread reports through postExecSim with id 3.
            this.disableBack = true;
            this.tvReadingStatus.setText(R.string.phonebook_activity_3_writing_contact_progress);

            if(this.writePhonebookTh != null) {this.writePhonebookTh.interrupt();}
            // The thread receives the progress bar and count label so it can update them as it
            // writes; return id 3 routes its result to the write branch.
            this.writePhonebookTh = new SimWritePhonebookThread(PhonebookActivity3.this, 3, pbPhoneBook, tvReadingCount);
            this.writePhonebookTh.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bReadPhonebook:  // Write contact button clicked
                // When there are more contacts than slots, the user must confirm before writing.
                // For example, 300 contacts on a 250-slot card would leave 50 contacts off.
                if(Jug.SimContact.size() > ProfileSIM.getAllSlot()){

                    final Context activity = this;
                    runOnUiThread (new Runnable() {
                        public void run(){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle(R.string.alert_phonebook_no_slot_title);
                            alertDialogBuilder
                                    .setMessage(getResources().getString(R.string.alert_phonebook_no_slot_message_prefix) + ProfileSIM.getAllSlot() + getResources().getString(R.string.alert_phonebook_no_slot_message_middle) + Jug.SimContact.size() + getResources().getString(R.string.alert_phonebook_no_slot_message_suffix))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.alert_phonebook_no_slot_button_continue,new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            // Continuing writes as many contacts as the card can
                                            // hold.
                                            startWriteSIM();
                                        }
                                    })
                                    .setNegativeButton(R.string.alert_phonebook_no_slot_button_change_sim, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            // Changing the SIM resets the screen to the insert
                                            // prompt and disables the button until a new card is
                                            // read.
                                            removeSIMCard();
                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                } else {
                    startWriteSIM();
                }
                break;
            default:
                break;
        }
    }

    //region Override Activities
    /**
     * This method handle from activity result.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the "result" extra returned by the activity that finished.
        String result = Jug.getExtraRestult(requestCode, resultCode, data, "result");
        // Only results for request code 9 are handled here; all other codes are ignored.
        if (requestCode == 9) {
            if (result.contentEquals("UsbOk")) {
                // Restarts this activity with its own intent, so onCreate runs again with fresh
                // fields and threads.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            } else {
                Intent returnIntent = new Intent();
                // Any other outcome closes this step and passes "CopySuccess" back to the caller.
                returnIntent.putExtra("result", "CopySuccess");
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }
    //endregion
}
