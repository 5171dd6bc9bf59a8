/*
 * Builds the JSON request bodies and HTTP headers for the porting web API, and turns its responses
 * into flat string maps. Callers encode a body with one of the encode methods, attach headers with
 * setHttpsHeader, and pass the reply to parseJSONResponse with the matching command constant.
 * Parsing checks the HTTP status, then the body's responseStatus, then runs the decoder for that
 * command. The login reply stores a token in the static USER_TOKEN, which every later body embeds.
 * Until a login reply has been parsed, the token is sent as an empty string.
 */
package com.obvoto.magicporting.api;

import android.content.Context;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.shared.ConsentForm;
import com.obvoto.magicporting.dao.MNPPackage;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Encryption;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MNPApi {
	public static final String HTTPS_ADDRESS			= "https://mnp-api.example/MNPWebPortal/api/";
	private static final String TAG						= "MNPApi";

	private static final String SOURCE_SYSTEM_ID		= "MNPAPI";
	private static final String TOKEN_USER				= "MobileApp";
	private static final String CONTENT_TYPE			= "application/json;charset=UTF-8";

	public static final String COMMAND_LOGIN 			= "login";
	public static final String COMMAND_REQUEST_OTP 		= "requestOTP";
	public static final String COMMAND_IS_VALID_OTP 	= "isValidOTP";
	public static final String COMMAND_VALIDATE_SIM 	= "validateSIM";
	public static final String COMMAND_SAVE_PORT_IN 	= "savePortIn";
	public static final String COMMAND_QUERY_PACKAGE_SET 	= "qryPackageSet";
	public static final String COMMAND_CHECK_BLACKLIST 	= "checkBlackList";
	
	/**
	 * Shared by all callers and threads. Only decodeLogin assigns it, and only when the reply has
	 * a non-empty token.
	 */
	private static String USER_TOKEN 					= "";

	/**
	 * Decrypts the stored ciphertext with the key from Jug each time it is called. encodeLogin
	 * sends the result as the "password" field.
	 */
	public static String getPA() {
		String ePASSWORD = "o9F4+M8LuBZvj7hgW+xe4K==";
		return Encryption.decrypt(Jug.getEncryptionKey(), ePASSWORD);
	}

	public static String getSourceSystemID() {
		return SOURCE_SYSTEM_ID;
	}

	/**
	 * In Apache HttpClient, addHeader appends a header while setHeader replaces any header of that
	 * name. Calling this twice on one request therefore repeats sourceSystemID and requestHost but
	 * not the other two.
	 */
	public static void setHttpsHeader(HttpPost httpPost) {
		// The pattern has no zone or milliseconds, so sentDttm is in the device's default time
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		String currentDateandTime = sdf.format(new Date());

		httpPost.addHeader("sourceSystemID", getSourceSystemID());
		httpPost.setHeader("Content-Type", CONTENT_TYPE);
		httpPost.setHeader("sentDttm", currentDateandTime);
		// For username "u1", requestHost has the form "u1|MAGICPORT_<code version>(<sdk
		// version>)|<uuid>|", including the trailing pipe.
		httpPost.addHeader("requestHost", ProfileUser.username+ "|MAGICPORT_"+ ProfileUser.Device.CODE_VERSION +"("+ ProfileUser.Device.SDK_VERSION +")|"+ ProfileUser.Device.UUID +"|");
	}

	/**
	 * Every returned map holds "StatusCode" and "Error", and an empty "Error" means success. Known
	 * HTTP failures get a localized message. A 200 reply adds responseStatus, responseCode and
	 * responseMessage, plus the command's own fields when responseStatus is "S".
	 */
	public static Map<String,String> parseJSONResponse(String command, String statusCode, JSONObject response) {
		Map<String,String> resultMap = new HashMap<>();
		resultMap.put("StatusCode", statusCode);
		resultMap.put("Error", "");

		if (statusCode.contentEquals("403")){
			resultMap.put("Error", Jug.getString(R.string.mnp_api_status_403));

		}else if (statusCode.contentEquals("401")){
			resultMap.put("Error", Jug.getString(R.string.mnp_api_status_401));

		}else if (statusCode.contentEquals("404")){
			resultMap.put("Error", Jug.getString(R.string.mnp_api_status_404));

		}else if (statusCode.contentEquals("500")){
			resultMap.put("Error", Jug.getString(R.string.mnp_api_status_500));

		}else if (statusCode.contentEquals("503")){
			resultMap.put("Error", Jug.getString(R.string.mnp_api_status_503));

		}else if (statusCode.contentEquals("200")){
			//Response Header
			decodeResponseHeader(statusCode,resultMap,response);
			// When the body has no responseStatus, the header decoder stores "", so the reply is
			// handled as a failure.
			if (resultMap.get("responseStatus").contentEquals("S")) {
				if (command.contentEquals(COMMAND_LOGIN)) {
					decodeLogin(statusCode, resultMap, response);

				} else if (command.contentEquals(COMMAND_REQUEST_OTP)) {
					decodeRequestOTP(statusCode, resultMap, response);

				} else if (command.contentEquals(COMMAND_IS_VALID_OTP)) {
					decodeIsValidOTP(statusCode, resultMap, response);

				} else if (command.contentEquals(COMMAND_VALIDATE_SIM)) {
					decodeValidateSIM(statusCode, resultMap, response);

				} else if (command.contentEquals(COMMAND_SAVE_PORT_IN)) {
					decodeSavePortIn(statusCode, resultMap, response);

				} else if (command.contentEquals(COMMAND_QUERY_PACKAGE_SET)) {
					decodeQryPackageSet(statusCode, resultMap, response);

				} else {
					Jug.Log(TAG, statusCode + " Invalid Command");
					resultMap.put("Error", statusCode + " Invalid Command");

				}
			}else{
				// Reached for any responseStatus other than "S". responseCode and responseMessage
				// are read from the response only when the status is "E", and are "" otherwise.
				resultMap.put("Error", resultMap.get("responseMessage") +" ("+ resultMap.get("responseCode")+ ")");
				// "Error" takes the form "message (code)". For example, message "Not found" and
				// code "12" give "Not found (12)".
				resultMap.put("ErrorCode", resultMap.get("responseCode"));

				// A failed OTP request still has its profile fields decoded. A cardIDStatus of "L"
				// clears "Error", so callers see success while ErrorCode still holds the server
				// code.
				if (command.contentEquals(COMMAND_REQUEST_OTP)) {
					decodeRequestOTP(statusCode, resultMap, response);
					if(resultMap.get("cardIDStatus").contentEquals("L")){
						resultMap.put("Error", "");
					}
				}
			}

		}else{
			// For any other status, the code is prefixed to the localized text. For example, "302"
			// becomes "302" followed by that string.
			Jug.Log(TAG, statusCode + Jug.getString(R.string.mnp_api_status_other));
			resultMap.put("Error", statusCode + Jug.getString(R.string.mnp_api_status_other));
		}
		return resultMap;
	}

	/**
	 * Sends the fixed token user, the decrypted value from getPA, the current username and the
	 * language letter.
	 */
	public static String encodeLogin(){
		return "{"+ "\"tokenUser\":\"" + TOKEN_USER +"\",\"password\":\"" + MNPApi.getPA() +"\","
				+ "\"userName\":\"" + ProfileUser.username + "\",\"language\":\"" + getDeviceLanguage() +"\"}";
	}

	/**
	 * Each piece ends in a comma and the language field closes the object, so the optional cardID
	 * can be left out without breaking the JSON.
	 */
	public static String encodeRequestOTP(String subrNumb, String cardID) {
		String output =	"{" + "\"userToken\":\"" + USER_TOKEN +"\",\"userName\":\"" + ProfileUser.username
				+ "\",\"subrNumb\":\"" + OMRApi.jsonEscape(subrNumb) + "\",";
		// cardID is sent only when Jug.isNumeric accepts it. Otherwise the field is omitted, not
		// sent empty.
		if (Jug.isNumeric(cardID))
			output = output + "\"cardID\":\"" + cardID +"\",";
		output = output + "\"language\":\"" + getDeviceLanguage() +"\"}";
		return output;
	}

	public static String encodeIsValidOTP(String subrNumb, String otp) {
		return "{"+ "\"userToken\":\"" + USER_TOKEN +"\",\"userName\":\"" + ProfileUser.username
				+ "\",\"subrNumb\":\"" + OMRApi.jsonEscape(subrNumb) + "\",\"otp\":\"" + OMRApi.jsonEscape(otp) +"\",\"language\":\"" + getDeviceLanguage() +"\"}";
	}

	public static String encodeValidateSIM(String subrNumb, String simCardNumb) {
		return "{"+	"\"userToken\":\"" + USER_TOKEN +"\",\"userName\":\"" + ProfileUser.username
				+ "\",\"subrNumb\":\"" + OMRApi.jsonEscape(subrNumb) + "\",\"simCardNumb\":\"" + OMRApi.jsonEscape(simCardNumb) + "\",\"language\":\"" + getDeviceLanguage() +"\"}";
	}

	/**
	 * When includeImage is true, this renders a consent form from the ProfileSIM and
	 * ProfileCustomer state and embeds it as Base64. The rest of the body is built from the same
	 * static profiles, so they must be filled in before the call.
	 */
	public static String encodeSavePortIn(Context context, boolean includeImage){
		String imageFile = "";
		if (includeImage) {
			ProfileSIM.Swap.setIdcard(ProfileCustomer.idcard,ProfileCustomer.first_name,ProfileCustomer.last_name,ProfileCustomer.getByteArrayPhotoIdCard());

			ConsentForm cf = new ConsentForm(context);
			cf.addMsisdn(ProfileSIM.MNP.getMsisdn());
			cf.addPincode(ProfileSIM.MNP.getPinCode());
			cf.addExistNetwork(ProfileSIM.MNP.donorOperName);
			// An empty toTelpType skips the call, because substring(0, 1) would throw on it. A
			// first letter of "t" or "T" passes true, and any other letter passes false.
			if (ProfileSIM.MNP.toTelpType.length() > 0) {
				cf.addNewPrePost(ProfileSIM.MNP.toTelpType.substring(0, 1).toLowerCase().contentEquals("t"));
			}
			cf.addPackage("SET:"+ ProfileSIM.MNP.packageId +" "+ ProfileSIM.MNP.packageName);
			cf.addCustomerName(ProfileCustomer.getFullName() +" (ID:"+ ProfileCustomer.idcard +")");
			// The consent address comes from the customer profile first, then from the MNP
			// address, then from a fixed literal address.
			if (ProfileCustomer.hasAddress()) {
				cf.addAddress(ProfileCustomer.getAddress());
			}else{
				if (ProfileSIM.MNP.getAddress().isEmpty()) {
					cf.addAddress("1 อาคารตัวอย่าง ชั้น1 ถนนตัวอย่าง "
							+ "แขวงตัวอย่าง เขตตัวอย่าง จังหวัดตัวอย่าง 10000");
				}else{
					cf.addAddress(ProfileSIM.MNP.getAddress());
				}
			}
			cf.addSIMSerial(ProfileSIM.MNP.newSIMSerial);
			cf.addIdCard(ProfileCustomer.getBitmapPhotoIdCard());
			cf.addUserName(ProfileUser.username);
			cf.addOTP("OTP:"+ ProfileSIM.MNP.OTP);
			cf.addDate();
			// The Base64 result is read before clear(), because clearing first would lose the
			// rendered form.
			imageFile = cf.getBase64Result();
			cf.clear();
		}

		String output =	"{" + "\"userToken\":\"" + USER_TOKEN +"\",\"userName\":\"" + ProfileUser.username
				+ "\",\"subrNumb\":\"" + ProfileSIM.MNP.getMsisdn() + "\",\"language\":\"" + getDeviceLanguage()
				+"\",\"telpType\":\"" + ProfileSIM.MNP.toTelpType + "\",\"pinCode\":\"" + ProfileSIM.MNP.getPinCode()
				+"\",\"chanelId\":\"" + ProfileSIM.MNP.getChannelId() +"\",";
		if (!ProfileUser.userLocation.isEmpty())
			output = output +"\"userLocn\":\"" + ProfileUser.userLocation + "\",";

		// Issue and expiry dates are sent only for customers with an address. Otherwise regIDNumb
		// carries just the type and number.
		if (!ProfileCustomer.hasAddress()) {
			output = output + "\"regIDNumb\":{\"IdType\":\"" + ProfileCustomer.getIdType()
					+ "\",\"IdNumb\":\"" + ProfileCustomer.idcard + "\"},";
		}else{
			output = output + "\"regIDNumb\":{\"IdType\":\"" + ProfileCustomer.getIdType()
					+ "\",\"IdNumb\":\"" + ProfileCustomer.idcard+ "\",\"IdNumbRegsDate\":\"" + ProfileCustomer.getCardIssueDate()
					+ "\",\"IdNumbExprDate\":\"" + ProfileCustomer.getCardExpireDate() + "\"},";
		}
		output = output + "\"packageSetCode\":\"" + ProfileSIM.MNP.packageId + "\",\"operatorCode\":\"" + ProfileSIM.MNP.donorOperCode +"\",";

		if (ProfileCustomer.hasAddress()) {
			output = output +"\"regAddr\":{\"houseNo\":\""+ ProfileCustomer.getAddressNo() + "\""
					+ ",\"moo\":\"" + ProfileCustomer.getAddressMoo()
					+ "\"," + "\"soi\":\""+ ProfileCustomer.getAddressSoi()
					+ "\"," + "\"subdistrict\":\""+ ProfileCustomer.getAddressSubDistrict()
					+ "\"," + "\"district\":\""+ ProfileCustomer.getAddressDistrict()
					+ "\"," + "\"province\":\""+ MNPApi.getProvinceCode(ProfileCustomer.getAddressProvince())
					+ "\"," + "\"country\":\"66\"},";
		}

		// With a Thai name, title, birth date and gender are sent too. Otherwise only the escaped
		// first and last names are sent.
		if (ProfileCustomer.hasName("th")) {
			output = output + "\"regTitle\":\"" + ProfileCustomer.getTitle("th") + "\","
					+ "\"regFirstname\":\"" + ProfileCustomer.getFirstName("th") + "\","
					+ "\"regLastname\":\"" + ProfileCustomer.getLastName("th") +"\","
					+ "\"birthDate\":\"" + ProfileCustomer.getBirthDate() + "\","
					+ "\"gender\":\"" + ProfileCustomer.getGender() +"\",";
		}else{
			output = output + "\"regFirstname\":\"" + OMRApi.jsonEscape(ProfileCustomer.first_name) +"\","
					+ "\"regLastname\":\"" + OMRApi.jsonEscape(ProfileCustomer.last_name) +"\",";
		}

		// Both branches end the imageFile object and the top-level object with "}}", so nothing
		// may be appended after them.
		if (includeImage)
		{ output = output + "\"simCardNumb\":\"" + ProfileSIM.MNP.newSIMSerial
				+ "\"," + "\"imageFile\":{\"imageName\":\"" +ProfileCustomer.getConsentFilename()
				+ "\",\"imageFile\":\"" + imageFile +"\",\"imageType\":\"1\"}}";
		}else {
			// Without an image, the imageFile field carries a fixed literal instead of the Base64
			// form, but the name and type stay the same.
			output = output + "\"simCardNumb\":\"" + ProfileSIM.MNP.newSIMSerial + "\","
					+ "\"imageFile\":{\"imageName\":\"" + ProfileCustomer.getConsentFilename()
					+ "\",\"imageFile\":\"xxxxxx\",\"imageType\":\"1\"}}";
		}
		return output;
	}

	public static String encodeQryPackageSet(String subrNumb, String telpType){
		return "{"+ "\"userToken\":\"" + USER_TOKEN +"\",\"userName\":\"" + ProfileUser.username
				+ "\",\"subrNumb\":\"" + subrNumb + "\",\"telpType\":\"" + telpType +"\",\"language\":\"" + getDeviceLanguage() +"\"}";
	}
	
	/**
	 * A missing responseStatus is stored as "". responseCode and responseMessage are read only for
	 * "E". If the code exists but the message is missing, the code is still kept, because it is
	 * assigned before the exception.
	 */
	private static void decodeResponseHeader(String statusCode, Map<String,String> resultMap, JSONObject response) {
		String responseStatus = "";
		String responseCode = "";
		String responseMessage = "";
		try {
			responseStatus = response.getString("responseStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		resultMap.put("responseStatus", responseStatus);

		if(responseStatus.contentEquals("E")) {
			try {
				responseCode = response.getString("responseCode");
				responseMessage = response.getString("responseMessage");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		resultMap.put("responseCode", responseCode);
		resultMap.put("responseMessage", responseMessage);
	}

	/**
	 * Both fields are read in one try block. If "status" is missing, "userToken" is never read, so
	 * the call ends with the "Token is null" error.
	 */
	private static void decodeLogin(String statusCode, Map<String,String> resultMap, JSONObject response) {
		String status = "";
		String userToken = "";
		try {
			status = response.getString("status");
			userToken = response.getString("userToken");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On an empty token, USER_TOKEN keeps its earlier value and neither field is added to the
		// map.
		if (userToken.isEmpty()) {
			resultMap.put("Error", "Token is null");
		}else {
			USER_TOKEN = userToken;
			resultMap.put("status", status);
			resultMap.put("userToken", userToken);
		}
	} //decodeLogin()

	/**
	 * Each field is read on its own, so a missing key becomes "" without affecting the others.
	 */
	private static void decodeRequestOTP(String statusCode, Map<String,String> resultMap, JSONObject response) {
		String[] profile = {"cardIDStatus", "portingState", "portingStateMessage", "donorOperCode", "ownerOperCode",
				"donorOperName", "ownerOperName", "simPrefix"};
		for(String p : profile) {
			String value = "";
			try {
				value = response.getString(p);
			} catch (JSONException e) {
				Jug.Log("JSON","Cannot decode " + p);
			}
			resultMap.put(p,value);
		}

		// These flags come from the nested allowResults object and are stored with an "a_" prefix,
		// so "allow" becomes "a_allow". If the object is missing, all five are "" and five log
		// lines are written.
		String[] allowResults = {"allow", "blackList", "blockList", "AllowWinBack", "AllowPostpaid"};
		for(String a : allowResults) {
			String value = "";
			try {
				value = response.getJSONObject("allowResults").getString(a);
			} catch (JSONException e) {
				Jug.Log("JSON","Cannot decode allowResults_" + a);
			}
			resultMap.put("a_"+a,value);
		}
	}

	/**
	 * A missing validStatus is stored as "".
	 */
	private static void decodeIsValidOTP(String statusCode, Map<String,String> resultMap, JSONObject response) {
		String validStatus = "";
		try {
			validStatus = response.getString("validStatus");
		} catch (JSONException e) {
			Jug.Log("JSON","Cannot decode validStatus");
		}
		resultMap.put("validStatus",validStatus);
	}

	/**
	 * The listed fields are copied under their own names, with "" for any that are missing.
	 */
	private static void decodeValidateSIM(String statusCode, Map<String,String> resultMap, JSONObject response) {
		String[] profile = {"validStatus", "validStatusDesc", "mnpSimCardNumb", "dammyFlag"};
		for(String p : profile) {
			String value = "";
			try {
				value = response.getString(p);
			} catch (JSONException e) {
				Jug.Log("JSON","Cannot decode " + p);
			}
			resultMap.put(p,value);
		}
	}

	/**
	 * The same pattern as decodeValidateSIM, for the save result fields.
	 */
	private static void decodeSavePortIn(String statusCode, Map<String,String> resultMap, JSONObject response) {
		String[] profile = {"status", "statusDesc", "crmOrderID"};
		for(String p : profile) {
			String value = "";
			try {
				value = response.getString(p);
			} catch (JSONException e) {
				Jug.Log("JSON","Cannot decode " + p);
			}
			resultMap.put(p,value);
		}
	}
	
	private static void decodeQryPackageSet(String statusCode, Map<String,String> resultMap, JSONObject response) {
		JSONArray jArray = null;
		// -1 marks a missing or unreadable list and is stored as "-1", while an empty list gives
		// "0".
		int count = -1;
		try {
			jArray= response.getJSONArray("packageSetList");
			count = jArray.length();
			
		} catch (JSONException e) {
			Jug.Log("JSON","decodeQryPackageSet Cannot decode JSONArray");
		}
		resultMap.put("count",""+count);
		Jug.Log("JSON", "packageSetList count:" + count);
		// The MNPPackage singleton receives the array, or null when the list could not be read.
		MNPPackage.getInstance().setPackage(jArray);
	}

	/**
	 * The language match is exact after lowercasing. "EN" gives "E", but "en-US" or any other
	 * value gives "T".
	 */
	private static String getDeviceLanguage(){
		return ProfileUser.Device.LANGUAGE.toLowerCase().contentEquals("en") ? "E" : "T";
	}

	private static String getPackageLanguage(){
		return ProfileUser.Device.LANGUAGE.toLowerCase().contentEquals("en") ? "Eng" : "Th";
	}

	private static String getPackageListLanguage(){
		return ProfileUser.Device.LANGUAGE.toLowerCase().contentEquals("en") ? "EN" : "TH";
	}
	
	/**
	 * Removes every occurrence of the prefix word, then looks for an exact match in a fixed table
	 * of two-digit codes. A name with the prefix attached still finds its code. Extra spaces or
	 * any unlisted spelling fall through to "".
	 */
	public static String getProvinceCode(String provinceName){
		provinceName = provinceName.replace("จังหวัด","");
		if (provinceName.contentEquals("กรุงเทพมหานคร")) return "01";
		if (provinceName.contentEquals("นนทบุรี")) return "02";
		if (provinceName.contentEquals("ปทุมธานี")) return "03";
		if (provinceName.contentEquals("สมุทรปราการ")) return "04";
		if (provinceName.contentEquals("ประจวบคีรีขันธ์")) return "05";
		if (provinceName.contentEquals("ราชบุรี")) return "06";
		if (provinceName.contentEquals("เพชรบุรี")) return "07";
		if (provinceName.contentEquals("กาญจนบุรี")) return "08";
		if (provinceName.contentEquals("สมุทรสงคราม")) return "09";
		if (provinceName.contentEquals("สมุทรสาคร")) return "10";
		if (provinceName.contentEquals("นครปฐม")) return "11";
		if (provinceName.contentEquals("สุพรรณบุรี")) return "12";
		if (provinceName.contentEquals("พระนครศรีอยุธยา")) return "13";
		if (provinceName.contentEquals("อ่างทอง")) return "14";
		if (provinceName.contentEquals("ลพบุรี")) return "15";
		if (provinceName.contentEquals("สิงห์บุรี")) return "16";
		if (provinceName.contentEquals("สระบุรี")) return "17";
		if (provinceName.contentEquals("นครนายก")) return "18";
		if (provinceName.contentEquals("ปราจีนบุรี")) return "19";
		if (provinceName.contentEquals("สระแก้ว")) return "20";
		if (provinceName.contentEquals("ฉะเชิงเทรา")) return "21";
		if (provinceName.contentEquals("ชลบุรี")) return "22";
		if (provinceName.contentEquals("ระยอง")) return "23";
		if (provinceName.contentEquals("จันทบุรี")) return "24";
		if (provinceName.contentEquals("ตราด")) return "25";
		if (provinceName.contentEquals("นครพนม")) return "26";
		if (provinceName.contentEquals("หนองคาย")) return "27";
		if (provinceName.contentEquals("มุกดาหาร")) return "28";
		if (provinceName.contentEquals("เลย")) return "29";
		if (provinceName.contentEquals("อุดรธานี")) return "30";
		if (provinceName.contentEquals("สกลนคร")) return "31";
		if (provinceName.contentEquals("กาฬสินธุ์")) return "32";
		if (provinceName.contentEquals("ขอนแก่น")) return "33";
		if (provinceName.contentEquals("มหาสารคาม")) return "34";
		if (provinceName.contentEquals("ร้อยเอ็ด")) return "35";
		if (provinceName.contentEquals("ชัยภูมิ")) return "36";
		if (provinceName.contentEquals("นครราชสีมา")) return "37";
		if (provinceName.contentEquals("ยโสธร")) return "38";
		if (provinceName.contentEquals("สุรินทร์")) return "39";
		if (provinceName.contentEquals("ศรีสะเกษ")) return "40";
		if (provinceName.contentEquals("อุบลราชธานี")) return "41";
		if (provinceName.contentEquals("อำนาจเจริญ")) return "42";
		if (provinceName.contentEquals("หนองบัวลำภู")) return "43";
		if (provinceName.contentEquals("เชียงราย")) return "44";
		if (provinceName.contentEquals("แม่ฮ่องสอน")) return "45";
		if (provinceName.contentEquals("เชียงใหม่")) return "46";
		if (provinceName.contentEquals("น่าน")) return "47";
		if (provinceName.contentEquals("พะเยา")) return "48";
		if (provinceName.contentEquals("แพร่")) return "49";
		if (provinceName.contentEquals("ลำปาง")) return "50";
		if (provinceName.contentEquals("กำแพงเพชร")) return "51";
		if (provinceName.contentEquals("ตาก")) return "52";
		if (provinceName.contentEquals("สุโขทัย")) return "53";
		if (provinceName.contentEquals("พิษณุโลก")) return "54";
		if (provinceName.contentEquals("อุตรดิตถ์")) return "55";
		if (provinceName.contentEquals("ชัยนาท")) return "56";
		if (provinceName.contentEquals("เพชรบูรณ์")) return "57";
		if (provinceName.contentEquals("นครสวรรค์")) return "58";
		if (provinceName.contentEquals("อุทัยธานี")) return "59";
		if (provinceName.contentEquals("พิจิตร")) return "60";
		if (provinceName.contentEquals("นราธิวาส")) return "61";
		if (provinceName.contentEquals("ปัตตานี")) return "62";
		if (provinceName.contentEquals("ยะลา")) return "63";
		if (provinceName.contentEquals("พัทลุง")) return "64";
		if (provinceName.contentEquals("สงขลา")) return "65";
		if (provinceName.contentEquals("กระบี่")) return "66";
		if (provinceName.contentEquals("ตรัง")) return "67";
		if (provinceName.contentEquals("นครศรีธรรมราช")) return "68";
		if (provinceName.contentEquals("พังงา")) return "69";
		if (provinceName.contentEquals("ภูเก็ต")) return "70";
		if (provinceName.contentEquals("ชุมพร")) return "71";
		if (provinceName.contentEquals("ระนอง")) return "72";
		if (provinceName.contentEquals("สุราษฎร์ธานี")) return "73";
		if (provinceName.contentEquals("สตูล")) return "74";
		if (provinceName.contentEquals("ลำพูน")) return "75";
		if (provinceName.contentEquals("บุรีรัมย์")) return "76";
		if (provinceName.contentEquals("บึงกาฬ")) return "77";
		
		// Callers receive "" rather than null for unknown names, so the result can be concatenated
		// directly.
		return "";
	}
	
}
