package com.fenravel.smartpos.sdk.smartcard;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import amlib.ccid.Reader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenravel.smartpos.sdk.SmartPosException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it: run with {@code mvn -q test -Dtest=SmartCardExample}. The host's part,
 * a stand-in reader on the USB bus with a card in slot 0, comes first.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCardExample {
    /**
     * SELECT by name: P1 04 selects by AID, Lc 0x0E counts the 14 name bytes, and the final 00 is
     * Le.
     */
    private static final byte[] SELECT_PPSE = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E,
            '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', 0x00};

    @Test
    public void run() throws SmartPosException {
        Context ctx = RuntimeEnvironment.getApplication();
        UsbDevice device = mock(UsbDevice.class);
        when(device.getVendorId()).thenReturn(0x058F);
        when(device.getProductId()).thenReturn(0x9522);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(device.getSerialNumber()).thenReturn("SCR0042");
        // Passing true grants the USB permission, so init opens the reader without waiting for the
        // user.
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // A T=1 card that answers a SELECT by AID with 90 00 and anything else with 6D 00.
        Reader.insertCard(0, new byte[]{0x3B, (byte) 0x81, 0x01, 0x52},
                apdu -> apdu[1] == (byte) 0xA4 && apdu[2] == 0x04
                        ? new byte[]{(byte) 0x90, 0x00} : new byte[]{0x6D, 0x00});

        SmartCardManager scm = new SmartCardManager();
        System.out.println("slots: " + scm.init(ctx));
        // Slot 0 is where the card above was inserted.
        scm.selectSlot(0);
        // Without power-on, getATR gives null and sendAPDU fails with SCR_ERR_CODE_CMD_FAIL.
        scm.powerOn();
        System.out.println("ATR: " + hex(scm.getATR()));
        // T0 0x81 announces only TD1, which is 01, so this prints T=1.
        System.out.println("protocol: T=" + scm.getProtocol());
        System.out.println("reader SN: " + new String(scm.getSN()));
        System.out.println("SELECT answer: " + hex(scm.sendAPDU(SELECT_PPSE)));
        scm.powerOff();
        scm.deinit();
        // The reader's slots are static, so the card would otherwise stay for later tests.
        Reader.removeCard(0);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a negative byte as unsigned, so (byte) 0x90 gives "90".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
