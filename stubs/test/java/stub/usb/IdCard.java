// Stand-in for a national ID smart card: its applet answers SELECT by AID, then reads of its data
// file by offset (80 B0) fetched with GET RESPONSE. The file holds the text blocks in TIS-620
// (person at 0, card at 226, address and photo number at 5497) and the photo (JPEG, its size in
// the first two bytes) at 377.
package stub.usb;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class IdCard extends Card {
    static final String AID = "A000000054480001";
    private static final Charset TIS620 = Charset.forName("TIS-620");

    private final byte[] file = new byte[5671];
    private boolean selected;
    private byte[] pending;

    IdCard(JSONObject c) throws JSONException {
        Arrays.fill(file, (byte) ' ');
        int at = 0;
        String[] fields = {"version", "idnumber", "name_th", "name_en", "birthday", "sex",
                "request_id", "issue_place", "issue_person", "issue_date", "expired_date", "card_type"};
        int[] widths = {4, 13, 100, 100, 8, 1, 20, 100, 13, 8, 8, 2};
        for (int i = 0; i < fields.length; i++) {
            put(c.getString(fields[i]), at, widths[i]);
            at += widths[i];
        }
        put(c.getString("address"), 5497, 160);
        put(c.getString("photo_id"), 5657, 14);
        byte[] jpeg = photo(c.getString("photo"));
        Arrays.fill(file, 377, 5497, (byte) 0);
        file[377] = (byte) (jpeg.length >> 8);
        file[378] = (byte) jpeg.length;
        System.arraycopy(jpeg, 0, file, 379, jpeg.length);
    }

    @Override
    byte[] powerOn() {
        selected = false;
        pending = null;
        return hex("3B6700002920006F789000");
    }

    @Override
    byte[] transmit(byte[] a) {
        int cla = a[0] & 0xFF, ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF;
        int p3 = a.length > 4 ? a[4] & 0xFF : 0;
        if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
            selected = Arrays.equals(Arrays.copyOfRange(a, 5, a.length), hex(AID));
            pending = selected ? hex(AID + "0001") : null;
            return sw(selected ? 0x610A : 0x6A82);
        }
        if (!selected) {
            return sw(0x6985);
        }
        if (cla == 0x80 && ins == 0xB0 && a.length == 7) {
            int at = p1 << 8 | p2, len = a[6] & 0xFF;
            if (at + len > file.length) {
                return sw(0x6B00);
            }
            pending = Arrays.copyOfRange(file, at, at + len);
            return sw(0x6100 | len);
        }
        if (cla == 0x00 && ins == 0xC0) {
            if (pending == null) {
                return sw(0x6985);
            }
            // GET RESPONSE here hands back at most Le bytes (256 when Le is 0) and then drops
            // whatever is left, always ending with 9000. Under ISO 7816-4 a card instead signals
            // the remaining bytes with status 61xx so that they can be fetched with a further GET
            // RESPONSE.
            byte[] r = withSw(pending, 0, p3 == 0 ? 256 : p3, 0x9000);
            pending = null;
            return r;
        }
        return sw(0x6D00);
    }

    private void put(String text, int at, int width) {
        byte[] b = text.getBytes(TIS620);
        System.arraycopy(b, 0, file, at, Math.min(width, b.length));
    }

    /** A passport-style picture: a plain background (the card's colour) and a head and shoulders. */
    private static byte[] photo(String rgb) {
        BufferedImage img = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(rgb));
        g.fillRect(0, 0, 120, 150);
        g.setColor(new Color(0xC8A080));
        g.fillOval(35, 25, 50, 62);
        g.setColor(new Color(0x303848));
        g.fillOval(10, 95, 100, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (out.size() > 5120 - 2) {
            throw new IllegalStateException("photo too large for the card");
        }
        return out.toByteArray();
    }
}
