// Stand-in for the USB smart-card reader (a CCID device with one slot) and the cards put in it.
// A run plugs the reader in, inserts a card by its name in stubs/data/cards.json, and reads a
// card's state back; the shadows in this package route the app's USB calls here.
package stub.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Reader {
    static final int EP_OUT = 0x02, EP_IN = 0x82, EP_INTR = 0x83;

    private static UsbDevice device;
    private static Card inserted;
    private static boolean powered;
    private static final Map<String, Card> cards = new HashMap<>();
    private static final ArrayDeque<byte[]> bulkIn = new ArrayDeque<>();
    private static final ArrayDeque<byte[]> intrIn = new ArrayDeque<>();

    private Reader() {
    }

    /** Attaches the reader: it appears in UsbManager.getDeviceList(), without permission yet. */
    public static synchronized UsbDevice plugIn() {
        if (device == null) {
            UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
            ccid.setEndpoints(new UsbEndpoint[]{
                    new UsbEndpoint(EP_OUT, 0x02, 64, 0),
                    new UsbEndpoint(EP_IN, 0x02, 64, 0),
                    new UsbEndpoint(EP_INTR, 0x03, 8, 16)});
            UsbConfiguration config = new UsbConfiguration(1, "CCID", 0x80, 50);
            config.setInterfaces(new UsbInterface[]{ccid});
            device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0001, 0, 0, 0,
                    "Reader", "USB smart card reader", "1.00", new UsbConfiguration[]{config},
                    "0001", false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "0001";
                        }
                    });
            bulkIn.clear();
            intrIn.clear();
        }
        manager().addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** Detaches the reader; the card stays in it. */
    public static synchronized void unplug() {
        if (device != null) {
            manager().removeUsbDevice(device);
        }
        device = null;
        powered = false;
    }

    /** Puts the named card in the slot (taking out any other); the reader reports it. */
    public static synchronized void insert(String cardName) {
        Card card = Reader.<Card>card(cardName);
        if (inserted != null) {
            remove();
        }
        inserted = card;
        powered = false;
        intrIn.add(new byte[]{0x50, 0x03});
    }

    /** Takes the card out of the slot; the reader reports it. */
    public static synchronized void remove() {
        if (inserted != null) {
            inserted = null;
            powered = false;
            intrIn.add(new byte[]{0x50, 0x02});
        }
    }

    /** The named card with what the app wrote to it so far in this run. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Card> T card(String cardName) {
        if (cards.isEmpty()) {
            load();
        }
        Card card = cards.get(cardName);
        if (card == null) {
            throw new IllegalArgumentException("no card named " + cardName + " in cards.json");
        }
        return (T) card;
    }

    /** Unplugged, the slot empty, the cards as cards.json has them (a run's start: tests share one JVM). */
    public static synchronized void reset() {
        device = null;
        inserted = null;
        powered = false;
        cards.clear();
        bulkIn.clear();
        intrIn.clear();
    }

    private static void load() {
        try {
            File file = new File(System.getProperty("stub.cards", "stubs/data/cards.json"));
            JSONObject all = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = all.keys(); names.hasNext(); ) {
                String name = names.next();
                if (name.startsWith("_")) {
                    continue;
                }
                JSONObject c = all.getJSONObject(name);
                cards.put(name, "id".equals(c.getString("type")) ? new IdCard(c) : new SimCard(c));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read cards.json", e);
        }
    }

    private static ShadowUsbManager manager() {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        return Shadow.extract(usb);
    }

    static synchronized boolean attached(UsbDevice dev) {
        return device != null && device.equals(dev);
    }

    /** A connection claimed the interface: the reader tells the slot's state on its interrupt pipe. */
    static synchronized void claimed() {
        intrIn.clear();
        intrIn.add(new byte[]{0x50, (byte) (inserted != null ? 0x03 : 0x02)});
    }

    /** One bulk-OUT message from the host: a CCID command; its reply waits on bulk IN. */
    static synchronized void command(byte[] msg, int len) {
        if (len < 10) {
            return;
        }
        int dataLen = (msg[1] & 0xFF) | (msg[2] & 0xFF) << 8 | (msg[3] & 0xFF) << 16 | (msg[4] & 0xFF) << 24;
        byte slot = msg[5], seq = msg[6];
        switch (msg[0]) {
            case 0x62: // PC_to_RDR_IccPowerOn
                if (inserted == null) {
                    bulkIn.add(reply(0x80, slot, seq, 0x42, 0xFE, new byte[0]));
                } else {
                    powered = true;
                    bulkIn.add(reply(0x80, slot, seq, 0x00, 0x00, inserted.powerOn()));
                }
                break;
            case 0x63: // PC_to_RDR_IccPowerOff
                powered = false;
                bulkIn.add(reply(0x81, slot, seq, inserted == null ? 0x02 : 0x01, 0x00, new byte[0]));
                break;
            case 0x6F: // PC_to_RDR_XfrBlock
                if (inserted == null || !powered || dataLen > len - 10) {
                    bulkIn.add(reply(0x80, slot, seq, inserted == null ? 0x42 : 0x41, 0xFE, new byte[0]));
                } else {
                    byte[] apdu = new byte[dataLen];
                    System.arraycopy(msg, 10, apdu, 0, dataLen);
                    bulkIn.add(reply(0x80, slot, seq, 0x00, 0x00, inserted.transmit(apdu)));
                }
                break;
            default: // command not supported: bError 0 names the message type field
                bulkIn.add(reply(0x81, slot, seq, 0x40 | (inserted == null ? 2 : powered ? 0 : 1), 0x00, new byte[0]));
        }
    }

    /** Reads one waiting message of the endpoint into buffer; -1 when none (a timeout). */
    static synchronized int read(int endpoint, byte[] buffer, int length) {
        byte[] msg = (endpoint == EP_INTR ? intrIn : bulkIn).poll();
        if (msg == null) {
            return -1;
        }
        int n = Math.min(length, msg.length);
        System.arraycopy(msg, 0, buffer, 0, n);
        return n;
    }

    private static byte[] reply(int type, byte slot, byte seq, int status, int error, byte[] data) {
        byte[] r = new byte[10 + data.length];
        r[0] = (byte) type;
        r[1] = (byte) data.length;
        r[2] = (byte) (data.length >> 8);
        r[5] = slot;
        r[6] = seq;
        r[7] = (byte) status;
        r[8] = (byte) error;
        System.arraycopy(data, 0, r, 10, data.length);
        return r;
    }
}
