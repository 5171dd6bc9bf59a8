/*
 * Sends form-encoded POST requests over HTTPS with basic credentials on AsyncTask's thread pool
 * and reports back in two ways. requestPost checks connectivity, then runs a postHttp task. Its
 * background step appends session and device fields to the caller's list, posts it, and keeps the
 * status and body in a result map. Its main-thread step decodes a JSON body into fields chosen by
 * cmd or, failing a match, by returnID, and passes the map to the starting activity's
 * postExecHttp. httpLogging sends a log record through httpLog, whose reply can trigger an update
 * prompt or clear the stored token and preferences. createDefaultRequestParam builds the shared
 * session fields for callers that use the loopj client.
 */
package com.obvoto.magicporting.api;

import android.os.AsyncTask;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static entry points; each request gets its own task object, so requests share no
 * state except the static profile values read as each one is built.
 */
public class SmartVASHttps {
    private static final String TAG = "SmartVASHttps";

    /**
     * Precondition: params.get(0) holds returnID as a decimal integer string, and when online
     * params.get(1) holds cmd; a non-numeric first value makes parseInt throw
     * NumberFormatException. The task appends to this same list, so a list reused for a second
     * call also carries the entries appended by the first.
     */
    public static void requestPost(Activities act, List<NameValuePair> params){
        if (Jug.isNetworkAvailable(act)) {
            Jug.Log(TAG, "SmartVASHttps execute");
            // THREAD_POOL_EXECUTOR lets several requests run at once instead of queuing one after
            // another on AsyncTask's serial default executor.
            new postHttp(act).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            Jug.Log(TAG, "No network");
            // Offline, no task runs and nothing is posted; the result goes to the activity at
            // once, on the calling thread.
            int returnID = Integer.parseInt(params.get(0).getValue());
            // A returnID of 0 gets no callback at all; any other value gets StatusCode 101 and the
            // no-network text, with no Response entry.
            if (returnID != 0) {
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("StatusCode", "101");
                resultMap.put("Error", Jug.getString(R.string.omr_api_no_network));
                act.postExecHttp(returnID, resultMap);
            }
        }
    }

    /**
     * Returns the value stored under key, or the empty string when getString throws JSONException,
     * for example when the key is absent, so a missing field reads the same as an empty one.
     */
    private static String decodeData(JSONObject jObject, String key){
        String output = "";
        try {
            output = jObject.getString(key);
        } catch (JSONException e) {
            Jug.Log(TAG, "cannot decode " + key);
        }
        return output;
    }
    /**
     * Runs one POST on the thread pool and hands the result map to the activity that started it on the
     * main thread. The map always holds StatusCode, Error and Response, plus the fields decoded for cmd
     * or returnID.
     */
    private static class postHttp extends AsyncTask<List<NameValuePair>, Void, String> {
        /**
         * Also the threshold onPostExecute uses to spot a timeout: an empty response after at
         * least this many milliseconds is reported as one.
         */
        int CONNECTION_TIMEOUT = 30 * 1000;
        /**
         * Longest wait in milliseconds for data on an open connection before a read fails with an
         * IOException.
         */
        int SOCKET_TIMEOUT = 30 * 1000;
        /**
         * Created in doInBackground and filled further in onPostExecute; AsyncTask runs the two in
         * that order, so the main-thread step sees the background writes.
         */
        Map<String, String> resultMap;
        /**
         * Set from the request list in doInBackground; until then it is 0 and cmd is empty.
         */
        int returnID = 0;
        String cmd="";
        /**
         * Receiver of postExecHttp, held for the whole request.
         */
        private final Activities activity;

        postHttp(Activities activity) {
            this.activity = activity;
        }

        /**
         * Wall-clock time in milliseconds when the background work starts, used for the
         * elapsed-time timeout test.
         */
        long startTime=0;
        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            startTime=System.currentTimeMillis();
            returnID = Integer.parseInt(params[0].get(0).getValue()); // first param is always returnID in Integer
            cmd = params[0].get(1).getValue(); // second param is always cmd in String
            resultMap = new HashMap<>();
            // Both defaults can be overwritten: StatusCode at the end of this method, Error in
            // onPostExecute.
            resultMap.put("StatusCode", "0");
            resultMap.put("Error", "");
            Jug.Log("postHttp", "send postHttp " +returnID);

