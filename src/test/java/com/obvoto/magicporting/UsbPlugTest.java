/*
 * Covers the reader screen shown after sign-in, whose outcome reaches the login screen as a
 * "result" extra. A plugged, granted reader gives "UsbOk", and the Not supported button gives
 * "NoUsbDevice". The menu's phonebook tile is enabled only in the "UsbOk" test and disabled in the
 * "NoUsbDevice" one. The last test builds the screen directly with the "button" extra set to "1".
 * It shows that the Don't show again box, hidden the first time, makes later showings finish at
 * once with "NoUsbDevice".
 */
package com.obvoto.magicporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.obvoto.magicporting.activity.LoginActivity;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.UsbPlugActivity;
import com.obvoto.magicporting.usb.SmartCardInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.usb.Reader;

/** After sign-in the reader screen waits for the USB card reader. */
@RunWith(RobolectricTestRunner.class)
public class UsbPlugTest {

    @Test
    public void plugsTheReaderInAndAsksPermission() {
        LoginActivity login = Flow.launch();
        // A SIM is inserted and the reader plugged in before sign-in, so both are present when the
        // reader screen opens.
        Reader.insert("sim-old");
        Reader.plugIn();
        Flow.signIn(login, Flow.USER, Flow.PASSWORD);
        UsbPlugActivity usb = Flow.next(login, UsbPlugActivity.class);
        Flow.await("reader ready", usb::isFinishing);
        assertEquals("UsbOk", shadowOf(usb).getResultIntent().getStringExtra("result"));
        // mSmartCardReady and SimStatus are static fields on SmartCardInterface, read here
        // directly rather than through any screen.
        assertTrue(SmartCardInterface.mSmartCardReady);
        Flow.finishTo(usb);
        MenuActivity menu = Flow.next(login, MenuActivity.class);
        Flow.await("SIM reported", () -> SmartCardInterface.SimStatus == SmartCardInterface.SIM_INSERT);
        assertTrue(menu.findViewById(R.id.relativeMenu1).isEnabled());
    }

    @Test
    public void withoutReaderTheNotSupportedButtonGoesOnWithoutIt() {
        LoginActivity login = Flow.launch();
        Flow.signIn(login, Flow.USER, Flow.PASSWORD);
        UsbPlugActivity usb = Flow.next(login, UsbPlugActivity.class);
        Flow.click(usb, R.id.bNoSupport);
        assertEquals("NoUsbDevice", shadowOf(usb).getResultIntent().getStringExtra("result"));
        Flow.finishTo(usb);
        MenuActivity menu = Flow.next(login, MenuActivity.class);
        // Without a reader the phonebook tile stays disabled.
        assertFalse(menu.findViewById(R.id.relativeMenu1).isEnabled());
    }

    @Test
    public void dontShowAgainSkipsTheScreenOnLaterSignIns() {
        Flow.launch();
        Intent afterSignIn = new Intent().putExtra("button", "1");
        UsbPlugActivity first = Robolectric.buildActivity(UsbPlugActivity.class, afterSignIn).setup().get();
        // Hidden on the first showing; the box is checked on the second showing, after Not
        // supported was used once.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.cbDontShow).getVisibility());
        Flow.click(first, R.id.bNoSupport);
        UsbPlugActivity second = Robolectric.buildActivity(UsbPlugActivity.class, afterSignIn).setup().get();
        assertFalse(second.isFinishing());
        ((CheckBox) second.findViewById(R.id.cbDontShow)).setChecked(true);
        UsbPlugActivity third = Robolectric.buildActivity(UsbPlugActivity.class, afterSignIn).setup().get();
        // The checked box carries over to a new instance, which finishes during setup with the
        // same "NoUsbDevice" result.
        assertTrue(third.isFinishing());
        assertEquals("NoUsbDevice", shadowOf(third).getResultIntent().getStringExtra("result"));
    }
}
