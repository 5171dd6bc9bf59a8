/*
 * Background loop that watches the attached USB devices and drives the permission request and the
 * release of the card reader. On each pass it takes the first device whose class is per-interface
 * with subclass 0. While such a device is present, it asks for permission once per plug-in, unless
 * permission is already held or usbPause is set, and polls every 500 ms. When no such device is
 * present, it clears the per-plug flag, runs releaseUsb and polls every 100 ms. UsbBroadcast
 * handles the answer, and the two share Jug.UsbPermissionPass.
 */
package com.obvoto.magicporting.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ImageView;

import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;
import com.obvoto.magicporting.util.Constants;

import java.util.HashMap;

public class UsbThread extends Thread
{

    private String TAG = "UsbThread";
    private Context mContext;
    private boolean usbPlug = false;
    private BroadcastReceiver mUsbReceiver;
    private ImageView mAnimation;

    /**
     * When ivUsbCable is non-null, the context must be an Activity, because run casts it to stop
     * the animation.
     */
    public UsbThread(Context context, BroadcastReceiver usbReceiver, ImageView ivUsbCable)
    {
        this.mContext = context;
        this.mUsbReceiver = usbReceiver;
        this.mAnimation = ivUsbCable;
        Jug.Log(TAG, "constructor set parameter");
    }

    /**
     * volatile so the loop sees killThread's write from another thread; the loop ends at its next
     * check, after the current sleep.
     */
    private volatile boolean usbKill = false;

    public void killThread()
    {
        Jug.Log(TAG, "killThread");
        usbKill = true;
    }

    /**
     * firstRemove records that a request was made, so releaseUsb acts once per plug; firstUsbPlug
     * stops repeat requests while the same device stays attached.
     */
    private boolean firstRemove = false;
    private boolean firstUsbPlug = false;
    /**
     * Reset to false when run starts; while true, no permission request is made.
     */
    public boolean usbPause = false;

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    @Override
    public void run()
    {
        Jug.Log(TAG, "start thread");
        usbPause = false;
        UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // The request code and flags are 0; UsbBroadcast matches only the intent's action.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        while (true)
        {
            synchronized (this)
            {
                if (usbKill)
                {
                    Jug.Log(TAG, "Thread is killed.");
                    break;
                }
            }

            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            boolean PlugFlag = false;
            UsbDevice Plugdevice = null;
            for (UsbDevice device : deviceList.values())
            {

                // This class test is the only check, so any such device qualifies, and only the
                // first one in map order is used.
                if (device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE
                        && device.getDeviceSubclass() == 0)
                {
                    PlugFlag = true;
                    Plugdevice = device;
                    Jug.Log(TAG, "USB Device found " + device);
                    break;
                }
            }

            int sleepTime;
            if (PlugFlag)
            {//Plug
                // For example, the first pass after a plug-in with no grant yet sends a request
                // and sets both flags; later passes skip the request until an unplug clears
                // firstUsbPlug.
                if (!Jug.UsbPermissionPass && !usbPause && !firstUsbPlug)
                {
                    if (mAnimation != null)
                    {
                        ((Activity) mContext).runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                mAnimation.clearAnimation();
                            }
                        });
                    }
                    // The answer arrives asynchronously as the ACTION_USB_PERMISSION broadcast.
                    mUsbManager.requestPermission(Plugdevice, mPermissionIntent);
                    Jug.Log(TAG, "USB First Plug " + Plugdevice);
                    firstRemove = true;
                    firstUsbPlug = true;
                }
                usbPlug = true;
                sleepTime = 500;
            } else
            {//!Plug
                usbPlug = false;
                firstUsbPlug = false;
                // Called on every empty pass; releaseUsb acts only after a granted plug.
                releaseUsb();
                sleepTime = 100;
            }

            try
            {
                sleep(sleepTime);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only after a request was made and permission is held. It clears both flags, so later
     * empty passes do nothing until the next grant, then reports the removal and closes the
     * reader.
     */
    private void releaseUsb()
    {
        if (firstRemove && Jug.UsbPermissionPass)
        {
            Jug.Log(TAG, "USB First unPlug ");
            ((Activities) Jug.getCurrentContext()).onUsbChange(Constants.USB_PLUG_REMOVE);
            firstRemove = false;
            Jug.UsbPermissionPass = false;
            SmartCardInterface.releaseDevice();
        }
    }
}
