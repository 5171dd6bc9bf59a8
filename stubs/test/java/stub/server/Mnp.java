/*
 * Part of the back-end stand-in (see Backend): the MNP porting portal,
 * https://mnp-api.example/MNPWebPortal/api/<command>, JSON in and out. Every reply carries
 * responseStatus "S", or "E" with responseCode and responseMessage. It knows the numbers of the
 * other operators (data "mnp"), sends the OTP that isValidOTP checks, and records port-in orders.
 */
package stub.server;

import static stub.server.Backend.array;
import static stub.server.Backend.find;
import static stub.server.Backend.obj;
import static stub.server.Backend.put;

import java.io.IOException;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class Mnp {
    static final String PATH = "/MNPWebPortal/api/";

    private Mnp() {
    }

    static void handle(Backend.Req r) throws IOException {
        Store s = Backend.store;
        JSONObject in = r.json(), out;
        String m = Backend.msisdn(in.optString("subrNumb"));
        switch (r.path.substring(PATH.length())) {
            case "login": out = login(s, in); break;
            case "requestOTP": out = requestOtp(s, m, in.optString("cardID")); break;
            case "isValidOTP": out = in.optString("otp").equals(s.otps.get(m)) ? ok(obj("validStatus", "Y"))
                    : err("1301", "The OTP is not valid"); break;
            case "validateSIM": out = validateSim(s, in.optString("simCardNumb")); break;
            case "qryPackageSet": out = packages(s, in.optString("telpType")); break;
            case "savePortIn": out = savePortIn(s, m, in); break;
            default: r.send(404, Backend.JSON, "{}"); return;
        }
        r.send(200, Backend.JSON, out.toString());
    }

    private static JSONObject ok(JSONObject o) {
        return put(o, "responseStatus", "S");
    }

    private static JSONObject err(String code, String message) {
        return obj("responseStatus", "E", "responseCode", code, "responseMessage", message);
    }

    private static JSONObject login(Store s, JSONObject in) {
        if (s.user(in.optString("userName")) == null) return err("1001", "User " + in.optString("userName") + " may not use the porting portal");
        return ok(obj("status", "S", "userToken", s.next("MNP") + Long.toHexString(s.random.nextLong())));
    }

    /** Checks that the number may port in and sends it a 4-digit OTP. */
    private static JSONObject requestOtp(Store s, String m, String cardId) {
        if (s.subscriber(m) != null) return err("1403", "Number " + Backend.local(m) + " is already a dtac number");
        JSONObject d = s.donor(m);
        if (d == null) return err("1404", "Number " + Backend.local(m) + " was not found at any operator");
        JSONArray blocked = array(s.data.optJSONObject("mnp"), "blockedIds");
        boolean block = Backend.contains(blocked, cardId) || Backend.contains(blocked, d.optString("idNumber"));
        JSONObject out = block ? err("1201", "The owner's ID card is on the porting block list") : ok(new JSONObject());
        if (!block && !cardId.isEmpty() && !cardId.equals(d.optString("idNumber")))
            return err("1202", "ID card " + cardId + " is not the owner's of number " + Backend.local(m));
        boolean pending = s.any("savePortIn", "msisdn", m);
        put(out, "cardIDStatus", block ? "L" : "N");
        put(out, "portingState", pending ? "P" : "N");
        put(out, "portingStateMessage", pending ? "A porting order for this number is already in progress" : "");
        put(out, "donorOperCode", d.optString("operatorCode"));
        put(out, "donorOperName", d.optString("operatorName"));
        put(out, "ownerOperCode", d.optString("ownerCode", d.optString("operatorCode")));
        put(out, "ownerOperName", d.optString("ownerName", d.optString("operatorName")));
        put(out, "simPrefix", s.data.optJSONObject("mnp").optString("simPrefix"));
        put(out, "allowResults", obj("allow", block || pending ? "N" : "Y", "blackList", "N", "blockList", block ? "Y" : "N",
                "AllowWinBack", "Y", "AllowPostpaid", d.optBoolean("allowPostpaid") ? "Y" : "N"));
        if (!block && !pending) {
            String otp = s.digits(4);
            s.sms(m, otp, "Your code to move number " + Backend.local(m) + " is " + otp);
        }
        return out;
    }

    private static JSONObject validateSim(Store s, String iccid) {
        JSONObject card = s.card(iccid);
        String why = s.cardRefusal(card);
        return ok(obj("validStatus", why == null ? "Y" : "N", "validStatusDesc", why == null ? "SIM card is ready" : why,
                "mnpSimCardNumb", iccid, "dammyFlag", card != null && card.optBoolean("dummy") ? "Y" : "N"));
    }

    private static JSONObject packages(Store s, String telpType) {
        JSONArray all = array(s.data.optJSONObject("mnp"), "packages"), list = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (all.optJSONObject(i).optString("telpType").equals(telpType)) list.put(all.optJSONObject(i));
        return ok(obj("packageSetList", list));
    }

    private static JSONObject savePortIn(Store s, String m, JSONObject in) {
        JSONObject d = s.donor(m);
        if (d == null) return err("1404", "Number " + Backend.local(m) + " was not found at any operator");
        if (s.any("savePortIn", "msisdn", m)) return err("1410", "A porting order for this number is already in progress");
        if (!in.optString("pinCode").equals(d.optString("pin"))) return err("1420", "The porting PIN is not correct");
        JSONObject id = in.optJSONObject("regIDNumb");
        String idNumber = id == null ? "" : id.optString("IdNumb");
        if (idNumber.matches("\\d+") && !idNumber.equals(d.optString("idNumber")))
            return err("1202", "ID card " + idNumber + " is not the owner's of number " + Backend.local(m));
        JSONObject card = s.card(in.optString("simCardNumb"));
        String why = s.cardRefusal(card);
        if (why == null && card.optBoolean("dummy")) why = "A dummy SIM card cannot take a ported number";
        if (why != null) return err("1430", why);
        JSONObject pkg = find(array(s.data.optJSONObject("mnp"), "packages"), "getSetid", in.optString("packageSetCode"));
        if (pkg == null || !pkg.optString("telpType").equals(in.optString("telpType")))
            return err("1440", "Package set " + in.optString("packageSetCode") + " is not offered for this number type");
        JSONObject image = in.optJSONObject("imageFile");
        int size = 0;
        try {
            size = Base64.getMimeDecoder().decode(image == null ? "" : image.optString("imageFile")).length;
        } catch (IllegalArgumentException ignored) {
        }
        if (size == 0) return err("1450", "The consent form image is missing");
        String order = s.next("CRM");
        put(card, "usedBy", m);
        s.record("savePortIn", obj("msisdn", m, "order", order, "idNumber", idNumber, "pinCode", in.optString("pinCode"),
                "telpType", in.optString("telpType"), "packageSetCode", in.optString("packageSetCode"),
                "simCardNumb", card.optString("iccid"), "operatorCode", in.optString("operatorCode"), "user", in.optString("userName"),
                "imageName", image.optString("imageName"), "imageBytes", size));
        return ok(obj("status", "0", "statusDesc", "Port-in order " + order + " was created", "crmOrderID", order));
    }
}
