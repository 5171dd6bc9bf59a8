/*
 * Builds request bodies and query strings for a remote HTTP API, adds common headers taken from
 * shared static profile state, and turns each response's status code and JSON body into a flat
 * String map. A caller encodes a request with one of the encode methods, adds headers with
 * setHttpsHeader, sends it, and passes the command string, status code and parsed body to
 * parseJSONResponse. parseJSONResponse branches on the status first and then on the command, and
 * on 200 calls the matching private decode method. Encoding and headers read static fields of
 * ProfileUser, ProfileSIM and ProfileCustomer, and a 401 can clear the stored token.
 */
package com.obvoto.magicporting.api;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class keeps no instance state and reads or changes only the
 * shared profile classes.
 */
public class OMRApi {
	private static final String TAG = "OMRApi";
	/**
	 * Returned by getUserCode and written into most request bodies as userCode or Usercode; only
	 * encodeSaveAdditionalPackage uses getUserCodePkg instead.
	 */
	private static final String USER_CODE = "MAGICPORT";
	public static final String HTTPS_ADDRESS = "https://portal.example/api/api/external/";

	private static final String AppId = "YOUR_APP_ID";
	
	/**
	 * Each command string is compared with the command argument of parseJSONResponse to choose a
	 * decoder or a special error path.
	 */
	public static final String COMMAND_VALIDATE_ID_NUMBER = "identityNumber";
	public static final String COMMAND_NATION_WIDE = "nationwide";
	public static final String COMMAND_READNEW_CARD = "readNewCard";
	public static final String COMMAND_GET_MIGRATE_TO_DTN = "migrateToDTN";
	public static final String COMMAND_SAVE_MIGRATE_TO_DTN = "migrateToDTN";
	public static final String COMMAND_GET_CONSENT = "consentDTN";
	public static final String COMMAND_SAVE_CONSENT = "consentDTN";
	public static final String COMMAND_AUTHEN = "ad/auth";
	public static final String COMMAND_VALIDATE_TOKEN = "ad/valid";
	public static final String COMMAND_GETACTIVE_CUSTOMER = "getActiveCustomer";
	public static final String COMMAND_READ_USER = "readUser";
	public static final String COMMAND_GET_SUBRP = "readSubrP";
	public static final String COMMAND_READ_CARD = "readCard";
	public static final String COMMAND_SAVE_CHANGE_CARDP = "saveChngCardP";
	public static final String COMMAND_SAVE_SAVE_ADDITIONAL_PACKAGE = "package/save/additional";
	
	/**
	 * Action codes that encodeSaveConsent writes as a quoted string, so CONSENT_MODIFY becomes
	 * "actionCode":"2".
	 */
	public static final int CONSENT_REGISTER = 1;
	public static final int CONSENT_MODIFY = 2;
	public static final int CONSENT_UNREGISTER = 3;
	
	//Save Additional Package
	public static final String SAVE_ADDITIONAL_PACKAGE_WAIVE_FEE_YES = "Y";
	/**
	 * Values for the waiveFeeFlag argument of encodeSaveAdditionalPackage, which copies the letter
	 * into the body unchanged.
	 */
	public static final String SAVE_ADDITIONAL_PACKAGE_WAIVE_FEE_NO ="N";
	/**
	 * saveFlag values, written as quoted text, so SAVE_ADDITIONAL_PACKAGE_CHANGE becomes
	 * "saveFlag":"3".
	 */
	public static final int SAVE_ADDITIONAL_PACKAGE_INSERT = 1;
	public static final int SAVE_ADDITIONAL_PACKAGE_UPDATE = 2;
	public static final int SAVE_ADDITIONAL_PACKAGE_CHANGE = 3;
	public static final int SAVE_ADDITIONAL_PACKAGE_FUTURE_DATE = 4;
	public static final int SAVE_ADDITIONAL_PACKAGE_MNTN_CNTY = 5;
	
	
	public static String getUserCode(){
		return USER_CODE;
	}
	
