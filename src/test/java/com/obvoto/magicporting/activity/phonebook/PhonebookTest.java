/*
 * Tests the three-step phonebook copy from menu tile 1. PhonebookActivity1 reads the SIM in the
 * reader, PhonebookActivity2 lists its contacts for confirmation and PhonebookActivity3 writes
 * them to another SIM. The contact text from the first read is kept and compared with a later read
 * of the written SIM. The test ends by unplugging the reader and waiting for the unplug alert.
 */
package com.obvoto.magicporting.activity.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.usb.Reader;

/** Copy the phonebook from the old SIM to the new SIM, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PhonebookTest {

    @Test
    public void copiesTheOldSimsContactsToTheNewSim() {
        MenuActivity menu = Flow.toMenu();
        Flow.click(menu, R.id.relativeMenu1);
        PhonebookActivity1 read = Flow.next(menu, PhonebookActivity1.class);
        Reader.insert("sim-old");
        Flow.click(read, R.id.bReadPhonebook);
        PhonebookActivity2 list = Flow.next(read, PhonebookActivity2.class);
        // Each contact renders as its name and number on separate lines.
        String contacts = Flow.text(list.findViewById(R.id.tbContact));
        assertTrue(contacts, contacts.contains("มานี\n0898765432") && contacts.contains("Somchai\n0812345678"));
        Flow.click(list, R.id.bContactConfirm);

        // step 3: a new SIM with 2 slots for 3 contacts offers another SIM; the next one takes all
        PhonebookActivity3 write = Flow.next(list, PhonebookActivity3.class);
        Reader.remove();
        Reader.insert("sim-small");
        Flow.click(write, R.id.bReadPhonebook);
        Flow.await("no room dialog", () -> Flow.dialogText() != null && Flow.dialogText().contains("room for 2 contacts, but the old SIM holds 3"));
        // The no-room dialog is dismissed with the negative button, and another SIM is then put
        // in.
        Flow.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Reader.remove();
        Reader.insert("sim-new");
        Flow.click(write, R.id.bReadPhonebook);
        Flow.await("done dialog", () -> Flow.dialogText() != null && Flow.dialogText().contains("Copied 3 contacts"));
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Flow.finishTo(write);
        Flow.finishTo(list);
        Flow.finishTo(read);

        // reading the new SIM lists the same contacts
        Flow.click(menu, R.id.relativeMenu1);
        read = Flow.next(menu, PhonebookActivity1.class);
        // sim-new stays in the reader with the copied contacts, so this read must match the saved
        // text.
        Flow.click(read, R.id.bReadPhonebook);
        list = Flow.next(read, PhonebookActivity2.class);
        assertEquals(contacts, Flow.text(list.findViewById(R.id.tbContact)));
        list.onBackPressed();
        Flow.finishTo(list);

        // the reader unplugged mid-way
        String unplugged = read.getString(R.string.alert_usb_unplug_message);
        // Unplugging while PhonebookActivity1 is still open raises the unplug alert.
        Reader.unplug();
        Flow.await("unplugged dialog", () -> Flow.dialogText() != null
                && Flow.dialogText().contains(unplugged));
    }
}
