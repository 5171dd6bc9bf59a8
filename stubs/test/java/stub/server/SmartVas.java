/*
 * Part of the back-end stand-in (see Backend): the SmartVAS form API,
 * https://vas.example:12001/android_45.php, form posts whose "cmd" picks the command; replies are
 * JSON with "Error" empty on success. A post without "cmd" (the query says cmd=logging) is the log
 * call: it answers "disabled" for a disabled user, "update" when check_version is 1 and the app's
 * code_version is below the data's latestCodeVersion, "OK" otherwise.
 */
package stub.server;

import static stub.server.Backend.array;
import static stub.server.Backend.msisdn;
import static stub.server.Backend.obj;
import static stub.server.Backend.put;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the form API from the shared Store. handle reads the form and gives cmd=logging a
 * plain-text reply. It sends every other command to a helper whose JSON object is returned, where
 * an empty Error means the command passed. Several commands record what they did in the Store, and
 * the swap consent, top-up and package-offer commands also change its data (stock, used flags and
 * counts).
 */
final class SmartVas {
    private static final String[] RIGHTS = {"ported", "changesim", "maps", "mnp", "swap2g", "pre2post", "mnp_device",
            "swap2g_discount", "swap2g_newsim"};

    private SmartVas() {
    }

    static void handle(Backend.Req r) throws IOException {
        Store s = Backend.store;
        Map<String, String> f = r.form();
        String cmd = f.getOrDefault("cmd", "");
        if (cmd.equals("logging")) {
            r.send(200, "text/plain", log(s, f));
            return;
        }
        String m = msisdn(f.get("msisdn"));
        JSONObject out;
        switch (cmd) {
            case "auth": out = auth(s, f); break;
            case "seller_map": out = error(Backend.contains(array(s.data, "sellers"), f.get("seller_id")) ? "" : "Seller ID " + f.get("seller_id") + " is not registered"); break;
            case "sendOTP": out = sendOtp(s, m, f); break;
            case "getIdCard": out = idCard(s, f); break;
            case "checkPre2Post": out = pre2post(s, m, f.get("idcard")); break;
            case "checkOperator": out = operator(s, m); break;
            case "checkMNPPorting": out = obj("Error", "", "result", s.any("savePortIn", "msisdn", m) ? "1" : "0"); break;
            case "checkMNPIdcard": out = obj("Error", "", "result", s.any("savePortIn", "idNumber", f.get("idcard"))
                    || Backend.contains(array(s.data.optJSONObject("mnp"), "freeDeviceIds"), f.get("idcard")) ? "1" : "0"); break;
            case "checkTargetList": out = target(s, m); break;
            case "checkAOU": out = aou(s, msisdn(f.get("new_msisdn"))); break;
            case "checkSelectPhone": out = error(phoneRefusal(s, f.get("select"))); break;
            case "swapTopUp": out = topUp(s, m, f); break;
            case "swapRedeem": out = redeem(s, m, f); break;
            case "swapSaveConsent": out = swapConsent(s, m, f); break;
            case "checkOfferPackage": out = offer(s, m); break;
            case "applyOfferPackage": out = applyOffer(s, m, f); break;
            case "checkSwapDiscount": out = discount(s, m, f); break;
            case "discountRedeemConsent": out = discountRedeem(s, m, f); break;
            case "applyDiscountOfferPackage": out = discountPackage(s, m, f); break;
            case "newDeviceRedeemConsent": out = newDevice(s, m, f); break;
            case "ussd": out = ussd(s, m, f.get("command")); break;
            default: out = error("Unknown command " + cmd);
        }
        r.send(200, Backend.JSON, out.toString());
    }

    private static JSONObject error(String message) {
        return obj("Error", message == null ? "" : message);
    }

    private static String log(Store s, Map<String, String> f) {
        String data = f.getOrDefault("data", "");
        s.record("log", obj("log_id", f.get("log_id"), "message", f.get("message"), "user", f.get("login_name"),
                "msisdn", f.get("msisdn"), "code_version", f.get("code_version"),
                "data", data.length() > 300 ? data.substring(0, 300) : data));
        JSONObject u = s.user(f.get("login_name"));
        if (u != null && u.optBoolean("disabled")) return "disabled";
        return "1".equals(f.get("check_version")) && outdated(s, f.get("code_version")) ? "update" : "OK";
    }

