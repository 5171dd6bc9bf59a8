/*
 * Tests the prepaid-to-postpaid check. check opens it from menu label 6, which sits low in a
 * scroll view, fills the ID card and number fields and sends the OTP request. For the prepaid
 * number an OTP row appears, and typing the code the stub backend issued yields an approval; the
 * postpaid number is refused right after the send.
 */
package com.obvoto.magicporting;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.pre2post.Pre2postInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Backend;

/** The prepaid-to-postpaid check, opened from the menu's label. */
@RunWith(RobolectricTestRunner.class)
public class Pre2postTest {

    private static Pre2postInputActivity check(String idCard, String msisdn) {
        MenuActivity menu = Flow.toMenu();
        View label = menu.findViewById(R.id.tvMenuLabel6);
        ((ScrollView) label.getParent().getParent()).scrollTo(0, label.getBottom());
        Rect seen = new Rect();
        assertTrue("label 6 scrolled into view", label.getGlobalVisibleRect(seen) && seen.height() == label.getHeight());
        Flow.click(menu, R.id.tvMenuLabel6);
        Pre2postInputActivity pre = Flow.next(menu, Pre2postInputActivity.class);
        Flow.type(pre, R.id.etIdCard, idCard);
        Flow.type(pre, R.id.etMsisdn, msisdn);
        Flow.click(pre, R.id.bSendOtp);
        return pre;
    }

    @Test
    public void prepaidNumberCanChangeToPostpaid() {
        Pre2postInputActivity pre = check("1101700203450", "0811110001");
        Flow.await("OTP row", () -> pre.findViewById(R.id.trOtp).getVisibility() == View.VISIBLE);
        // The stub backend keeps the last OTP per number, so the test can type the real code.
        Flow.type(pre, R.id.etOtp, Backend.lastOtp("0811110001"));
        Flow.click(pre, R.id.bCheckOtp);
        Flow.await("answer", () -> Flow.dialogText() != null);
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("0811110001 can change to postpaid"));
    }

    @Test
    public void postpaidNumberIsRefused() {
        check("3100600123450", "0811110002");
        Flow.await("refusal", () -> Flow.dialogText() != null);
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("This number is already postpaid."));
    }
}
