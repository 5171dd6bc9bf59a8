/*
 * Walks the new-device flow from menu tile 5. A dialog is answered, the number is confirmed by
 * one-time code, and the ID card is read at the customer screen. Top-up follows the junction, then
 * the new phone's IMEI is scanned with SwapTest.scan. Finally the newDeviceRedeemConsent and
 * swapTopUp requests recorded by the stub Backend are checked.
 */
package com.obvoto.magicporting.activity.swap;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.shared.CustomerInfoActivity;
import com.obvoto.magicporting.activity.shared.JunctionActivity;
import com.obvoto.magicporting.activity.swap.newsim.NewDeviceChangePhoneActivity;
import com.obvoto.magicporting.activity.swap.newsim.NewDeviceInputActivity;
import com.obvoto.magicporting.activity.swap.newsim.NewDeviceTopupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Backend;
import stub.usb.Reader;

/** A new device for an existing number, from menu tile 5. */
@RunWith(RobolectricTestRunner.class)
public class NewDeviceTest {

    @Test
    public void existingNumberGetsANewDevice() {
        MenuActivity menu = Flow.toMenu();
        Flow.click(menu, R.id.relativeMenu5);
        // The dialog comes right after the tile click, before the input screen is shown.
        Flow.answerDialog("1003");
        NewDeviceInputActivity input = Flow.next(menu, NewDeviceInputActivity.class);
        Flow.type(input, R.id.etMsisdn, "0811110007");
        Flow.click(input, R.id.bOtp);
        // Here the code row is llVerify, and the Continue button confirms the code.
        Flow.await("code sent", () -> input.findViewById(R.id.llVerify).getVisibility() == View.VISIBLE);
        Flow.type(input, R.id.etVerifyValue, Backend.lastOtp("0811110007"));
        Flow.click(input, R.id.bContinue);

        CustomerInfoActivity info = Flow.next(input, CustomerInfoActivity.class);
        Reader.insert("id-card");
        Flow.click(info, R.id.bPortingContinue);
        JunctionActivity junction = Flow.next(info, JunctionActivity.class);
        // For this flow the junction goes on to the top-up screen.
        NewDeviceTopupActivity topup = Flow.next(junction, NewDeviceTopupActivity.class);
        Flow.type(topup, R.id.etTopupPin, "5678");
        Flow.click(topup, R.id.bContinue);

        NewDeviceChangePhoneActivity change = Flow.next(topup, NewDeviceChangePhoneActivity.class);
        // The change-phone screen opens its scanner through the loading screen, which
        // SwapTest.scan steps through.
        SwapTest.scan(change, "490154203237518");
        Flow.click(change, R.id.bContinue);
        SwapTest.awaitDialog(change.getString(R.string.alert_swap_newsim_success_title));

        JSONObject redeemed = Backend.recorded("newDeviceRedeemConsent").get(0);
        assertEquals("66811110007", redeemed.optString("msisdn"));
        assertEquals("490154203237518", redeemed.optString("imei"));
        assertEquals("1101700203450", redeemed.optString("id_card"));
        // The top-up is recorded as 600, whatever PIN was typed.
        assertEquals(600, Backend.recorded("swapTopUp").get(0).optInt("amount"));
    }
}
