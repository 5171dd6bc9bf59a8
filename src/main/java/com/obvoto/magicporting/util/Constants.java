/*
 * Holds the fixed codes and keys the app compares against: navigation actions, USB plug outcomes,
 * SIM animation modes, status tags, SIP account settings and shared-preference keys.
 */
package com.obvoto.magicporting.util;

public class Constants {
	/**
	 * Navigation action codes 1 to 9; each value is distinct, so one int can select the next step.
	 */
	public static final int GO_TO_HAPPY_RTR = 1;
	public static final int GO_TO_CONSENT = 2;
	public static final int START_PORTING = 3;
	public static final int BACK_TO_MENU = 4;	
	public static final int GO_TO_BARCODE = 5;
	public static final int GO_TO_SMARTCARD = 6;
	public static final int GO_TO_MANUAL_INPUT = 7;
	public static final int START_BARCODE = 8;
	public static final int START_INPUT = 9;
	
	
	/**
	 * USB plug outcomes start at 0, so success is 0 and these values overlap the navigation codes
	 * above; keep the two sets apart when comparing.
	 */
	public static final int USB_PLUG_SUCCESS = 0;
	public static final int USB_PLUG_DENINED = 1;
	public static final int USB_PLUG_FAILED = 2;
	public static final int USB_PLUG_REMOVE = 3;
	
	/**
	 * CustomView treats only SIM_ANIM_INSERT specially: it picks the insert animation and up
	 * arrow, and any other value picks the remove animation and down arrow.
	 */
	public static final int SIM_ANIM_INSERT = 1;
	public static final int SIM_ANIM_REMOVE = 2;
	
	
	public static final String HAPPY_RTR_PACKAGE = "th.co.dtac.happy.rtr";
	public static final String MAGIC_PORTING_PACKAGE = "com.obvoto.magicporting";
	
	public static final String USB_REMOVE = "UsbRemove";
	public static final String USB_OK = "UsbOk";
	public static final String USB_NOT_SUPPORT = "NoUsbDevice";
	public static final String SIM_REMOVE = "SimRemove";
	public static final String BARCODE_SUCCESS = "BarcodeSuccess";
	public static final String SWAP_IDCARD_SUCCESS = "SwapIdCardSuccess";
	public static final String PHONEBOOK_COPY_SUCCESS = "CopySuccess";
	public static final String MANUAL_INPUT_SUCCESS = "InputSuccess";	
	public static final String PORTING_SUCCESS = "PortingSuccess";
	public static final String BACK_PRESS = "BackPress";
	public static final String TOKEN_EXPIRED = "TokenExpired";
	
	
	/**
	 * SIP account settings: domain, server address, user name and password.
	 */
	public static final String SIP_DOMAIN = "huawei.com";
	public static final String SIP_ADDRESS = "203.0.113.10";
	public static final String SIP_USERNAME = "YOUR_SIP_USERNAME";
	public static final String SIP_PASSWORD = "YOUR_SIP_PASSWORD";
	
	
	/***** SAVE TO SHARED PREFERENCE **********/
	public static final String SHARE_USER = "user";
	
	public static final String SHARE_TOKEN = "token";
	public static final String SHARE_GCM_TOKEN = "GcmToken";
	public static final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	
}