    /** A version that is not a number cannot be compared and is not reported as outdated. */
    private static boolean outdated(Store s, String codeVersion) {
        try {
            return Integer.parseInt(codeVersion.trim()) < s.data.optInt("latestCodeVersion");
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JSONObject auth(Store s, Map<String, String> f) {
        JSONObject u = s.user(f.get("username"));
        boolean disabled = u != null && u.optBoolean("disabled");
        String level = u == null || !u.optBoolean("authorized", true) ? "1" : disabled ? "2"
                : (s.has(u, "porting") ? "1" : "0") + "00" + (s.has(u, "phonebook") ? "1" : "0") + "0";
        JSONObject out = obj("Error", "", "new_authorized", level, "enable", disabled ? "0" : "1",
                "has_update", outdated(s, f.get("code_version")) ? "1" : "0");
        for (String right : RIGHTS) put(out, "can_" + right, u != null && s.has(u, right) ? "1" : "0");
        return out;
    }

    private static JSONObject sendOtp(Store s, String m, Map<String, String> f) {
        String key = f.getOrDefault("key", "");
        if (!m.matches("66\\d{9}") || !key.matches("\\d{4,8}")) return obj("Error", "", "otpResult", "failed");
        s.sms(m, key, "Your code is " + key + (f.containsKey("type") ? " (" + f.get("type") + ")" : ""));
        return obj("Error", "", "otpResult", "ok");
    }

    /** The picture of the ID card that goes on the consent form: the card's photo on a card face. */
    private static JSONObject idCard(Store s, Map<String, String> f) throws IOException {
        String id = f.getOrDefault("idcard", "");
        if (id.isEmpty()) return error("The ID card data is missing");
        byte[] photo = new byte[0];
        try {
            photo = Base64.getDecoder().decode(f.getOrDefault("photo", ""));
        } catch (IllegalArgumentException ignored) {
        }
        BufferedImage card = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.setColor(new Color(0xE3EEF9));
        g.fillRect(0, 0, 320, 200);
        g.setColor(new Color(0x9AB0C8));
        for (int y = 40; y < 170; y += 26) g.fillRect(16, y, 180, 10);
        BufferedImage face = photo.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(photo));
        if (face != null) g.drawImage(face, 214, 40, 90, 110, null);
        else g.fillRect(214, 40, 90, 110);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(card, "jpg", jpeg);
        String name = "IDCARD_" + id + "_" + s.now().replaceAll("[^0-9]", "") + ".jpg";
        s.record("getIdCard", obj("idcard", id, "msisdn", f.get("msisdn"), "photoBytes", photo.length, "filename", name));
        return obj("Error", "", "filename", name, "img", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
    }

    private static JSONObject pre2post(Store s, String m, String idcard) {
        JSONObject sub = s.subscriber(m);
        if (sub == null) return error("Number " + Backend.local(m) + " was not found");
        if (!"P".equals(sub.optString("telephoneType"))) return error("Number " + Backend.local(m) + " is already postpaid");
        if (!"A".equals(sub.optString("status"))) return error("Number " + Backend.local(m) + " is not active");
        if (!Store.registeredId(sub).equals(idcard)) return error("The ID card does not match the owner of the number");
        StringBuilder names = new StringBuilder();
        JSONArray pk = array(s.data, "packages");
        for (int i = 0; i < pk.length(); i++)
            if ("TEL".equals(pk.optJSONObject(i).optString("type"))) names.append(names.length() > 0 ? ", " : "").append(pk.optJSONObject(i).optString("name"));
        s.record("checkPre2Post", obj("msisdn", m, "idcard", idcard));
        return obj("Error", "", "result", "Number " + Backend.local(m) + " can change to postpaid. Packages: " + names);
    }

    private static JSONObject operator(Store s, String m) {
        JSONObject sub = s.subscriber(m), donor = s.donor(m);
        if (sub != null) return Store.isDtn(sub) ? obj("Error", "", "code", "52005", "name", "dtac TriNet")
                : obj("Error", "", "code", "52018", "name", "dtac");
        if (donor != null) return obj("Error", "", "code", donor.optString("operatorCode"), "name", donor.optString("operatorName"));
        return obj("Error", "", "code", "", "name", "");
    }

    private static JSONObject target(Store s, String m) {
        JSONObject t = s.swap("targets", m);
        if (s.any("swap", "msisdn", m)) return obj("Error", "Number " + Backend.local(m) + " has already swapped its phone", "target", "0", "arpu", "");
        if (t == null) return obj("Error", "Number " + Backend.local(m) + " is not on the 2G swap target list", "target", "0", "arpu", "");
        return obj("Error", t.optString("message"), "target", t.optString("target"), "arpu", t.optString("arpu"));
    }

    private static JSONObject aou(Store s, String newMsisdn) {
        JSONObject sub = s.subscriber(newMsisdn);
        if (sub == null || !"A".equals(sub.optString("status"))) return error("The new SIM's number " + Backend.local(newMsisdn) + " is not active");
        if (s.any("swap", "new_msisdn", newMsisdn)) return error("This starter SIM was already used for a swap");
        return error("");
    }

    private static JSONObject phone(Store s, String select) {
        JSONObject swap = s.data.optJSONObject("swap");
        JSONObject phones = swap == null ? null : swap.optJSONObject("phones");
        return phones == null ? null : phones.optJSONObject(select == null ? "" : select);
    }

    private static String phoneRefusal(Store s, String select) {
        JSONObject p = phone(s, select);
        if (p == null) return "There is no phone choice " + select;
        return p.optInt("stock") > 0 ? "" : p.optString("name") + " is out of stock";
    }

    private static JSONObject topUp(Store s, String m, Map<String, String> f) {
        String who = f.containsKey("new_msisdn") ? msisdn(f.get("new_msisdn")) : m;
        JSONArray all = array(s.data.optJSONObject("swap"), "topups");
        JSONObject t = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o.optString("msisdn").equals(who) && o.optString("pin").equals(f.get("pin"))) t = o;
        }
        JSONObject p = phone(s, f.get("select"));
        if (t == null) return error("Top-up PIN " + f.get("pin") + " was not found for number " + Backend.local(who));
        if (t.optBoolean("used")) return error("This top-up was already used");
        if (p == null) return error("There is no phone choice " + f.get("select"));
        if (t.optInt("amount") < p.optInt("price"))
            return error("The top-up of " + t.optInt("amount") + " baht is below the price of " + p.optString("name") + " (" + p.optInt("price") + " baht)");
        put(t, "used", true);
        s.record("swapTopUp", obj("msisdn", who, "pin", f.get("pin"), "amount", t.optInt("amount"), "select", f.get("select"),
                "seller_id", f.get("seller_id")));
        return error("");
    }

