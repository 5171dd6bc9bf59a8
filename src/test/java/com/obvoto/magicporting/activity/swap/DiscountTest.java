/*
 * Walks the discount flow from menu tile 4 with the default user. A number is typed, an ID card is
 * read from the reader and a one-time code is confirmed. Then come a summary, the phone's IMEI and
 * the answer to a dialog. The test ends by checking the discountRedeemConsent request the stub
 * Backend recorded, with SwapTest's helper waiting for the success dialog.
 */
package com.obvoto.magicporting.activity.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.swap.discount.DiscountInputActivity;
import com.obvoto.magicporting.activity.swap.discount.DiscountSaveDiscountActivity;
import com.obvoto.magicporting.activity.swap.discount.DiscountSummaryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Backend;
import stub.usb.Reader;

/** Discount flow: menu tile 4 for a seller with the discount right. */
@RunWith(RobolectricTestRunner.class)
public class DiscountTest {

    @Test
    public void cardHolderRedeemsTheDiscount() {
        MenuActivity menu = Flow.toMenu();
        Flow.click(menu, R.id.relativeMenu4);
        DiscountInputActivity input = Flow.next(menu, DiscountInputActivity.class);
        Flow.type(input, R.id.etMsisdn, "0811110006");
        // The card goes in after the number is typed, and the screen fills the ID field from it;
        // the wait proves the read finished.
        Reader.insert("id-card");
        Flow.await("card read", () -> "1101700203450".equals(Flow.text(input, R.id.etIdCard)));
        Flow.click(input, R.id.bSendOtp);
        Flow.await("code sent", () -> input.findViewById(R.id.trOtp).getVisibility() == View.VISIBLE);
        // Here the code is looked up by the typed form of the number.
        Flow.type(input, R.id.etOtp, Backend.lastOtp("0811110006"));
        Flow.click(input, R.id.bCheckOtp);

        DiscountSummaryActivity summary = Flow.next(input, DiscountSummaryActivity.class);
        Flow.click(summary, R.id.bContinue);
        DiscountSaveDiscountActivity save = Flow.next(summary, DiscountSaveDiscountActivity.class);
        Flow.type(save, R.id.etPhoneImie, "490154203237519");
        // This IMEI differs from the accepted one only in its last digit, and Continue stays
        // disabled for it.
        assertFalse(save.findViewById(R.id.bContinue).isEnabled());
        Flow.type(save, R.id.etPhoneImie, "490154203237518");
        Flow.click(save, R.id.bContinue);
        // The same dialog answer "1003" is given in NewDeviceTest and SwapTest.
        Flow.answerDialog("1003");
        SwapTest.awaitDialog(save.getString(R.string.alert_swap_discount_success_title));

        // The card read sent its photo along with the ID, as the recorded photoBytes shows.
        assertTrue(Backend.recorded("getIdCard").get(0).optInt("photoBytes") > 0);
        JSONObject redeemed = Backend.recorded("discountRedeemConsent").get(0);
        assertEquals("66811110006", redeemed.optString("msisdn"));
        assertEquals("500", redeemed.optString("discount"));
        assertEquals("490154203237518", redeemed.optString("imei"));
        assertEquals("1101700203450", redeemed.optString("id_card"));
        // The redeem request carries the photo as text, and its length is recorded as photoChars.
        assertTrue(redeemed.optInt("photoChars") > 0);
    }
}
