/*
 * Keeps one process-wide list of package JSON objects and turns each entry, picked by index, into
 * display strings. Callers load the array with setPackage, then read entries from 0 to
 * getPackageCount() - 1. The description and detail keys take a language suffix chosen from
 * ProfileUser.Device.LANGUAGE. The summary builders return HTML fragments with icon img tags and
 * font colours. The colours depend on the separately set isPostpaid flag.
 */
package com.obvoto.magicporting.dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MNPPackage {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same package list and postpaid flag.
     */
    private static MNPPackage ourInstance = new MNPPackage();
    private JSONArray packageAll;
    /**
     * Only changes the colours used by the summary builders; clear leaves it as it is.
     */
    private boolean isPostpaid;

    public static MNPPackage getInstance() {
        return ourInstance;
    }

    private MNPPackage() {
    }

    public void setPackage(JSONArray packageAll){
        this.packageAll = packageAll;
    }

    public boolean isPostpaid() {
        return isPostpaid;
    }

    public void setPostpaid(boolean postpaid) {
        isPostpaid = postpaid;
    }

    /**
     * Drops only the package array, after which getPackageCount returns 0.
     */
    public void clear(){
        this.packageAll = null;
    }

    public int getPackageCount(){
        return packageAll == null ? 0 : packageAll.length();
    }

    /**
     * Returns "" when the index is out of range or the key is missing, because org.json signals
     * both with a JSONException, which is caught here; the other string getters behave the same
     * way.
     */
    public String getSetid(int i){
        String n= "";
        try {
            JSONObject jsonObj;
            jsonObj = packageAll.getJSONObject(i);
            n =  jsonObj.getString("getSetid");
        }catch(JSONException e) {

        }
        return n;
    }

    public String getPackageSetDesc(int i){
        String n= "";
        try {
            JSONObject jsonObj;
            jsonObj = packageAll.getJSONObject(i);
            // The key gets a suffix, for example "getPackageSetDescEng" when the device language
            // is "en" and "getPackageSetDescTh" for any other language.
            n =  jsonObj.getString("getPackageSetDesc"+ getPackageLanguage());
        }catch(JSONException e) {

        }
        return n;
    }

    public String getPackageSetCode(int i){
        String n= "";
        try {
            JSONObject jsonObj;
            jsonObj = packageAll.getJSONObject(i);
            n =  jsonObj.getString("getPackageSetCode");
        }catch(JSONException e) {

        }
        return n;
    }

    public String getMarketPrice(int i){
        String n= "";
        try {
            JSONObject jsonObj;
            jsonObj = packageAll.getJSONObject(i);
            n =  jsonObj.getString("getMarketPrice");
        }catch(JSONException e) {

        }
        return n;
    }

    public String getPackageDetail(int i){
        String n= "";
        try {
            JSONObject jsonObj;
            jsonObj = packageAll.getJSONObject(i);
            n =  jsonObj.getString("getPackageDetail"+ getPackageLanguage());
        }catch(JSONException e) {

        }
        return n;
    }

    /**
     * Joins the package's info items with a single space, for inline display.
     */
    public String getPackInfoListSummary(int i){
        return getPackInfoListSummary(i, false);
    }

    /**
     * Same rendering, but the items are separated by "<br>" so each one sits on its own line.
     */
    public String getPackInfoListFull(int i){
        return getPackInfoListSummary(i, true);
    }

    /**
     * Renders each sub-package as a coloured channel label followed by its localized description,
     * with "<br>" between entries; a package with no listSubPackage gives "".
     */
    public String getListSubPackageSummary(int i){
        String separator = "<br>";
        String n= "";
        String colour = "#ff0000";
        // Labels are #ff0000 by default and #008fd3 for postpaid.
        if(isPostpaid){
            colour = "#008fd3";
        }
        JSONArray info = getListSubPackage(i);
        try {
            for(int j = 0; j < info.length(); j++){
                JSONObject jsonObj = info.getJSONObject(j);
                String pkgpDesc =  jsonObj.getString("pkgpDesc"+ getPackageLanguage());
                String packChnl =  jsonObj.getString("packChnl");
                n += "<font color=\""+colour+"\">"+ packChnl+"</font> " + pkgpDesc;
                // A separator is added only between entries, never after the last one.
                if((j+1) != info.length()){
                    n += separator;
                }
            }
        }catch(JSONException e) {
            // One malformed sub-package empties the whole summary rather than leaving a partial
            // list.
            n = "";
        }
        return n;
    }

    /**
     * Builds one fragment per info item from infoName, infoValue and infoUnit, with the unit
     * dropped when it is "-". For example, {"infoName":"data","infoValue":"5","infoUnit":"GB"} on
     * prepaid gives <img src="pkg_icon_data"/> 5 GB. Any JSONException empties the whole result.
     */
    private String getPackInfoListSummary(int i, boolean hasSeperator){
        String separator = " ";
        if(hasSeperator){
            separator = "<br>";
        }
        String n= "";
        JSONArray info = getPackInfoList(i);
        try {
            for(int j = 0; j < info.length(); j++){
                JSONObject jsonObj = info.getJSONObject(j);
                String infoName =  jsonObj.getString("infoName");
                String infoValue =  jsonObj.getString("infoValue");
                String infoUnit =  jsonObj.getString("infoUnit");
                // Names are matched case-insensitively, and several names share an icon (3G and
                // 3GTOPUP, SMS and MMS); unmatched names stay as plain text.
                if(infoName.toUpperCase().contentEquals("VOICE")){
                    infoName = "<img src=\"pkg_icon_tel\"/>";
                }else if(infoName.toUpperCase().contentEquals("WIFI")){
                    infoName = "<img src=\"pkg_icon_wifi\"/>";
                }else if(infoName.toUpperCase().contentEquals("DATA")){
                    infoName = "<img src=\"pkg_icon_data\"/>";
                }else if(infoName.toUpperCase().contentEquals("3G")){
                    infoName = "<img src=\"pkg_icon_3g\"/>";
                }else if(infoName.toUpperCase().contentEquals("3GTOPUP")){
                    infoName = "<img src=\"pkg_icon_3g\"/>";
                }else if(infoName.toUpperCase().contentEquals("4G")){
                    infoName = "<img src=\"pkg_icon_4g\"/>";
                }else if(infoName.toUpperCase().contentEquals("CLOUD")){
                    infoName = "<img src=\"pkg_icon_cloud\"/>";
                }else if(infoName.toUpperCase().contentEquals("SMS")){
                    infoName = "<img src=\"pkg_icon_sms\"/>";
                }else if(infoName.toUpperCase().contentEquals("MMS")){
                    infoName = "<img src=\"pkg_icon_sms\"/>";
                }else if(infoName.toUpperCase().contentEquals("PROMOTIONIMAGEFOLDER")){
                    infoName = "<img src=\"pkg_icon_promotion\"/>";
                }

                if(infoUnit.contentEquals("-")){
                    infoUnit = "";
                }
                // Postpaid wraps the value in a #008fd3 font tag; prepaid leaves it uncoloured.
                if(isPostpaid){
                    n += infoName + " <font color=\"#008fd3\">" + infoValue+ "</font> "+infoUnit ;
                }else {
                    n += infoName + " "+infoValue+" "+infoUnit ;
                }
                if((j+1) != info.length()){
                    n += separator;
                }
            }
        }catch(JSONException e) {
            n = "";
        }
        return n;
    }

    /**
     * Returns an empty array when the entry or key is missing, so the summary loop runs zero times
     * and yields "".
     */
    private JSONArray getPackInfoList(int i){
        JSONArray n;
        try {
            JSONObject jsonObj;
            jsonObj = packageAll.getJSONObject(i);
            n =  jsonObj.getJSONArray("packInfoList");
        }catch(JSONException e) {
            n = new JSONArray();
        }
        return n;
    }

    private JSONArray getListSubPackage(int i){
        JSONArray n;
        try {
            JSONObject jsonObj;
            jsonObj = packageAll.getJSONObject(i);
            n =  jsonObj.getJSONArray("listSubPackage");
        }catch(JSONException e) {
            n = new JSONArray();
        }
        return n;
    }

    private JSONArray getAddiPackInfoList(int i){
        JSONArray n;
        try {
            JSONObject jsonObj;
            jsonObj = packageAll.getJSONObject(i);
            n =  jsonObj.getJSONArray("addiPackInfoList");
        }catch(JSONException e) {
            n = new JSONArray();
        }
        return n;
    }

    /**
     * Compares the language case-insensitively: "en" or "EN" gives "Eng", and every other value
     * gives "Th".
     */
    private static String getPackageLanguage(){
        String strLang = ProfileUser.Device.LANGUAGE;
        if (strLang.toLowerCase().contentEquals("en")) {
            return "Eng";
        } else {
            return "Th";
        }
    }

    private static String getPackageListLanguage(){
        String strLang = ProfileUser.Device.LANGUAGE;
        if (strLang.toLowerCase().contentEquals("en")) {
            return "EN";
        } else {
            return "TH";
        }
    }

}
