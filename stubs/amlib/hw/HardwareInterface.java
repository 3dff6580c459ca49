// Stand-in for the reader maker's driver library (amlib), which no registry serves:
// opens the reader's USB device through the UsbManager, once the user has allowed it, and keeps the
// connection.
package amlib.hw;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class HardwareInterface {
    private UsbDevice device;
    private UsbDeviceConnection connection;

    public HardwareInterface(HWType type) {
    }

    public void setLog(Context ctx, boolean enable, int level) {
    }

    public boolean Init(UsbManager manager, UsbDevice dev) {
        connection = manager.hasPermission(dev) ? manager.openDevice(dev) : null;
        if (connection == null) {
            return false;
        }
        device = dev;
        return true;
    }

    public void Close() {
        if (connection != null) {
            connection.close();
        }
        connection = null;
        device = null;
    }

    /** The opened device, or null before Init and after Close. */
    public UsbDevice getDevice() {
        return device;
    }
}
