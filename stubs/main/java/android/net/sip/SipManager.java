// Stand-in for android.net.sip.SipManager (the SIP stack is not in android-all 35): opening a
// profile registers it at once and calls connect at once; no network is used.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SipManager {
    private static final long REGISTRATION_SECONDS = 3600;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Open profiles by URI, with their registration listener (may be null).
    private final Map<String, SipRegistrationListener> openProfiles = new HashMap<>();

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    /** Opens the profile; registration is reported on the main thread to its current listener. */
    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     SipRegistrationListener listener) throws SipException {
        final String uri = localProfile.getUriString();
        openProfiles.put(uri, listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SipRegistrationListener l = openProfiles.get(uri);
                if (l != null) {
                    l.onRegistering(uri);
                    l.onRegistrationDone(uri, System.currentTimeMillis() + REGISTRATION_SECONDS * 1000);
                }
            }
        });
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
            throws SipException {
        checkOpen(localProfileUri);
        openProfiles.put(localProfileUri, listener);
    }

    public void close(String localProfileUri) throws SipException {
        openProfiles.remove(localProfileUri);
    }

    /** Dials the peer from an open profile; the call is answered right away. */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout) throws SipException {
        checkOpen(localProfileUri);
        Log.i("SipManager", "calling " + peerProfileUri);
        SipAudioCall call = new SipAudioCall(listener);
        call.dial(mainHandler);
        return call;
    }

    private void checkOpen(String localProfileUri) throws SipException {
        if (!openProfiles.containsKey(localProfileUri)) {
            throw new SipException("profile not opened: " + localProfileUri);
        }
    }
}
