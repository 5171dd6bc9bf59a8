/*
 * Tests the device swap from menu tile 4, signed in as a user for whom that tile opens the swap
 * screen rather than the discount flow. swapScreen, awaitDialog and scan are package-level helpers
 * that DiscountTest and NewDeviceTest reuse. One test goes from eligibility and code check through
 * ID card, phone choice, top-up and IMEI scan to the recorded swap. The other shows two numbers
 * being refused a phone, and one being offered a package instead, which it then accepts.
 */
package com.obvoto.magicporting.activity.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.activity.shared.CustomerInfoActivity;
import com.obvoto.magicporting.activity.shared.JunctionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import stub.server.Backend;
import stub.usb.Reader;

/** The device swap from menu tile 4, for a seller without the discount right. */
@RunWith(RobolectricTestRunner.class)
public class SwapTest {

    /** Signs in as a user with the swap right only, types the seller ID, and opens the swap screen. */
    static SwapSummaryActivity swapScreen() {
        // Signing in as this user is what makes tile 4 open the swap screen, while the default
        // user gets the discount screen.
        MenuActivity menu = Flow.toMenu("shop03", "Shop03pass");
        Flow.click(menu, R.id.relativeMenu4);
        Flow.answerDialog("1003");
        return Flow.next(menu, SwapSummaryActivity.class);
    }

    static void awaitDialog(String containing) {
        // A null check comes first because no dialog may be showing yet.
        Flow.await("dialog: " + containing, () -> Flow.dialogText() != null && Flow.dialogText().contains(containing));
    }

    /** Scans text with the scanner that `caller` opens through the loading screen. */
    static void scan(Activity caller, String text) {
        // The loading screen opens the scanner, which is delivered the text as a CODE128 read and
        // then finished. Finishing the loading screen then returns to `caller`.
        CameraLoadingActivity loading = Flow.next(caller, CameraLoadingActivity.class);
        BarcodeActivity barcode = Flow.next(loading, BarcodeActivity.class);
        ((ZBarScannerView) ((ViewGroup) barcode.findViewById(android.R.id.content)).getChildAt(0))
                .deliver(text, BarcodeFormat.CODE128);
        Flow.finishTo(barcode);
        Flow.finishTo(loading);
    }

    @Test
    public void eligibleNumberSwapsItsPhone() {
        SwapSummaryActivity summary = swapScreen();
        Flow.type(summary, R.id.etMsisdn, "0811110003");
        Flow.click(summary, R.id.btnCheck);
        Flow.click(summary, R.id.bContinue);
        awaitDialog(summary.getString(R.string.alert_swap_summary_otp_title));
        Flow.answerDialog(Backend.lastOtp("0811110003"));
        // The select screen opens the customer ID screen at once. After the junction a new select
        // screen is shown, now with the card's data.
        SwapSelectPhoneActivity select = Flow.next(summary, SwapSelectPhoneActivity.class);

        CustomerInfoActivity info = Flow.next(select, CustomerInfoActivity.class);
        Reader.insert("id-card");
        Flow.click(info, R.id.bPortingContinue);
        JunctionActivity junction = Flow.next(info, JunctionActivity.class);
        select = Flow.next(junction, SwapSelectPhoneActivity.class);
        // This shows the card number 1101700203450 with its last four digits masked:
        // 110170020XXXX.
        assertEquals("110170020XXXX", Flow.text(select, R.id.tvFullnameValue));
        Flow.click(select, R.id.ll400);
        Flow.click(select, R.id.bContinue);

        SwapTopupActivity topup = Flow.next(select, SwapTopupActivity.class);
        // Unlike the porting screens, this title has no step count.
        assertEquals(topup.getString(R.string.menu_label_4), Flow.text(topup, R.id.tvAppName));
        assertTrue(Flow.text(topup, R.id.tvUsbPlusStatus).contains("66811110003\nAmount 600 baht"));
        Flow.type(topup, R.id.etTopupPin, "4321");
        Flow.click(topup, R.id.bContinue);

        SwapChangePhoneActivity change = Flow.next(topup, SwapChangePhoneActivity.class);
        scan(change, "490154203237519");
        // A refused IMEI shows a toast, and the change screen reopens the scanner directly without
        // the loading screen, so scan cannot be reused.
        assertEquals(change.getString(R.string.barcode_activity_invalid_toast), ShadowToast.getTextOfLatestToast());
        BarcodeActivity again = Flow.next(change, BarcodeActivity.class);
        ((ZBarScannerView) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0))
                .deliver("490154203237518", BarcodeFormat.CODE128);
        Flow.finishTo(again);
        assertEquals("IMIE 490154203237518", Flow.text(change, R.id.tvIMIE));
        Flow.click(change, R.id.bContinue);
        awaitDialog(change.getString(R.string.alert_swap_success_title));

        JSONObject swap = Backend.recorded("swap").get(0);
        assertEquals("66811110003", swap.optString("msisdn"));
        assertEquals("Smartphone 4G", swap.optString("phone"));
        assertEquals("490154203237518", swap.optString("imei"));
        assertEquals("1101700203450", swap.optString("id_card"));
        assertTrue(swap.optInt("photoChars") > 0);
        assertEquals(600, Backend.recorded("swapTopUp").get(0).optInt("amount"));
    }

    @Test
    public void refusalsThenThePackageOffer() {
        SwapSummaryActivity summary = swapScreen();
        Flow.type(summary, R.id.etMsisdn, "0811110007");
        Flow.click(summary, R.id.btnCheck);
        awaitDialog("Number 0811110007 is not on the 2G swap target list");
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After a refusal, Continue and Offer both stay disabled.
        assertTrue(!summary.findViewById(R.id.bContinue).isEnabled() && !summary.findViewById(R.id.bOffer).isEnabled());

        Flow.type(summary, R.id.etMsisdn, "0811110005");
        Flow.click(summary, R.id.btnCheck);
        awaitDialog("This number gets a package offer instead of a phone");
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Flow.click(summary, R.id.bOffer);
        awaitDialog(summary.getString(R.string.alert_swap_summary_otp_title));
        String otp = Backend.lastOtp("0811110005");
        // The wrong code always differs from the real one, and its failure comes as a dialog that
        // asks again.
        Flow.answerDialog(otp.equals("0000") ? "1111" : "0000");
        awaitDialog(summary.getString(R.string.layout_activity_porting_input_verify_failed));
        Flow.answerDialog(otp);

        SwapOfferPackage offer = Flow.next(summary, SwapOfferPackage.class);
        // The offer screen checks the number before it shows the package choice, so the test waits
        // for that.
        Flow.await("offer checked", () -> offer.findViewById(R.id.llSelectPackage).getVisibility() == View.VISIBLE);
        assertEquals("2", Flow.text(offer, R.id.tvRemainPackageValue));
        Flow.click(offer, R.id.llVoice);
        Flow.click(offer, R.id.bContinue);
        awaitDialog(offer.getString(R.string.alert_swap_offer_pack_success_title));
        assertEquals("21200200", Backend.recorded("package/save/additional").get(0).optString("packageCode"));
        assertEquals("1", Backend.recorded("applyOfferPackage").get(0).optString("package"));
    }
}
