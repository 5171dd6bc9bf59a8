/*
 * Runs one POST or GET against the portal's external API on a background thread and hands a flat
 * result map back to an Activities through postExecHttp, tagged with the caller's numeric id.
 * requestPost and requestGet first check connectivity. When offline they reply at once with status
 * 101; otherwise they start a postHttp or getHttp task on the shared thread pool. Each task builds
 * a fresh HTTP client and wraps the body, command, HTTP status and raw text in a JSONObject. On
 * the UI thread it turns that into a timeout, null-response, non-JSON or parsed result through
 * OMRApi.parseJSONResponse. Params must carry id, cmd, request, ConnectionTimeOut and
 * SocketTimeOut as strings.
 */
package com.obvoto.magicporting.api;

import android.os.AsyncTask;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class OMRHttps {
    private static final String TAG = "OMRHttps";
    /**
     * Every requestPost or requestGet call overwrites this, and each task's onPostExecute reports
     * to the Activities that was stored when that task was created.
     */
    private static Activities httpActivity;

    /**
     * Stores act in the static field first, because the task created below copies that static into
     * its own field when it is constructed; setting it afterwards would make the task report to
     * the previous caller. When offline, the reply is delivered on the calling thread before this
     * method returns, and no task is started. A missing or non-numeric id throws
     * NumberFormatException here.
     */
    public static void requestPost(Activities act, Map<String, String> Params) {

        httpActivity = act;

        if (!Jug.isNetworkAvailable(act)) {
            Jug.Log(TAG, "No network");
            // No network available: report the error result to the caller
            int returnID = Integer.parseInt(Params.get("id"));
            Map<String, String> resultMap = new HashMap<>();
            // 101 is this class's own offline code, not an HTTP status, and unlike the task's
            // error maps this map has no Code entry.
            resultMap.put("StatusCode", "101");
            resultMap.put("Error", Jug.getString(R.string.omr_api_no_network));
            httpActivity.postExecHttp(returnID,resultMap);
        }
        else {
            Jug.Log(TAG, "OMRHttps execute");
            postHttp task = new postHttp();
            // THREAD_POOL_EXECUTOR lets several requests run at the same time instead of queuing
            // on AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Params);
        }
    }

    /**
     * Same flow as requestPost, except that it starts a getHttp, which sends request as the URL
     * query string instead of as a JSON body.
     */
    public static void requestGet(Activities act, Map<String, String> Params) {

        httpActivity = act;

        if (!Jug.isNetworkAvailable(act)) {
            Jug.Log(TAG, "No network");
            // No network available: report the error result to the caller
            int returnID = Integer.parseInt(Params.get("id"));
            Map<String, String> resultMap = new HashMap<>();
            resultMap.put("StatusCode", "101");
            resultMap.put("Error", Jug.getString(R.string.omr_api_no_network));
            httpActivity.postExecHttp(returnID,resultMap);
        }
        else {
            Jug.Log(TAG, "OMRHttps execute");
            getHttp task = new getHttp();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Params);
        }
    }

    /**
     * One-shot task: doInBackground runs the request and leaves its outcome in fields, and
     * onPostExecute reads those fields afterwards on the UI thread to build the result map. An
     * AsyncTask instance can execute only once, so requestPost creates a new one for each call.
     */
    private static class postHttp extends AsyncTask<Map<String, String>, Void, String> {

        JSONObject responseJSON = null;
        Activities httpActivity = OMRHttps.httpActivity;
        /**
         * Each postHttp task has its own copy of these fields, so onPostExecute reads what this
         * task wrote.
         */
        int returnID = 0;
        /**
         * Set by getHttpPost after the fallback below 1000 ms is applied, and read there again to
         * decide whether an empty reply counts as a timeout.
         */
        int CONNECTION_TIMEOUT;
        /**
         * Recorded just before the request, so the elapsed time compared against the timeout
         * includes client setup as well as the network wait.
         */
        long startTime = 0;
        boolean TimeoutFlag = false;

        // This is run in a background thread
        @SafeVarargs
        @Override
        protected final String doInBackground(Map<String, String>... params) {

            // Reset so that onPostExecute only sees a flag set by this run's getHttpPost.
            TimeoutFlag = false;

            int Ctimeout = Integer.parseInt(params[0].get("ConnectionTimeOut"));
            if (Ctimeout < 1000) {
            }

            startTime  = System.currentTimeMillis();

            // Parsed before the request so that getHttpPost's logging includes it, and so that
            // onPostExecute can still report to the right id when the request throws.
            returnID = Integer.parseInt(params[0].get("id"));

            Jug.Log("AsyncTask", "doInBackground");

            // The returned string is always empty. The real outcome reaches onPostExecute through
            // responseJSON and the task's fields.
            String inputStr = "";
            try {
                responseJSON = getHttpPost(params[0]);
            } catch (KeyManagementException | UnrecoverableKeyException
                    | KeyStoreException | NoSuchAlgorithmException
                    | CertificateException | IOException e) {
                // On any of these exceptions responseJSON stays null and TimeoutFlag stays false,
                // so a connect or read timeout thrown as an IOException reaches the caller as the
                // 9997 map, not 9998.
                e.printStackTrace();
            }
            return inputStr;
        }

        // This runs in UI when the background thread is complete
        @Override
        protected void onPostExecute(String result) {

            // These empty defaults are what the null-response branch reports: StatusCode is empty
            // and Error is just the omr_api_null text.
            String statusCode = "", raw = "", command = "";

            // The flag is checked first. It is only set when the body was empty, so without this
            // check the same reply would fall into the non-JSON branch below. Every branch passes
            // returnID so the caller can match the reply to its request.
            if (TimeoutFlag) {
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("StatusCode", "999");
                resultMap.put("Error", Jug.getString(R.string.omr_api_connection_timeout));
                resultMap.put("Code", "9998");

                httpActivity.postExecHttp(returnID,resultMap);
            } else if (responseJSON == null) {
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("StatusCode", statusCode);
                resultMap.put("Error", statusCode + Jug.getString(R.string.omr_api_null));
                resultMap.put("Code", "9997");

                httpActivity.postExecHttp(returnID,resultMap);
            } else {
                try {
                    statusCode = responseJSON.getString("statusCode");
                    raw = responseJSON.getString("raw");
                    command = responseJSON.getString("command");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Jug.Log("AsyncTask", "postHttp command:" + command + " statusCode:" + statusCode + " returnID:" + returnID + " raw:" + raw);

                // Only a body whose first character is { or [ is passed to
                // OMRApi.parseJSONResponse. An empty body or one starting with, say, < gets a
                // StatusCode and Error map with no Code entry. isEmpty is tested first so that
                // substring(0, 1) never runs on an empty string. A body starting with [ reaches
                // the parser with only the command, statusCode and raw keys, because getHttpPost
                // parses only bodies that start with {.
                if (raw.isEmpty() || !(raw.substring(0, 1).contentEquals("{") || raw.substring(0, 1).contentEquals("["))) {
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("StatusCode", statusCode);
                    resultMap.put("Error", statusCode + Jug.getString(R.string.omr_api_null));

                    httpActivity.postExecHttp(returnID,resultMap);
                } else {
                    Map<String, String> resultMap = OMRApi.parseJSONResponse(command, statusCode, responseJSON);
                    httpActivity.postExecHttp(returnID,resultMap);
                }
            }
        }

        /**
         * Builds a new client and connection manager on each call, runs the POST on the calling
         * thread, and shuts the manager down once the body has been read. Returns the parsed body
         * when it starts with {, otherwise an empty object, with command, statusCode and raw added
         * on top; these replace any keys of the same name in the server's JSON. Transport and TLS
         * failures are thrown for doInBackground to absorb.
         */
        public JSONObject getHttpPost(Map<String, String> Params) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {

            String COMMAND=Params.get("cmd");

            StringBuilder str = new StringBuilder();
            // cmd is appended without encoding as the last path segment.
            HttpPost httpPost = new HttpPost("https://portal.example/api/api/external/" + COMMAND);
            // An empty request sends a POST with no entity; a missing request key throws
            // NullPointerException here.
            if (!Params.get("request").isEmpty()) {
                StringEntity se = new StringEntity(Params.get("request"),"UTF-8");
                se.setContentType("application/json");
                httpPost.setEntity(se);
            }
            OMRApi.setHttpsHeader(httpPost);

            Jug.Log(TAG, "COMMAND:" + COMMAND);
            Jug.Log(TAG, "request:"+ Params.get("request"));
            Jug.httpLogging(11, "OMR Post Request " + COMMAND, "id:" + returnID + " request:" + Params.get("request"));

            // Values below 1000 ms, including zero and negatives, fall back to 10000 ms for
            // connecting and 12000 ms for reading. For example, ConnectionTimeOut "500" becomes
            // 10000, while "3000" is kept.
            CONNECTION_TIMEOUT = Integer.parseInt(Params.get("ConnectionTimeOut"));
            int SOCKET_TIMEOUT = Integer.parseInt(Params.get("SocketTimeOut"));
            if (CONNECTION_TIMEOUT < 1000) {
                CONNECTION_TIMEOUT = 10000;
            }
            if (SOCKET_TIMEOUT < 1000) {
                SOCKET_TIMEOUT = 12000;
            }

            final SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            // The strict verifier requires the certificate name to match the host, with a wildcard
            // covering only one name level.
            socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            final HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            // With Expect: 100-continue the client sends the headers first and waits for the
            // server's go-ahead before sending the body.
            HttpProtocolParams.setUseExpectContinue(httpParams, true);

            final SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", socketFactory, 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
            HttpClient httpClient = new DefaultHttpClient(conMgr, httpParams);

            Jug.Log("getHttpPost", "3");
            HttpParams httpParameters = httpClient.getParams();
            // CONNECTION_TIMEOUT limits how long the connection may take to open, and SO_TIMEOUT
            // limits the wait between incoming data while the response is read.
            httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            Jug.Log("getHttpPost", "4");
            BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            Jug.Log("getHttpPost", "getStatusLine " + statusLine);
            Jug.Log("getHttpPost", "statusCode " + statusCode);

            // The finally block shuts the manager down even when reading the body throws; the
            // exception still propagates to doInBackground.
            try {
                str.append(Jug.bodyOf(response));
            } finally {
                conMgr.shutdown();
            }
            // String containing complete response
            String raw = str.toString();
            JSONObject inputObj = new JSONObject();

            long endTime = System.currentTimeMillis();
            Jug.Log("OMRHttps","end"+endTime+" start"+startTime+" diff"+(endTime-startTime));
            // An empty body that arrives at least CONNECTION_TIMEOUT ms after startTime is treated
            // as a timeout. With 10000 ms, an empty reply after 10400 ms sets the flag, while an
            // empty reply after 9000 ms falls through to the non-JSON result in onPostExecute.
            if(((endTime - startTime) >= CONNECTION_TIMEOUT)
                    && (raw.isEmpty())){
                Jug.Log("OMRHttps","timeout flag is set");
                TimeoutFlag = true;

            }

            Jug.httpLogging(12, "OMR Post Response " + COMMAND, "id:" + returnID  + " statusCode:" + statusCode + " " + raw);

            // Anything not starting with {, such as a JSON array, leaves inputObj empty and keeps
            // the text only under raw. A parse failure also leaves the empty object in place.
            if (raw.isEmpty() || !raw.substring(0, 1).contentEquals("{"));
            else {
                try {
                    inputObj = new JSONObject(raw);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // onPostExecute reads these three keys back, so they are added even when the body was
            // not parsed.
            try {
                inputObj.put("command", COMMAND);
                inputObj.put("statusCode", statusCode);
                inputObj.put("raw", raw);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return inputObj;
        }
    }

    /**
     * Same flow as postHttp, with each getHttp task holding its own copy of these fields.
     */
    private static class getHttp extends AsyncTask<Map<String, String>, Void, String> {

        JSONObject responseJSON = null;
        Activities httpActivity = OMRHttps.httpActivity;
        int returnID = 0;
        int CONNECTION_TIMEOUT;
        long startTime = 0;
        boolean TimeoutFlag = false;

        // This is run in a background thread
        @SafeVarargs
        @Override
        protected final String doInBackground(Map<String, String>... params) {

            TimeoutFlag = false;

            int Ctimeout = Integer.parseInt(params[0].get("ConnectionTimeOut"));
            if (Ctimeout < 1000) {
            }

            startTime  = System.currentTimeMillis();

            returnID = Integer.parseInt(params[0].get("id"));

            Jug.Log("AsyncTask", "doInBackground");

            String inputStr = "";
            try {
                // A thrown exception leaves responseJSON null, which onPostExecute reports with
                // Code 9997.
                responseJSON = getHttpGet(params[0]);
            } catch (KeyManagementException | UnrecoverableKeyException
                    | KeyStoreException | NoSuchAlgorithmException
                    | CertificateException | IOException e) {
                e.printStackTrace();
            }
            return inputStr;
        }

        // This runs in UI when the background thread is complete
        @Override
        protected void onPostExecute(String result) {

            String statusCode = "", raw = "", command = "";

            if (TimeoutFlag) {
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("StatusCode", "999");
                resultMap.put("Error", Jug.getString(R.string.omr_api_connection_timeout));
                resultMap.put("Code", "9998");

                httpActivity.postExecHttp(returnID,resultMap);
            } else if (responseJSON == null) {
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("StatusCode", statusCode);
                resultMap.put("Error", statusCode + Jug.getString(R.string.omr_api_null));
                resultMap.put("Code", "9997");

                httpActivity.postExecHttp(returnID,resultMap);
            } else {
                try {
                    statusCode = responseJSON.getString("statusCode");
                    raw = responseJSON.getString("raw");
                    command = responseJSON.getString("command");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Jug.Log("AsyncTask", "postHttp command:" + command + " statusCode:" + statusCode + " returnID:" + returnID + " raw:" + raw);

                // As in postHttp, a body starting with [ reaches the parser without its contents
                // parsed, because getHttpGet only parses bodies that start with {.
                if (raw.isEmpty() || !(raw.substring(0, 1).contentEquals("{") || raw.substring(0, 1).contentEquals("["))) {
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("StatusCode", statusCode);
                    resultMap.put("Error", statusCode + Jug.getString(R.string.omr_api_null));

                    httpActivity.postExecHttp(returnID,resultMap);
                } else {
                    Map<String, String> resultMap = OMRApi.parseJSONResponse(command, statusCode, responseJSON);
                    httpActivity.postExecHttp(returnID,resultMap);
                }
            }
        }

        /**
         * Differs from getHttpPost in two ways. It sends request after ? in the URL; for example,
         * cmd "status" with request "a=1" gives .../external/status?a=1, and an empty request
         * leaves a trailing ?. It also logs a JSON parse failure instead of printing the stack
         * trace.
         */
        public JSONObject getHttpGet(Map<String, String> Params) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {

            String COMMAND=Params.get("cmd");

            StringBuilder str = new StringBuilder();
            // request is appended without encoding, so it must already be a valid query string.
            HttpGet httpGet = new HttpGet("https://portal.example/api/api/external/" + COMMAND + "?"+Params.get("request"));
            OMRApi.setHttpsHeader(httpGet);

            Jug.Log(TAG, "COMMAND:" + COMMAND);
            Jug.Log(TAG, "request:" + Params.get("request"));

            CONNECTION_TIMEOUT = Integer.parseInt(Params.get("ConnectionTimeOut"));
            int SOCKET_TIMEOUT = Integer.parseInt(Params.get("SocketTimeOut"));
            Jug.httpLogging(13, "OMR Get Request " + COMMAND, "id:" + returnID + " request:" + Params.get("request"));

            // Same fallback as the POST path: below 1000 ms the connect and read limits become
            // 10000 and 12000 ms.
            if (CONNECTION_TIMEOUT < 1000) {
                CONNECTION_TIMEOUT = 10000;
            }
            if (SOCKET_TIMEOUT < 1000) {
                SOCKET_TIMEOUT = 12000;
            }

            final SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            final HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(httpParams, true);

            final SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", socketFactory, 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
            HttpClient httpClient = new DefaultHttpClient(conMgr, httpParams);

            Jug.Log("getHttpPost", "3");
            HttpParams httpParameters = httpClient.getParams();
            httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            Jug.Log("getHttpPost", "4");
            BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            Jug.Log("getHttpPost", "getStatusLine " + statusLine);
            Jug.Log("getHttpPost", "statusCode " + statusCode);

            try {
                str.append(Jug.bodyOf(response));
            } finally {
                // Releases the connections whether or not reading the body succeeded.
                conMgr.shutdown();
            }
            // String containing complete response
            String raw = str.toString();

            long endTime = System.currentTimeMillis();
            Jug.Log("OMRHttps","end"+endTime+" start"+startTime+" diff"+(endTime-startTime));
            // Same rule as the POST path: only an empty body that arrives after at least the
            // connect timeout sets the flag.
            if(((endTime - startTime) >= CONNECTION_TIMEOUT)
                    && (raw.isEmpty())){
                Jug.Log("OMRHttps","timeout flag is set");
                TimeoutFlag = true;

            }

            Jug.httpLogging(14, "OMR Get Response " + COMMAND, "id:" + returnID  + " statusCode:" + statusCode + " " + raw);

            JSONObject inputObj = new JSONObject();
            // Only bodies that start with { are parsed; if parsing fails, the empty object is kept
            // and the text survives under raw.
            if (raw.isEmpty() || !raw.substring(0, 1).contentEquals("{"));
            else {
                try {
                    inputObj = new JSONObject(raw);

                } catch (JSONException e) {
                    Jug.Log("AsyncTask", "Cannot decode JSONObject");
                }
            }

            // These keys must always be present, because onPostExecute reads all three.
            try {
                inputObj.put("command", COMMAND);
                inputObj.put("statusCode", statusCode);
                inputObj.put("raw", raw);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return inputObj;
        }
    }
}
