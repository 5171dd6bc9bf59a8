package com.obvoto.magicporting.activity.maps;

import com.obvoto.magicporting.util.Activities;

import java.util.Map;

public class SearchDtacBookingActivity extends Activities {
	public void onUsbChange(int status) {}
	public void onSimSlotChange(int status) {}
	public void postExecHttp(int pid, Map<String, String> result) {}
	public void postExecSim(int pid, Map<String, String> result) {}
}
