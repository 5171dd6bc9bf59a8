/*
 * Drives the second half of porting. toCustomerInfo and toJunction replay the first half either by
 * typed number or by the old SIM in the reader. Each test then picks up from the screen the
 * junction opens (reader, barcode or over-the-air) and checks what the stub Backend recorded for
 * the move and the consent upload. last reads the newest recorded request, and awaitSuccess waits
 * for the closing dialog. A fourth test builds the package screen by hand and feeds it results to
 * see when it finishes and what it passes on.
 */
package com.obvoto.magicporting.activity.portdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.shared.CustomerInfoActivity;
import com.obvoto.magicporting.activity.shared.JunctionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.server.Backend;
import stub.usb.Reader;
import stub.usb.SimCard;

/** Porting a number, second half: from the junction, a new SIM (reader or barcode) or over the air, consent upload, move. */
@RunWith(RobolectricTestRunner.class)
public class PortingSecondHalfTest {

    /**
     * Matches by prefix rather than exactly, so a status with more text after the expected start
     * still passes.
     */
    private static void awaitStatus(Activity a, String text) {
        Flow.await(text, () -> Flow.text(a, R.id.tvStatusValue).startsWith(text));
    }

    /** From menu tile 0 to the customer ID screen for a typed number (null: the old SIM in the reader). */
    public static CustomerInfoActivity toCustomerInfo(MenuActivity menu, String msisdn) {
        if (msisdn == null) {
            // The old SIM goes in before the tile is clicked, so that Continue on the input screen
            // leads to PortingActivity.
            Reader.insert("sim-old");
        }
        Flow.click(menu, R.id.relativeMenu0);
        PortingBarcodeActivity first = Flow.next(menu, PortingBarcodeActivity.class);
        InputActivity input = Flow.next(first, InputActivity.class);
        // This is the screen that shows the check status: the barcode screen for a typed number,
        // or the reader screen that replaces it below.
        Activity checked = first;
        if (msisdn == null) {
            Flow.click(input, R.id.bPortingContinue);
            Flow.finishTo(input);
            checked = Flow.next(first, PortingActivity.class);
        } else {
            Flow.type(input, R.id.etMsisdn, msisdn);
            Flow.click(input, R.id.bSendOtp);
            Flow.await("code sent", () -> input.findViewById(R.id.trOtp).getVisibility() == View.VISIBLE);
            Flow.type(input, R.id.etOtp, Backend.lastOtp(msisdn));
            Flow.click(input, R.id.bCheckOtp);
            Flow.finishTo(input);
        }
        // This awaitStatus takes text, so the resource is resolved here against the screen being
        // checked.
        awaitStatus(checked, checked.getString(R.string.porting_data_continue_status_no_doc));
        Flow.click(checked, R.id.bPortingContinue);
        return Flow.next(checked, CustomerInfoActivity.class);
    }

    /** The first half for a typed number (null: the old SIM in the reader), with the customer's ID card in the reader. */
    private static JunctionActivity toJunction(String msisdn, String idCard) {
        CustomerInfoActivity info = toCustomerInfo(Flow.toMenu(), msisdn);
        // The card goes in after the customer screen is open and before Continue, which is when it
        // gets read.
        Reader.insert(idCard);
        Flow.click(info, R.id.bPortingContinue);
        return Flow.next(info, JunctionActivity.class);
    }

    private static JSONObject last(String what) {
        List<JSONObject> all = Backend.recorded(what);
        // When nothing was recorded, an empty object is returned, so a getString on it throws
        // JSONException instead of an index error.
        return all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
    }

    private static void awaitSuccess(String message) {
        Flow.await("success dialog", () -> Flow.dialogText() != null && Flow.dialogText().contains(message));
    }

