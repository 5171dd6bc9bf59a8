/*
 * Holds the app's SIM-related session state as static fields in nested holder classes: the SIM
 * card just read (serial, IMSI, PIN, phonebook sizes), a change-SIM request, CCB subscriber and
 * customer records, and the Swap and MNP flows. Nothing is instantiated, so every caller reads and
 * writes the same class-level fields, and values persist until the matching clear method runs.
 * CCB.clearCCBProfile chains four group clears. Subscriber.setSubscriberNumber and MNP.setMsisdn
 * both write logMSISDN, so it holds whichever number was set last.
 */
package com.obvoto.magicporting.dao;

import android.util.Base64;

import com.obvoto.magicporting.manager.Jug;

public class ProfileSIM {
	
	private static final String TAG = "ProfileSIM";
	
	/**
	 * Public and shared; clearSIMProfile resets it only when called with keepOTP false.
	 */
	public static String OTP = "";
	
	private static String ICCID = "";
	private static String PIN = "";
	private static String IMSI = "";
	private static boolean USIM = false;
	private static boolean askPIN = false;
	
	/**
	 * The plain fields hold the 2G phonebook sizes and the u-prefixed ones the USIM sizes; each
	 * pair is written only together by its setter.
	 */
	private static int FileSize = 0;
	private static int RecordSize = 0;
	private static int uFileSize = 0;
	private static int uRecordSize = 0;
	
	private static int numberContact = 0;
	private static int uNumberContact = 0;
	private static int allNumberContact = 0;
	
	/**
	 * None of the clear methods here reset this, so it keeps the last number set through
	 * Subscriber or MNP.
	 */
	public static String logMSISDN = "";
	
	/**
	 * Passing true keeps an OTP already received while every other SIM field returns to its empty
	 * or zero default.
	 */
	public static void clearSIMProfile(boolean keepOTP){
		PIN = "";
		IMSI = "";
		USIM = false;
		askPIN = false;
		ICCID = "";
		if (!keepOTP) {
			OTP = "";
		}
		
		FileSize = 0;
		RecordSize = 0;
		uFileSize = 0;
		uRecordSize = 0;
		
		numberContact = 0;
		uNumberContact = 0;
		allNumberContact = 0;
	}
	
	public static void setPhonebook2G(int simFileSize,int simRecordSize){
		FileSize = simFileSize;
		RecordSize = simRecordSize;
		// Integer division drops any remainder: a file of 5020 bytes with 50-byte records gives
		// 100 slots. A record size of zero throws ArithmeticException.
		numberContact = simFileSize / simRecordSize;
	}
	
	public static void setPhonebookUSIM(int simFileSize,int simRecordSize){
		uFileSize = simFileSize;
		uRecordSize = simRecordSize;
		// Same derivation as the 2G setter, with the same rule that the record size must be
		// nonzero.
		uNumberContact = uFileSize/ uRecordSize;
	}
	
	public static int get2GFileSize(){return FileSize;}
	public static int getUSIMFileSize(){return uFileSize;}
	public static int get2GRecordSize(){return RecordSize;}
	public static int getUSIMRecordSize(){return uRecordSize;}
	public static int get2GSlot(){ return numberContact; }
	public static int getUSIMSlot(){ return uNumberContact; }
	/**
	 * Sums the slots derived by the two setters; a type whose setter was never called adds 0.
	 */
	public static int getAllSlot(){ return numberContact+uNumberContact; }
	
	public static boolean isSimCardReady(){
		// Both the IMSI and the serial must be non-empty, so setting only one of them still
		// reports not ready.
		return (!IMSI.isEmpty() && !ICCID.isEmpty())? true:false;
	}

	public static boolean isAskPIN() {
		return askPIN;
	}

	public static void setAskPIN(boolean askPIN) {
		Jug.Log(TAG, "setAskPIN to "+askPIN);
		ProfileSIM.askPIN = askPIN;
	}

	public static String getSimSerial() {
		return ICCID;
	}
	public static void setSimSerial(String simSerial) {
		Jug.Log(TAG, "setSimSerial to "+simSerial);
		ProfileSIM.ICCID = simSerial;
	}

