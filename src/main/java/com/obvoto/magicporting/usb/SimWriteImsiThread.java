package com.obvoto.magicporting.usb;

import com.obvoto.magicporting.util.Activities;

public class SimWriteImsiThread extends Thread {

	public SimWriteImsiThread(Activities activity, int id, String imsi, String admKey) {
	}
}
