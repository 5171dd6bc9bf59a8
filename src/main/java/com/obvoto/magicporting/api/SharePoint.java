/*
 * Uploads a customer consent image and its metadata to a document library through the SOAP
 * CopyIntoItems call, then reports the outcome to the calling Activities through postExecHttp.
 * UploadPhoto and UploadMNPPhoto put "cmd" and a built XML envelope ("request") into the caller's
 * params, record the caller and the target endpoint in static fields, and start a postHttp task;
 * with no network they report status "101" at once instead. The task posts the envelope over HTTPS
 * with NTLM credentials and turns the reply's CopyResult attributes into a JSONObject.
 * onPostExecute then reduces that JSONObject to a StatusCode/Error map, where an empty Error means
 * the copy succeeded. The endpoint is read from the shared static only when the background task
 * runs, not when it is queued.
 */
package com.obvoto.magicporting.api;

import android.os.AsyncTask;
import android.util.Base64;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.shared.ConsentForm;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Encryption;
import com.obvoto.magicporting.util.NTLMSchemeFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one set of credentials, one current caller and one current upload
 * address are shared by every upload in the process.
 */
public class SharePoint {
    private final static String TAG = "SharePoint";

    /**
     * Starts empty; UploadPhoto sets it to SHAREPOINT_ADDRESS and UploadMNPPhoto to
     * SHAREPOINT_SWAP_ADDRESS just before starting a task, and getHttpPost reads it on the
     * background thread.
     */
    private static String SHAREPOINT_UPLOAD_ADDRESS = "";
    /**
     * Stored under "cmd" in the params and copied back into the response JSON as "command", so
     * onPostExecute can log which operation replied.
     */
    private static final String COMMAND_UPLOAD = "Upload";
    public final static String SHAREPOINT_ADDRESS = "https://ecm.example/sites/MagicPorting01/_vti_bin/Copy.asmx";
    public final static String SHAREPOINT_MNP_ADDRESS = "https://ecm.example/sites/MNPMagicPorting01/_vti_bin/Copy.asmx";
    public final static String SHAREPOINT_SWAP_ADDRESS = "https://ecm.example/sites/2Gswapdevice/_vti_bin/Copy.asmx";
    /**
     * The domain and user name feed both the NTCredentials in getHttpPost and the Basic header in
     * setHttpsHeader, paired with the password from getPA.
     */
    private final static String SHAREPOINT_DOMAIN = "example_domain";
    private final static String SHAREPOINT_USER = "consent_user";
    /**
     * The generated file name is appended to this folder to form the single DestinationUrls entry
     * of the consent envelope.
     */
    public final static String SHAREPOINT_DEST_URL = "https://ecm.example/sites/MagicPorting01/Consent/";
    public final static String SHAREPOINT_MNP_DEST_URL = "https://ecm.example/sites/MNPMagicPorting01/PortingDocument/";
    public final static String SHAREPOINT_SWAP_DEST_URL = "https://ecm.example/sites/2Gswapdevice/2GSwapDocument/";

    /**
     * Set by each Upload method before the envelope is built, because parseUploadXML creates its
     * ConsentForm from it; each postHttp task copies it when constructed.
     */
    private static Activities httpActivity;


    /**
     * Selects the authentication path: true registers the NTLM scheme on the client, false makes
     * setHttpsHeader add a Basic header; only this class can change it and it starts as true.
     */
    private static boolean ntlm = true;

    /**
     * The password is not stored in plain form; it is decrypted with the key from
     * Jug.getEncryptionKey on every call, once for the header path and once for the NTLM
     * credentials.
     */
    public static String getPA() {
            String ePASSWORD = "+nr6ATEgvVubAHlGlJeG8I==";
            return Encryption.decrypt(Jug.getEncryptionKey(), ePASSWORD);

    }

    /**
     * Must be called after the entity is set and before execute; SOAPAction names CopyIntoItems,
     * which has to match the element that opens the SOAP body.
     */
    public static void setHttpsHeader(HttpPost httpPost) {
        if (!ntlm) {
            httpPost.setHeader("Authorization", "Basic " + new String(Base64.encode((SHAREPOINT_DOMAIN + "\\" + SHAREPOINT_USER + ":" + getPA()).getBytes(), Base64.NO_WRAP)));
        }
        // addHeader appends rather than replaces, and text/xml with UTF-8 is the content type SOAP
        // 1.1 expects.
        httpPost.addHeader("Content-Type", "text/xml; charset=utf-8");
        httpPost.addHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/CopyIntoItems");
    }

