/*
 * Drives the map search flow end to end under Robolectric: toSite goes from the menu to the search
 * screen and fills the four cascading spinners, and each test carries on from the chosen site. The
 * booking test lists customers on the detail screen and copies a number from a device dialog. It
 * then books two numbers, finds them again under My Booking and places a call to one. The other
 * test shows that continuing from a site with no cell ends in a "Location not found" dialog that
 * closes the detail screen. numbers and the row clicks read each row's children by position, so
 * they depend on the row layout's child order.
 */
package com.obvoto.magicporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.maps.SearchDtacActivity;
import com.obvoto.magicporting.activity.maps.SearchDtacBookingActivity;
import com.obvoto.magicporting.activity.maps.SearchDtacCallActivity;
import com.obvoto.magicporting.activity.maps.SearchDtacDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Area search, cell detail, booking, my bookings and the call, from the menu's top-left icon. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    @Test
    public void bookTwoNumbersAndCallOne() {
        SearchDtacActivity search = toSite("Lumphini Park");
        Flow.click(search, R.id.rbPrepaid);
        Flow.click(search, R.id.bPortingContinue);
        SearchDtacDetailActivity detail = Flow.next(search, SearchDtacDetailActivity.class);
        LinearLayout list = detail.findViewById(R.id.llList);
        // The list fills asynchronously, so nothing below is asserted until at least one row
        // exists.
        Flow.await("customers", () -> list.getChildCount() > 0);
        // prepaid, no air card, not already called
        assertEquals("0812200001\n0812200002\n", numbers(list));
        // Each customer row is a ViewGroup whose child 0 is the type icon and child 1 the number
        // text; clicking child 1 opens the device dialog, and clicking child 0 of both rows marks
        // them for the booking that follows.
        ImageView icon = (ImageView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.icon_prepaid, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        Flow.await("device dialog", () -> Flow.dialogText() != null && Flow.dialogText().contains("Samsung Galaxy J2"));
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's show listener sets up its Copy button
        Flow.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The neutral Copy button put the first row's number, 0812200001, on the clipboard, as
        // read back here.
        assertEquals("0812200001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
        Flow.click(detail, R.id.bBookNumber);
        // After booking, the list reloads; the wait needs both no open dialog and an empty list,
        // since the two booked numbers were the only ones listed.
        Flow.await("reloaded without the booked numbers", () -> Flow.dialogText() == null && list.getChildCount() == 0);

        detail.onBackPressed();
        // Back closes the detail screen and control returns to the search screen, whose My Booking
        // button is used next.
        Flow.finishTo(detail);
        Flow.click(search, R.id.bMyBooking);
        SearchDtacBookingActivity booking = Flow.next(search, SearchDtacBookingActivity.class);
        LinearLayout booked = booking.findViewById(R.id.llList);
        Flow.await("bookings", () -> booked.getChildCount() > 0);
        assertEquals("0812200001\n0812200002\n", Flow.text(booked));

        // The second booked row calls its number; the call screen receives it in international
        // form, so 0812200002 loses its leading 0 and gains 66, giving 66812200002.
        booked.getChildAt(1).performClick();
        SearchDtacCallActivity call = Flow.next(booking, SearchDtacCallActivity.class);
        assertEquals("66812200002", call.getIntent().getStringExtra("msisdn"));
        TextView status = call.findViewById(R.id.tvStatus);
        Flow.await("call connected", () -> "Call Connected".contentEquals(status.getText()));
        // The first entry under the SipManager log tag shows the dial went out to that same
        // number.
        assertEquals("calling 66812200002", ShadowLog.getLogsForTag("SipManager").get(0).msg);
        Flow.click(call, R.id.btnEndCall);
        // End Call sets the status and finishes the call screen right away, so no wait is needed
        // before these checks.
        assertEquals("Call Ended", status.getText().toString());
        assertTrue(call.isFinishing());
    }

    @Test
    public void aSiteWithoutCellIsNotFound() {
        SearchDtacActivity search = toSite("Ratchadamri");
        Flow.click(search, R.id.bPortingContinue);
        SearchDtacDetailActivity detail = Flow.next(search, SearchDtacDetailActivity.class);
        Flow.await("error", () -> Flow.dialogText() != null && Flow.dialogText().contains("Location not found"));
        // Dismissing the error with the negative button is what finishes the detail screen.
        Flow.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(detail.isFinishing());
    }

    /**
     * Signs in to the menu, opens search from the top-left icon and picks Bangkok, Pathum Wan,
     * Lumphini and then the given site, in that order; choose waits for each level's list before
     * selecting in it.
     */
    private static SearchDtacActivity toSite(String site) {
        MenuActivity menu = Flow.toMenu();
        Flow.click(menu, R.id.ivTopLeft);
        SearchDtacActivity search = Flow.next(menu, SearchDtacActivity.class);
        choose(search, R.id.spProvince, "Bangkok");
        choose(search, R.id.spAmphur, "Pathum Wan");
        choose(search, R.id.spTumbon, "Lumphini");
        choose(search, R.id.spSite, site);
        // The pre/post frame becomes visible once a site is selected; the tests then click its
        // radio buttons and Continue.
        Flow.await("site chosen", () -> search.findViewById(R.id.framePrePost).getVisibility() == View.VISIBLE);
        return search;
    }

    /** Picks the spinner's item that starts with text, once the level's list has come. */
    private static void choose(SearchDtacActivity a, int id, String text) {
        Spinner sp = a.findViewById(id);
        // Single-element array so the lambda can store the index it finds.
        int[] at = {-1};
        Flow.await(text + " listed", () -> {
            // The adapter may still be null while a level loads, so it is checked on every pass; a
            // later match overwrites an earlier one, so the last item with the prefix wins.
            for (int i = 0; sp.getAdapter() != null && i < sp.getAdapter().getCount(); i++) {
                if (sp.getAdapter().getItem(i).toString().startsWith(text)) at[0] = i;
            }
            // Index 0 never counts as found, so a match must be past the first item; for example
            // "Bangkok" at position 3 sets at[0] to 3 and ends the wait.
            return at[0] > 0;
        });
        sp.setSelection(at[0]);
    }

    /**
     * Joins the number text (child 1) of every row, each followed by a newline; an empty list
     * gives an empty string.
     */
    private static String numbers(LinearLayout list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText()).append('\n');
        }
        return sb.toString();
    }
}