	/**
	 * Used only by encodeSaveAdditionalPackage, which sends this code in place of USER_CODE.
	 */
	private static String getUserCodePkg(){
		return "PKGUSER01";
	}

	/**
	 * CallerInfo joins username, username again, a MAGICPORT_ tag with code and SDK versions, SIM
	 * serial and MSISDN with pipes, and ends with a trailing pipe. setHeader replaces any
	 * Content-Type, but addHeader appends, so calling this twice on one request repeats the other
	 * headers. getToken must not return null because isEmpty is called on it, and no Authorization
	 * header is sent while the token is empty, as it is after login or after a 401 clears it.
	 */
	public static void setHttpsHeader(HttpPost httpPost){
		httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
		httpPost.addHeader("CallerInfo", ProfileUser.username+"|"+ProfileUser.username+"|MAGICPORT_"+ProfileUser.Device.CODE_VERSION+"("+ProfileUser.Device.SDK_VERSION+")|"+ProfileSIM.getSimSerial()+"|"+ProfileSIM.CCB.getMSISDN()+"|");
        httpPost.addHeader("ClientID", ProfileUser.Device.UUID);
        httpPost.addHeader("AppID", AppId);
        if(!ProfileUser.getToken().isEmpty())
        	httpPost.addHeader("Authorization", "Bearer "+ProfileUser.getToken());
	}
	/**
	 * Same headers as the HttpPost overload; both must be changed together so GET and POST calls
	 * identify the caller the same way.
	 */
	public static void setHttpsHeader(HttpGet httpGet){
		httpGet.setHeader("Content-Type", "application/json;charset=UTF-8");
		httpGet.addHeader("CallerInfo", ProfileUser.username+"|"+ProfileUser.username+"|MAGICPORT_"+ProfileUser.Device.CODE_VERSION+"("+ProfileUser.Device.SDK_VERSION+")|"+ProfileSIM.getSimSerial()+"|"+ProfileSIM.CCB.getMSISDN()+"|");
        httpGet.addHeader("ClientID", ProfileUser.Device.UUID);
        httpGet.addHeader("AppID", AppId);
        if(!ProfileUser.getToken().isEmpty())
        	httpGet.addHeader("Authorization", "Bearer "+ProfileUser.getToken());
	}

