/*
 * Sends JSON POST requests to the MNP web API and hands each outcome back to an Activities
 * instance as a string map keyed by the caller's "id". requestPost checks connectivity and either
 * reports a no-network result at once or starts a postHttp task on the shared thread pool. In the
 * task, doInBackground calls getHttpPost, which builds a fresh HTTPS client with the requested
 * timeouts, sends the body and wraps the reply in a JSONObject with added command, statusCode and
 * raw keys. onPostExecute then turns that object, or a timeout or failure, into the result map
 * given to postExecHttp.
 */
package com.obvoto.magicporting.api;

import android.os.AsyncTask;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.io.IOException;
import java.net.SocketTimeoutException;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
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
 * Holds only static state, so every request shares httpActivity until a postHttp task captures its
 * own copy.
 */
public class MNPHttps {
    private static final String TAG = "MNPHttps";
    private static Activities httpActivity;

    /**
     * The activity is kept in a static field, each task keeps the one stored when it was created,
     * and that activity receives the result through postExecHttp. params
     * must hold an integer "id", or parsing throws.
     */
    public static void requestPost(Activities act,Map<String, String> params) {
        // Overwritten on every call, so only the latest caller is stored here.
        httpActivity=act;
        if (Jug.isNetworkAvailable(httpActivity)) {
            Jug.Log(TAG, "MNPHttps execute");
            // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing one
            // after another on AsyncTask's default serial executor.
            new postHttp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        } else {
            Jug.Log(TAG, "No network");
            // Without a network the callback runs at once on the calling thread, with StatusCode
            // 101 and no "Code" entry.
            int returnID=Integer.parseInt(params.get("id"));
            Map<String, String> resultMap = new HashMap<String, String>();
            resultMap.put("StatusCode", "101");
            resultMap.put("Error", Jug.getString(R.string.omr_api_no_network));
            httpActivity.postExecHttp(returnID,resultMap);//From Activitie
        }

    }
    /**
     * Runs a single POST off the main thread; the params map must carry "id", "cmd", "request",
     * "ConnectionTimeOut" and "SocketTimeOut".
     */
    private static class postHttp extends AsyncTask<Map<String, String>, Void, String> {

        /**
         * These fields belong to each postHttp instance, so a request started later does not
         * replace returnID, startTime or TimeoutFlag for any request still running.
         */
        int CONNECTION_TIMEOUT;
        int returnID = 0;
        long startTime=0;
        boolean  TimeoutFlag=false;
        /**
         * Stays null unless getHttpPost returns; onPostExecute treats null as a failed request.
         */
        JSONObject responseJSON=null;
        /**
         * This initializer runs when the task is constructed inside requestPost, so it takes the
         * activity set just before.
         */
        Activities httpActivity = MNPHttps.httpActivity;

        @Override
        protected String doInBackground(Map<String, String>... params) {
            TimeoutFlag=false;
            Integer.parseInt(params[0].get("ConnectionTimeOut"));
            startTime=System.currentTimeMillis();
            // returnID is set before getHttpPost runs so the request log line can include it.
            returnID = Integer.parseInt(params[0].get("id"));
            Jug.Log("AsyncTask", "doInBackground");

            try{//do in background
                responseJSON=getHttpPost(params[0]);
            } catch (KeyManagementException|UnrecoverableKeyException|KeyStoreException|NoSuchAlgorithmException|CertificateException|IOException e) {
                e.printStackTrace();
                // Only the two timeout exception types raise the flag; any other IOException or
                // key or certificate error ends up reported as Code 9997.
                if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
                    TimeoutFlag = true;
                }
            }
            // The result string is never used. The outcome is passed through responseJSON, which
            // stays null if getHttpPost throws; onPostExecute then reports Code 9998 for a
            // timeout and Code 9997 otherwise.
            return "";
        }

