/*
 * Drives the first half of porting end to end under Robolectric, with Flow clicking, typing,
 * scanning and waiting, and the stub Backend and Reader standing in for the server and the USB
 * card reader. The one test identifies the number three ways: by the old SIM's barcode, by the old
 * SIM in the reader, and by a typed number confirmed with a one-time code. After each of the first
 * two it backs out from the customer ID screen to the menu and starts again from the same menu
 * activity. The third round goes on to read an ID card and reach the junction, and Backend keeps
 * what it recorded across all rounds.
 */
package com.obvoto.magicporting.activity.portdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.shared.CustomerInfoActivity;
import com.obvoto.magicporting.activity.shared.JunctionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;
import stub.usb.Reader;

/** Porting a number, first half: from menu tile 0, the number is checked three ways, then the customer's ID. */
@RunWith(RobolectricTestRunner.class)
public class PortingFirstHalfTest {

    /**
     * Compares the status against the resolved resource text exactly, and uses that text as the
     * label for the wait.
     */
    private static void awaitStatus(Activity a, int text) {
        Flow.await(a.getString(text), () -> Flow.text(a, R.id.tvStatusValue).equals(a.getString(text)));
    }

    /** Backs out of the customer ID screen to the menu. */
    private static void backToMenu(CustomerInfoActivity info, Activity... finished) {
        // Back on the customer ID screen raises the exit alert, and its negative button leaves.
        // The screens passed in are then finished in the order given, newest first, as each call
        // below passes them.
        info.onBackPressed();
        Flow.whenDialog("exit alert", DialogInterface.BUTTON_NEGATIVE);
        Flow.finishTo(info);
        for (Activity a : finished) {
            Flow.finishTo(a);
        }
    }

    @Test
    public void checksTheNumberThreeWaysThenTheCustomerId() throws Exception {
        MenuActivity menu = Flow.toMenu();

        // old SIM's barcode: a corporate number is refused, a consumer's passes
        Flow.click(menu, R.id.relativeMenu0);
        PortingBarcodeActivity first = Flow.next(menu, PortingBarcodeActivity.class);
        // The input screen opens over the barcode screen at once, so re-read and finishing it are
        // needed before the barcode screen can take a scan.
        InputActivity input = Flow.next(first, InputActivity.class);
        Flow.click(input, R.id.bReRead);
        Flow.finishTo(input);
        Flow.scan(first, "6618000000000004");
        awaitStatus(first, R.string.porting_data_error_corporate_status);
        // Re-read clears the corporate refusal so that the second scan can be judged on its own.
        Flow.click(first, R.id.bReRead);
        Flow.scan(first, "6618000000000001");
        awaitStatus(first, R.string.porting_data_continue_status_no_doc);
        Flow.click(first, R.id.bPortingContinue);
        backToMenu(Flow.next(first, CustomerInfoActivity.class), first);
        // The code is recorded under the number's international form: the typed 0811110001 in the
        // third round is looked up as 66811110001.
        assertNotNull(Backend.lastOtp("66811110001"));

        // old SIM in the reader
        Reader.insert("sim-old");
        Flow.click(menu, R.id.relativeMenu0);
        first = Flow.next(menu, PortingBarcodeActivity.class);
        input = Flow.next(first, InputActivity.class);
        Flow.click(input, R.id.bPortingContinue);
        Flow.finishTo(input);
        PortingActivity reader = Flow.next(first, PortingActivity.class);
        awaitStatus(reader, R.string.porting_data_continue_status_no_doc);
        assertEquals("8966180000000000014", Flow.text(reader, R.id.tvICCIDValue));
        // The title carries the step count; here it is step 1 of 4.
        assertEquals(reader.getString(R.string.menu_label_0) + " (1/4)", Flow.text(reader, R.id.tvAppName));
        Flow.click(reader, R.id.bPortingContinue);
        // Three screens sit over the menu on this path, and they are passed newest first.
        backToMenu(Flow.next(reader, CustomerInfoActivity.class), reader, first);
        // The card is taken out so that the typed-number round below does not pick it up.
        Reader.remove();

        // typed number with its one-time code: a number already on the network and a wrong code are refused
        Flow.click(menu, R.id.relativeMenu0);
        first = Flow.next(menu, PortingBarcodeActivity.class);
        input = Flow.next(first, InputActivity.class);
        Flow.type(input, R.id.etMsisdn, "0811110003");
        Flow.click(input, R.id.bSendOtp);
        // A number that is already on the network is refused by a dialog rather than by a status,
        // and its positive button dismisses it.
        Flow.await("refusal", () -> Flow.dialogText() != null);
        assertTrue(Flow.dialogText().contains(input.getString(R.string.alert_input_error_dtn)));
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Flow.type(input, R.id.etMsisdn, "0811110001");
        Flow.click(input, R.id.bSendOtp);
        // `input` is reassigned in this method, so the lambda needs this effectively final copy.
        InputActivity in = input;
        Flow.await("code sent", () -> in.findViewById(R.id.trOtp).getVisibility() == View.VISIBLE);
        String otp = Backend.lastOtp("66811110001");
        // The typed code always differs from the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        Flow.type(input, R.id.etOtp, otp.equals("0000") ? "1111" : "0000");
        Flow.click(input, R.id.bCheckOtp);
        assertEquals(input.getString(R.string.layout_activity_porting_input_verify_failed), ShadowToast.getTextOfLatestToast());
        Flow.type(input, R.id.etOtp, otp);
        Flow.click(input, R.id.bCheckOtp);
        // With the right code the input screen closes, and the barcode screen shows the continue
        // status.
        Flow.finishTo(input);
        awaitStatus(first, R.string.porting_data_continue_status_no_doc);
        Flow.click(first, R.id.bPortingContinue);
        CustomerInfoActivity info = Flow.next(first, CustomerInfoActivity.class);

        // the customer's ID card in the reader: its picture from getIdCard is the consent photo, so no camera
        Reader.insert("id-card");
        Flow.click(info, R.id.bPortingContinue);
        JunctionActivity junction = Flow.next(info, JunctionActivity.class);
        assertEquals("1101700203450", Backend.recorded("getIdCard").get(0).getString("idcard"));
        assertEquals(1, Backend.recorded("consentDTN").size());
        // For this typed number the junction goes on to the barcode screen for the new SIM.
        Flow.next(junction, PortingStartBarcodeActivity.class);
    }
}
