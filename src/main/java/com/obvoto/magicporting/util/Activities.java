/*
 * Abstract activity whose subclasses handle USB and SIM-slot status changes and result maps from
 * HTTP and SIM tasks.
 */
package com.obvoto.magicporting.util;

import android.app.Activity;

import java.util.Map;

public abstract class Activities extends Activity {
	public abstract void onUsbChange(int status);
	public abstract void onSimSlotChange(int status);
	public abstract void postExecHttp(int pid,Map<String, String> result);
	public abstract void postExecSim(int pid,Map<String, String> result);
}
