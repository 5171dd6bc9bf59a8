package com.obvoto.magicporting.usb;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvoto.magicporting.util.Activities;

public class SimWritePhonebookThread extends Thread {
	public static int contactWrited = 0;
	public static int TotalnumberContact = 0;

	public SimWritePhonebookThread(Activities activity, int id, ProgressBar pbCount, TextView tvCount) {
	}
}