	public static boolean isUSIM() {
		return USIM;
	}
	public static void setUSIM(boolean isUSIM) {
		Jug.Log(TAG, "setUSIM to "+isUSIM);
		ProfileSIM.USIM = isUSIM;
	}

	public static String getPin() {
		return PIN;
	}
	public static void setPin(String pIN) {
		// Only the call is logged, unlike the other setters, so the PIN value never reaches the
		// log.
		Jug.Log(TAG, "setPin");
		PIN = pIN;
	}

	public static String getImsi() {
		return IMSI;
	}
	public static void setImsi(String iMSI) {
		Jug.Log(TAG, "setImsi to "+iMSI);
		ProfileSIM.IMSI = iMSI;
	}

	public static void ClearPin() {
		ProfileSIM.PIN = "";
		
	}
	
	public static class ChangeSIM {
		
		public static String customerNumber = "";
		public static String subscriberNumber = "";
		public static String identityType = "";
		public static String identityNumber = "";
		public static String companyCode = "";
		public static String changeReasonCode = "";
		
		public static String getVerifyIDCard(){
			// Returns the last four characters only when the number is longer than five:
			// "1234567890123" gives "0123", while a five-character number gives "".
			return identityNumber.length() > 5 ? identityNumber.substring(identityNumber.length()-4, identityNumber.length()):"";
		}
		
		/**
		 * Resets the request fields and the old-card fields; newsim fields are left as they are.
		 */
		public static void clearChangeSIMCard(){
			customerNumber = "";
			subscriberNumber = "";
			identityType = "";
			identityNumber = "";
			companyCode = "";
			changeReasonCode = "";

			ChangeSIM.old.simcardNumber = "";
			ChangeSIM.old.imsiNumber = "";
			ChangeSIM.old.simcardStyle = "";
			ChangeSIM.old.simcardGenerationType = "";
		}
		
		public static class old {
			public static String simcardNumber = "";
			public static String imsiNumber = "";
			public static String simcardStyle = "";
			public static String simcardGenerationType = "";
			public static String getIMSIPrefix(){
				// Needs more than eight characters, else "-". If the first five equal "52005", it
				// returns characters 5 and 6 plus "X", so "520050812345678" gives "08X"; any other
				// prefix gives a fixed label.
				return (imsiNumber.length() > 8 ? imsiNumber.substring(0, 5).contentEquals("52005")? imsiNumber.substring(5,7)+"X" : "DTAC SIM":"-");
			}
			public static boolean isUSIM(){ 
				// Case-sensitive: the style must be at least two characters, start with "U", and
				// not be exactly "U3", so "U" alone and "u2" both return false.
				return ((simcardStyle != null) && (simcardStyle.length() > 1) && (simcardStyle.substring(0, 1).contentEquals("U")) && !(simcardStyle.contentEquals("U3")));
			}
		}

		public static class newsim {
			public static String simcardNumber = "";
			public static String dealerNumber = "";
			public static String dealerName = "";
			public static String cardDummyFlag = "";
			public static String ADMKey = "";
			public static String NewImsi = "";
		}
	}
	
	public static class CCB {
		
		/**
		 * Reads the private subscriber number, which is set only through
		 * Subscriber.setSubscriberNumber.
		 */
		public static String getMSISDN(){
			return Subscriber.subscriberNumber;
		}
		
		public static void clearCCBProfile(){
			Jug.Log(TAG, "clearCCBProfile");
			Subscriber.clearSubscriber();
			Profile.clearProfile();
			NationWide.clearNationWide();
			ConsentInfo.clearConsentInfo();
		}
		
		public static String getRegisterIDNumber(){
			// A telephone type of "T" takes the number from Profile; any other type, including
			// empty, falls back to NationWide.
			return Subscriber.telephoneType.contentEquals("T") ? Profile.identityNumber : NationWide.identityNumber;
		}
		
		public static String getInputIdNumber(){
			return ProfileCustomer.idcard;
		}
		
		public static String getInputIdNumberType(){
			String InputIdNumberType = "";
			// Returns "01" when Jug.isNumeric accepts the entered idcard, and "15" for anything
			// else.
			if(Jug.isNumeric(ProfileCustomer.idcard)){
				InputIdNumberType = "01";
			}else {
				InputIdNumberType = "15";
			}
			return InputIdNumberType;
		}
		
