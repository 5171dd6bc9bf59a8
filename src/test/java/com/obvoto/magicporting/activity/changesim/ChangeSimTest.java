/*
 * Tests changing a number's SIM from menu tile 2. verifyNumber requests a code for the number and
 * types the given count of wrong codes before the right one. In the barcode path, a dummy card's
 * barcode and a typed ICCID failing its check are refused before a valid barcode succeeds. In the
 * reader path, the old ICCID shown is the one just saved, and the dummy SIM in the reader gets the
 * number's IMSI written. A separate test shows that after four wrong codes the verify row is
 * hidden while the input screen stays open.
 */
package com.obvoto.magicporting.activity.changesim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Backend;
import stub.usb.Reader;
import stub.usb.SimCard;

/** Change a number's SIM from the menu, by the new SIM's barcode and in the reader. */
@RunWith(RobolectricTestRunner.class)
public class ChangeSimTest {
    /**
     * International form of the 0811110001 typed on the input screen; the stub backend keys its
     * OTPs by this form.
     */
    private static final String MSISDN = "66811110001";

    @Test
    public void changesTheSimByBarcodeThenByReader() throws Exception {
        MenuActivity menu = Flow.toMenu();

        // barcode path: a dummy card is refused, a typed serial failing its check digit too
        ChangeSIMInputActivity input = verifyNumber(menu, 0);
        ChangeSIMSaveUSBActivity usb = Flow.next(input, ChangeSIMSaveUSBActivity.class);
        Flow.click(usb, R.id.bPortingContinue); // no SIM in the reader: read its barcode
        ChangeSIMSaveBarcodeActivity save = Flow.next(usb, ChangeSIMSaveBarcodeActivity.class);
        // This barcode is answered with the no-dummy-IMSI status.
        Flow.scan(save, "6605100000001003");
        awaitStatus(save, save.getString(R.string.changesim_save_no_dummy_imsi));
        Flow.click(save, R.id.bReRead);
        CameraLoadingActivity loading = Flow.next(save, CameraLoadingActivity.class);
        BarcodeActivity scanner = Flow.next(loading, BarcodeActivity.class);
        Flow.click(scanner, R.id.bManualInput);
        Flow.finishTo(scanner);
        Flow.finishTo(loading);
        // Manual input closes the scanner and loading screens and leaves an ICCID dialog on top of
        // the save screen.
        EditText serial = ShadowDialog.getLatestDialog().findViewById(R.id.etNewIccid);
        serial.setText("8966051000000010028");
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        TextInputLayout field = ShadowDialog.getLatestDialog().findViewById(R.id.tilNewIccid);
        // A serial failing its check digit leaves the dialog up, with the error shown on its
        // field.
        assertEquals(save.getString(R.string.layout_alert_manual_input_iccid_failed), field.getError().toString());
        Flow.clickDialog(DialogInterface.BUTTON_NEGATIVE); // back to the scanner
        Flow.scan(save, "6605100000001002");
        awaitStatus(save, save.getString(R.string.changesim_save_sim_ready));
        Flow.click(save, R.id.bPortingContinue);
        Flow.await("success", () -> Flow.dialogText() != null && Flow.dialogText().contains("SIM changed"));
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Flow.finishTo(save);

        // reader path, after a wrong code: the number's SIM is now the one scanned; a dummy card
        // gets the number's IMSI written
        input = verifyNumber(menu, 1);
        usb = Flow.next(input, ChangeSIMSaveUSBActivity.class);
        // The barcode pass saved 8966051000000010027 as the number's SIM, so it now shows as the
        // old ICCID.
        assertEquals("8966051000000010027", Flow.text(usb, R.id.tvOldICCIDValue));
        Reader.insert("sim-new");
        awaitStatus(usb, usb.getString(R.string.changesim_save_sim_ready));
        Flow.click(usb, R.id.bPortingContinue);
        Flow.await("success", () -> Flow.dialogText() != null && Flow.dialogText().contains("SIM changed"));
        // The stub card's IMSI shows the write actually reached the SIM.
        assertEquals("520050000001002", Reader.<SimCard>card("sim-new").imsi());
        // The second recorded saveChngCardP call comes from the reader path; index 0 is the
        // barcode pass's.
        assertEquals("8966050000000001019", Backend.recorded("saveChngCardP").get(1).getString("newIccid"));
    }

    @Test
    public void theFourthWrongCodeUsesUpTheCode() {
        ChangeSIMInputActivity input = verifyNumber(Flow.toMenu(), 4);
        // After four wrong codes the verify row is gone, yet the screen stays open.
        assertEquals(View.INVISIBLE, input.findViewById(R.id.llVerify).getVisibility());
        assertFalse(input.isFinishing());
    }

    /** Menu tile 2 with the CCB user picked; the number's code typed back after wrong ones. */
    private static ChangeSIMInputActivity verifyNumber(MenuActivity menu, int wrongCodes) {
        Flow.click(menu, R.id.relativeMenu2);
        // Tile 2 first asks about the CCB user, answered here with the negative button.
        Flow.whenDialog("CCB user", DialogInterface.BUTTON_NEGATIVE);
        ChangeSIMInputActivity input = Flow.next(menu, ChangeSIMInputActivity.class);
        Flow.type(input, R.id.etMsisdn, "0811110001");
        Flow.click(input, R.id.bOtp);
        Flow.await("code sent", () -> input.findViewById(R.id.llVerify).getVisibility() == View.VISIBLE);
        String code = Backend.lastOtp(MSISDN);
        for (int i = 0; i < wrongCodes; i++) {
            // Each wrong code is the right one plus 1, kept to four digits, so it never equals the
            // right one: 0042 becomes 0043 and 9999 wraps to 0000.
            Flow.type(input, R.id.etVerifyValue, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
            Flow.click(input, R.id.bContinue);
            // Every wrong code raises a verify-failed dialog that must be dismissed before the
            // next try.
            assertTrue(Flow.dialogText().contains(input.getString(R.string.layout_activity_changesim_input_verify_failed)));
            Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        Flow.type(input, R.id.etVerifyValue, code);
        Flow.click(input, R.id.bContinue);
        return input;
    }

    private static void awaitStatus(Activity save, String status) {
        // Matches the status text exactly, not by substring.
        Flow.await(status, () -> status.equals(Flow.text(save, R.id.tvStatusValue)));
    }
}
