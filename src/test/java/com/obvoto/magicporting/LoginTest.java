/*
 * Robolectric tests that drive the sign-in screen through Flow against the test back-end. They
 * check that a good sign-in reaches the reader screen and is remembered, that a wrong password
 * keeps the user on the screen, and that a newer published version blocks sign-in.
 */
package com.obvoto.magicporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obvoto.magicporting.activity.LoginActivity;
import com.obvoto.magicporting.activity.UsbPlugActivity;
import com.obvoto.magicporting.manager.Jug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Backend;

/** Sign in from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signInReachesTheReaderScreenAndIsRemembered() {
        LoginActivity login = Flow.launch();
        Flow.signIn(login, Flow.USER, Flow.PASSWORD);
        UsbPlugActivity usb = Flow.next(login, UsbPlugActivity.class);
        assertNotNull(usb);
        // The signed-in name is kept in shared storage under "user".
        assertEquals(Flow.USER, Jug.getShareString("user"));

        // the saved session passes ad/valid with nothing typed
        LoginActivity again = Flow.launch();
        Flow.next(again, UsbPlugActivity.class);
        // On the new launch the username field comes prefilled with the remembered name.
        assertEquals(Flow.USER, ((android.widget.EditText) again.findViewById(R.id.etUsername)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = Flow.launch();
        Flow.signIn(login, Flow.USER, "wrong");
        Flow.await("server's message", () -> Flow.snackbar(login) != null);
        assertFalse(Flow.snackbar(login).isEmpty());
        // After the refusal the button is enabled again, and no screen has been started.
        assertTrue(login.findViewById(R.id.bLogin).isEnabled());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionStopsSignIn() throws Exception {
        Backend.start();
        Backend.reset();
        // Set after reset, and the app is started with launcher rather than launch, because launch
        // would reset the back-end and drop this value.
        Backend.data().put("latestCodeVersion", 99);
        LoginActivity login = Flow.launcher();
        Flow.await("update dialog", () -> Flow.dialogText() != null && Flow.dialogText().contains("expired"));
        Flow.signIn(login, Flow.USER, Flow.PASSWORD);
        // Once no dialog shows, the sign-in has been answered, and it must not have opened another
        // screen.
        Flow.await("sign-in answered", () -> Flow.dialogText() == null);
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