		public static boolean isRegistered(){
			// True for type "T" or, for any other type, when NationWide.flag is "Y".
			return (Subscriber.telephoneType.contentEquals("T") || NationWide.flag.contentEquals("Y"));
		}
		
		public static boolean isPrepaid(){
			return Subscriber.telephoneType.contentEquals("P");
		}
		
		public static boolean isConsent(){
			return false;
		}
		
		public static class NewCard {
			public static String cardDummyFlag = "";
			public static String ADMKey = "";
			public static String NewImsi = "";
			public static String dealerNumber = "";
			public static String dealerName = "";
			
			public static void clearNewCard(){
				cardDummyFlag = "";
				ADMKey = "";
				NewImsi = "";
				dealerNumber = "";
				dealerName = "";
			}
		}
		
		public static class Subscriber {
			/**
			 * Private so that every write goes through the setter, which keeps logMSISDN in step.
			 */
			private static String subscriberNumber = "";
			public static String simcardNumber = "";
			public static String telephoneType = "";
			public static String subscriberStatus = "";
			public static String lastChangeDatetime = "";
			public static String billingProductCode = "";
			public static String title = "";
			public static String firstname = "";
			public static String lastname = "";
			private static String cardStyle = "";
			public static String multiSIMFlag = "";
			public static String portoutStatus = "";
			public static String imsiNumber = "";
			private static String groupType = "-";
			private static String smsFlag = "th";
			
			public static void setSubscriberNumber(String subscriberNumber) {
				Subscriber.subscriberNumber = subscriberNumber;
				ProfileSIM.logMSISDN = subscriberNumber;
			}
			public static void setCardStyle(String cardStyle) {
				Subscriber.cardStyle = cardStyle;
			}
			public static boolean isUSIM(){
				// Case-insensitive, unlike ChangeSIM.old.isUSIM: any style starting with "u" or
				// "U" counts except "u3" or "U3", so the single letter "u" returns true. An empty
				// style returns false.
				return (cardStyle.length() > 0) ? cardStyle.substring(0,1).toLowerCase().contentEquals("u") && !cardStyle.toLowerCase().contentEquals("u3") : false;
			}

			public static void clearSubscriber(){
				simcardNumber = "";
				subscriberNumber = "";
				telephoneType = "";
				subscriberStatus = "";
				lastChangeDatetime = "";
				billingProductCode = "";
				title = "";
				firstname = "";
				lastname = "";
				cardStyle = "";
				multiSIMFlag = "";
				portoutStatus = "";
				imsiNumber = "";
				groupType = "-";
				smsFlag = "th";
			}
			
			public static void setSMSFlag(String T_E) {
				if (T_E != null){
					// "e" and "en" in any letter case both map to "en"; every other value, and
					// null, maps to "th".
					if (T_E.toLowerCase().contentEquals("e")) {
						smsFlag = "en";
					} else if (T_E.toLowerCase().contentEquals("en")) {
						smsFlag = "en";
					} else {
						smsFlag = "th";
					}
				}else {
					smsFlag = "th";
				}
			}
			public static String getSMSFlag() {
				return smsFlag;
			}
			public static void setGroupType(String groupType) {
				Subscriber.groupType = groupType;
			}
			public static String getGroupType() {
				// A single-character group such as "A" is reported as "-", as are null and empty.
				return (groupType != null && groupType.length() > 1) ? groupType : "-";
			}
		}

		public static class Profile {
			public static String customerNumber = "";
			public static String companyCode = "";
			public static String groupCode = "";
			public static String customerStatus = "";
			public static String firstname = "";
			public static String lastname = "";
			public static String identityType = "";
			public static String identityNumber = "";
			public static String moreSubscriber = "";

			public static void clearProfile(){
				customerNumber = "";
				companyCode = "";
				groupCode = "";
				customerStatus = "";
				firstname = "";
				lastname = "";
				identityType = "";
				identityNumber = "";
				moreSubscriber = "";
			}
		}
		
