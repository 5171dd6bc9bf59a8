// Stand-in for a smart card in the USB reader: answers the reader's power-on and the APDUs.
package stub.usb;

public abstract class Card {
    /** Answer to reset; the card's session state starts afresh. */
    abstract byte[] powerOn();

    /** One command APDU in, its response (data and status word) out. */
    abstract byte[] transmit(byte[] apdu);

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    /** Up to len bytes of data from offset from, then the status word. */
    static byte[] withSw(byte[] data, int from, int len, int sw) {
        int n = Math.max(0, Math.min(len, data.length - from));
        byte[] r = new byte[n + 2];
        System.arraycopy(data, from, r, 0, n);
        r[n] = (byte) (sw >> 8);
        r[n + 1] = (byte) sw;
        return r;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
