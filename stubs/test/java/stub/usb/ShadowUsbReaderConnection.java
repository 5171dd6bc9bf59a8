// Stand-in for the USB link to the card reader (UsbDeviceConnection): bulk OUT carries the CCID
// commands to the simulated reader, bulk IN and the interrupt endpoint bring its messages back.
package stub.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbReaderConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection real;

    private boolean attached() {
        return Reader.attached(ReflectionHelpers.<UsbDevice>getField(real, "mDevice"));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (!attached()) {
            return false;
        }
        Reader.claimed();
        return super.claimInterface(intf, force);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (!attached()) {
            return -1;
        }
        if (endpoint.getAddress() == Reader.EP_OUT) {
            byte[] msg = new byte[length];
            System.arraycopy(buffer, offset, msg, 0, length);
            Reader.command(msg, length);
            return length;
        }
        byte[] in = new byte[length];
        // The timeout is ignored: with no message waiting, this returns -1 at once, where a real
        // UsbDeviceConnection would wait up to timeout milliseconds for the device to answer.
        int n = Reader.read(endpoint.getAddress(), in, length);
        if (n > 0) {
            System.arraycopy(in, 0, buffer, offset, n);
        }
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