		public static class NationWide {
			public static String title = "";
			public static String firstname = "";
			public static String lastname = "";
			public static String identityType = "";
			public static String identityName = "";
			public static String identityNumber = "";
			public static String gender = "";
			public static String flag = "";
			
			public static void clearNationWide(){
				title = "";
				firstname = "";
				lastname = "";
				identityType = "";
				identityName = "";
				identityNumber = "";
				gender = "";
				flag = "";
			}
		}
		
		public static class ConsentInfo {
			public static String lastChangeDatetime = "";
			public static String identityType = "";
			public static String identityName = "";
			public static String identityNumber = "";
			public static String documentStatus = "";
			public static String retailerCode = "";
			public static String magicRetailerCode = "";
			public static String customerNumber = "";
			public static String createDatetime = "";
			/**
			 * Defaults to 2, and clearConsentInfo restores 2 rather than zero.
			 */
			public static int actionType = 2;
			
			public static void clearConsentInfo(){
				lastChangeDatetime = "";
				identityType = "";
				identityName = "";
				identityNumber = "";
				documentStatus = "";
				retailerCode = "";
				magicRetailerCode = "";
				customerNumber = "";
				createDatetime = "";
				actionType = 2;
			}
 		}
	}

	public static class Swap {

		public static final int PACKAGE_VOICE = 1;
		public static final int PACKAGE_DATA = 2;
		/**
		 * setIdcard stores data only while this is true.
		 */
		public static boolean isFromSwap = false;

		public static String msisdn = "";
		public static String otp = "";
		public static String idCard = "";
		public static String firstname = "";
		public static String lastname = "";
		public static String telephoneType = "";
		public static int phoneSelection = 0;
		public static String operator_code = "";
		public static String newSimNumber = "";
		public static String newSimSerial = "";
		public static String customerNumber = "";
		public static String imie = "";
		public static boolean isUSIM = true;
		public static String consentFilename = "";
		public static byte[] ConsentPhoto;
		private static byte[] idCardPhoto;

		private static boolean isInitial= false;
		
		public static class Discount {
			public static String packageIdVoice = "";
			public static String packageNameVoice = "";
			public static String packageIdData = "";
			public static String packageNameData = "";
			public static String discount = "0";
			
			public static void clearDiscount(){
				packageIdVoice = "";
				packageNameVoice = "";
				packageIdData = "";
				packageNameData = "";
				discount = "0";
			}
			
			public static boolean isHasDiscount(){
				return (!discount.contentEquals("0") && !discount.isEmpty());
			}
			
			public static String getPackageCode(int selection){
				// Only PACKAGE_VOICE picks voice; any other selection falls through to data.
				return selection == PACKAGE_VOICE ? packageIdVoice : packageIdData;
			}
			
			public static String getPackageName(int selection){
				return selection == PACKAGE_VOICE ? packageNameVoice : packageNameData;
			}
		}

		public static void clearSwap(){
			Swap.consentFilename = "";
			Swap.customerNumber = "";
			Swap.ConsentPhoto = null;
			// Restores the default of true rather than false.
			Swap.isUSIM = true;
			Swap.isFromSwap = false;

			Swap.isInitial = false;
			Swap.operator_code = "";
			Swap.newSimNumber = "";
			Swap.newSimSerial = "";
			Swap.msisdn = "";
			Swap.idCard = "";
			Swap.firstname = "";
			Swap.lastname = "";
			Swap.phoneSelection = 0;
			Swap.telephoneType = "";
			Swap.imie = "";
			Swap.otp = "";
			if (Swap.idCardPhoto != null){
				Swap.idCardPhoto = null;
			}
			Discount.clearDiscount();
		}
		
		public static String getPrice(int selection){
			// Selection 1, the value of PACKAGE_VOICE, prices at "200"; every other selection
			// prices at "600".
			return selection == 1 ? "200" : "600";
		}
		
