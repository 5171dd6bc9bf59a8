/*
 * Keeps the single USB connection to a smart-card reader in static state and moves bytes over it.
 * setUsbDevice finds the reader's smart-card (CCID) class interface, opens it and claims it.
 * setEndpoint then picks out the bulk in, bulk out and interrupt endpoints, and sets
 * mSmartCardReady only when both bulk endpoints exist. After that, sendData writes one command
 * block, and readResponse polls the bulk in endpoint and hands each chunk to SIMReader.In_CCID to
 * build a result map; selectPath chains the two over a file path. The interrupt thread shares
 * these fields, and releaseDevice tears them down.
 */
package com.obvoto.magicporting.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;

import java.util.Arrays;
import java.util.HashMap;

public class SmartCardInterface
{
    /**
     * Built eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static final SmartCardInterface ourInstance = new SmartCardInterface();

    /**
     * Overwrites the static context on every call, so the last caller's context wins; the same
     * instance is returned each time.
     */
    public static SmartCardInterface getInstance(Context context)
    {
        mContext = context;
        return ourInstance;
    }

    private static final String TAG = "SmartCardInterface";
    /**
     * Timeout in milliseconds for every transfer in this class, including interrupt reads.
     */
    private static final int UsbDataTimeout = 100;
    private static UsbDeviceConnection mConnection;
    /**
     * Last state passed to setSimStatus, one of the SIM_ constants; it is -1 until the first
     * report.
     */
    public static int SimStatus = -1;
    /**
     * Set by setEndpoint and cleared by releaseDevice; the interrupt thread exits when it reads
     * false.
     */
    public static boolean mSmartCardReady = false;
    private static UsbDevice mDevice = null;
    private static UsbDeviceConnection mDeviceConnection = null;
    /**
     * releaseDevice leaves these endpoints set; setEndpoint overwrites each one it finds again.
     */
    public static UsbEndpoint mEndpointIntr = null;
    public static UsbEndpoint mEndpointIn = null;
    public static UsbEndpoint mEndpointOut = null;
    public static UsbInterface mInterface=null;
    private static Context mContext;

