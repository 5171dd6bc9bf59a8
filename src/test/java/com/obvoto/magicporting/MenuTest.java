/*
 * Checks which of the six menu tiles are enabled under different users' rights and reader state.
 * enabled renders the tiles as a string of '1' and '0' in TILES order, so "100010" means only
 * tiles 0 and 4 are on. The tests cover the reader being unplugged, logout back to sign-in and the
 * swap tile's seller ID prompt. They also cover rights being read again after the stub backend's
 * rights list is edited and the menu is returned to.
 */
package com.obvoto.magicporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.obvoto.magicporting.activity.LoginActivity;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.pre2post.Pre2postInputActivity;
import com.obvoto.magicporting.activity.swap.SwapSummaryActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Backend;
import stub.usb.Reader;

/** The menu's tiles follow the user's rights and the reader. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Each tile's place in this array is its place in the string enabled returns.
     */
    private static final int[] TILES = {R.id.relativeMenu0, R.id.relativeMenu1, R.id.relativeMenu2,
            R.id.relativeMenu3, R.id.relativeMenu4, R.id.relativeMenu5};

    private static String enabled(MenuActivity menu) {
        StringBuilder s = new StringBuilder();
        for (int id : TILES) {
            s.append(menu.findViewById(id).isEnabled() ? '1' : '0');
        }
        return s.toString();
    }

    @Test
    public void tilesFollowRightsAndReaderAndLogoutReturnsToSignIn() {
        MenuActivity menu = Flow.toMenu();
        assertEquals("111111", enabled(menu));
        Reader.unplug();
        // Unplugging turns off tile 1, the phonebook tile; the change arrives asynchronously,
        // hence the wait.
        Flow.await("phonebook tile disabled", () -> !menu.findViewById(R.id.relativeMenu1).isEnabled());
        Flow.click(menu, R.id.ivTopRight);
        // In the logout dialog opened from the top-right icon, the negative button is the one that
        // finishes the menu and starts LoginActivity.
        Flow.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menu.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swapTileAsksForTheSellerIdAndShowsTheServersRefusal() {
        MenuActivity menu = Flow.toMenu("shop03", "Shop03pass");
        // shop03's rights leave only tiles 0 and 4 enabled.
        assertEquals("100010", enabled(menu));
        Flow.click(menu, R.id.relativeMenu4);
        Flow.answerDialog("9999");
        Flow.await("seller refused", () -> Flow.dialogText() != null && Flow.dialogText().contains("Seller ID 9999 is not registered"));
        // After a refusal the prompt can be answered again; 1003 is accepted and
        // SwapSummaryActivity is started, checked with peek so the start stays queued.
        Flow.answerDialog("1003");
        Flow.await("swap screen", () -> SwapSummaryActivity.class.getName().equals(
                shadowOf(menu).peekNextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void rightsAreReadAgainWhenTheMenuComesBack() throws Exception {
        MenuActivity menu = Flow.toMenu();
        // Removes "mnp" from the first user's rights on the stub backend, walking backwards so a
        // removal never shifts an index still to be visited.
        JSONArray rights = Backend.data().getJSONArray("users").getJSONObject(0).getJSONArray("rights");
        for (int i = rights.length() - 1; i >= 0; i--) {
            if ("mnp".equals(rights.getString(i))) {
                rights.remove(i);
            }
        }
        // Leaving for another screen and coming back makes the menu read rights again; tile 3 then
        // turns off while tile 0 stays on.
        Flow.click(menu, R.id.tvMenuLabel6);
        Pre2postInputActivity pre = Flow.next(menu, Pre2postInputActivity.class);
        pre.onBackPressed();
        Flow.finishTo(pre);
        Flow.await("MNP tile disabled", () -> !menu.findViewById(R.id.relativeMenu3).isEnabled());
        assertTrue(menu.findViewById(R.id.relativeMenu0).isEnabled());
    }
}