		public static void setIdcard(String idcard, String firstname, String lastname, byte[] idCardPhoto) {
			// Outside the swap flow the arguments are ignored and isInitialId turns false.
			if (Swap.isFromSwap) {
				isInitial = true;
				// The photo is copied, so later changes to the caller's array don't reach the
				// stored one. A null photo throws NullPointerException here.
				byte[] copy = new byte[idCardPhoto.length];
				System.arraycopy( idCardPhoto, 0, copy, 0, idCardPhoto.length );
				Swap.idCard = idcard;
				Swap.firstname = firstname;
				Swap.lastname = lastname;
				Swap.idCardPhoto = copy;
			}else {
				isInitial= false;
			}
		}
		
		public static boolean isInitialId(){
			return isInitial;
		}
		
		public static boolean isPostpaid(){
			return telephoneType.contentEquals("T");
		}
		
		public static boolean isMNP(){
			// Any code other than the two listed counts as MNP, including the empty default.
			return !operator_code.contentEquals("52005") && !operator_code.contentEquals("52018");
		}
		
		public static String getMaskedIdCard(){
			// Keeps all but the last four characters and replaces them with "XXXX":
			// "1234567890123" gives "123456789XXXX". An id shorter than four characters throws
			// StringIndexOutOfBoundsException.
			return idCard.substring(0, idCard.length()-4)+"XXXX";
		}
	
		public static String getBase64IdCardPhoto() {
			// NO_WRAP yields a single line without line breaks; with no stored photo the result is
			// "".
			return (idCardPhoto == null) ? "":Base64.encodeToString(idCardPhoto, Base64.NO_WRAP);
		}
		
		
		public static String getOMRTelpType(){
			return Swap.isPostpaid()? "TEL":"PRE";
		}
		
		public static String getPackageCode(int selection){
			if (Swap.isPostpaid()){
				// The code depends on both the payment type and the selection; any selection other
				// than PACKAGE_VOICE takes the second code.
				return (selection == PACKAGE_VOICE)? "21300172" : "21500309";
			} else {
				return (selection == PACKAGE_VOICE)? "21200200" : "21230477";
			}
		}
	}
	
	public static class MNP {

		private static String msisdn = "";
		public static String toTelpType = "";
		public static String packageId = "";
		public static String packageName = "";
		public static String packagePrice = "";
		
		public static String newSIMSerial = "";
		public static String imsiPrefix = "019";
		public static String consentFilename = "";
		public static byte[] ConsentPhoto;
		
		public static String donorOperCode = "";
		public static String donorOperName = "";
		public static String ownerOperCode = "";
		public static String ownerOperName = "";
		
		private static String address = "";
		
		public static String OTP = "";
		/**
		 * clearMNP restores this same default, and setPinCode replaces it.
		 */
		private static String pinCode = "23456789";

		public static void clearMNP(){
			MNP.OTP = "";
			MNP.msisdn = "";
			MNP.toTelpType = "";
			MNP.packageId = "";
			MNP.newSIMSerial = "";
			MNP.imsiPrefix = "019";
			MNP.consentFilename = "";
			MNP.ownerOperName = "";
			MNP.ownerOperCode = "";
			MNP.donorOperName = "";
			MNP.donorOperCode = "";
			MNP.address = "";
			MNP.packageName = "";
			MNP.packagePrice = "";
			MNP.pinCode = "23456789";
			
			if (MNP.ConsentPhoto != null){
				MNP.ConsentPhoto = null;
			}
		}
		
		public static void setPinCode(String pincode){
			MNP.pinCode = pincode;
		}
		public static String getPinCode(){
			return MNP.pinCode;
		}
		
		public static String getChannelId(){
			return  "0801";
		}
		
		public static void setAddress(String address) {
			MNP.address = address;
		}
		public static String getAddress() {
			return MNP.address;
		}
		// Numbers starting with "0" are stored with the "66" country code instead
		public static void setMsisdn(String msisdn) {
			// For "0812345678" this stores "66812345678". An empty string throws
			// StringIndexOutOfBoundsException and null throws NullPointerException.
			if (msisdn.substring(0, 1).contentEquals("0")){
				MNP.msisdn = "66"+msisdn.substring(1);
			}else {
				MNP.msisdn = msisdn;
			}
			// Records the normalised number, not the input.
			logMSISDN = (MNP.msisdn);
		}
		public static String getMsisdn() {
			return MNP.msisdn;
		}
	}

	
}