    @Test
    public void dummySimInTheReaderIsWrittenAndTheNumberMoves() throws Exception {
        // With the old SIM in the reader, the junction opens the reader-based new SIM screen.
        PortingStartActivity start = Flow.next(toJunction(null, "id-card"), PortingStartActivity.class);
        // The new dummy SIM goes in once that screen is open, and the test waits for its ready
        // status.
        Reader.insert("sim-new");
        awaitStatus(start, start.getString(R.string.porting_start_activity_sim_ready));
        Flow.click(start, R.id.bPortingContinue);
        awaitSuccess(start.getString(R.string.alert_porting_success_message));

        // The card's IMSI after the move is the one the app wrote to it.
        assertEquals("520050000001001", Reader.<SimCard>card("sim-new").imsi());
        JSONObject move = last("migrateToDTN");
        // The three fields are joined with spaces so one assert checks them all; this move records
        // actionType 2, and the over-the-air move records 1.
        assertEquals("66811110001 2 8966050000000001019", move.getString("msisdn") + " " + move.getString("actionType") + " " + move.getString("newIccid"));
        // the upload passed the NTLM handshake (Type 1, 2, 3 through JCIFSEngine) as the consent user
        assertEquals("EXAMPLE_DOMAIN\\consent_user", last("upload").getString("user"));
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Closing the success dialog sets PortingSuccess as the screen's result.
        assertEquals("PortingSuccess", shadowOf(start).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void newSimByBarcodeAfterARefusedCardAndAFailedUpload() throws Exception {
        PortingStartBarcodeActivity start = Flow.next(toJunction("0811110001", "id-card"), PortingStartBarcodeActivity.class);
        // The barcode step for the new SIM is step 4 of 4.
        assertEquals(start.getString(R.string.menu_label_0) + " (4/4)", Flow.text(start, R.id.tvAppName));
        Flow.scan(start, "6618000000000001"); // the old SIM: in use
        awaitStatus(start, "SIM card 8966180000000000014 is already in use");
        Flow.click(start, R.id.bReRead);
        Flow.scan(start, "6605100000001002");
        awaitStatus(start, start.getString(R.string.porting_start_activity_sim_ready));
        // Cutting the stub's ecm maxBytes to 10 makes the consent upload fail. Restoring it to
        // 5000000 and pressing Continue again shows that the same screen retries.
        Backend.data().getJSONObject("ecm").put("maxBytes", 10);
        Flow.click(start, R.id.bPortingContinue);
        awaitStatus(start, start.getString(R.string.sharepoint_api_error) + " (Unknown)");
        Backend.data().getJSONObject("ecm").put("maxBytes", 5000000);
        Flow.click(start, R.id.bPortingContinue);
        awaitSuccess(start.getString(R.string.alert_porting_barcode_success_message));
        assertEquals("8966051000000010027", last("migrateToDTN").getString("newIccid"));
    }

    @Test
    public void overTheAirMovesTheNumberOnItsOwnUsim() throws Exception {
        // This number, with this ID card, routes the junction to the over-the-air screen instead
        // of a new SIM.
        OTAActivity ota = Flow.next(toJunction("0811110002", "id-card-malee"), OTAActivity.class);
        Flow.click(ota, R.id.bPortingContinue);
        awaitSuccess(ota.getString(R.string.alert_porting_ota_success_message));
        JSONObject move = last("migrateToDTN");
        assertEquals("66811110002 1", move.getString("msisdn") + " " + move.getString("actionType"));
        assertTrue(last("upload").getString("name").endsWith(".jpg"));
    }

    @Test
    public void packageScreenPassesTheBarcodeStepsResultOn() {
        Flow.toMenu();
        // The package screen is built by hand with Menu "2" instead of being reached through the
        // menu.
        PortingPackageActivity pkg = Robolectric.buildActivity(PortingPackageActivity.class,
                new Intent().putExtra("Menu", "2")).setup().get();
        Flow.click(pkg, R.id.bStartPorting);
        assertEquals(PortingStartBarcodeActivity.class.getName(),
                shadowOf(pkg).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(pkg.isFinishing());
        // A cancelled result for request 1 leaves the screen open.
        shadowOf(pkg).callOnActivityResult(1, Activity.RESULT_CANCELED, null); // the barcode step went on to the reader
        assertFalse(pkg.isFinishing());
        // Only an OK result ends it, and it passes the phonebook extra on in its own result.
        shadowOf(pkg).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("result", "PortingSuccess").putExtra("phonebook", "0"));
        assertEquals("0", shadowOf(pkg).getResultIntent().getStringExtra("phonebook"));
        assertTrue(pkg.isFinishing());
    }
}
