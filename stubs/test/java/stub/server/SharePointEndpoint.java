/*
 * Part of the back-end stand-in (see Backend): SharePoint's Copy.asmx web service,
 * https://ecm.example/sites/<site>/_vti_bin/Copy.asmx, SOAP CopyIntoItems behind NTLM. The
 * handshake uses jcifs: a request without NTLM gets 401 "WWW-Authenticate: NTLM", a Type 1 message
 * gets a Type 2 challenge, a Type 3 message from the data's ecm user (with a challenge response;
 * the password itself cannot be checked here) is let through. The upload is answered with a
 * CopyResult computed from what came: the destination must lie in the endpoint's site and the
 * file must be non-empty and within ecm.maxBytes. Uploads are recorded as "upload".
 */
package stub.server;

import static stub.server.Backend.obj;
import static stub.server.Backend.put;

import java.io.IOException;
import java.net.URI;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.json.JSONObject;

/**
 * Answers the upload service from the shared Store. handle settles the NTLM exchange first and
 * reads the SOAP body only once a Type 3 message passes. It then checks the destination, emptiness
 * and size in that order, and records only a successful upload.
 */
final class SharePointEndpoint {
    static final String PATH = "/_vti_bin/Copy.asmx";
    private static final Pattern FIELD = Pattern.compile("<FieldInformation [^>]*InternalName=\"([^\"]*)\"[^>]*Value=\"([^\"]*)\"");

    private SharePointEndpoint() {
    }

    static void handle(Backend.Req r) throws IOException {
        Store s = Backend.store;
        JSONObject ecm = s.data.optJSONObject("ecm") == null ? new JSONObject() : s.data.optJSONObject("ecm");
        String auth = r.header("Authorization");
        byte[] msg = new byte[0];
        if (auth != null && auth.startsWith("NTLM ")) {
            try {
                msg = Base64.getDecoder().decode(auth.substring(5).trim());
            } catch (IllegalArgumentException ignored) {
            }
        }
        int type = msg.length > 8 ? msg[8] : 0;
        if (type == 1) {
            byte[] challenge = new byte[8];
            s.random.nextBytes(challenge);
            Type2Message t2 = new Type2Message(new Type1Message(msg), challenge, ecm.optString("domain").toUpperCase());
            unauthorized(r, "NTLM " + Base64.getEncoder().encodeToString(t2.toByteArray()));
            return;
        }
        Type3Message t3 = type == 3 ? new Type3Message(msg) : null;
        // Any non-empty NT or LM response passes here. It is never checked against the random
        // challenge sent earlier, which is not kept, whereas a real NTLM server verifies the
        // response against its own challenge.
        if (t3 == null || !ecm.optString("user").equalsIgnoreCase(t3.getUser())
                || (t3.getNTResponse() == null || t3.getNTResponse().length == 0) && (t3.getLMResponse() == null || t3.getLMResponse().length == 0)) {
            unauthorized(r, "NTLM");
            return;
        }
        String xml = r.text();
        String site = r.path.substring(0, r.path.length() - PATH.length());
        String dest = between(xml, "<string>", "</string>");
        byte[] file = new byte[0];
        try {
            file = Base64.getMimeDecoder().decode(between(xml, "<Stream>", "</Stream>"));
        } catch (IllegalArgumentException ignored) {
        }
        String path = "";
        try {
            path = URI.create(dest).getPath();
        } catch (IllegalArgumentException ignored) {
        }
        String code = "Success", message = "";
        if (path == null || !path.startsWith(site + "/") || path.endsWith("/")) {
            code = "DestinationInvalid";
            message = "The destination " + dest + " is not a file in site " + site;
        } else if (file.length == 0) {
            code = "Unknown";
            message = "The file has no content";
        } else if (file.length > ecm.optInt("maxBytes", Integer.MAX_VALUE)) {
            code = "Unknown";
            message = "The file of " + file.length + " bytes is larger than the library allows";
        }
        if (code.equals("Success")) {
            JSONObject fields = new JSONObject();
            Matcher m = FIELD.matcher(xml);
            while (m.find()) put(fields, m.group(1), m.group(2));
            s.record("upload", obj("name", path.substring(path.lastIndexOf('/') + 1), "url", dest, "size", file.length,
                    "user", t3.getDomain() + "\\" + t3.getUser(), "fields", fields));
        }
        r.send(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<CopyIntoItemsResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
                + "<CopyIntoItemsResult>" + (code.equals("Success") ? 0 : 1) + "</CopyIntoItemsResult><Results>"
                + "<CopyResult ErrorCode=\"" + code + "\"" + (message.isEmpty() ? "" : " ErrorMessage=\"" + xmlText(message) + "\"")
                + " DestinationUrl=\"" + xmlText(dest) + "\" /></Results></CopyIntoItemsResponse></soap:Body></soap:Envelope>");
    }

    private static void unauthorized(Backend.Req r, String challenge) throws IOException {
        r.send(401, "text/html", "<html><body>401 UNAUTHORIZED</body></html>", "WWW-Authenticate", challenge);
    }

    private static String between(String text, String open, String close) {
        int a = text.indexOf(open), b = a < 0 ? -1 : text.indexOf(close, a + open.length());
        return b < 0 ? "" : text.substring(a + open.length(), b);
    }

    private static String xmlText(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
