// Stand-in for android.net.sip.SipAudioCall (the SIP stack is not in android-all 35): an outgoing
// call that the peer answers; no audio is streamed.
package android.net.sip;

import android.os.Handler;
import android.util.Log;

public class SipAudioCall {
    // SipSession.State values
    private static final int READY_TO_CALL = 0;
    private static final int OUTGOING_CALL = 5;
    private static final int IN_CALL = 8;

    private Listener listener;
    private int state = READY_TO_CALL;

    SipAudioCall(Listener listener) {
        this.listener = listener;
    }

    /** Starts the outgoing call; the peer answers on the next turn of the handler's looper. */
    void dial(Handler handler) {
        state = OUTGOING_CALL;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == OUTGOING_CALL) {
                    state = IN_CALL;
                    if (listener != null) {
                        listener.onCallEstablished(SipAudioCall.this);
                    }
                }
            }
        });
    }

    public int getState() {
        return state;
    }

    public void startAudio() {
        Log.d("SipAudioCall", "audio started, state " + state);
    }

    public void endCall() throws SipException {
        if (state == READY_TO_CALL) {
            return;
        }
        state = READY_TO_CALL;
        if (listener != null) {
            listener.onCallEnded(this);
        }
    }

    public void close() {
        state = READY_TO_CALL;
        listener = null;
    }

    public static class Listener {
        public void onCallEstablished(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallEnded(SipAudioCall call) {
            onChanged(call);
        }

        public void onChanged(SipAudioCall call) {
        }
    }
}