    private static JSONObject redeem(Store s, String m, Map<String, String> f) {
        JSONObject t = s.swap("targets", m);
        if (t == null || !"1".equals(t.optString("target"))) return error("Number " + Backend.local(m) + " cannot redeem a phone");
        if (s.any("swapRedeem", "msisdn", m)) return error("Number " + Backend.local(m) + " has already redeemed a phone");
        if ("P".equals(f.get("telephone_type")) && !s.any("swapTopUp", "msisdn", m)) return error("A prepaid number must top up before it redeems a phone");
        s.record("swapRedeem", obj("msisdn", m, "seller_id", f.get("seller_id"), "telephone_type", f.get("telephone_type")));
        return error("");
    }

    /** The OTP sent with the request must be the last one sent to the number, if one was sent. */
    private static String otpRefusal(Store s, String m, String otp) {
        String sent = s.otps.get(m);
        return sent == null || sent.equals(otp) ? null : "The OTP does not match the one sent to " + Backend.local(m);
    }

    private static JSONObject swapConsent(Store s, String m, Map<String, String> f) {
        String why = phoneRefusal(s, f.get("select"));
        if (why.isEmpty() && !Store.validImei(f.get("imie"))) why = "IMEI " + f.get("imie") + " is not valid";
        if (why.isEmpty() && otpRefusal(s, m, f.get("otp")) != null) why = otpRefusal(s, m, f.get("otp"));
        if (why.isEmpty() && s.any("swap", "msisdn", m)) why = "Number " + Backend.local(m) + " has already swapped its phone";
        if (!why.isEmpty()) return error(why);
        JSONObject p = phone(s, f.get("select"));
        put(p, "stock", p.optInt("stock") - 1);
        s.record("swap", obj("msisdn", m, "select", f.get("select"), "phone", p.optString("name"), "imei", f.get("imie"),
                "new_msisdn", msisdn(f.get("new_msisdn")), "new_simsn", f.get("new_simsn"), "id_card", f.get("id_card"),
                "customerNumber", f.get("cust_num"), "operator_code", f.get("operator_code"), "seller_id", f.get("seller_id"),
                "photoChars", f.getOrDefault("id_card_photo", "").length()));
        return error("");
    }

    private static int remaining(JSONObject offer) {
        return offer.optInt("count") - offer.optInt("used");
    }

