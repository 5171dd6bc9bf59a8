/*
 * Keeps the signed-in user's session as static fields: login token, seller and retailer codes, a
 * list of CCB user names, push-token state, and menu and feature flags. A nested Device holder is
 * filled from telephony, package and build data. isLoginPass depends on setToken having stored a
 * non-empty token, and getGcmToken returns a value only after setGcmToken has run.
 * clearUserProfile resets identity and push state but leaves the menu flags, feature flags and CCB
 * list as they were.
 */
package com.obvoto.magicporting.dao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;

import java.util.Map;

public class ProfileUser {

	public static String RTRCode = "";
	public static String username = "";
	public static String ccb_username = "";
	public static String seller_id = "";
	
	private static String user_token = "";
	private static String []ccb_userlist;
	private static String GcmToken = "";
	public static boolean GcmReady = false;
	public static boolean GcmSupport = false;
	public static boolean newAuthen = false;
	
	public static boolean access_menu_porting = true;
	public static boolean access_menu_phonebook = true;
	private static boolean access_menu_change_sim = true;
	public static boolean access_menu_mnp = true;
	public static boolean access_menu_swap2g = true;
	public static boolean access_menu_swap2g_newsim = true;
	public static boolean canMaps = false;
	public static boolean canMnpDevice = false;
	public static boolean canSwap2GDiscount = false;
	public static boolean canSwap2GNewSim = false;
	public static boolean canPre2Post = false;
	public static boolean canPorted = true;
	public static String userLocation = "";
	public static boolean usb_support = true;
	
	public static void setCCBUserList(Map<String, String> map,int count){
		// Reads keys user_0 to user_(count-1); a missing key leaves null in its slot. A count of 0
		// gives an empty array, and a negative count throws NegativeArraySizeException.
		ccb_userlist = new String[count];
		for (int i = 0; i < count; i++) {
			ccb_userlist[i] = map.get("user_"+i);
		}
	}
	
	public static int getCCBUserCount(){
		// Returns 0 both before any list is set and after clearCCBUserList.
		return ccb_userlist != null ? ccb_userlist.length : 0;
	}
	
	public static boolean getAccessMenuChangeSIM() {
		return access_menu_change_sim;
	}

	public static void setCanChangeSIM(boolean can_change_sim) {
		ProfileUser.access_menu_change_sim = can_change_sim;
	}

	public static void clearCCBUserList(){
		ccb_userlist = null;
	}
	
	public static String[] getCCBUserList(){
		return ccb_userlist;
	}

	public static String getToken() {
		return user_token;
	}

	public static void setToken(String token) {
		ProfileUser.user_token = token;
	}
	
	public static boolean isLoginPass(){
		// Login counts as passed as soon as any non-empty token is stored.
		return !user_token.isEmpty();
	}
	
	public static void clearUserProfile(){
		RTRCode = "";
		username = "";
		ccb_username = "";
		seller_id = "";
		user_token = "";
		userLocation = "";
		
		GcmToken = "";
		GcmReady = false;
		GcmSupport = false;
		
		// Only this feature flag is restored, and it returns to its default of true.
		canPorted = true;
	}
	
	public static String getGcmToken(){
		// Until setGcmToken runs, or after clearUserProfile, callers get "" even if a token field
		// holds a value.
		return GcmReady ? GcmToken : "";
	}
	
	public static void setGcmToken(String GcmToken){
		GcmReady = true;
		// Compares with the stored copy so that the shared preference is written only when the
		// token changed.
		String output = Jug.getShareString("GcmToken");
		if (!GcmToken.contentEquals(output)){
			Jug.setShareString("GcmToken", GcmToken);
		}
		ProfileUser.GcmToken = GcmToken;
	}
	
	public static class Device {
		
		public static String UUID = "";
		public static String IMSI = "";
		public static String IMIE = "";
		public static String APP_VERSION = "";
		public static String CODE_VERSION = "";
		public static String NETWORK_OPERATOR = "";
		public static String SIM_OPERATOR = "";
		public static String SIM_SERIAL = "";
		public static String NETWORK_TYPE = "";
		public static String PHONE_VERSION = "";
		public static String SDK_VERSION = "";
		public static String PHONE_BRAND = "";
		public static String PHONE_MODEL = "";
		public static String PHONE_MANUFACTURER = "";
		public static String LANGUAGE = "";
		public static float DENSITY = 0;
		
		public static void initDeviceInfo(Context c){
			
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			// Both UUID and IMIE come from getDeviceId, so they hold the same value. These
			// telephony calls require the phone-state permission and can throw SecurityException
			// without it.
			Device.UUID = tm.getDeviceId();
			Device.IMSI = tm.getSubscriberId();
			Device.IMIE = tm.getDeviceId();
			
			// If the package lookup fails, both version fields keep their earlier values.
			try {
				PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
				Device.APP_VERSION = pInfo.versionName;
				Device.CODE_VERSION = ""+pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Device.NETWORK_OPERATOR = tm.getNetworkOperator();
			Device.SIM_OPERATOR = tm.getSimOperator();
			Device.SIM_SERIAL = tm.getSimSerialNumber();
			Device.NETWORK_TYPE = ""+tm.getNetworkType();
			Device.PHONE_VERSION = Build.VERSION.RELEASE;
			Device.SDK_VERSION = ""+Build.VERSION.SDK_INT;
			Device.PHONE_BRAND = Build.BRAND;
			Device.PHONE_MANUFACTURER = Build.MANUFACTURER;
			Device.PHONE_MODEL = Build.MODEL;
			Device.LANGUAGE = c.getResources().getString(R.string.langauge);
			// Read from the display metrics of the given context's resources.
			Device.DENSITY =c.getResources().getDisplayMetrics().density;
			
		}
		
	}
	
	
}
