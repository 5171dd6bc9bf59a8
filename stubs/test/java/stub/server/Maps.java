/*
 * Part of the back-end stand-in (see Backend): the maps API, form posts with cmd=maps to
 * https://maps-api.example:12001/android_45.php and https://api.example:12001/android_45.php, for
 * users with the "maps" right (others get 403). The level is chosen by the form:
 *   getSite=1 provinces, 2 districts of p, 3 sub-districts of p/a: JSON arrays of names;
 *   getSite=4 sites of p/a/t: [{name, count, latitude, longitude}];
 *   getuser=1 with lat/lng: the cell at that site and its customers after the filters prepost
 *     (1 prepaid, 2 postpaid), filter_not_3g, filter_dtn, filter_not_aircard, or {"error":..};
 *   booking=1 with numberList "a,b,": books the customers still free, {"count": n};
 *   booking_list=1: this user's bookings, [{msisdn, telp_type, comp_code, cell, site, booked}].
 */
package stub.server;

import static stub.server.Backend.array;
import static stub.server.Backend.find;
import static stub.server.Backend.obj;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Maps {
    private Maps() {
    }

    static void handle(Backend.Req r) throws IOException {
        Store s = Backend.store;
        Map<String, String> f = r.form();
        String user = f.getOrDefault("login_name", "");
        JSONObject u = s.user(user);
        if (u == null || !s.has(u, "maps")) {
            r.send(403, "text/plain", "User " + user + " may not use the maps");
            return;
        }
        JSONArray provinces = array(s.data.optJSONObject("maps"), "provinces");
        Object out;
        if ("1".equals(f.get("booking_list"))) out = bookings(s, u.optString("username"));
        else if ("1".equals(f.get("booking"))) out = book(s, u.optString("username"), f.getOrDefault("numberList", ""));
        else if ("1".equals(f.get("getuser"))) out = cell(s, provinces, f);
        else {
            JSONObject p = find(provinces, "name", f.getOrDefault("p", ""));
            JSONObject a = find(array(p, "districts"), "name", f.getOrDefault("a", ""));
            JSONObject t = find(array(a, "subdistricts"), "name", f.getOrDefault("t", ""));
            switch (f.getOrDefault("getSite", "")) {
                case "1": out = names(provinces); break;
                case "2": out = names(array(p, "districts")); break;
                case "3": out = names(array(a, "subdistricts")); break;
                case "4": out = sites(array(t, "sites")); break;
                default: r.send(400, "text/plain", "getSite must be 1 to 4"); return;
            }
        }
        r.send(200, Backend.JSON, out.toString());
    }

    private static JSONArray names(JSONArray list) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) out.put(list.optJSONObject(i).optString("name"));
        return out;
    }

    private static JSONArray sites(JSONArray list) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject site = list.optJSONObject(i);
            out.put(obj("name", site.optString("name"), "count", array(site.optJSONObject("cell"), "customers").length(),
                    "latitude", site.optString("latitude"), "longitude", site.optString("longitude")));
        }
        return out;
    }

    /** Every site of every area, each with the names of its areas. */
    private static void eachSite(JSONArray provinces, SiteVisitor v) {
        for (int p = 0; p < provinces.length(); p++) {
            JSONArray ds = array(provinces.optJSONObject(p), "districts");
            for (int d = 0; d < ds.length(); d++) {
                JSONArray ts = array(ds.optJSONObject(d), "subdistricts");
                for (int t = 0; t < ts.length(); t++) {
                    JSONArray sites = array(ts.optJSONObject(t), "sites");
                    for (int i = 0; i < sites.length(); i++) v.visit(sites.optJSONObject(i));
                }
            }
        }
    }

    private interface SiteVisitor {
        void visit(JSONObject site);
    }

    private static JSONObject cell(Store s, JSONArray provinces, Map<String, String> f) {
        double lat = number(f.get("lat")), lng = number(f.get("lng"));
        JSONObject[] at = new JSONObject[1];
        eachSite(provinces, site -> {
            if (Math.abs(number(site.optString("latitude")) - lat) < 0.0005 && Math.abs(number(site.optString("longitude")) - lng) < 0.0005)
                at[0] = site;
        });
        JSONObject cell = at[0] == null ? null : at[0].optJSONObject("cell");
        if (cell == null) return obj("error", "location not found");
        String prepost = f.getOrDefault("prepost", "0");
        JSONArray customers = array(cell, "customers"), users = new JSONArray();
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.optJSONObject(i);
            if ("1".equals(prepost) && !"P".equals(c.optString("telp_type"))) continue;
            if ("2".equals(prepost) && !"T".equals(c.optString("telp_type"))) continue;
            if ("1".equals(f.get("filter_not_3g")) && c.optBoolean("device3g")) continue;
            if ("1".equals(f.get("filter_dtn")) && !"20".equals(c.optString("comp_code"))) continue;
            if ("1".equals(f.get("filter_not_aircard")) && c.optBoolean("aircard")) continue;
            boolean booked = s.any("booking", "msisdn", c.optString("msisdn"));
            users.put(obj("msisdn", c.optString("msisdn"), "telp_type", c.optString("telp_type"),
                    "call_status", booked ? "1" : c.optBoolean("called") ? "2" : "0",
                    "relative_min", c.optString("relative_min"), "comp_code", c.optString("comp_code"), "os", c.optString("os"),
                    "hierarchy_group", c.optString("hierarchy_group"), "make", c.optString("make"), "model", c.optString("model"),
                    "usim", c.optBoolean("usim"), "device2g", c.optBoolean("device2g"), "device3g", c.optBoolean("device3g"),
                    "device4g", c.optBoolean("device4g")));
        }
        return obj("cell", obj("name", cell.optString("name"), "description", cell.optString("description"),
                "site", at[0].optString("name"), "user_count", users.length()), "user", users);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static JSONObject book(Store s, String user, String numberList) {
        JSONArray provinces = array(s.data.optJSONObject("maps"), "provinces"), booked = new JSONArray();
        for (String number : numberList.split(",")) {
            String m = number.trim();
            if (m.isEmpty() || s.any("booking", "msisdn", m)) continue;
            eachSite(provinces, site -> {
                JSONObject c = find(array(site.optJSONObject("cell"), "customers"), "msisdn", m);
                if (c != null && !c.optBoolean("called") && !s.any("booking", "msisdn", m)) {
                    s.record("booking", obj("msisdn", m, "user", user, "telp_type", c.optString("telp_type"),
                            "comp_code", c.optString("comp_code"), "cell", site.optJSONObject("cell").optString("name"),
                            "site", site.optString("name")));
                    booked.put(m);
                }
            });
        }
        return obj("count", booked.length(), "booked", booked);
    }

    private static JSONArray bookings(Store s, String user) {
        JSONArray out = new JSONArray();
        for (JSONObject b : s.records("booking")) {
            if (b.optString("user").equalsIgnoreCase(user)) {
                out.put(obj("msisdn", b.optString("msisdn"), "telp_type", b.optString("telp_type"), "comp_code", b.optString("comp_code"),
                        "cell", b.optString("cell"), "site", b.optString("site"), "booked", b.optString("time")));
            }
        }
        return out;
    }
}