    /**
     * Returns true only when a CCID interface could be opened and claimed and has both bulk
     * endpoints.
     */
    public static boolean setUsbDevice(UsbDevice device, UsbManager mUsbManager)
    {
        boolean mUsbReady = false;
        int ifCount = device.getInterfaceCount();
        Jug.Log(TAG, "Set usb device getInterfaceCount:" + ifCount);
        for (int i = 0; i < ifCount; i++)
        {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID)
            {
                // The device is opened again for each matching interface, so a failed claim closes
                // its own connection before the next interface is tried.
                UsbDeviceConnection con = mUsbManager.openDevice(device);
                if (con != null)
                {
                    Jug.Log(TAG, "setUsbDevice open device succeeded");
                    // Passing false means the claim does not force off a kernel driver, so an
                    // interface that is already held makes the claim fail.
                    if (con.claimInterface(intf, false))
                    {
                        Jug.Log(TAG, "setUsbDevice claim interface succeeded");
                        mDevice = device;
                        mDeviceConnection = con;
                        mInterface = intf;
                        // The first claimed interface ends the search; the endpoint check decides
                        // the result.
                        return setEndpoint(intf);
                    } else
                    {
                        Jug.Log(TAG, "setUsbDevice claim interface failed");
                        con.close();
                    }
                } else
                {
                    Jug.Log(TAG, "setUsbDevice open device failed");
                }
            }
        }
        // Reached when no interface matched or every open or claim failed; the value is still
        // false here.
        return mUsbReady;
    }

    private static boolean setEndpoint(UsbInterface usbInterface)
    {
        Jug.Log(TAG, "setEndpoint getInterfaceCount " + usbInterface.getEndpointCount());
        // Every endpoint is scanned, so when two share a type and direction, the later one is
        // kept.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++)
        {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            Jug.Log(TAG, "setEndpoint getEndpointNumber " + usbEndpoint.getEndpointNumber());
            Jug.Log(TAG, "setEndpoint getAddress " + usbEndpoint.getAddress());
            Jug.Log(TAG, "setEndpoint getMaxPacketSize " + usbEndpoint.getMaxPacketSize());
            Jug.Log(TAG, "setEndpoint getAttributes " + usbEndpoint.getAttributes());
            Jug.Log(TAG, "setEndpoint getDirection " + usbEndpoint.getDirection());
            if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
                {
                    Jug.Log(TAG, "UsbEndpoint Set to In");
                    mEndpointIn = usbEndpoint;
                } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                {
                    Jug.Log(TAG, "UsbEndpoint Set to Out");
                    mEndpointOut = usbEndpoint;
                }
            } else if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
            {
                Jug.Log(TAG, "UsbEndpoint Set to Interupt");
                mEndpointIntr = usbEndpoint;
            }
        }
        // sendData and read need both bulk endpoints; the interrupt endpoint does not affect
        // readiness.
        if (mEndpointIn != null && mEndpointOut != null)
        {
            Jug.Log(TAG, "mSmartCardReady true");
            mSmartCardReady = true;
            return true;
        } else
        {
            Jug.Log(TAG, "mSmartCardReady false");
            mSmartCardReady = false;
            return false;
        }
    }

    /**
     * SIM states that the interrupt thread passes to setSimStatus and onSimSlotChange.
     */
    public static final int SIM_REMOVE = 0;
    public static final int SIM_INSERT = 1;
    public static final int SIM_UNKNOWN = 2;
    public static final int SIM_FAIELD = -1;

    public static void setSimStatus(int status)
    {
        SimStatus = status;
        Jug.Log(TAG, "SIM Status " + status);
    }

    public static void releaseDevice()
    {
        // Cleared first so the interrupt thread's loop exits. The interface is released before the
        // connection is closed, which reverses the open-then-claim order in setUsbDevice. With no
        // open connection, only the flag and the profile are cleared.
        mSmartCardReady = false;
        ProfileSIM.clearSIMProfile(true);
        if (mDeviceConnection != null)
        {
            Jug.killInteruptThread();
            Jug.Log("releaseDevice", "releaseDevice");
            if(mInterface!=null)
            {
                mDeviceConnection.releaseInterface(mInterface);
                mInterface=null;
            }
            mDeviceConnection.close();
            mDevice = null;
            mDeviceConnection = null;
        }
    }

    /**
     * Returns -1 without touching USB when setup is incomplete or the length is outside
     * 1..buffer.length; otherwise returns the transfer's byte count, or -1 on timeout.
     */
    public static int readIntr(byte[] buffer, int bufferLength)
    {
        if (mEndpointIntr == null || mDeviceConnection == null || buffer == null)
        {
            return -1;
        }
        if (bufferLength <= 0 || bufferLength > buffer.length)
        {
            return -1;
        }

        return mDeviceConnection.bulkTransfer(mEndpointIntr, buffer, bufferLength, UsbDataTimeout);
    }

    private SmartCardInterface()
    {

    }

    public static int sendData(byte[] ApduCmd)
    {
        // The array is read here before write checks it for null.
        Jug.Log("send > ", "(" + ApduCmd.length + ") " + SIMReader.bytesToHex(ApduCmd));

        return write(ApduCmd, ApduCmd.length);

    }

    private static int write(byte[] ApduCmd, int size)
    {
        if (mEndpointOut == null || mDeviceConnection == null || ApduCmd == null)
        {
            return -1;
        }

        if (size <= 0 || size > ApduCmd.length)
        {
            return -1;
        }
        return mDeviceConnection.bulkTransfer(mEndpointOut, ApduCmd, size, UsbDataTimeout);
    }

    /**
     * Resets "data", then retries the first read every 20 ms until it stops returning -1, for at
     * most 51 retries. In the worst case that is 52 reads of 100 ms plus 51 sleeps of 20 ms, about
     * 6.2 s. After that it reads until a transfer returns 0 or -1; each chunk goes to In_CCID with
     * the retry count, and the map that call returns replaces Response.
     */
    public static HashMap<String, String> readResponse(HashMap<String, String> Response)
    {
        // A single transfer can return at most maxInPacketSize (256) bytes.
        byte[] byteBuffer = new byte[SIMReader.maxInPacketSize];
        // Zeroed once; later reads reuse the same buffer without clearing it.
        Arrays.fill(byteBuffer, (byte) 0);
        int length = 0;
        Response.put("data", "");
        length = read(byteBuffer, byteBuffer.length);
        int loop = 0;
        while (length == -1)
        {
            try
            {
                int time = 20;
                Jug.Log(TAG, "Read sleep " + loop + " time: " + time);
                Thread.sleep(time);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            length = read(byteBuffer, byteBuffer.length);
            if (++loop > 50)
            {
                break;
            }
        }

        // A read that times out ends the response, so every later chunk must arrive within 100 ms.
        while (length > 0)
        {
            Response = SIMReader.In_CCID(loop, byteBuffer, length, Response);
            length = read(byteBuffer, byteBuffer.length);
        }
        return Response;
    }

    /** Selects each file of the path in turn; gives the index of the file the card refused, or -1. */
    public static int selectPath(HashMap<String, String> Response, int... files)
    {
        for (int i = 0; i < files.length; i++)
        {
            // Each file id is split into its high and low bytes for the select command; for
            // example, 0x1234 gives 0x12 and 0x34.
            sendData(SIMReader.Out_PC_to_RDR_XferBlock(0, SIMReader.APDU_Select((byte) (files[i] >> 8), (byte) files[i])));
            // Stops at the first refusal, so later files are not selected and Response holds the
            // refusing reply.
            if (!SIMReader.verifySelect(readResponse(Response).get("data")))
            {
                Jug.Log(TAG, "Error select " + Integer.toHexString(files[i]));
                return i;
            }
        }
        // -1 means every file was selected; an empty path also gives -1.
        return -1;
    }

    private static int read(byte[] ApduRes, int size)
    {

        // Same guards as write: -1 for missing setup, a null buffer or a size outside 1..length.
        if (mEndpointIn == null || mDeviceConnection == null || ApduRes == null)
        {
            return -1;
        }

        if (size <= 0 || size > ApduRes.length)
        {
            return -1;
        }
        //Time out is 100  ms for waitting Response
        int bytesRead = 0;
        bytesRead = mDeviceConnection.bulkTransfer(mEndpointIn, ApduRes, size, UsbDataTimeout);

        if (bytesRead != -1)
        {
            // Logs the whole buffer in hex, not only the bytesRead bytes.
            Jug.Log("read < ", "(" + bytesRead + ") " + SIMReader.bytesToHex(ApduRes));
        }
        return bytesRead;
    }

}
