/*
 * Part of the back-end stand-in (see Backend): the operator's customer-records API "OMR",
 * https://portal.example/api/api/external/<command>, JSON in (POST body or GET query) and JSON out.
 * A refusal is status 520 with {"code":n,"error":{<language>:message}}, a bad sign-in 400 with the
 * message under the language keys, an unknown or stale session token 401.
 */
package stub.server;

import static stub.server.Backend.array;
import static stub.server.Backend.find;
import static stub.server.Backend.obj;
import static stub.server.Backend.put;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Omr {
    static final String PATH = "/api/api/external/";
    private static final byte[] KEY = new byte[32];

    static {
        new java.security.SecureRandom().nextBytes(KEY);
    }

    private Omr() {
    }

    static void handle(Backend.Req r) throws java.io.IOException {
        Store s = Backend.store;
        String cmd = r.path.substring(PATH.length());
        boolean post = "POST".equals(r.method);
        JSONObject in = post ? r.json() : new JSONObject();
        Map<String, String> q = r.query();
        Object out;
        try {
            switch ((post ? "POST " : "GET ") + cmd) {
                case "POST ad/auth": out = auth(s, in); break;
                case "GET ad/valid": out = valid(s, r.header("Authorization")); break;
                case "POST readUser": out = readUser(s, in); break;
                case "POST getActiveCustomer": out = activeCustomer(s, in); break;
                case "GET nationwide": out = nationwide(s, q); break;
                case "GET consentDTN": out = consent(s, sub(s, q.get("subscriberNumber"))); break;
                case "POST consentDTN": out = saveConsent(s, in); break;
                case "GET migrateToDTN": out = migrateData(s, q); break;
                case "POST migrateToDTN": out = migrate(s, in); break;
                case "POST readNewCard": out = readNewCard(s, in); break;
                case "GET readSubrP": out = readSubr(s, q); break;
                case "GET readCard": out = readCard(s, q); break;
                case "POST saveChngCardP": out = changeCard(s, in); break;
                case "GET identityNumber": out = identity(q); break;
                case "POST package/save/additional": out = addPackage(s, in); break;
                default: r.send(404, Backend.JSON, "{}"); return;
            }
        } catch (Backend.Fail f) {
            r.send(f.status, Backend.JSON, f.body);
            return;
        }
        r.send(200, Backend.JSON, out.toString());
    }

    private static Backend.Fail fail(int code, String message) {
        return new Backend.Fail(520, obj("code", code, "error", text(message)).toString());
    }

    /** A message under each language key the app may read (its language resource, either case). */
    private static JSONObject text(String message) {
        return obj("EN", message, "TH", message, "en", message, "th", message);
    }

    private static JSONObject sub(Store s, String msisdn) {
        JSONObject sub = s.subscriber(msisdn);
        if (sub == null) throw fail(100017, "Subscriber " + msisdn + " was not found");
        return sub;
    }

    private static JSONObject auth(Store s, JSONObject in) {
        JSONObject u = s.user(in.optString("username"));
        if (u == null || !u.optString("password").equals(in.optString("password"))) {
            String m = "The user name or password is incorrect";
            throw new Backend.Fail(400, text(m).toString());
        }
        String body = u.optString("username") + "." + System.currentTimeMillis();
        String token = body + "." + sign(body);
        s.record("login", obj("user", u.optString("username")));
        JSONObject first = array(u, "ccbUsers").optJSONObject(0);
        String userCode = first == null ? u.optString("username").toUpperCase() : first.optString("userCode");
        return obj("ccbToken", token, "ccbUserProfile", obj("userCode", userCode, "userName", u.optString("username")));
    }

    /** A token is "user.issued.signature"; it holds for 12 hours while the user may sign in. */
    private static JSONObject valid(Store s, String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        int sig = token.lastIndexOf('.'), at = sig < 0 ? -1 : token.lastIndexOf('.', sig - 1);
        JSONObject u = at < 0 ? null : s.user(token.substring(0, at));
        long issued = 0;
        try {
            issued = at < 0 ? 0 : Long.parseLong(token.substring(at + 1, sig));
        } catch (NumberFormatException ignored) {
        }
        if (u == null || u.optBoolean("disabled") || !token.substring(sig + 1).equals(sign(token.substring(0, sig)))
                || System.currentTimeMillis() - issued > 12 * 3600 * 1000L) throw new Backend.Fail(401, "{}");
        return obj("userName", u.optString("username"));
    }

    /** The token signature: HMAC-SHA256 with a key made once per run of the JVM. */
    private static String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return new java.math.BigInteger(1, mac.doFinal(body.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray readUser(Store s, JSONObject in) {
        JSONObject u = s.user(in.optString("userInfoUserLan"));
        JSONArray ccb = array(u, "ccbUsers");
        if (ccb.length() == 0) throw fail(200008, "No CCB user is linked to " + in.optString("userInfoUserLan"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < ccb.length(); i++) {
            JSONObject c = ccb.optJSONObject(i);
            out.put(obj("userInfo", obj("userCode", c.optString("userCode"), "locationCode", c.optString("locationCode"),
                    "userInfoUserLan", u.optString("username").toUpperCase())));
        }
        return out;
    }

    private static JSONObject activeCustomer(Store s, JSONObject in) {
        String sim = in.optString("simCardNumber");
        JSONObject sub = sim.isEmpty() ? s.subscriber(in.optString("subscriberNumber")) : s.subscriberBySim(sim);
        if (sub == null) throw fail(100017, "Subscriber " + (sim.isEmpty() ? in.optString("subscriberNumber") : "of SIM " + sim) + " was not found");
        return obj("profile", obj("customerNumber", sub.optString("customerNumber"), "companyCode", sub.optString("companyCode"),
                        "groupCode", sub.optString("groupCode"), "customerStatus", sub.optString("customerStatus"),
                        "firstname", sub.optString("firstname"), "lastname", sub.optString("lastname"),
                        "identityType", sub.optString("idType"), "identityNumber", sub.optString("idNumber")),
                "subscriber", obj("subscriberNumber", sub.optString("msisdn"), "telephoneType", sub.optString("telephoneType"),
                        "subscriberStatus", sub.optString("status"), "lastChangeDatetime", sub.optString("lastChange"),
                        "billingProductCode", sub.optString("billingProductCode"), "title", sub.optString("title"),
                        "firstname", sub.optString("firstname"), "lastname", sub.optString("lastname"),
                        "imsiNumber", s.simOf(sub).optString("imsi")));
    }

    private static JSONObject nationwide(Store s, Map<String, String> q) {
        JSONObject sub = sub(s, q.get("subscriberNumber"));
        boolean reg = sub.optBoolean("registered");
        return obj("profile", obj("title", reg ? sub.optString("title") : "", "firstname", reg ? sub.optString("firstname") : "",
                "lastname", reg ? sub.optString("lastname") : "", "identityType", reg ? sub.optString("idType") : "",
                "identityName", reg ? "ID card" : "", "identityNumber", Store.registeredId(sub),
                "gender", reg ? sub.optString("gender") : "", "nationwide", obj("flag", reg ? "Y" : "N")));
    }

    private static JSONObject consent(Store s, JSONObject sub) {
        int same = 0;
        JSONArray all = array(s.data, "subscribers");
        for (int i = 0; i < all.length(); i++)
            if (all.optJSONObject(i).optString("customerNumber").equals(sub.optString("customerNumber"))) same++;
        JSONObject out = obj("profile", obj("customerNumber", sub.optString("customerNumber"), "moreSubscriber", same > 1 ? "Y" : "N"),
                "subscriber", obj("subscriberNumber", sub.optString("msisdn"), "cardStyle", s.simOf(sub).optString("style"),
                        "multiSIMFlag", sub.optString("multiSim", "0"), "portoutStatus", Store.isDtn(sub) ? "Y" : "N"));
        if (sub.optJSONObject("consent") != null) put(out, "consenInfo", sub.optJSONObject("consent"));
        return out;
    }

    /** actionCode 1 registers a consent, 2 modifies it (with the timestamp read), 3 removes it. */
    private static JSONObject saveConsent(Store s, JSONObject in) {
        JSONObject ci = in.optJSONObject("consentInfo");
        if (ci == null) throw fail(100001, "consentInfo is missing");
        JSONObject sub = sub(s, ci.optString("subscriberNumber"));
        JSONObject cur = sub.optJSONObject("consent");
        String action = in.optString("actionCode");
        if ("1".equals(action) && cur != null) throw fail(204501, "A consent is already registered for this number");
        if (!"1".equals(action) && (cur == null || !cur.optString("lastChangeDatetime").equals(ci.optString("lastChangeDatetime"))))
            throw fail(204502, "The consent was changed since it was read, read it again");
        if (!ci.optString("identityNumber").isEmpty() && "01".equals(ci.optString("identityType")) && !Store.validThaiId(ci.optString("identityNumber")))
            throw fail(100101, "Identity number " + ci.optString("identityNumber") + " is not valid");
        String now = s.now();
        JSONObject c = obj("lastChangeDatetime", now, "identityType", ci.optString("identityType"),
                "identityName", "01".equals(ci.optString("identityType")) ? "ID card" : "Passport",
                "identityNumber", ci.optString("identityNumber"), "documentStatus", ci.optString("documentStatus"),
                "retailerCode", ci.optString("retailerCode"), "magicRetailerCode", ci.optString("magicRetailerCode"),
                "customerNumber", sub.optString("customerNumber"), "createDatetime", cur == null ? now : cur.optString("createDatetime"),
                "actionType", action, "remark", ci.optString("remark"));
        if ("3".equals(action)) sub.remove("consent");
        else put(sub, "consent", c);
        s.record("consentDTN", obj("msisdn", sub.optString("msisdn"), "actionCode", action, "identityNumber", ci.optString("identityNumber"),
                "magicRetailerCode", ci.optString("magicRetailerCode"), "remark", ci.optString("remark")));
        return consent(s, sub);
    }

    private static JSONObject migrateData(Store s, Map<String, String> q) {
        JSONObject sub = sub(s, q.get("subscriberNumber"));
        if (Store.isDtn(sub)) throw fail(204488, "Number " + sub.optString("msisdn") + " is already on the DTN network");
        if (sub.optJSONObject("consent") == null) throw fail(204490, "There is no consent to move number " + sub.optString("msisdn"));
        return obj("profile", obj("customerNumber", sub.optString("customerNumber")),
                "subscriber", obj("subscriberNumber", sub.optString("msisdn"), "billingProductIndicator", "PCN",
                        "telephoneType", Store.omrType(sub), "lastChangeDatetime", sub.optString("lastChange"),
                        "groupType", sub.optString("groupType", "CONSUMER"), "simCardNumber", sub.optString("iccid")));
    }

    /** Moves the number to DTN: actionType 1 over the air on its own USIM, 2 onto a new SIM card. */
    private static JSONObject migrate(Store s, JSONObject in) {
        JSONObject si = in.optJSONObject("subscriber"), dtn = in.optJSONObject("DTNprofile");
        if (si == null || dtn == null) throw fail(100001, "subscriber or DTNprofile is missing");
        JSONObject sub = sub(s, si.optString("subscriberNumber"));
        if (Store.isDtn(sub)) throw fail(204488, "Number " + sub.optString("msisdn") + " is already on the DTN network");
        if (sub.optJSONObject("consent") == null) throw fail(204490, "There is no consent to move number " + sub.optString("msisdn"));
        if (!sub.optString("lastChange").equals(si.optString("lastChangeDatetime")))
            throw fail(204489, "The subscriber was changed since it was read, read it again");
        String iccid = dtn.optString("simCardNumber"), old = sub.optString("iccid");
        JSONObject card = s.card(iccid);
        if ("1".equals(dtn.optString("actionType"))) {
            if (!iccid.equals(old) || card == null || !card.optBoolean("usim"))
                throw fail(204494, "Only the number's own USIM can move over the air");
            put(card, "imsi", "52005" + card.optString("imsi").substring(5));
        } else {
            String why = s.cardRefusal(card);
            if (why != null) throw fail(204491, why);
            if (s.card(old) != null) put(s.card(old), "retired", true);
            put(sub, "iccid", iccid);
        }
        String customer = "2" + sub.optString("customerNumber").substring(1);
        put(sub, "companyCode", "20");
        put(sub, "customerNumber", customer);
        put(sub, "lastChange", s.now());
        s.record("migrateToDTN", obj("msisdn", sub.optString("msisdn"), "actionType", dtn.optString("actionType"),
                "oldIccid", old, "newIccid", iccid, "imsi", s.card(iccid).optString("imsi"), "customerNumber", customer));
        return obj("DTNprofile", obj("customerNumber", customer, "simCardNumber", iccid));
    }

    private static JSONObject readNewCard(Store s, JSONObject in) {
        JSONObject card = s.card(in.optString("newCardNumber"));
        String why = s.cardRefusal(card);
        if (why != null) throw fail(204491, why);
        if (card.optBoolean("dummy") && !"Y".equals(in.optString("dummySimAllowFlag")))
            throw fail(204495, "Dummy SIM cards are not allowed here");
        String dealer = card.optString("dealer");
        return obj("dealerNumber", dealer, "dealerName", s.data.optJSONObject("dealers") == null ? "" : s.data.optJSONObject("dealers").optString(dealer),
                "cardDummyFlag", card.optBoolean("dummy") ? "Y" : "N", "cardEncryptADM", card.optString("adm"),
                "currentIMSINumber", card.optString("imsi"), "simcardStyle", card.optString("style"));
    }

    private static JSONObject readSubr(Store s, Map<String, String> q) {
        JSONObject sub = sub(s, q.get("subscriberNumber"));
        return obj("subscriber", obj("customerNumber", sub.optString("customerNumber"), "subscriberNumber", sub.optString("msisdn"),
                        "simcardNumber", sub.optString("iccid"), "lastChangeDateTime", sub.optString("lastChange"),
                        "smsFlag", sub.optString("smsFlag"), "subscriberstatus", sub.optString("status")),
                "customer", obj("identityNumber", sub.optString("idNumber"), "identityType", sub.optString("idType")),
                "telephoneType", Store.omrType(sub), "companyCode", sub.optString("companyCode"));
    }

    private static JSONObject readCard(Store s, Map<String, String> q) {
        JSONObject card = s.card(q.get("simcardNumber"));
        if (card == null) throw fail(204491, "SIM card " + q.get("simcardNumber") + " was not found");
        return obj("cardInfo", obj("imsiNumber", card.optString("imsi"), "simcardStyle", card.optString("style"),
                "simcardGenerationType", card.optString("generation"),
                "simcardLiveFlag", s.subscriberBySim(card.optString("iccid")) != null ? "Y" : "N",
                "dummyFlag", card.optBoolean("dummy") ? "Y" : "N"));
    }

    /** Changes the number's SIM card; a dummy card carries the number's IMSI once written. */
    private static JSONObject changeCard(Store s, JSONObject in) {
        if (!s.isCcbUser(in.optString("userCode"))) throw fail(200010, "CCB user " + in.optString("userCode") + " is not known");
        JSONObject si = in.optJSONObject("subscriber");
        if (si == null) throw fail(100001, "subscriber is missing");
        JSONObject sub = sub(s, si.optString("subscriberNumber"));
        String old = sub.optString("iccid"), iccid = in.optString("newsimcardNumber");
        if (!old.equals(si.optString("simcardNumber"))) throw fail(204496, "SIM card " + si.optString("simcardNumber") + " is not this number's SIM");
        if (!sub.optString("lastChange").equals(si.optString("lastChangeDatetime")))
            throw fail(204489, "The subscriber was changed since it was read, read it again");
        JSONObject card = s.card(iccid);
        String why = s.cardRefusal(card);
        if (why != null) throw fail(204491, why);
        if (card.optBoolean("dummy") && !"Y".equals(in.optString("dummyAllowFlag"))) throw fail(204495, "Dummy SIM cards are not allowed here");
        if (card.optBoolean("dummy")) put(card, "imsi", s.simOf(sub).optString("imsi"));
        if (s.card(old) != null) put(s.card(old), "retired", true);
        put(sub, "iccid", iccid);
        put(sub, "lastChange", s.now());
        s.record("saveChngCardP", obj("msisdn", sub.optString("msisdn"), "oldIccid", old, "newIccid", iccid,
                "reason", in.optString("changeReasonCode"), "userCode", in.optString("userCode")));
        return obj("status", "success", "subscriberNumber", sub.optString("msisdn"), "simcardNumber", iccid);
    }

    private static JSONObject identity(Map<String, String> q) {
        String id = q.get("idNumber") == null ? "" : q.get("idNumber");
        if ("01".equals(q.get("idType")) && !Store.validThaiId(id)) throw fail(100101, "Identity number " + id + " is not valid");
        return obj("identityNumber", id, "valid", "Y");
    }

    private static JSONObject addPackage(Store s, JSONObject in) {
        JSONObject sub = sub(s, in.optString("subscriberNumber"));
        JSONObject pkg = find(array(s.data, "packages"), "code", in.optString("packageCode"));
        if (pkg == null || !pkg.optString("type").equals(Store.omrType(sub)) || !pkg.optString("type").equals(in.optString("telephoneType")))
            throw fail(300001, "Package " + in.optString("packageCode") + " cannot be added to number " + sub.optString("msisdn"));
        JSONArray active = array(sub, "packages");
        for (int i = 0; i < active.length(); i++)
            if (pkg.optString("code").equals(active.optString(i))) throw fail(300002, "Package " + pkg.optString("code") + " is already active");
        put(sub, "packages", active.put(pkg.optString("code")));
        String start = s.now();
        String end = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() + pkg.optInt("days", 30) * 86400000L));
        s.record("package/save/additional", obj("msisdn", sub.optString("msisdn"), "packageCode", pkg.optString("code"),
                "waiveFeeFlag", in.optString("waiveFeeFlag"), "saveFlag", in.optString("saveFlag")));
        return obj("packageCode", pkg.optString("code"), "packageDescription", pkg.optString("name"),
                "startDateTime", start, "endDateTime", end);
    }
}