    // Escapes characters that would break an XML attribute value
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so that entities produced by the later replacements are
        // not escaped again: "A<B" becomes "A&lt;B", while escaping & last would give
        // "A&amp;lt;B". Apostrophes are left as they are, which suffices because every Value
        // attribute here is delimited with double quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Builds a one-line summary of the consent metadata for the request log in getHttpPost; it
     * always reads the ProfileCustomer, ProfileSIM.CCB and ProfileUser values, whichever Upload
     * method started the request.
     */
    private static String getPostLog() {

        String output = "";
        output += " Title:" + ProfileCustomer.getConsentFilename();
        output += " Customer ID Number" + ProfileSIM.CCB.getInputIdNumber();
        output += " Customer Number:" + ProfileSIM.CCB.Profile.customerNumber;
        output += " Retailer Code:" + ProfileUser.RTRCode;
        output += " Sim Serial:" + ProfileSIM.CCB.Subscriber.simcardNumber;
        output += " Subscriber Number:" + ProfileSIM.CCB.getMSISDN();
        output += " Document Owner:" + ProfileUser.username;
        output += " Customer Title:" + ProfileCustomer.getFullName();
        output += " Billing Product Code:" + ProfileSIM.CCB.Subscriber.billingProductCode;
        output += " Customer Type:" + ProfileSIM.CCB.getInputIdNumberType();
        output += " Consent Date:" + Jug.getSharePointDate();
        return output;
    }

    /**
     * Builds an envelope with the porting-style column set but the swap file name, swap
     * destination folder and swap photo; as a side effect it overwrites
     * ProfileSIM.Swap.consentFilename with a new timestamped name.
     */
    private static String parseUploadMNPXML() {

        // Locale.US keeps the timestamp text independent of the device's locale settings, so the
        // name is an eight-digit date, an underscore and a six-digit 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String currentDateandTime = sdf.format(new Date());
        // The name is "Swap2G_" + msisdn + "_" + timestamp + ".jpg"; it is stored in the shared
        // profile so the destination URL and the Title field below use the same value, and two
        // calls within one second produce the same name.
        ProfileSIM.Swap.consentFilename = "Swap2G_" + ProfileSIM.Swap.msisdn + "_" + currentDateandTime + ".jpg";

        byte[] fileData = ProfileSIM.Swap.ConsentPhoto;
        // NO_WRAP keeps the whole image on one line so no line breaks appear inside the Stream
        // element; the full image is held in memory as a string.
        String imgString = Base64.encodeToString(fileData, Base64.NO_WRAP);

        String output = "";
        output += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        output += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        output += "<soap:Body>";
        output += "<CopyIntoItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">";
        // The file content travels inline in Stream, so SourceUrl carries only a fixed
        // placeholder.
        output += "<SourceUrl>http://null</SourceUrl>";
        output += "<DestinationUrls>";

        output += "<string>" + SHAREPOINT_SWAP_DEST_URL + ProfileSIM.Swap.consentFilename + "</string>";

        output += "</DestinationUrls>";
        output += "<Fields>";
        // Each column is identified by its InternalName and Id; the fields below with an empty
        // Value are sent as blank columns.
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Title\" InternalName=\"DocumentTitle\" Id=\"fa564e0f-0c70-4ab9-b863-0177e6ddd247\" Value=\"" + ProfileSIM.Swap.consentFilename + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"ID No\" InternalName=\"ID_x0020_No\" Id=\"45ce030c-c178-470a-ab8b-0b3de76018d6\" Value=\"\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"MNP Port No\" InternalName=\"MNP_x0020_Port_x0020_No\" Id=\"9c1d07f1-375e-4ee9-a261-59115bffc5e6\" Value=\"" + ProfileSIM.Swap.msisdn + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Name Surname\" InternalName=\"Name_x0020_Surname\" Id=\"2718ecf0-776b-4f95-afc7-0d1be079607b\" Value=\"\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Legal Address\" InternalName=\"Legal_x0020_Address\" Id=\"b0e666ff-fc71-458d-93cb-22c459a41608\" Value=\"\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Pk Code\" InternalName=\"Pk_x0020_Code\" Id=\"0e57fb25-5c21-4d5e-bc0d-c9434aeca488\" Value=\"\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Porting from\" InternalName=\"Porting_x0020_from\" Id=\"73f72449-4df2-47b3-b82f-264105217e7b\" Value=\"\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Product\" InternalName=\"Product\" Id=\"0e25f6da-d59e-4338-b88f-c3dfd194da2c\" Value=\"\" />";

        output += "<FieldInformation Type=\"Text\" DisplayName=\"Request MNP by\" InternalName=\"Request_x0020_MNP_x0020_by\" Id=\"a2cb9845-58bc-4de1-a77d-778acad9802d\" Value=\"" + ProfileUser.username + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"SIM Serial\" InternalName=\"SIM_x0020_Serial\" Id=\"1a1d36aa-d900-43d2-a3fc-407434c3838e\" Value=\"\" />";
        // RTRCode must be non-null here because isEmpty is called on it; the retailer column is
        // omitted entirely when the code is empty.
        if (!ProfileUser.RTRCode.isEmpty()) {
            output += "<FieldInformation Type=\"Text\" DisplayName=\"User RTR Code\" InternalName=\"User_x0020_RTR_x0020_Code\" Id=\"15849a19-d62c-46a6-8254-c5ad6466dd13\" Value=\"" + ProfileUser.RTRCode + "\" />";
        }
        output += "</Fields>";

        output += "<Stream>" + imgString + "</Stream>";
        output += "</CopyIntoItems>";
        output += "</soap:Body>";
        output += "</soap:Envelope>";
        return output;
    }