            // The caller's own list, not a copy, so the fields appended below become part of it.
            List<NameValuePair> postData = params[0];
            StringBuilder response = new StringBuilder();
            HttpPost httpPost = new HttpPost("https://service.example:12001/android_45.php?cmd=logging");
            // Appended after returnID and cmd, so those two stay at indices 0 and 1; all five
            // values come from static profile state read at send time.
            postData.add(new BasicNameValuePair("transaction_id", Jug.transactionId));
            postData.add(new BasicNameValuePair("code_version", "" + ProfileUser.Device.CODE_VERSION));
            postData.add(new BasicNameValuePair("username", ProfileUser.username));
            postData.add(new BasicNameValuePair("user_imsi", ProfileUser.Device.IMSI));
            postData.add(new BasicNameValuePair("gcm_token", ProfileUser.getGcmToken()));
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            // With expect-continue the client sends the headers first and waits for the server's
            // 100 Continue before sending the form body.
            HttpProtocolParams.setUseExpectContinue(httpParams, true);
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            // Strict verification requires a name in the server certificate to match the host,
            // with a wildcard covering only one label.
            sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // Port 12001 is the default for https URLs that name no port.
            schemeRegistry.register(new Scheme("https", sslFactory, 12001));
            // A fresh connection manager and client for every request; the finally block shuts the
            // manager down, so its connections close whether the post succeeds or throws.
            ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(manager, httpParams);
            // The credentials apply to any host and port and are offered when the server
            // challenges for authentication.
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials("api_user", SmartVASApi.getPA()));
            HttpParams mHttpParams=httpClient.getParams();
            // Connect and read limits are both 30 seconds, so a stalled request fails instead of
            // holding a pool thread indefinitely.
            mHttpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            mHttpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            // Both stay at 0 and empty when execute or reading throws IOException, which
            // onPostExecute then sees as an empty response.
            int statusCode = 0;
            String responseString = "";

