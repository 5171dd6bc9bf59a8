/*
 * Part of the back-end stand-in (see Backend): the data the servers answer from, and what their
 * commands changed and recorded since the last reset.
 */
package stub.server;

import static stub.server.Backend.array;
import static stub.server.Backend.find;
import static stub.server.Backend.obj;
import static stub.server.Backend.put;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    final JSONObject data;
    final Map<String, List<JSONObject>> recorded = new LinkedHashMap<>();
    /** number in 66 form -> the last one-time code sent to it */
    final Map<String, String> otps = new HashMap<>();
    final Random random = new SecureRandom();
    private int seq = 100000;

    Store(JSONObject data) {
        this.data = data;
    }

    JSONObject user(String name) {
        JSONArray users = array(data, "users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u.optString("username").equalsIgnoreCase(name == null ? "" : name.trim())) return u;
        }
        return null;
    }

    boolean has(JSONObject user, String right) {
        JSONArray rights = array(user, "rights");
        for (int i = 0; i < rights.length(); i++) if (right.equals(rights.optString(i))) return true;
        return false;
    }

    boolean isCcbUser(String userCode) {
        JSONArray users = array(data, "users");
        for (int i = 0; i < users.length(); i++) {
            if (find(array(users.optJSONObject(i), "ccbUsers"), "userCode", userCode) != null) return true;
        }
        return false;
    }

    JSONObject subscriber(String msisdn) {
        return find(array(data, "subscribers"), "msisdn", Backend.msisdn(msisdn));
    }

    JSONObject subscriberBySim(String iccid) {
        return iccid == null || iccid.isEmpty() ? null : find(array(data, "subscribers"), "iccid", iccid);
    }

    JSONObject card(String iccid) {
        return find(array(data, "simCards"), "iccid", iccid == null ? "" : iccid.trim());
    }

    /** Why the card cannot go to a number, or null when it is free. */
    String cardRefusal(JSONObject card) {
        if (card == null) return "SIM card was not found";
        if (card.optBoolean("retired")) return "SIM card " + card.optString("iccid") + " was replaced and is no longer active";
        if (subscriberBySim(card.optString("iccid")) != null || !card.optString("usedBy").isEmpty())
            return "SIM card " + card.optString("iccid") + " is already in use";
        return null;
    }

    /** The card of the number's current SIM (an empty object when the data has none). */
    JSONObject simOf(JSONObject sub) {
        JSONObject c = card(sub.optString("iccid"));
        return c == null ? new JSONObject() : c;
    }

    /** A subscriber of another operator, as the MNP portal knows them. */
    JSONObject donor(String msisdn) {
        return find(array(data.optJSONObject("mnp"), "subscribers"), "msisdn", Backend.msisdn(msisdn));
    }

    JSONObject swap(String listKey, String msisdn) {
        return find(array(data.optJSONObject("swap"), listKey), "msisdn", Backend.msisdn(msisdn));
    }

    /** The ID number registered to the number: the customer's for postpaid, nationwide for prepaid. */
    static String registeredId(JSONObject sub) {
        return "T".equals(sub.optString("telephoneType")) || sub.optBoolean("registered") ? sub.optString("idNumber") : "";
    }

    static boolean isDtn(JSONObject sub) {
        return "20".equals(sub.optString("companyCode"));
    }

    /** OMR's telephone type: "TEL" postpaid, "PRE" prepaid. */
    static String omrType(JSONObject sub) {
        return "T".equals(sub.optString("telephoneType")) ? "TEL" : "PRE";
    }

    void record(String what, JSONObject entry) {
        put(entry, "time", now());
        recorded.computeIfAbsent(what, k -> new ArrayList<>()).add(entry);
    }

    List<JSONObject> records(String what) {
        List<JSONObject> list = recorded.get(what);
        return list == null ? new ArrayList<JSONObject>() : list;
    }

    /** True when something recorded under what has this field value. */
    boolean any(String what, String field, String value) {
        for (JSONObject o : records(what)) if (o.optString(field).equals(value)) return true;
        return false;
    }

    /** Sends a text message: the code is kept for lastOtp and the message recorded. */
    void sms(String msisdn, String code, String text) {
        otps.put(msisdn, code);
        record("sms", obj("msisdn", msisdn, "code", code, "text", text));
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    String next(String prefix) {
        return prefix + (++seq);
    }

    String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /** Thai ID number: 13 digits whose last is the check digit of the first twelve. */
    static boolean validThaiId(String id) {
        if (id == null || !id.matches("\\d{13}")) return false;
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (id.charAt(i) - '0') * (13 - i);
        return (11 - sum % 11) % 10 == id.charAt(12) - '0';
    }

    /** IMEI: 15 digits passing the Luhn check. */
    static boolean validImei(String imei) {
        if (imei == null || !imei.matches("\\d{15}")) return false;
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int d = imei.charAt(14 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }
}