    /**
     * Builds the envelope used by UploadMNPPhoto: same file naming, photo encoding and destination
     * folder as above, with the file name written into the Name, Title and LinkFilename columns,
     * the msisdn as the asset number, the username as the channel and the telephone type as the
     * product.
     */
    private static String parseUploadSwapXML() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String currentDateandTime = sdf.format(new Date());
        // Recomputed on every call, so each upload gets a fresh timestamped name stored in
        // ProfileSIM.Swap.
        ProfileSIM.Swap.consentFilename = "Swap2G_" + ProfileSIM.Swap.msisdn + "_" + currentDateandTime + ".jpg";

        byte[] fileData = ProfileSIM.Swap.ConsentPhoto;
        String imgString = Base64.encodeToString(fileData, Base64.NO_WRAP);

        String output = "";
        output += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        output += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        output += "<soap:Body>";
        output += "<CopyIntoItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">";
        output += "<SourceUrl>http://null</SourceUrl>";
        output += "<DestinationUrls>";

        output += "<string>" + SHAREPOINT_SWAP_DEST_URL + ProfileSIM.Swap.consentFilename + "</string>";

        output += "</DestinationUrls>";
        output += "<Fields>";

        output += "<FieldInformation Type=\"Text\" DisplayName=\"Name\" InternalName=\"BaseName\" Id=\"7615464b-559e-4302-b8e2-8f440b913101\" Value=\"" + ProfileSIM.Swap.consentFilename + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Asset Number\" InternalName=\"Asset_x0020_Number\" Id=\"dbf6c632-1da9-489f-b4bd-e5d4a435f541\" Value=\"" + ProfileSIM.Swap.msisdn + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Customer number\" InternalName=\"Customer_x0020_number\" Id=\"1199258d-a013-444e-a45c-060a15fcfde1\"  Value=\"" + ProfileSIM.Swap.customerNumber + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Channel\" InternalName=\"Channel\" Id=\"347c3b34-c39a-4a2a-948f-e257946d845d\" Value=\"" + ProfileUser.username + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Product\" InternalName=\"Product\" Id=\"b6e1b861-5eac-4998-87f7-c50d097bb5a6\" Value=\"" + ProfileSIM.Swap.telephoneType + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Title\" InternalName=\"Title\" Id=\"fa564e0f-0c70-4ab9-b863-0177e6ddd247\" Value=\"" + ProfileSIM.Swap.consentFilename + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Name\" InternalName=\"LinkFilename\" Id=\"5cc6dc79-3710-4374-b433-61cb4a686c12\" Value=\"" + ProfileSIM.Swap.consentFilename + "\" />";
        // The create date comes from Jug.getSharePointDate, the same source parseUploadXML uses
        // for its Consent Date column.
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Create date\" InternalName=\"Create_x0020_date\" Id=\"1fd0354b-0ae2-4922-9058-e9e097d03b57\" Value=\"" + Jug.getSharePointDate() + "\" />";

