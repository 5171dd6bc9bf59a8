/*
 * Polls the reader's interrupt endpoint about every 100 ms while the card is ready and turns
 * status packets into SIM state changes. A packet whose first byte is 0x50 is sorted by its second
 * byte: 0x02 is removal, which also clears the SIM profile, 0x03 is insertion and any other value
 * is unknown. A first byte of 0x51 is logged as a reader error. Each of these updates SimStatus
 * and calls onSimSlotChange on the current activity.
 */
package com.obvoto.magicporting.usb;

import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Activities;

import java.util.Arrays;

public class SmartCardInteruptThread extends Thread
{
    private final String TAG = "SmartCardInteruptThread";

    /**
     * Checked at the top of each pass, so setting it stops the loop within about one poll: a 100
     * ms read plus a 100 ms sleep.
     */
    public boolean interuptKill = false;

    @Override
    public void run()
    {
        // Reset when the thread starts, so a flag set before start() has no effect.
        interuptKill = false;
        while (true)
        {
            // The monitor is held for the whole pass, including the sleep.
            synchronized (this)
            {
                if (interuptKill)
                {
                    Jug.Log(TAG, "Interupt Kill");
                    break;
                }

                if (SmartCardInterface.mSmartCardReady)
                {
                    byte[] buffer = new byte[SmartCardInterface.mEndpointIntr.getMaxPacketSize()];
                    Arrays.fill(buffer, (byte) 0);
                    int read = SmartCardInterface.readIntr(buffer, buffer.length);
                    // 0 or -1, from a timeout or incomplete setup, means no event in this pass.
                    if (read > 0)
                    {
                        if (buffer[0] == 0x50)
                        {
                            if (buffer[1] == 0x02)
                            {
                                Jug.Log(TAG, "SIM Card remove");
                                SmartCardInterface.setSimStatus(SmartCardInterface.SIM_REMOVE);
                                ProfileSIM.clearSIMProfile(true);
                                ((Activities) Jug.getCurrentContext()).onSimSlotChange(SmartCardInterface.SIM_REMOVE);
                            } else if (buffer[1] == 0x03)
                            {
                                Jug.Log("status", "SIM Card insert");
                                SmartCardInterface.setSimStatus(SmartCardInterface.SIM_INSERT);
                                ((Activities) Jug.getCurrentContext()).onSimSlotChange(SmartCardInterface.SIM_INSERT);
                            }
                            else
                            {
                                SmartCardInterface.setSimStatus(SmartCardInterface.SIM_UNKNOWN);
                                ((Activities) Jug.getCurrentContext()).onSimSlotChange(SmartCardInterface.SIM_UNKNOWN);
                            }
                        }
                        // Tested separately from the 0x50 case, but a packet matches at most one
                        // of them because both test buffer[0].
                        if (buffer[0] == 0x51)
                        {
                            Jug.Log(TAG, "readIntr < Card reader Error.");
                            SmartCardInterface.setSimStatus(SmartCardInterface.SIM_FAIELD);
                            ((Activities) Jug.getCurrentContext()).onSimSlotChange(SmartCardInterface.SIM_FAIELD);
                        }
                    }

                    try
                    {
                        sleep(100);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    // Once the ready flag is false, the thread ends for good; UsbBroadcast starts
                    // a new one after the next successful setup.
                    Jug.Log(TAG, "Interupt Kill SmartCard not Ready");
                    break;
                }
            }
        }
    }
}
