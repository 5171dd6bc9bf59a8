/*
 * Tests porting a number in from another operator, from menu tile 3. The helpers chain together.
 * typedInput opens the input screen with the reader unplugged and types ID and names. otpAndPin
 * checks the OTP, chooses prepaid and enters a PIN, and choosePackageAndSave picks package 102 and
 * saves. The first test ports in twice, checking the savePortIn order the stub backend records
 * each time. It goes once with the ID card read and the new SIM in the reader, once with typed
 * data, a consent photo and the SIM's barcode. The second test shows a block-listed ID, a wrong
 * OTP and an edited ID each holding the flow back.
 */
package com.obvoto.magicporting.activity.mnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.activity.shared.CameraReviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import stub.server.Backend;
import stub.usb.Reader;

/** Port a number in from another operator, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class MnpTest {

    /** From the number's OTP to the PIN screen, the ID and names already on the input screen. */
    private static MNPPinActivity otpAndPin(MNPInputActivity input) {
        // Typed in local form, the number is known to the stub backend as 66891230001, the key
        // used for lastOtp below.
        Flow.type(input, R.id.etMsisdn, "0891230001");
        Flow.click(input, R.id.bSendOtp);
        Flow.await("OTP row", () -> input.findViewById(R.id.trOtp).getVisibility() == View.VISIBLE);
        assertEquals("AIS", Flow.text(input, R.id.tvUsbPlusStatus));
        Flow.type(input, R.id.etOtp, Backend.lastOtp("66891230001"));
        Flow.click(input, R.id.bCheckOtp);
        // Only a valid OTP reveals the prepaid/postpaid row, so the radio button and Continue must
        // come after this wait.
        Flow.await("port-to choice", () -> input.findViewById(R.id.trPrePost).getVisibility() == View.VISIBLE);
        Flow.click(input, R.id.rbPrepaid);
        Flow.click(input, R.id.bPortingContinue);
        MNPPinActivity pin = Flow.next(input, MNPPinActivity.class);
        // This eight-digit PIN is later recorded as pinCode in the saved order.
        Flow.type(pin, R.id.etMNPPinCode, "12345678");
        Flow.click(pin, R.id.bContinue);
        return pin;
    }

    /** Opens port-in from the menu with the reader unplugged and types the customer's ID and names. */
    private static MNPInputActivity typedInput(MenuActivity menu, String idNumber, String firstName, String lastName) {
        Flow.click(menu, R.id.relativeMenu3);
        MNPInputActivity input = Flow.next(menu, MNPInputActivity.class);
        // Unplugged after the screen opens; the ID field turns editable once the unplug is seen,
        // so typing waits for it.
        Reader.unplug();
        Flow.await("manual entry", () -> input.findViewById(R.id.etIdCard).isEnabled());
        Flow.type(input, R.id.etIdCard, idNumber);
        Flow.type(input, R.id.etFirstName, firstName);
        Flow.type(input, R.id.etLastName, lastName);
        return input;
    }

    /** Picks the prepaid package 102 from its detail dialog and saves the port-in. */
    private static void choosePackageAndSave(MNPPackageActivity pkg) {
        LinearLayout list = pkg.findViewById(R.id.llPackageList);
        // Exactly four rows are expected; row 1 is package 102, and its detail dialog's negative
        // button chooses it before Continue.
        Flow.await("packages", () -> list.getChildCount() == 4);
        assertTrue(Flow.text(list).contains("Prepaid Net 49"));
        list.getChildAt(1).performClick();
        Flow.await("package detail", () -> Flow.dialogText() != null && Flow.dialogText().contains("[SET102]:Prepaid Net 49"));
        Flow.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Flow.click(pkg, R.id.bContinue);
        Flow.await("saved", () -> Flow.dialogText() != null && Flow.dialogText().contains("Port-in saved"));
    }

    @Test
    public void portsANumberInWithTheIdCardReadAndTheNewSimInTheReader() {
        MenuActivity menu = Flow.toMenu();
        Flow.click(menu, R.id.relativeMenu3);
        MNPInputActivity input = Flow.next(menu, MNPInputActivity.class);
        Reader.insert("id-card");
        // Reading the card fills the name in the status text and the ID number into the ID field.
        Flow.await("card read", () -> Flow.text(input, R.id.tvIdCardImageStatus).contains("สมชาย ใจดี"));
        assertEquals("1101700203450", Flow.text(input, R.id.etIdCard));
        MNPPinActivity pin = otpAndPin(input);

        // the card was read, so no photo is taken: the new SIM goes into the reader
        MNPSaveUSBActivity usb = Flow.next(pin, MNPSaveUSBActivity.class);
        Reader.insert("sim-new");
        // sim-new is a dummy card and refused here, while sim-mnp is accepted and reports the
        // ICCID checked below.
        Flow.await("dummy SIM refused", () -> Flow.text(usb, R.id.tvStatusValue).equals(usb.getString(R.string.alert_porting_mnp_dummy_not_allow)));
        Reader.insert("sim-mnp");
        Flow.await("SIM ready", () -> Flow.text(usb, R.id.tvStatusValue).equals("The SIM is ready"));
        assertEquals("8966051000000010027", Flow.text(usb, R.id.tvICCIDValue));
        // The shared save screen labels itself with menu label 3.
        assertEquals(usb.getString(R.string.menu_label_3), Flow.text(usb, R.id.tvAppName));
        Flow.click(usb, R.id.bPortingContinue);
        MNPPackageActivity pkg = Flow.next(usb, MNPPackageActivity.class);
        choosePackageAndSave(pkg);

        List<JSONObject> orders = Backend.recorded("savePortIn");
        assertEquals(1, orders.size());
        JSONObject o = orders.get(0);
        // Joined with spaces so one comparison checks six fields: number, ID, PIN, P after
        // choosing prepaid, package 102 and the SIM's ICCID.
        assertEquals("66891230001 1101700203450 12345678 P 102 8966051000000010027", o.optString("msisdn") + " "
                + o.optString("idNumber") + " " + o.optString("pinCode") + " " + o.optString("telpType") + " "
                + o.optString("packageSetCode") + " " + o.optString("simCardNumb"));
        // The order carries more than 10000 image bytes, even though no photo was taken in this
        // pass.
        assertTrue(o.optInt("imageBytes") > 10000);
        Flow.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Flow.finishTo(pkg);

        // again with the ID typed (reader unplugged), a consent photo and the new SIM's barcode
        Backend.reset();
        MNPInputActivity typed = typedInput(menu, "1101700203450", "Somchai", "Jaidee");
        // The address icon opens a dialog where the address is typed by hand.
        Flow.click(typed, R.id.ivAddress);
        Flow.await("address box", () -> Flow.dialogText() != null && Flow.dialogText().contains("Customer address"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etAddress1)).setText("1 Silom Road, Bang Rak, Bangkok 10500");
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Without a card read, the PIN leads to the camera for a consent photo rather than to the
        // USB save screen.
        pin = otpAndPin(typed);
        CameraLoadingActivity loading = Flow.next(pin, CameraLoadingActivity.class);
        CameraActivity camera = Flow.next(loading, CameraActivity.class);
        Flow.click(camera, R.id.bCameraCapture);
        CameraReviewActivity review = Flow.next(camera, CameraReviewActivity.class);
        Flow.click(review, R.id.bContinue);
        MNPSaveBarcodeActivity save = Flow.next(review, MNPSaveBarcodeActivity.class);
        // The barcode save screen starts the camera loading screen, which in turn starts the
        // scanner.
        loading = Flow.next(save, CameraLoadingActivity.class);
        BarcodeActivity scan = Flow.next(loading, BarcodeActivity.class);
        ViewGroup content = scan.findViewById(android.R.id.content);
        // deliver hands the scanner view a CODE128 barcode as if the camera had read it, and the
        // test requires it to return true.
        assertTrue(((ZBarScannerView) content.getChildAt(0)).deliver("6605100000001002", BarcodeFormat.CODE128));
        Flow.finishTo(scan);
        Flow.finishTo(loading);
        Flow.await("SIM ready", () -> Flow.text(save, R.id.tvStatusValue).equals("The SIM is ready"));
        Flow.click(save, R.id.bPortingContinue);
        choosePackageAndSave(Flow.next(save, MNPPackageActivity.class));
        o = Backend.recorded("savePortIn").get(0);
        assertEquals("1101700203450 8966051000000010027", o.optString("idNumber") + " " + o.optString("simCardNumb"));
        // The photo taken in this pass is sent under a name starting with Consent_.
        assertTrue(o.optString("imageName").startsWith("Consent_"));
    }

    @Test
    public void refusesABlocklistedIdAndAWrongOtp() {
        // This ID is on the stub backend's block list and is refused when the OTP is requested.
        MNPInputActivity input = typedInput(Flow.toMenu(), "4100800777770", "Boonmee", "Blocked");
        Flow.type(input, R.id.etMsisdn, "0891230002");
        Flow.click(input, R.id.bSendOtp);
        String blocked = input.getString(R.string.alert_porting_mnp_blocklist);
        Flow.await("block list", () -> Flow.dialogText() != null && Flow.dialogText().contains(blocked));
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);

        Flow.type(input, R.id.etIdCard, "1101700203450");
        Flow.type(input, R.id.etMsisdn, "0891230001");
        Flow.click(input, R.id.bSendOtp);
        Flow.await("OTP row", () -> input.findViewById(R.id.trOtp).getVisibility() == View.VISIBLE);
        // Any code but the issued one: 0000, or 1111 when 0000 happens to be the issued code.
        Flow.type(input, R.id.etOtp, Backend.lastOtp("66891230001").equals("0000") ? "1111" : "0000");
        Flow.click(input, R.id.bCheckOtp);
        Flow.await("wrong OTP", () -> Flow.dialogText() != null && Flow.dialogText().contains("The OTP is not valid (1301)"));
        // A failed check keeps the prepaid/postpaid row hidden.
        assertEquals(View.INVISIBLE, input.findViewById(R.id.trPrePost).getVisibility());

        // the right code and a plan, then the ID edited: continue waits for a new code
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Flow.type(input, R.id.etOtp, Backend.lastOtp("66891230001"));
        Flow.click(input, R.id.bCheckOtp);
        Flow.await("port-to choice", () -> input.findViewById(R.id.trPrePost).getVisibility() == View.VISIBLE);
        Flow.click(input, R.id.rbPrepaid);
        // Retyping the ID, even with the same value, disables Continue until a fresh code is
        // checked.
        Flow.type(input, R.id.etIdCard, "1101700203450");
        assertFalse(input.findViewById(R.id.bPortingContinue).isEnabled());
    }
}
