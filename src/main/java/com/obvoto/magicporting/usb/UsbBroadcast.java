/*
 * Handles the answer to the USB permission request that UsbThread sends. When permission is
 * granted for a device, it opens the reader through SmartCardInterface.setUsbDevice. On success it
 * logs the plug, starts a new SmartCardInteruptThread and reports success to the current activity;
 * otherwise it reports failure. A denial clears Jug.UsbPermissionPass and reports
 * USB_PLUG_DENINED.
 */
package com.obvoto.magicporting.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Constants;

public class UsbBroadcast extends BroadcastReceiver
{
    private final String TAG = "UsbBroadcast";
    /**
     * Must match the action in UsbThread's permission PendingIntent, or grants never reach this
     * receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Jug.Log(TAG, "receive broadcast " + action);
        // Any other action is only logged.
        if (ACTION_USB_PERMISSION.equals(action))
        {
            synchronized (this)
            {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A missing extra counts as a denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    // A grant without a device changes nothing, neither the flag nor the activity.
                    if (device != null)
                    {
                        Jug.Log(TAG, "accept permission for device " + device);
                        // Set before setup is tried, so UsbThread stops asking even if
                        // setUsbDevice then fails.
                        Jug.UsbPermissionPass = true;
                        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        if (SmartCardInterface.setUsbDevice(device, mUsbManager))
                        {
                            Jug.httpLogging(3, "USB Plug", Jug.mapDevice(device, SmartCardInterface.mInterface));
                            // Started only after setUsbDevice has set mSmartCardReady, because the
                            // thread exits at once when that flag is false.
                            Jug.interuptThread = new SmartCardInteruptThread();
                            Jug.interuptThread.start();
                            ((Activities) Jug.getCurrentContext()).onUsbChange(Constants.USB_PLUG_SUCCESS);
                        } else
                        {
                            ((Activities) Jug.getCurrentContext()).onUsbChange(Constants.USB_PLUG_FAILED);
                        }
                    }
                } else
                {
                    Jug.Log(TAG, "denied permission for device " + device);
                    Jug.UsbPermissionPass = false;
                    ((Activities) Jug.getCurrentContext()).onUsbChange(Constants.USB_PLUG_DENINED);
                }
            }
        }
    }
}