            try {
                UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(postData, "UTF-8");
                httpPost.setEntity(entityRequest);
                BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpPost);
                StatusLine statusLine = httpResponse.getStatusLine();
                statusCode = statusLine.getStatusCode();
                Jug.Log("getHttpPost", "getStatusLine " + statusLine);
                Jug.Log("getHttpPost", "statusCode " + statusCode);
                // The body is read whatever the status, so error-page bodies also reach
                // onPostExecute and the "Response" entry.
                // A two-line body "a\nb" becomes "ab".
                response.append(Jug.bodyOf(httpResponse));
                responseString = response.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                manager.shutdown();
            }
            // The map holds strings, so the code is stored as text: a 200 reply gives "200", and a
            // failed post gives "0".
            resultMap.put("StatusCode", statusCode+"");
            resultMap.put("Response", responseString);
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            Jug.Log("httpLog", "onPostExecute: " + response);
            // Starts as an empty object, so if the body fails to parse, each decodeData call
            // yields an empty string instead of failing.
            JSONObject jObject = new JSONObject();
            long stopTime=System.currentTimeMillis();
            Jug.Log("SmartVASHttps","end"+ stopTime+" start" +startTime+" diff"+ (stopTime-startTime));
            // Both conditions are needed. A start of 1000 and a stop of 31500 give 30500 ms, so an
            // empty body is reported as a timeout. An empty body after 2000 ms goes to the else
            // branch and is reported as an invalid response.
            if(stopTime-startTime>=CONNECTION_TIMEOUT && response.isEmpty()){
                resultMap.put("Error", Jug.getString(R.string.smartvas_api_connection_timeout));
                activity.postExecHttp(returnID, resultMap);
            } else {
                // Only a body whose first character is an opening brace is parsed. An HTML page,
                // plain text, or a body with leading whitespace gets the invalid-response error
                // instead.
                if (!response.isEmpty() && response.substring(0,1).contentEquals("{")) {  // json
                    try {
                        jObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // cmd is checked before returnID, and the first matching name decides which
                    // fields are copied. The decoded Error replaces the empty default and stays
                    // empty when the body lacks that key.
                    if(cmd.contentEquals("ussd")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                        resultMap.put("state", decodeData(jObject, "state"));
                        resultMap.put("phoneSelection", decodeData(jObject, "phoneSelection"));
                        resultMap.put("consentFilename", decodeData(jObject, "consentFilename"));
                    } else if(cmd.contentEquals("seller_map")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else if(cmd.contentEquals("getIdCard")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                        resultMap.put("filename", decodeData(jObject, "filename"));
                        resultMap.put("img", decodeData(jObject, "img"));
                    } else if(cmd.contentEquals("checkPre2Post")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                        resultMap.put("result", decodeData(jObject, "result"));
                    } else if(cmd.contentEquals("checkOperator")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                        resultMap.put("code", decodeData(jObject, "code"));
                        resultMap.put("name", decodeData(jObject, "name"));
                    } else if(cmd.contentEquals("checkMNPPorting")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                        resultMap.put("result", decodeData(jObject, "result"));
                        resultMap.put("otp", decodeData(jObject, "otp"));
                    } else if(cmd.contentEquals("checkMNPIdcard")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                        resultMap.put("result", decodeData(jObject, "result"));
                        resultMap.put("otp", decodeData(jObject, "otp"));
                    } else if(cmd.contentEquals("checkTargetList")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                        resultMap.put("arpu", decodeData(jObject, "arpu"));
                        resultMap.put("target", decodeData(jObject, "target"));
                        Jug.Log("SmartVASHttps", "decode target" + resultMap.get("target"));
                    } else if(cmd.contentEquals("sendOTP")) {
                        // Only otpResult is copied, so Error keeps the empty default set in
                        // doInBackground.
                        resultMap.put("otpResult", decodeData(jObject, "otpResult"));
                    } else if(cmd.contentEquals("checkOfferPackage")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                        resultMap.put("package_name", decodeData(jObject, "package_name"));
                        resultMap.put("package_count", decodeData(jObject, "package_count"));
                    } else if(cmd.contentEquals("applyOfferPackage")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else if(cmd.contentEquals("checkAOU")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else if(cmd.contentEquals("checkSelectPhone")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else if(cmd.contentEquals("swapRedeem")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else if(cmd.contentEquals("swapTopUp")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else if(cmd.contentEquals("swapSaveConsent")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else if(cmd.contentEquals("checkSwapDiscount")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                        resultMap.put("package_data_id", decodeData(jObject, "package_data_id"));
                        resultMap.put("package_data_name", decodeData(jObject, "package_data_name"));
                        resultMap.put("package_voice_id", decodeData(jObject, "package_voice_id"));
                        resultMap.put("package_voice_name", decodeData(jObject, "package_voice_name"));
                        resultMap.put("discount", decodeData(jObject, "discount"));
                    } else if(cmd.contentEquals("applyDiscountOfferPackage")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else if(cmd.contentEquals("discountRedeemConsent")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else if(cmd.contentEquals("newDeviceRedeemConsent")) {
                        resultMap.put("Error", decodeData(jObject, "Error"));
                    } else {
                        // Reached only when cmd matches none of the names above, so returnID alone
                        // picks the fields.
                        switch (returnID) {
                            case 2:
                                resultMap.put("new_authorized", decodeData(jObject, "new_authorized"));
                                resultMap.put("can_ported", decodeData(jObject, "can_ported"));
                                resultMap.put("can_changesim", decodeData(jObject, "can_changesim"));
                                resultMap.put("can_maps", decodeData(jObject, "can_maps"));
                                resultMap.put("can_mnp", decodeData(jObject, "can_mnp"));
                                resultMap.put("can_swap2g", decodeData(jObject, "can_swap2g"));
                                resultMap.put("can_pre2post", decodeData(jObject, "can_pre2post"));
                                resultMap.put("can_mnp_device", decodeData(jObject, "can_mnp_device"));
                                resultMap.put("can_swap2g_discount", decodeData(jObject, "can_swap2g_discount"));
                                resultMap.put("can_swap2g_newsim", decodeData(jObject, "can_swap2g_newsim"));
                                break;
                            // Reply to a returnID 3 request; only its OTP result is kept.
                            case 3:
                                resultMap.put("otpResult", decodeData(jObject, "otpResult"));
                                break;
                            // Copies every field case 2 does, plus has_update and enable.
                            case 4:
                                resultMap.put("new_authorized", decodeData(jObject, "new_authorized"));
                                resultMap.put("has_update", decodeData(jObject, "has_update"));
                                resultMap.put("can_ported", decodeData(jObject, "can_ported"));
                                resultMap.put("can_changesim", decodeData(jObject, "can_changesim"));
                                resultMap.put("can_maps", decodeData(jObject, "can_maps"));
                                resultMap.put("can_mnp", decodeData(jObject, "can_mnp"));
                                resultMap.put("can_swap2g", decodeData(jObject, "can_swap2g"));
                                resultMap.put("can_pre2post", decodeData(jObject, "can_pre2post"));
                                resultMap.put("can_mnp_device", decodeData(jObject, "can_mnp_device"));
                                resultMap.put("can_swap2g_discount", decodeData(jObject, "can_swap2g_discount"));
                                resultMap.put("can_swap2g_newsim", decodeData(jObject, "can_swap2g_newsim"));
                                resultMap.put("enable", decodeData(jObject, "enable"));
                                break;
                            default:
                                // Any other returnID yields an invalid-case Error, while
                                // StatusCode and Response still hold the real reply.
                                resultMap.put("Error", Jug.getString(R.string.smartvas_api_invalid_case));
                                break;
                        }
                    }
                } else {
                    // Covers an empty body that arrived before the timeout threshold as well as
                    // any body not starting with a brace.
                    resultMap.put("Error", Jug.getString(R.string.smartvas_api_invalid_response));
                }
                // When the activity is null or finishing, the map is dropped and no callback runs.
                if(activity!=null && !activity.isFinishing()) {
                    activity.postExecHttp(returnID, resultMap);
                }
            }
        }
    }

    /**
     * Sends the record and returns at once; the server's reply only drives side effects in
     * httpLog.onPostExecute. When logging is disabled or the network is down, the record goes only
     * to the local log.
     */
    public static void httpLogging(int logID, String message, String data, boolean Update) {
        Jug.Log("httpLogging","logID:"+logID+" message:"+message+" data"+data);
        if(Jug.enableHttpLog && Jug.isNetworkAvailable()) {
            List<NameValuePair> logInfo = new ArrayList<>();
            logInfo.add(new BasicNameValuePair("log_id", "" + logID));
            try {
                logInfo.add(new BasicNameValuePair("message", message));
                logInfo.add(new BasicNameValuePair("data", data));
                // Update true sends "1" and false sends "0".
                logInfo.add(new BasicNameValuePair("check_version", Update ? "1" : "0"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            new httpLog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logInfo);
        }
    }

    /**
     * Posts the same way as postHttp but with shorter limits and different identity fields, and
     * delivers its result to no activity.
     */
    private static class httpLog extends AsyncTask<List<NameValuePair>, Void, String> {
        /**
         * 10 seconds each, a third of postHttp's limits.
         */
        int CONNECTION_TIMEOUT = 10 * 1000;
        int SOCKET_TIMEOUT = 10 * 1000;

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            // params[0].get(0) is the log_id pair that httpLogging adds first.
            Jug.Log("httpLog", "send logging " + String.valueOf(params[0].get(0)));
            List<NameValuePair> postData = params[0];
            StringBuilder response = new StringBuilder();
            HttpPost httpPost = new HttpPost("https://service.example:12001/android_45.php?cmd=logging");
            postData.add(new BasicNameValuePair("transaction_id", Jug.transactionId));
            postData.add(new BasicNameValuePair("code_version", "" + ProfileUser.Device.CODE_VERSION));
            // These names differ from postHttp's: login_name and msisdn here, against username,
            // user_imsi and gcm_token there.
            postData.add(new BasicNameValuePair("login_name", ProfileUser.username));
            postData.add(new BasicNameValuePair("msisdn", ProfileSIM.logMSISDN));
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(httpParams, true);
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslFactory, 12001));
            ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(manager, httpParams);
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials("api_user", SmartVASApi.getPA()));
            HttpParams mHttpParams=httpClient.getParams();
            mHttpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            mHttpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            try {
                UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(postData, "UTF-8");
                httpPost.setEntity(entityRequest);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                Jug.Log("httpLog", "statusCode: " + statusCode);
                // Only a 200 reply's body is kept; any other status or an IOException returns an
                // empty string, which onPostExecute ignores.
                if (statusCode == 200) {
                    response.append(Jug.bodyOf(httpResponse));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                manager.shutdown();
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            Jug.Log("httpLog", "response: " + response);

            // The body must equal the word exactly. "update" prompts the user to update,
            // "disabled" clears the stored token and then the shared preferences, and any other
            // reply does nothing.
            if (response.contentEquals("update")){
                Jug.alertToUpdate();
            } else if (response.contentEquals("disabled")) {
                ProfileUser.setToken("");
                Jug.clearSharePref();
            }
        }


    }

    /**
     * Returns a new loopj parameter set holding transaction_id, code_version and username, under
     * the same names postHttp appends, but without user_imsi or gcm_token; callers add their own
     * fields to it.
     */
    public static RequestParams createDefaultRequestParam(){
        RequestParams params = new RequestParams();
        params.put("transaction_id", Jug.transactionId);
        params.put("code_version", "" + ProfileUser.Device.CODE_VERSION);
        params.put("username", ProfileUser.username);
        return params;
    }
}