        output += "</Fields>";

        output += "<Stream>" + imgString + "</Stream>";
        output += "</CopyIntoItems>";
        output += "</soap:Body>";
        output += "</soap:Envelope>";
        return output;
    }

    /**
     * Renders the consent form into an image with ConsentForm, then embeds that image as Base64 in
     * the Stream of an envelope addressed to the consent folder; newIccid appears only on the
     * rendered form, while the Sim Serial column uses the subscriber's simcardNumber.
     */
    private static String parseUploadXML(String newIccid) {
        // Uses the static httpActivity, so UploadPhoto must assign it before calling this method,
        // as it does.
        ConsentForm cf = new ConsentForm(httpActivity);
        // Side effect: the customer's ID number, names and ID-card photo are copied into
        // ProfileSIM.Swap before the form is drawn.
        ProfileSIM.Swap.setIdcard(ProfileCustomer.idcard, ProfileCustomer.first_name, ProfileCustomer.last_name, ProfileCustomer.getByteArrayPhotoIdCard());
        cf.addMsisdn(ProfileSIM.CCB.getMSISDN());
        cf.addExistNetwork("dtac");
        // Only the first character of the telephone type is checked, lower-cased: "Tx" sets both
        // the existing and new pre/post flags to true, "Px" sets both to false, and an empty type
        // adds neither flag.
        if (!ProfileSIM.CCB.Subscriber.telephoneType.isEmpty() && ProfileSIM.CCB.Subscriber.telephoneType.length() > 0) {
            cf.addExistPrePost(ProfileSIM.CCB.Subscriber.telephoneType.substring(0, 1).toLowerCase().contentEquals("t"));
            cf.addNewPrePost(ProfileSIM.CCB.Subscriber.telephoneType.substring(0, 1).toLowerCase().contentEquals("t"));
        }
        // For full name "A B" and idcard "123" the form line reads "A B (ID:123)".
        cf.addCustomerName(ProfileCustomer.getFullName() + " (ID:" + ProfileCustomer.idcard + ")");

        if (ProfileCustomer.hasAddress()) {
            cf.addAddress(ProfileCustomer.getAddress());
        }
        cf.addSIMSerial(newIccid);
        cf.addIdCard(ProfileCustomer.getBitmapPhotoIdCard());
        cf.addUserName(ProfileUser.username);
        cf.addOTP("OTP:" + ProfileSIM.OTP);
        // The date is added after every other field has been placed on the form.
        cf.addDate();

        String output = "";
        output += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        output += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        output += "<soap:Body>";
        output += "<CopyIntoItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">";
        output += "<SourceUrl>http://null</SourceUrl>";
        output += "<DestinationUrls>";
        // The same consent file name forms the destination URL and the Title column, so they
        // always agree.
        output += "<string>" + SHAREPOINT_DEST_URL + ProfileCustomer.getConsentFilename() + "</string>";
        output += "</DestinationUrls>";
        output += "<Fields>";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Title\" InternalName=\"DocumentTitle\" Id=\"fa564e0f-0c70-4ab9-b863-0177e6ddd247\" Value=\"" + ProfileCustomer.getConsentFilename() + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Customer ID Number\" InternalName=\"Customer_x0020_ID_x0020_Number\" Id=\"3efd9550-ef8c-458d-a91f-c4291df9772f\" Value=\"" + ProfileSIM.CCB.getInputIdNumber() + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Customer Number\" InternalName=\"Customer_x0020_Number\" Id=\"82e70b16-51a6-43f3-98b9-580778085013\" Value=\"" + ProfileSIM.CCB.Profile.customerNumber + "\" />";
        if (!ProfileUser.RTRCode.isEmpty()) {
            output += "<FieldInformation Type=\"Text\" DisplayName=\"Retailer Code\" InternalName=\"Retailer_x0020_Code\" Id=\"f3be6d50-d90e-41aa-bdff-fcbae32be17e\" Value=\"" + ProfileUser.RTRCode + "\" />";
        }
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Sim Serial\" InternalName=\"Sim_x0020_Serial\" Id=\"abd45f55-78e0-4243-963e-3327489712e8\" Value=\"" + ProfileSIM.CCB.Subscriber.simcardNumber + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Subscriber Number\" InternalName=\"Subscriber_x0020_Number\" Id=\"ca1b5e7b-8a49-424e-a982-db547d06ade6\" Value=\"" + ProfileSIM.CCB.getMSISDN() + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Document Owner\" InternalName=\"Document_x0020_Owner\" Id=\"47acc8d8-28ce-4055-9862-2d12e2cac7fd\" Value=\"" + ProfileUser.username + "\" />";
        // Only this value goes through escapeXml, so a name containing & or a double quote still
        // yields a well-formed attribute; the column is skipped when the name is empty.
        if (!ProfileCustomer.getFullName().isEmpty()) {
            output += "<FieldInformation Type=\"Text\" DisplayName=\"Customer Title\" InternalName=\"Customer_x0020_Title\" Id=\"43990dfd-e49e-446b-8d23-030e0e74c424\" Value=\"" + escapeXml(ProfileCustomer.getFullName()) + "\" />";
        }
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Billing Product Code\" InternalName=\"Billing_x0020_Product_x0020_Code\" Id=\"8a087268-a82f-4a1d-85bc-5c12ba3a9a5f\" Value=\"" + ProfileSIM.CCB.Subscriber.billingProductCode + "\" />";
        output += "<FieldInformation Type=\"Text\" DisplayName=\"Customer Type\" InternalName=\"Customer_x0020_Type\" Id=\"111d8624-601a-4ddb-8c0b-68ce22c0b130\" Value=\"" + ProfileCustomer.getIdType() + "\" />";
        // This is the only column typed DateTime, so the string from Jug.getSharePointDate must be
        // in a form the library accepts as a date.
        output += "<FieldInformation Type=\"DateTime\" DisplayName=\"Consent Date\" InternalName=\"Consent_x0020_Date\" Id=\"64b9f3fa-d487-4529-95fb-b7af1dac1260\" Value=\"" + Jug.getSharePointDate() + "\" />";
        output += "</Fields>";
        output += "<Stream>" + cf.getBase64Result() + "</Stream>";
        output += "</CopyIntoItems>";
        output += "</soap:Body>";
        output += "</soap:Envelope>";
        // clear is called only after getBase64Result has been concatenated into output, so the
        // image data is already captured in the envelope.
        cf.clear();

        return output;
    }

    /**
     * params must already hold "id", "ConnectionTimeOut" and "SocketTimeOut" as integer strings,
     * since they are parsed here and in the task; the map is modified in place. The envelope,
     * including the rendered form, is built before the network check, so it is produced even when
     * offline.
     */
    public static void UploadPhoto(Activities act, Map<String, String> params, String newIccid) {
        httpActivity = act;
        params.put("cmd", COMMAND_UPLOAD);
        params.put("request", parseUploadXML(newIccid));
        if (Jug.isNetworkAvailable(act)) {
            Jug.Log(TAG, "SharePoint execute");
            SHAREPOINT_UPLOAD_ADDRESS = SHAREPOINT_ADDRESS;
            // THREAD_POOL_EXECUTOR lets several uploads run in parallel rather than one after
            // another, and all of them read the same static upload address.
            new postHttp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            Jug.Log(TAG, "No network");
            // On the offline path the result is delivered synchronously on the caller's thread,
            // before this method returns.
            int returnID = Integer.parseInt(params.get("id"));
            Map<String, String> resultMap = new HashMap<String, String>();
            // "101" is this class's status for no network; it is not an HTTP code.
            resultMap.put("StatusCode", "101");
            resultMap.put("Error", Jug.getString(R.string.omr_api_no_network));
            httpActivity.postExecHttp(returnID, resultMap);
        }
    }

    /**
     * Same flow as UploadPhoto but with the swap envelope and the swap endpoint; no form is
     * rendered, and the photo comes from ProfileSIM.Swap.ConsentPhoto.
     */
    public static void UploadMNPPhoto(Activities act, Map<String, String> params) {
        httpActivity = act;
        params.put("cmd", COMMAND_UPLOAD);
        params.put("request", parseUploadSwapXML());
        if (Jug.isNetworkAvailable(act)) {
            Jug.Log(TAG, "SharePoint execute");
            SHAREPOINT_UPLOAD_ADDRESS = SHAREPOINT_SWAP_ADDRESS;
            new postHttp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            Jug.Log(TAG, "No network");
            int returnID = Integer.parseInt(params.get("id"));
            Map<String, String> resultMap = new HashMap<String, String>();
            resultMap.put("StatusCode", "101");
            resultMap.put("Error", Jug.getString(R.string.omr_api_no_network));
            httpActivity.postExecHttp(returnID, resultMap);
        }
    }

    /**
     * Returns StatusCode and Error, where an empty Error means success; statusCode must be
     * non-null. For "200" with copyresult true, Error stays ""; for "200" with a missing or false
     * copyresult it is the API error text plus the ErrorCode in parentheses; any other code gives
     * the code followed by a fixed failure suffix.
     */
    public static Map<String, String> parseJSONResponse(String command, String statusCode, JSONObject responseJSON) {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("StatusCode", statusCode);
        resultMap.put("Error", "");
        if (statusCode.contentEquals("200")) {
            boolean copyresult = false;
            try {
                copyresult = responseJSON.getBoolean("copyresult");
            } catch (JSONException e) {
                Jug.Log(TAG, "cannot decode json copyresult");
            }
            // A missing copyresult key leaves the flag false, so a 200 reply without it is
            // reported as a failure.
            if (copyresult == false) {
                String ErrorCode = "";
                try {
                    ErrorCode = responseJSON.getString("ErrorCode");
                } catch (JSONException e) {
                    Jug.Log(TAG, "cannot decode json ErrorCode");
                }
                resultMap.put("Error", Jug.getString(R.string.sharepoint_api_error) + " (" + ErrorCode + ")");
            }
        } else {
            resultMap.put("Error", statusCode + " Falied");
        }
        return resultMap;
    }

    // Reads the ErrorCode attribute of the CopyResult element in the SOAP response
    public static String getErrorCode(String input) {
        String KeyA = "CopyResult ErrorCode=\"";
        // An empty string is returned when the key or its closing quote is absent.
        int KeyPos = input.indexOf(KeyA);
        if (KeyPos < 0) return "";
        int ErrorCodePos1 = KeyPos + KeyA.length();
        int ErrorCodePos2 = input.indexOf("\"", ErrorCodePos1);
        if (ErrorCodePos2 < 0) return "";
        return input.substring(ErrorCodePos1, ErrorCodePos2);
    }

    /**
     * Unlike getErrorCode, the key is not tied to CopyResult, so the first ErrorMessage attribute
     * anywhere in the body is returned.
     */
    public static String getErrorMessage(String input) {
        // The same rules as getErrorCode apply.
        String KeyA = "ErrorMessage=\"";
        int KeyPos = input.indexOf(KeyA);
        if (KeyPos < 0) return "";
        int ErrorCodePos1 = KeyPos + KeyA.length();
        int ErrorCodePos2 = input.indexOf("\"", ErrorCodePos1);
        if (ErrorCodePos2 < 0) return "";
        return input.substring(ErrorCodePos1, ErrorCodePos2);
    }

    /**
     * doInBackground stores the parsed reply in responseJSON and returns "", so onPostExecute
     * works from the task's fields rather than from its result argument.
     */
    private static class postHttp extends AsyncTask<Map<String, String>, Void, String> {
        /**
         * Each postHttp task has its own copy of these fields, so onPostExecute reads what this
         * task wrote.
         */
        int CONNECTION_TIMEOUT;
        /**
         * CONNECTION_TIMEOUT stays 0 until getHttpPost reads it; returnID is echoed back to
         * postExecHttp so the caller can match the result to its request.
         */
        int returnID = 0;
        /**
         * Taken at the start of doInBackground; onPostExecute measures the elapsed time from it to
         * tell a timeout from an early failure.
         */
        long startTime = 0;
        /**
         * getHttpPost never returns null, so this stays null only when it throws one of the
         * checked exceptions caught in doInBackground.
         */
        JSONObject responseJSON = null;
        /**
         * Captured when the task is constructed on the caller's thread, so a later Upload call
         * that reassigns the static does not redirect this task's result.
         */
        Activities httpActivity = SharePoint.httpActivity;

        @Override
        protected String doInBackground(Map<String, String>... params) {
            if (Integer.parseInt(params[0].get("ConnectionTimeOut")) < 1000) {
            }

            startTime = System.currentTimeMillis();
            returnID = Integer.parseInt(params[0].get("id"));
            Jug.Log("AsyncTask", "doInBackground");
            try {
                responseJSON = getHttpPost(params[0]);
            } catch (KeyManagementException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                e.printStackTrace();
            }


            return "";
        }

        /**
         * Creates a fresh connection manager and client for each request, posts the envelope and
         * returns a JSONObject that always holds command, statusCode and raw, plus ErrorCode,
         * ErrorMessage and copyresult when the body looks like XML.
         */
        public JSONObject getHttpPost(Map<String, String> params) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {

            int SOCKET_TIMEOUT;

            String COMMAND = params.get("cmd");

            // Making HTTP request
            StringBuilder builder = new StringBuilder();

            // The address is read here, on the background thread, so it is whatever the most
            // recent Upload call assigned.
            HttpPost httpPost = new HttpPost(SHAREPOINT_UPLOAD_ADDRESS);
            // An empty request string sends the POST without a body.
            if (!params.get("request").isEmpty()) {
                StringEntity se = new StringEntity(params.get("request"), "UTF-8");
                se.setContentType("application/json");
                httpPost.setEntity(se);
            }

            setHttpsHeader(httpPost);

            Jug.Log(TAG, "COMMAND:" + COMMAND);
            Jug.Log(TAG, "request:" + params.get("request"));
            // getPostLog supplies the metadata summary for this request log entry.
            Jug.httpLogging(21, "SharePoint Request", "id:" + returnID + " command:" + COMMAND + " filename:" + ProfileCustomer.getConsentFilename() + " data:" + getPostLog());

            CONNECTION_TIMEOUT = Integer.parseInt(params.get("ConnectionTimeOut"));
            SOCKET_TIMEOUT = Integer.parseInt(params.get("SocketTimeOut"));

            // Any value below 1000 ms, including 0 and negatives, becomes 60000: "500" gives 60000
            // while "30000" is kept; the socket timeout follows the same rule.
            if (CONNECTION_TIMEOUT < 1000) {
                CONNECTION_TIMEOUT = 60 * 1000;
            }
            if (SOCKET_TIMEOUT < 1000) {
                SOCKET_TIMEOUT = 60 * 1000;
            }

            // The strict verifier requires the certificate name to match the host, with a wildcard
            // covering only one subdomain level.
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            HttpParams httpParams = new BasicHttpParams();
            org.apache.http.params.HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            org.apache.http.params.HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            // Expect-continue is enabled for the client but switched off on this request in the
            // NTLM branch below.
            org.apache.http.params.HttpProtocolParams.setUseExpectContinue(httpParams, true);

            SchemeRegistry schReg = new SchemeRegistry();
            // Both schemes are registered, but the upload addresses use https and so go through
            // the strict SSL factory on port 443.
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", socketFactory, 443));

            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);

            DefaultHttpClient client = new DefaultHttpClient(conMgr, httpParams);

            Jug.Log("getHttpPost", "3");
            if (ntlm) {
                // Registering the factory under "NTLM" lets the client answer NTLM challenges;
                // AuthScope with ANY_HOST and port -1 applies the credentials to every host and
                // port, and the workstation is left empty.
                client.getAuthSchemes().register("NTLM", new NTLMSchemeFactory());
                client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, -1),
                        new NTCredentials(SHAREPOINT_USER, SharePoint.getPA(), "", SHAREPOINT_DOMAIN));
                httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            }


            // Timeouts are set on the client's parameters in milliseconds under the standard
            // connection and socket timeout keys, after the client is created.
            HttpParams httpParameters = client.getParams();
            httpParameters.setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
            httpParameters.setParameter("http.socket.timeout", SOCKET_TIMEOUT);

            Jug.Log("getHttpPost", "4");

            int statusCode;
            try {
                // Exceptions from execute propagate to doInBackground after the finally block
                // runs, so statusCode is always assigned when it is used below.
                BasicHttpResponse httpResponse = (BasicHttpResponse) client.execute(httpPost);

                // get response
                StatusLine statusLine = httpResponse.getStatusLine();
                statusCode = statusLine.getStatusCode();
                Jug.Log("getHttpPost", "getStatusLine " + statusLine);
                Jug.Log("getHttpPost", "statusCode " + statusCode);
                // The lines are joined with no separator.
                builder.append(Jug.bodyOf(httpResponse));
            } finally {
                // The body is read inside the try, before shutdown closes the manager's
                // connections, and shutdown runs even when execute throws.
                conMgr.shutdown();
            }
            String response = builder.toString();

            Jug.httpLogging(22, "SharePoint Response", statusCode + " " + response);

            JSONObject jObject = new JSONObject();
            // Only a body whose first character is '<' is scanned for CopyResult attributes;
            // otherwise copyresult is never added.
            if (!response.isEmpty() && response.substring(0, 1).contentEquals("<")) {
                String ErrorCode = getErrorCode(response);
                try {
                    jObject.put("ErrorCode", ErrorCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String ErrorMessage = getErrorMessage(response);
                try {
                    jObject.put("ErrorMessage", ErrorMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                boolean copyresult = false;
                // Only the exact text "Success" counts; a missing attribute yields "" and
                // therefore false.
                if (ErrorCode.contentEquals("Success")) copyresult = true;
                try {
                    jObject.put("copyresult", copyresult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Jug.Log(TAG, "ErrorCode:" + ErrorCode + " ErrorMessage:" + ErrorMessage + " copyresult:" + copyresult);
            }
            try {
                jObject.put("command", COMMAND);
                // statusCode is stored as an int; getString in onPostExecute reads it back as
                // text, so 200 becomes "200" for parseJSONResponse.
                jObject.put("statusCode", statusCode);
                jObject.put("raw", response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObject;
        }

        @Override
        protected void onPostExecute(String result) {
            // statusCode stays "" on the timeout and null-response paths, so StatusCode is empty
            // there and the error text has no code prefix.
            String statusCode = "";
            String raw = "";
            String command = "";
            long endTime = System.currentTimeMillis();
            Jug.Log(TAG, "end" + endTime + " start" + startTime + " diff" + (endTime - startTime));
            // doInBackground always returns "", so result.isEmpty() is always true here. A call
            // that took at least CONNECTION_TIMEOUT ms is reported as a timeout only when no
            // response arrived.
            if ((endTime - startTime) >= CONNECTION_TIMEOUT && result.isEmpty() && responseJSON == null) {
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("StatusCode", statusCode);
                resultMap.put("Error", Jug.getString(R.string.sharepoint_timeout));
                httpActivity.postExecHttp(returnID, resultMap);
            } else {

                // The request failed before the elapsed time reached the connection timeout.
                if (responseJSON == null) {

                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("StatusCode", statusCode);
                    resultMap.put("Error", statusCode + Jug.getString(R.string.sharepoint_api_null));
                    httpActivity.postExecHttp(returnID, resultMap);
                } else {
                    try {
                        statusCode = responseJSON.getString("statusCode");
                    } catch (JSONException e) {
                        Jug.Log(TAG, "cannot decode json: statusCode");
                    }

                    try {
                        raw = responseJSON.getString("raw");
                    } catch (JSONException e) {
                        Jug.Log(TAG, "cannot decode json: raw");
                    }
                    try {
                        command = responseJSON.getString("command");
                    } catch (JSONException e) {
                        Jug.Log(TAG, "cannot decode json: command");
                    }
                    Jug.Log("AsyncTask", "postHttp command:" + command + "statusCode:" + statusCode + " raw:" + raw + " returnID:" + returnID);
                    // An empty or non-XML body is reported as an empty response prefixed with the
                    // status code, for example "404" followed by the message.
                    if (raw.isEmpty() || !raw.substring(0, 1).contentEquals("<")) {
                        Map<String, String> resultMap = new HashMap<>();
                        resultMap.put("StatusCode", statusCode);
                        resultMap.put("Error", statusCode + Jug.getString(R.string.sharepoint_api_null));
                        httpActivity.postExecHttp(returnID, resultMap);
                    } else {
                        // An XML reply is judged by parseJSONResponse, which treats it as a
                        // success only when the status is "200" and copyresult is true.
                        Map<String, String> resultMap = parseJSONResponse(command, statusCode, responseJSON);
                        httpActivity.postExecHttp(returnID, resultMap);
                    }
                }
            }
        }
    }
}