    private static JSONObject offer(Store s, String m) {
        JSONObject o = s.swap("offers", m);
        if (o == null) return obj("Error", "There is no package offer for number " + Backend.local(m), "package_name", "", "package_count", "0");
        if (remaining(o) <= 0) return obj("Error", "The offered packages were all taken", "package_name", o.optString("package_name"), "package_count", "0");
        return obj("Error", "", "package_name", o.optString("package_name"), "package_count", "" + remaining(o));
    }

    private static JSONObject applyOffer(Store s, String m, Map<String, String> f) {
        JSONObject o = s.swap("offers", m);
        if (o == null || remaining(o) <= 0) return error("There is no package offer left for number " + Backend.local(m));
        put(o, "used", o.optInt("used") + 1);
        s.record("applyOfferPackage", obj("msisdn", m, "package", f.get("package"), "telptype", f.get("telptype"), "seller_id", f.get("seller_id")));
        return error("");
    }

    private static JSONObject discount(Store s, String m, Map<String, String> f) {
        JSONObject d = s.swap("discounts", m);
        JSONObject sub = s.subscriber(m);
        if (d == null || sub == null) return error("There is no swap discount for number " + Backend.local(m));
        if (!Store.registeredId(sub).equals(f.get("id_card"))) return error("The ID card does not match the owner of the number");
        if (s.any("discountRedeemConsent", "msisdn", m)) return error("Number " + Backend.local(m) + " has already used its discount");
        String key = f.getOrDefault("OTPKey", "");
        if (!key.isEmpty()) s.sms(m, key, "Your swap discount code is " + key);
        return obj("Error", "", "discount", d.optString("discount"), "package_data_id", d.optString("package_data_id"),
                "package_data_name", d.optString("package_data_name"), "package_voice_id", d.optString("package_voice_id"),
                "package_voice_name", d.optString("package_voice_name"));
    }

    private static JSONObject discountRedeem(Store s, String m, Map<String, String> f) {
        JSONObject d = s.swap("discounts", m);
        if (d == null || !d.optString("discount").equals(f.get("discount"))) return error("The discount does not match the offer for number " + Backend.local(m));
        if (s.any("discountRedeemConsent", "msisdn", m)) return error("Number " + Backend.local(m) + " has already used its discount");
        if (!Store.validImei(f.get("imie"))) return error("IMEI " + f.get("imie") + " is not valid");
        if (otpRefusal(s, m, f.get("otp")) != null) return error(otpRefusal(s, m, f.get("otp")));
        s.record("discountRedeemConsent", obj("msisdn", m, "discount", f.get("discount"), "imei", f.get("imie"), "id_card", f.get("id_card"),
                "customerNumber", f.get("cust_num"), "seller_id", f.get("seller_id"), "photoChars", f.getOrDefault("id_card_photo", "").length()));
        return error("");
    }

    private static JSONObject discountPackage(Store s, String m, Map<String, String> f) {
        JSONObject d = s.swap("discounts", m);
        String id = f.getOrDefault("package_id", "");
        if (d == null || !(id.equals(d.optString("package_data_id")) || id.equals(d.optString("package_voice_id"))))
            return error("Package " + id + " is not part of the discount for number " + Backend.local(m));
        s.record("applyDiscountOfferPackage", obj("msisdn", m, "package_id", id, "package", f.get("package"), "seller_id", f.get("seller_id")));
        return error("");
    }

    private static JSONObject newDevice(Store s, String m, Map<String, String> f) {
        JSONObject sub = s.subscriber(m);
        if (sub == null) return error("Number " + Backend.local(m) + " was not found");
        if (!Store.validImei(f.get("imie"))) return error("IMEI " + f.get("imie") + " is not valid");
        if (otpRefusal(s, m, f.get("otp")) != null) return error(otpRefusal(s, m, f.get("otp")));
        s.record("newDeviceRedeemConsent", obj("msisdn", m, "imei", f.get("imie"), "id_card", f.get("id_card"),
                "customerNumber", f.get("cust_num"), "seller_id", f.get("seller_id"), "photoChars", f.getOrDefault("id_card_photo", "").length()));
        return error("");
    }

    /** command 0: the number's unfinished swap (the stand-in keeps none); 1 and 5: the number must exist. */
    private static JSONObject ussd(Store s, String m, String command) {
        if (!"0".equals(command) && s.subscriber(m) == null) return error("Number " + Backend.local(m) + " was not found");
        return obj("Error", "", "state", "", "phoneSelection", "0", "consentFilename", "");
    }
}
