// Stand-in for a SIM / USIM card (GSM 11.11 commands): ICCID, IMSI, location and SMS parameters,
// the 2G phonebook (7F10/6F3A) and on a USIM the phonebook under 7F10/5F3A (4F3B), PIN (CHV1) and
// ADM verification. What the app writes stays on the card for the rest of the run.
package stub.usb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimCard extends Card {
    static final String USIM_AID = "A0000000871002FF49FF058900000100";
    private static final int ALW = 0, CHV1 = 1, ADM = 2;

    /** A file: a DF (kids) or an EF, transparent (recLen 0) or linear fixed. */
    private static final class Node {
        final int fid;
        final Node parent;
        final List<Node> kids = new ArrayList<>();
        byte[] data;
        int recLen, read, update;

        Node(int fid, Node parent) {
            this.fid = fid;
            this.parent = parent;
            if (parent != null) {
                parent.kids.add(this);
            }
        }

        Node ef(int fid, byte[] data, int recLen, int read, int update) {
            Node ef = new Node(fid, this);
            ef.data = data;
            ef.recLen = recLen;
            ef.read = read;
            ef.update = update;
            return ef;
        }
    }

    private final String pin, adm;
    private final boolean usim;
    private final Node mf = new Node(0x3F00, null);
    private final Node imsiFile, adn, usimAdn;
    private Node curDf, curEf, selected;
    private boolean pinOk, admOk;

    SimCard(JSONObject c) throws JSONException {
        pin = c.optString("pin", "");
        adm = c.optString("adm", "");
        usim = c.optBoolean("usim", false);
        mf.ef(0x2FE2, bcd(c.getString("iccid")), 0, ALW, ADM);
        if (usim) {
            byte[] dir = filled(38);
            byte[] app = hex("61184F10" + USIM_AID + "50045553494D"); // application template: AID, label "USIM"
            System.arraycopy(app, 0, dir, 0, app.length);
            mf.ef(0x2F00, dir, 38, ALW, ADM);
        }
        Node gsm = new Node(0x7F20, mf);
        String imsi = c.getString("imsi");
        imsiFile = gsm.ef(0x6F07, imsiBytes(imsi), 0, CHV1, ADM);
        gsm.ef(0x6F7E, hex("FFFFFFFF" + imsi.charAt(1) + imsi.charAt(0) + "F" + imsi.charAt(2)
                + imsi.charAt(4) + imsi.charAt(3) + "0000FF01"), 0, CHV1, CHV1);
        Node telecom = new Node(0x7F10, mf);
        telecom.ef(0x6F42, filled(40), 40, CHV1, CHV1);
        adn = telecom.ef(0x6F3A, phonebook(c.getJSONObject("adn")), c.getJSONObject("adn").getInt("recordSize"), CHV1, CHV1);
        if (usim) {
            JSONObject u = c.getJSONObject("usimAdn");
            usimAdn = new Node(0x5F3A, telecom).ef(0x4F3B, phonebook(u), u.getInt("recordSize"), CHV1, CHV1);
        } else {
            usimAdn = null;
        }
        curDf = mf;
    }

    /** The card's IMSI as now written in EF-IMSI. */
    public String imsi() {
        String digits = swap(Arrays.copyOfRange(imsiFile.data, 1, 9));
        return digits.substring(1).replace("F", "");
    }

    /** The ICCID as stored in EF-ICCID. */
    public String iccid() {
        return swap(mf.kids.get(0).data).replace("F", "");
    }

    /** The used phonebook records ("name:number"), 2G file first, then the USIM file. */
    public List<String> contacts() {
        List<String> out = new ArrayList<>();
        for (Node f : new Node[]{adn, usimAdn}) {
            for (int r = 0; f != null && r < f.data.length / f.recLen; r++) {
                byte[] rec = Arrays.copyOfRange(f.data, r * f.recLen, (r + 1) * f.recLen);
                if (rec[0] != (byte) 0xFF || rec[f.recLen - 14] != (byte) 0xFF) {
                    out.add(name(rec, f.recLen - 14) + ":" + number(rec, f.recLen - 14));
                }
            }
        }
        return out;
    }

    @Override
    byte[] powerOn() {
        pinOk = admOk = false;
        curDf = mf;
        curEf = selected = null;
        return hex("3B9F96801FC78031E073FE211B63F100AD830F9000");
    }

    @Override
    byte[] transmit(byte[] a) {
        int cla = a[0] & 0xFF, ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF;
        int p3 = a.length > 4 ? a[4] & 0xFF : 0;
        byte[] body = a.length > 5 ? Arrays.copyOfRange(a, 5, a.length) : new byte[0];
        if (cla == 0xF0 && ins == 0x2A) { // ADM verify with the key as the network gives it
            return verifyAdm(body);
        }
        if (cla != 0xA0 && cla != 0x00) {
            return sw(0x6E00);
        }
        switch (ins) {
            case 0xA4:
                // SELECT by AID only checks the AID against the card's own and changes neither the
                // current DF nor the current EF, whereas a real USIM makes the selected
                // application's ADF the current directory.
                return p1 == 0x04 ? sw(usim && Arrays.equals(body, hex(USIM_AID)) ? 0x9000 : 0x6A82) : select(body);
            case 0xC0:
                return selected == null ? sw(0x9400) : withSw(header(selected), 0, p3, 0x9000);
            case 0x20:
                if (p2 == 0x0B) {
                    return verifyAdm(body);
                }
                if (pin.isEmpty()) {
                    return sw(0x9808);
                }
                byte[] want = filled(8);
                System.arraycopy(pin.getBytes(StandardCharsets.US_ASCII), 0, want, 0, Math.min(8, pin.length()));
                pinOk = Arrays.equals(body, want);
                // A wrong PIN here only answers 9804 and can be retried without end, unlike a real
                // SIM, which counts wrong presentations and blocks CHV1 after three in a row.
                return sw(pinOk ? 0x9000 : 0x9804);
            case 0xB0:
            case 0xD6:
            case 0xB2:
            case 0xDC:
                return access(ins, p1, p2, p3, body);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] verifyAdm(byte[] key) {
        admOk = !adm.isEmpty() && Arrays.equals(key, adm.getBytes(StandardCharsets.ISO_8859_1));
        return sw(admOk ? 0x9000 : 0x9804);
    }

    private byte[] select(byte[] body) {
        if (body.length != 2) {
            return sw(0x6700);
        }
        int fid = (body[0] & 0xFF) << 8 | body[1] & 0xFF;
        Node found = fid == 0x3F00 ? mf : fid == curDf.fid ? curDf : null;
        for (Node n : curDf.kids) {
            found = n.fid == fid ? n : found;
        }
        if (found == null && curDf.parent != null) {
            for (Node n : curDf.parent.kids) {
                found = n.fid == fid && n.data == null ? n : found;
            }
            found = curDf.parent.fid == fid ? curDf.parent : found;
        }
        if (found == null) {
            return sw(0x9404);
        }
        selected = found;
        if (found.data == null) {
            curDf = found;
            curEf = null;
        } else {
            curEf = found;
        }
        return sw(0x9F00 | header(found).length);
    }

    private byte[] access(int ins, int p1, int p2, int p3, byte[] body) {
        boolean record = ins == 0xB2 || ins == 0xDC, write = ins == 0xD6 || ins == 0xDC;
        if (curEf == null) {
            return sw(0x9400);
        }
        if (record != (curEf.recLen > 0)) {
            return sw(0x9408);
        }
        int need = write ? curEf.update : curEf.read;
        if (need == ADM && !admOk || need == CHV1 && !pinOk && !admOk && !pin.isEmpty()) {
            return sw(0x9804);
        }
        int at = record ? (p1 - 1) * curEf.recLen : p1 << 8 | p2;
        int len = record ? curEf.recLen : (p3 == 0 ? 256 : p3);
        // Only P2 04 (absolute or current record) is accepted; the next and previous record modes
        // of GSM 11.11 (P2 02 and 03), which a real card supports, get 9402 here.
        if (record && (p2 != 0x04 || p1 < 1 || at >= curEf.data.length) || !record && at >= curEf.data.length) {
            return sw(0x9402);
        }
        if (!write) {
            return withSw(curEf.data, at, len, 0x9000);
        }
        if (record && body.length != curEf.recLen || body.length > curEf.data.length - at) {
            return sw(0x6700);
        }
        System.arraycopy(body, 0, curEf.data, at, body.length);
        return sw(0x9000);
    }

    /** GSM 11.11 response to SELECT: 15 bytes for an EF, 22 for a DF. */
    private byte[] header(Node n) {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        int size = n.data == null ? 0x1000 : n.data.length;
        h.write(0);
        h.write(0);
        h.write(size >> 8);
        h.write(size);
        h.write(n.fid >> 8);
        h.write(n.fid);
        if (n.data != null) {
            // Every EF reports the same access-condition and status bytes here, whatever its read
            // and update levels are, while a real card's response gives each file's own
            // conditions.
            h.writeBytes(new byte[]{4, 0, 0x11, (byte) 0xF4, 0x44, 1, 2, (byte) (n.recLen > 0 ? 1 : 0), (byte) n.recLen});
        } else {
            int dfs = 0;
            for (Node k : n.kids) {
                dfs += k.data == null ? 1 : 0;
            }
            h.writeBytes(new byte[]{(byte) (n.parent == null ? 1 : 2), 0, 0, 0, 0, 0, 9,
                    (byte) (pin.isEmpty() ? 0x93 : 0x13), (byte) dfs, (byte) (n.kids.size() - dfs), 4, 0,
                    (byte) 0x83, (byte) 0x8A, (byte) 0x83, (byte) 0x8A});
        }
        return h.toByteArray();
    }

    private static byte[] phonebook(JSONObject pb) throws JSONException {
        int recLen = pb.getInt("recordSize");
        byte[] data = filled(pb.getInt("records") * recLen);
        JSONArray list = pb.optJSONArray("contacts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            byte[] name = c.getString("name").chars().allMatch(ch -> ch < 0x80)
                    ? c.getString("name").getBytes(StandardCharsets.US_ASCII)
                    : concat(new byte[]{(byte) 0x80}, c.getString("name").getBytes(StandardCharsets.UTF_16BE));
            System.arraycopy(name, 0, data, i * recLen, Math.min(name.length, recLen - 14));
            String num = c.getString("number");
            boolean intl = num.startsWith("+");
            byte[] digits = bcd(intl ? num.substring(1) : num);
            data[i * recLen + recLen - 14] = (byte) (digits.length + 1);
            data[i * recLen + recLen - 13] = (byte) (intl ? 0x91 : 0x81);
            System.arraycopy(digits, 0, data, i * recLen + recLen - 12, digits.length);
        }
        return data;
    }

    private static String name(byte[] rec, int len) {
        if (rec[0] == (byte) 0x80) {
            int end = 1;
            while (end + 1 < len && !(rec[end] == (byte) 0xFF && rec[end + 1] == (byte) 0xFF)) {
                end += 2;
            }
            return new String(rec, 1, end - 1, StandardCharsets.UTF_16BE);
        }
        int end = 0;
        while (end < len && rec[end] != (byte) 0xFF) {
            end++;
        }
        return new String(rec, 0, end, StandardCharsets.ISO_8859_1);
    }

    private static String number(byte[] rec, int at) {
        if (rec[at] == (byte) 0xFF) {
            return "";
        }
        String digits = swap(Arrays.copyOfRange(rec, at + 2, at + 1 + (rec[at] & 0xFF))).replace("F", "");
        return ((rec[at + 1] & 0xFF) == 0x91 ? "+" : "") + digits;
    }

    /** Digits as BCD with the first digit in the low nibble, an odd count padded with F. */
    private static byte[] bcd(String digits) {
        if (digits.length() % 2 == 1) {
            digits += "F";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 2) {
            s.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        return hex(s.toString());
    }

    /** EF-IMSI: length 8, then the parity nibble 9 and the 15 digits. */
    private static byte[] imsiBytes(String imsi) {
        return concat(new byte[]{8}, bcd("9" + imsi));
    }

    private static String swap(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(Character.toUpperCase(Character.forDigit(x & 0x0F, 16)))
                    .append(Character.toUpperCase(Character.forDigit((x >> 4) & 0x0F, 16)));
        }
        return s.toString();
    }

    private static byte[] filled(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