    /**
     * The map always holds StatusCode and Error, and Error stays "" only on a 200 for a known
     * command. Callers read Code after 520 and 401-validate responses, and on 200 the keys the
     * chosen decoder added. For example, status "200" with command readCard adds imsiNumber,
     * simcardStyle, simcardGenerationType, simcardLiveFlag and dummyFlag.
     */
    public static Map<String, String> parseJSONResponse(String command,String statusCode, JSONObject response){
    	Map<String, String> resultMap = new HashMap<String, String>();
    	resultMap.put("StatusCode", statusCode);
    	resultMap.put("Error", "");
    	// For the auth command a 520 always gives the fixed login-failed text and code 901 without
    	// looking at the body.
    	if(statusCode.contentEquals("520")){
    		if(command.contentEquals(COMMAND_AUTHEN)){
    			resultMap.put("Error", Jug.getString(R.string.omr_authen_failed));
    			resultMap.put("Code", "901");
    		}else{
	    		resultMap.put("Error", parseError520(response));
	    		try {
					// The numeric code is read again here even though parseError520 also reads it;
					// if it is missing or not an int, Code becomes "999".
					resultMap.put("Code", ""+response.getInt("code"));
				} catch (JSONException e) {
					resultMap.put("Code", "999");
				}
    		}
    	}else if(statusCode.contentEquals("401")){
    		// Default text, overwritten below for the token-validation command.
    		resultMap.put("Error", Jug.getString(R.string.omr_api_status_401));
    		
    		// Validating a token only reports "Expired" with code 902 and changes no state, so the
    		// caller decides what to do.
    		if(command.contentEquals(COMMAND_VALIDATE_TOKEN)){
    			resultMap.put("Error", "Expired");
    			resultMap.put("Code", "902");
    		}else{//Token Expired
	    		// For any other command the stored token and shared preferences are cleared,
	    		// except during auth, and then finishOnTokenExpired runs for auth as well.
	    		if(!command.contentEquals(COMMAND_AUTHEN)){
	    			ProfileUser.setToken("");
	    			Jug.clearSharePref();
	    		}
				Jug.finishOnTokenExpired();
    		}	   
    	}else if(statusCode.contentEquals("400")){
    		// The default 400 text is replaced by the body field whose key equals
    		// ProfileUser.Device.LANGUAGE, when present; a missing key keeps the default.
    		String error = Jug.getString(R.string.omr_api_status_400);
    		try {
				error = response.getString(ProfileUser.Device.LANGUAGE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		resultMap.put("Error", error);
    	}else if(statusCode.contentEquals("404")){
    		resultMap.put("Error", Jug.getString(R.string.omr_api_status_404));
    	}else if(statusCode.contentEquals("500")){
    		resultMap.put("Error", Jug.getString(R.string.omr_api_status_500));
    	}else if(statusCode.contentEquals("524")){
    		resultMap.put("Error", Jug.getString(R.string.omr_api_status_524));
    	}else if(statusCode.contentEquals("555")){
    		resultMap.put("Error", Jug.getString(R.string.omr_api_status_555));
    	}else if(statusCode.contentEquals("200")){
    		if(command.contentEquals(COMMAND_AUTHEN)){
    			decodeCheckAuthen(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_GETACTIVE_CUSTOMER)){
    			decodeGetActiveCustomer(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_NATION_WIDE)){
    			decodeNationWide(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_GET_CONSENT)){
    			decodeGetConsent(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_READNEW_CARD)){
    			decodeReadNewCard(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_GET_MIGRATE_TO_DTN)){
    			decodeGetMigrateToDTN(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_SAVE_MIGRATE_TO_DTN)){
    			decodeSaveMigrateToDTN(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_VALIDATE_ID_NUMBER)
    				||command.contentEquals(COMMAND_VALIDATE_TOKEN))
    		{
    			// these commands carry no fields to decode
    		}else if(command.contentEquals(COMMAND_READ_USER)){
    			decodeReadUser(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_GET_SUBRP)){
    			decodeReadSubrP(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_READ_CARD)){
    			decodeReadCard(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_SAVE_CHANGE_CARDP)){
    			decodeSaveChangeCardP(statusCode,resultMap,response);
    		}else if(command.contentEquals(COMMAND_SAVE_SAVE_ADDITIONAL_PACKAGE)){
    			decodeSaveAdditionalPackage(statusCode,resultMap,response);
    		}else{
    			Jug.Log(TAG, statusCode+" Invalid Command");
    			resultMap.put("Error", statusCode+" Invalid Command");
    		}
    	}else{
    		// Any status not listed above, such as 403, gives the status followed by the generic
    		// resource text.
    		Jug.Log(TAG, statusCode+Jug.getString(R.string.omr_api_status_other));
    		resultMap.put("Error", statusCode+Jug.getString(R.string.omr_api_status_other));
    	}
    	
    	return resultMap;
    }
    
    /**
     * Message sources are tried in order and each success overwrites the last: the resource
     * default, then error.<language>, then a top-level <language> key, so the top-level key wins
     * when both exist. code stays 0 when absent, which matches no case below.
     */
    private static String parseError520(JSONObject response){
    	int code = 0;
    	String error = Jug.getString(R.string.omr_api_status_520);
    	try {
    		error = response.getJSONObject("error").getString(ProfileUser.Device.LANGUAGE);
		} catch (JSONException e) {
			Jug.Log(TAG, "parseError520 JSON cannot to decode error."+ProfileUser.Device.LANGUAGE);
		}
    	try {
    		error = response.getString(ProfileUser.Device.LANGUAGE);
		} catch (JSONException e) {
			Jug.Log(TAG, "parseError520 JSON cannot to decode "+ProfileUser.Device.LANGUAGE);
		}
    	
    	// A missing or non-integer code leaves 0, which falls to the default branch of the switch
    	// below.
    	try {
			code = response.getInt("code");
		} catch (JSONException e) {
			Jug.Log(TAG, "parseError520 JSON cannot to decode code");
		}
    	
    	// drop any "prefix:" part of the message
    	error = error.substring(error.indexOf(':')+1, error.length());
    	
		// By now text up to the first colon has been dropped, so "E1: Bad card" becomes " Bad
		// card" with its leading space, and text with no colon is kept whole because indexOf
		// returns -1. The two listed codes then replace the message with fixed resource text
		// whatever the server sent.
		switch (code) {
		case 204488:
			error = Jug.getString(R.string.orm_error_code_204488);
			break;	
		case 100017:
			error = Jug.getString(R.string.orm_error_code_100017);
			break;	
		default:
			break;
		}
		Jug.Log(TAG, "parseError520 error:"+error);
    	
    	return error;
    }
    /**
     * Only these two values pass through jsonEscape; for example the password a"b is sent as a\"b.
     */
    public static String encodeAuthen(String user,String pw){
		return "{\"username\":\""+jsonEscape(user)
			 +"\",\"password\":\""+jsonEscape(pw)
			 +"\"}";	
    }
    /**
     * The length decides the key: a 10-character value is sent as subscriberNumber, while a
     * 19-character value is sent as simCardNumber. Only values longer than 11 characters count as
     * a SIM number.
     */
    public static String encodeGetActiveCustomer(String userCode,String iccid){
    	if(iccid.length()>11){
    		return "{\"userCode\":\""+userCode+"\",\"simCardNumber\":\""+iccid+"\"}";	
    	}else{
    		return "{\"userCode\":\""+userCode+"\",\"subscriberNumber\":\""+iccid+"\"}";
    	}
   		 
    }
    /**
     * Same as the two-argument form, using USER_CODE.
     */
    public static String encodeGetActiveCustomer(String iccid){
   		 return encodeGetActiveCustomer(getUserCode(), iccid);
    }
    
    /**
     * Reads MSISDN, customer number, input ID type and number, retailer code and customer name
     * from the shared profiles at call time, so they must be filled first. billingProductIndicator
     * PCN, documentStatus 2, migrateType 2 and an empty retailerCode are fixed, and remark is
     * first name, a space and last name.
     */
    public static String encodeSaveConsent(int actionCode,String lastChangeDatetime){
		return "{\"Usercode\":\""+getUserCode()
			 +"\",\"consentInfo\":{" 
		 	 +"\"subscriberNumber\":\""+ProfileSIM.CCB.getMSISDN()
			 +"\",\"customerNumber\":\""+ProfileSIM.CCB.Profile.customerNumber
			 +"\",\"billingProductIndicator\":\"PCN\""
			 +",\"identityType\":\""+ProfileSIM.CCB.getInputIdNumberType()
			 +"\",\"identityNumber\":\""+ProfileSIM.CCB.getInputIdNumber()
			 +"\",\"documentStatus\":\"2\""
			 +",\"retailerCode\":\"\""
			 +",\"magicRetailerCode\":\""+ProfileUser.RTRCode
			 +"\",\"remark\":\""+ProfileCustomer.first_name+" "+ProfileCustomer.last_name
			 +"\",\"lastChangeDatetime\":\""+lastChangeDatetime
			 +"\",\"migrateType\":\"2\""
			 +"},\"actionCode\":\""+actionCode
			 +"\"}";	
    }
 
    /**
     * billingProductCode 02, an empty cardLiveFlag and dummySimAllowFlag Y are fixed; only the
     * numbers, user code and functionId vary.
     */
    public static String encodeReadNewCard(String UserCode,String oldIccid,String msisdn,String newIccid,String functionId){
		return "{\"Usercode\":\""+UserCode
			 +"\",\"subscriber\":{" 
			 +"\"subscriberNumber\":\""+msisdn
			 +"\",\"simcardNumber\":\""+oldIccid
			 +"\",\"billingProductCode\":\"02\""
			 +"},\"cardLiveFlag\":\"\""
			 +",\"newCardNumber\":\""+newIccid
			 +"\",\"dummySimAllowFlag\":\"Y\"" 
			 +",\"functionId\":\""+functionId
			 +"\"}";	
    }
    public static String encodeReadNewCard(String oldIccid,String msisdn,String newIccid,String functionId){
    	return encodeReadNewCard(getUserCode(),oldIccid,msisdn,newIccid,functionId);
    }
    /**
     * Builds a query string rather than JSON, with functionId fixed at 2; the msisdn is
     * concatenated as given.
     */
    public static String encodeGetMigrateToDTN(String msisdn){
    	return "subscriberNumber="+msisdn+"&functionId=2"+"&userCode="+getUserCode();
    }
    /**
     * Query string with clientId fixed at 1.
     */
    public static String encodeGetSubrP(String msisdn){
    	return "subscriberNumber="+msisdn+"&userCode="+getUserCode()+"&clientId=1";
    }
    /**
     * Query string with readFlag fixed at 2.
     */
    public static String encodeGetReadCard(String iccid){
    	return "simcardNumber="+iccid+"&userCode="+getUserCode()+"&readFlag=2";
    }
    
    /**
     * Puts the existing customer and subscriber in profile and subscriber, and the new SIM in
     * DTNprofile with customerNumber "0" and an empty customerLastChangeDatetime. actionCode is
     * written under the key actionType.
     */
    public static String encodeSaveMigrateToDTN(String customerNumber, String subscriberNumber, String billingProductIndicator,	String telephoneType, String lastChangeDatetime, String newSimCardNumber, int actionCode){
    	return "{\"userCode\":\""+getUserCode()
    		   +"\",\"profile\":{" 
    		   +"\"customerNumber\":\""+customerNumber
    		   +"\"},\"subscriber\":{" 
    		   +"\"subscriberNumber\":\""+subscriberNumber
    		   +"\",\"billingProductIndicator\":\""+billingProductIndicator
    		   +"\",\"telephoneType\":\""+telephoneType     
    		   +"\",\"lastChangeDatetime\":\""+lastChangeDatetime
    		   +"\"},\"DTNprofile\":{" 
    		   +"\"customerNumber\":\"0\",\"customerLastChangeDatetime\":\"\""
    		   +",\"simCardNumber\":\""+newSimCardNumber
    		   +"\",\"actionType\":\""+actionCode
    		   +"\"}}";
    }
    
    /**
     * userInfoUserLan is upper-cased before sending, so "abc" is sent as "ABC"; recordStatus,
     * readFlag and includeDetail are fixed.
     */
    public static String encodeReadUser(String userInfoUserLan){
    	return "{\"userCode\":\""+getUserCode()
    			+"\",\"userInfoUserLan\":\""+userInfoUserLan.toUpperCase()
    			+"\",\"recordStatus\":\"2\",\"readFlag\":\"2\",\"includeDetail\":\"1\"}";
    }
    
    
    /**
     * Takes the user code as an argument instead of using USER_CODE; simFreeFlag N and
     * dummyAllowFlag Y are fixed.
     */
    public static String encodeSaveChangeCardP(String UserCode,String customerNumber,String subscriberNumber,String oldsimcardNumber,String lastChangeDatetime,String newsimcardNumber,String changeReasonCode){
    	return "{\"userCode\":\""+UserCode
    			+"\",\"subscriber\":{\"customerNumber\":\""+customerNumber
    			+"\",\"subscriberNumber\":\""+subscriberNumber
    			+"\",\"simcardNumber\":\""+oldsimcardNumber
    			+"\",\"lastChangeDatetime\":\""+lastChangeDatetime
    			+"\"},\"newsimcardNumber\":\""+newsimcardNumber
    			+"\",\"changeReasonCode\":\""+changeReasonCode
    			+"\",\"simFreeFlag\":\"N\",\"dummyAllowFlag\":\"Y\""
    			+"}";
    	
    }

    
    
    /**
     * Uses the package user code, and billingProductIndicator is fixed at PCN.
     */
    public static String encodeSaveAdditionalPackage(String subscriberNumber, 
	   String customerNumber, String telephoneType,String packageCode, String waiveFeeFlag, int saveFlag){
    return "{\"userCode\":\""+getUserCodePkg()+"\",\"subscriberNumber\":\""+subscriberNumber
			   +"\",\"billingProductIndicator\":\"PCN\",\"customerNumber\":\""+customerNumber
			   +"\",\"telephoneType\":\""+telephoneType+"\",\"packageCode\":\""+packageCode
			   +"\",\"waiveFeeFlag\":\""+waiveFeeFlag+"\",\"saveFlag\":\""+saveFlag+"\"}";
    }
    
    
	/**
	 * Reads the four fields from the top level of the body; any missing field is stored as "" so
	 * every key is always present.
	 */
	private static void decodeSaveAdditionalPackage(String statusCode, Map<String, String> resultMap,JSONObject response) {
		String packageInfo[] = {
    		"packageCode","packageDescription","startDateTime","endDateTime"};
    	for( String s : packageInfo ){
    		String value = "";
    		try {
    			value = response.getString(s);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode decodeReadCard:"+s);
    		}
    		resultMap.put(s, value);
    	}
    	
	}
    /**
     * Both reads share one try, so a missing ccbToken also leaves userCode "", while a present
     * token with no ccbUserProfile keeps the token and an empty userCode.
     */
    private static void decodeCheckAuthen(String statusCode, Map<String, String> resultMap,JSONObject response) {
    	String ccbtoken = "";
    	String userCode = "";
		try {
			ccbtoken = response.getString("ccbToken");
			userCode = response.getJSONObject("ccbUserProfile").getString("userCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		resultMap.put("ccbToken", ccbtoken);
		resultMap.put("userCode", userCode);
	}
    /**
     * firstname and lastname exist under both profile and subscriber, so the p_ and s_ prefixes
     * keep them apart, for example p_firstname and s_firstname.
     */
    private static void decodeGetActiveCustomer(String statusCode,Map<String, String> resultMap, JSONObject response) {
    	
    	String profile[] = {
    		"customerNumber","companyCode","groupCode","customerStatus"
    		,"firstname","lastname","identityType","identityNumber"};
    	
    	for( String p : profile ){
    		String value = "";
    		try {
    			value = response.getJSONObject("profile").getString(p);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode profile_"+p);
    		}
    		resultMap.put("p_"+p, value);
    	}
    	
    	String subscriber[] = {
    		"subscriberNumber","telephoneType","subscriberStatus","lastChangeDatetime"
    		,"billingProductCode","title","firstname","lastname","imsiNumber"};
    	
    	for( String s : subscriber ){
    		String value = "";
    		try {
    			value = response.getJSONObject("subscriber").getString(s);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode subscriber_"+s);
    		}
    		resultMap.put("s_"+s, value);
    	}
 
    	
	}
    /**
     * The seven fields are stored without a prefix, and the flag comes from the nested
     * profile.nationwide object.
     */
    private static void decodeNationWide(String statusCode,Map<String, String> resultMap, JSONObject response) {
    	String profile[] = {
        		"title","firstname","lastname","identityType","identityName","identityNumber","gender"};
    	
    	for( String p : profile ){
    		String value = "";
    		try {
    			value = response.getJSONObject("profile").getString(p);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode NationWide"+p);
    		}
    		resultMap.put(p, value);
    	}
    	
    	String value = "";
		try {
			value = response.getJSONObject("profile").getJSONObject("nationwide").getString("flag");
		} catch (JSONException e) {
			Jug.Log("JSON", "Cannot decode NationWide flag");
		}
		resultMap.put("flag", value);
    	
	}
    
	/**
	 * Three groups are read with the prefixes p_, s_ and c_; the third group comes from the object
	 * named consenInfo in the body.
	 */
	private static void decodeGetConsent(String statusCode, Map<String, String> resultMap, JSONObject response) {
		String profile[] = {
        		"moreSubscriber"};
    	
    	for( String p : profile ){
    		String value = "";
    		try {
    			value = response.getJSONObject("profile").getString(p);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode profile:"+p);
    		}
    		resultMap.put("p_"+p, value);
    	}
    	
    	String subscriber[] = {
        		"subscriberNumber","cardStyle","multiSIMFlag","portoutStatus"};
    	
    	for( String s : subscriber ){
    		String value = "";
    		try {
    			value = response.getJSONObject("subscriber").getString(s);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode subscriber:"+s);
    		}
    		resultMap.put("s_"+s, value);
    	}
    	
    	String consenInfo[] = {
        		"lastChangeDatetime","identityType","identityName","identityNumber"
        		,"documentStatus","retailerCode","magicRetailerCode","customerNumber"
        		,"createDatetime","actionType"};
    	
    	for( String c : consenInfo ){
    		String value = "";
    		try {
    			value = response.getJSONObject("consenInfo").getString(c);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode consenInfo:"+c);
    		}
    		resultMap.put("c_"+c, value);
    	}
		
	}
	/**
	 * All five fields are read from the top level of the body, with "" for any that are missing.
	 */
	private static void decodeReadNewCard(String statusCode,Map<String, String> resultMap, JSONObject response) {
		String profile[] = {
        		"dealerNumber","dealerName","cardDummyFlag","cardEncryptADM","currentIMSINumber"};
    	
    	for( String p : profile ){
    		String value = "";
    		try {
    			value = response.getString(p);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode ReadNewCard:"+p);
    		}
    		resultMap.put(p, value);
    	}
		
	}
	
	/**
	 * Keys are stored without a prefix, so customerNumber from profile and the six subscriber
	 * fields share one namespace.
	 */
	private static void decodeGetMigrateToDTN(String statusCode,Map<String, String> resultMap, JSONObject response) {
		String profile[] = {
        		"customerNumber"};
    	
    	for( String p : profile ){
    		String value = "";
    		try {
    			value = response.getJSONObject("profile").getString(p);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode GetMigrateToDTN:"+p);
    		}
    		resultMap.put(p, value);
    	}
    	String subscriber[] = {
        		"subscriberNumber","billingProductIndicator"
        		,"telephoneType","lastChangeDatetime"
        		,"groupType","simCardNumber"
        		};
    	
    	for( String s : subscriber ){
    		String value = "";
    		try {
    			value = response.getJSONObject("subscriber").getString(s);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode GetMigrateToDTN:"+s);
    		}
    		resultMap.put(s, value);
    	}
		
	}
	

	/**
	 * Only the customer number under DTNprofile is returned; "" if it is absent.
	 */
	private static void decodeSaveMigrateToDTN(String statusCode,Map<String, String> resultMap, JSONObject response) {
		String value = "";
		try {
			value = response.getJSONObject("DTNprofile").getString("customerNumber");
		} catch (JSONException e) {
			Jug.Log("JSON", "Cannot decode DTNprofile customerNumber");
		}
		resultMap.put("customerNumber", value);
	}
	
	/**
	 * The raw field holds a JSON array encoded as a string, so it is parsed a second time. count
	 * stays -1 when raw is missing or not an array, which skips the loop. For two entries, count
	 * is "2" and keys user_0, user_0_locationCode, user_1 and user_1_locationCode are added.
	 */
	private static void decodeReadUser(String statusCode,Map<String, String> resultMap, JSONObject response) {
		JSONObject mJsonObject;
		int count = -1;
		JSONArray jArray = null;
		
		try {
			Jug.Log("JSON", "decodeReadUser raw:"+response.getString("raw"));
			jArray =  new JSONArray(response.getString("raw"));
			count = jArray.length();
		} catch (JSONException e) {
			Jug.Log("JSON", "decodeReadUser Cannot decode JSONArray");
		}
		resultMap.put("count", ""+count);
		Jug.Log("JSON", "decodeReadUser count:"+count);
		for(int i = 0;i < count;i++) {
			// userCode and locationCode are read in separate tries, so a missing userCode still
			// lets locationCode be stored; an entry with no userInfo adds neither key but is still
			// included in count.
			try {
				mJsonObject = jArray.getJSONObject(i);
				resultMap.put("user_"+i, mJsonObject.getJSONObject("userInfo").getString("userCode"));
				Jug.Log("JSON", "decodeReadUser user_"+i+":"+mJsonObject.getJSONObject("userInfo").getString("userCode"));
				
			} catch (JSONException e) {
				Jug.Log("JSON", "decodeReadUser Cannot get JSONArray to JSONObject");
			}
			try {
				mJsonObject = jArray.getJSONObject(i);
				resultMap.put("user_"+i+"_locationCode", mJsonObject.getJSONObject("userInfo").getString("locationCode"));
				Jug.Log("JSON", "decodeReadUser user_"+i+" locationCode:"+mJsonObject.getJSONObject("userInfo").getString("locationCode"));
				
			} catch (JSONException e) {
				Jug.Log("JSON", "decodeReadUser Cannot get JSONArray to locationCode");
			}
			
		}
	}
	/**
	 * Subscriber and customer fields are stored without prefixes, then telephoneType and
	 * companyCode are read from the top level of the body.
	 */
	private static void decodeReadSubrP(String statusCode,Map<String, String> resultMap, JSONObject response) {
		String subscriber[] = {
        		"customerNumber","subscriberNumber"
        		,"simcardNumber","lastChangeDateTime"
        		,"smsFlag","subscriberstatus"
    	};
    	
    	for( String s : subscriber ){
    		String value = "";
    		try {
    			value = response.getJSONObject("subscriber").getString(s);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode decodeReadSubrP:"+s);
    		}
    		resultMap.put(s, value);
    	}
    	String customer[] = {
        		"identityNumber","identityType"};
    	
    	for( String c : customer ){
    		String value = "";
    		try {
    			value = response.getJSONObject("customer").getString(c);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode decodeReadSubrP:"+c);
    		}
    		resultMap.put(c, value);
    	}
		String value = "";
		try {
			value = response.getString("telephoneType");
		} catch (JSONException e) {
			Jug.Log("JSON", "Cannot decode telephoneType");
		}
		resultMap.put("telephoneType", value);
		
		// Reset so a missing companyCode is stored as "" rather than the telephoneType value.
		value = "";
		try {
			value = response.getString("companyCode");
		} catch (JSONException e) {
			Jug.Log("JSON", "Cannot decode companyCode");
		}
		resultMap.put("companyCode", value);
		
	}
	/**
	 * All five fields come from the nested cardInfo object.
	 */
	private static void decodeReadCard(String statusCode,Map<String, String> resultMap, JSONObject response) {
		String cardInfo[] = {
        		"imsiNumber","simcardStyle"
        		,"simcardGenerationType","simcardLiveFlag"
        		,"dummyFlag"};
    	
    	for( String s : cardInfo ){
    		String value = "";
    		try {
    			value = response.getJSONObject("cardInfo").getString(s);
    		} catch (JSONException e) {
    			Jug.Log("JSON", "Cannot decode decodeReadCard:"+s);
    		}
    		resultMap.put(s, value);
    	}
		
	}

	/**
	 * Only the top-level status field is returned.
	 */
	private static void decodeSaveChangeCardP(String statusCode, Map<String, String> resultMap, JSONObject response) {
       	String value = "";
       	try {
       		value = response.getString("status");
       	} catch (JSONException e) {
       		Jug.Log("JSON", "Cannot decode decodeSaveChangeCardP status");
       	}
       	resultMap.put("status", value);
    }

	// escapes a value for use inside a JSON string literal
	static String jsonEscape(String in){
    	return in.replace("\\","\\\\").replace("\"","\\\"");
	}
}
