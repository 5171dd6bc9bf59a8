// Stand-in for android.net.sip.SipException (the SIP stack is not in android-all 35).
package android.net.sip;

public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