        public JSONObject getHttpPost(Map<String, String> params) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {
            String COMMAND = params.get("cmd");

            StringBuilder responseBuilder = new StringBuilder();

            // The "cmd" value is appended unchanged as the last path segment of the endpoint.
            String parameterUrl = "https://mnp.example/MNPWebPortal/api/" + COMMAND;
            HttpPost httpPost = new HttpPost(parameterUrl);
            // "request" must be present; an empty string sends the POST with no body.
            if (!params.get("request").isEmpty()) {
                StringEntity se = new StringEntity(params.get("request"), "UTF-8");
                se.setContentType("application/json;charset=UTF-8");
                httpPost.setEntity(se);//add data
            }

            MNPApi.setHttpsHeader(httpPost); //set header for https

            Jug.Log(TAG, "COMMAND:" + COMMAND);
            Jug.Log(TAG, "request:" + params.get("request"));

            if(COMMAND.contentEquals("savePortIn")){
                // For savePortIn the logged request text comes from
                // MNPApi.encodeSavePortIn(httpActivity,false) instead of the raw request string.
                Jug.httpLogging(11, "MNP Post Request " + COMMAND, "id:" + returnID + " request:" + MNPApi.encodeSavePortIn(httpActivity,false));
            }else{
                Jug.httpLogging(11, "MNP Post Request " + COMMAND, "id:" + returnID + " request:" + params.get("request"));
            }

            // Both timeout values must parse as integers; a NumberFormatException is not among the
            // exceptions caught in doInBackground.
            CONNECTION_TIMEOUT = Integer.parseInt(params.get("ConnectionTimeOut"));
            int SOCKET_TIMEOUT = Integer.parseInt(params.get("SocketTimeOut"));

            //fall back to default timeouts
            if (CONNECTION_TIMEOUT < 1000) CONNECTION_TIMEOUT = 10000;
            // Values under one second count as unset; for example a ConnectionTimeOut of 500
            // becomes 10000 ms, and a SocketTimeOut of 0 becomes 12000 ms.
            if (SOCKET_TIMEOUT < 1000) SOCKET_TIMEOUT = 12000;

            // strict hostname verification for https
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            // With expect-continue on, a POST carrying a body sends "Expect: 100-continue" and
            // waits for the server's go-ahead before sending the body.
            HttpProtocolParams.setUseExpectContinue(httpParams, true);

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", sslFactory, 443));

            // A new connection manager and client are built for every request; shutting the
            // manager down below closes its connections.
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
            HttpClient client = new DefaultHttpClient(conMgr, httpParams);
            Jug.Log("getHttpPost", "3");

            HttpParams httpParameters = client.getParams();

            // These keys are HttpClient's connect and read timeouts, in milliseconds.
            httpParameters.setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
            httpParameters.setParameter("http.socket.timeout", SOCKET_TIMEOUT);

            Jug.Log("getHttpPost", "4" + httpPost.getAllHeaders().length);
            BasicHttpResponse httpResponse = (BasicHttpResponse) client.execute(httpPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            Jug.Log("getHttpPost", "getStatusLine " + statusLine);
            Jug.Log("getHttpPost", "statusCode " + statusCode);


            // A multi-line body is joined into one line.
            try {
                responseBuilder.append(Jug.bodyOf(httpResponse));
            } finally {
                // Shutting down in finally releases the connection even when reading the body
                // throws.
                conMgr.shutdown();
            }

            String response = responseBuilder.toString();

            JSONObject jObject = new JSONObject();
            long endTime=System.currentTimeMillis();
            Jug.Log("MNPHttps", "end"+endTime+" start"+startTime+" diff"+(endTime-startTime));
            // An empty body that arrives after at least the connection timeout counts as a
            // timeout, e.g. with 10000 ms and 10500 ms elapsed; onPostExecute checks this flag
            // before the parsed JSON.
            if(endTime-startTime>=CONNECTION_TIMEOUT && response.isEmpty()){
                Jug.Log("MNPHttps", "timeout flag is set");
                TimeoutFlag=true;
            }
            Jug.httpLogging(12,"MNP Post Response "+COMMAND,"id:"+returnID+" statusCode:"+statusCode+ " "+ response);
            // Only a body starting with "{" is parsed; any other body, or one that fails to parse,
            // leaves an empty object, so a returned object is never null.
            if (!response.isEmpty() && response.substring(0, 1).contentEquals("{")) {
                try {
                    jObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The metadata is added even to an empty object, so onPostExecute can always read
                // command, statusCode and raw.
                jObject.put("command", COMMAND);
                jObject.put("statusCode", statusCode);
                jObject.put("raw", response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObject;
        }



        @Override
        protected void onPostExecute(String result) {
            String statusCode = "";
            String raw = "";
            String command = "";

            Map<String, String> resultMap = new HashMap<String, String>();
            // Timeout is checked first, so it wins even when getHttpPost returned an object.
            if (TimeoutFlag) {
                resultMap = new HashMap<String, String>();
                resultMap.put("StatusCode", "999");
                resultMap.put("Error", Jug.getString(R.string.mnp_api_connection_timeout));
                resultMap.put("Code", "9998");
                httpActivity.postExecHttp(returnID, resultMap);

            } else if (responseJSON == null) {
                resultMap = new HashMap<String, String>();
                resultMap.put("StatusCode", statusCode);
                resultMap.put("Error", statusCode + Jug.getString(R.string.mnp_api_null));
                resultMap.put("Code", "9997");
                httpActivity.postExecHttp(returnID, resultMap);

            } else { //normal flow
                try {
                    statusCode = responseJSON.getString("statusCode");
                    raw = responseJSON.getString("raw");
                    command = responseJSON.getString("command");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Jug.Log("AsyncTask", "postHttp command:" + command + " statusCode:" + statusCode + " returnID:" + returnID + " raw:" + raw);
                // A body starting with "[" also passes this check, although getHttpPost never
                // parsed it; parseJSONResponse then receives an object holding just command,
                // statusCode and raw.
                if (!raw.isEmpty() && (raw.substring(0, 1).contentEquals("{") || raw.substring(0, 1).contentEquals("["))) { //check json format
                    resultMap = MNPApi.parseJSONResponse(command, statusCode, responseJSON);
                    httpActivity.postExecHttp(returnID, resultMap);//From Activitie
                } else { //wrong format not json
                    // A non-JSON or empty body yields no "Code" entry, unlike the timeout and null
                    // cases.
                    resultMap = new HashMap<String, String>();
                    resultMap.put("StatusCode", statusCode);
                    resultMap.put("Error", statusCode + Jug.getString(R.string.mnp_api_null));
                    httpActivity.postExecHttp(returnID, resultMap);//From Activitie
                }
            }
        }
    }
}
