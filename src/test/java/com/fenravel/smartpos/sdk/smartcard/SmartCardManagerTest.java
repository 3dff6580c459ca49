/*
 * Tests SmartCardManager against Robolectric's UsbManager, with a mocked reader device and cards
 * put in the two static slots of amlib's Reader. Each test attaches a device, calls init, then
 * checks results or error codes through assertFails, following the order init, selectSlot,
 * powerOn, then ATR, protocol or APDU calls. tearDown deinits and empties both slots, because the
 * slots are static and would otherwise carry cards into the next test.
 */
package com.fenravel.smartpos.sdk.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import amlib.ccid.Reader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenravel.smartpos.sdk.SmartPosException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartCardManagerTest {
    /**
     * ATR_T0's format byte 0x02 has bit 0x80 clear, so there is no TD1 and Reader reports T=0. In
     * ATR_T1, 0xE1 sets 0x80, and bitCount(0x60)=2 interface bytes precede TD1, so TD1 is
     * atr[4]=0x01 and gives T=1.
     */
    private static final byte[] ATR_T0 = {0x3B, 0x02, 0x14, 0x50};
    private static final byte[] ATR_T1 = {0x3B, (byte) 0xE1, 0x00, (byte) 0xFF, 0x01, 0x52};
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    private final SmartCardManager scm = new SmartCardManager();

    @After
    public void tearDown() {
        scm.deinit();
        Reader.removeCard(0);
        Reader.removeCard(1);
    }

    /**
     * The serial is "SN-" plus the product id in hex, so 0x9525 gives "SN-9525". Permission is
     * granted, so HardwareInterface.Init can open the device.
     */
    private UsbDevice attach(int vendorId, int productId) {
        UsbDevice device = mock(UsbDevice.class);
        when(device.getVendorId()).thenReturn(vendorId);
        when(device.getProductId()).thenReturn(productId);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(device.getSerialNumber()).thenReturn("SN-" + Integer.toHexString(productId));
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private static void assertFails(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(SmartPosException.class, call).getErrorCode());
    }

    @Test
    public void initReturnsSlotCountOfModelOnce() throws Exception {
        // The test expects product 0x9522 to report two slots and 0x9540 one.
        UsbDevice twoSlots = attach(0x058F, 0x9522);
        assertEquals(2, scm.init(ctx));
        assertFails(SmartCardManager.SCR_ERR_ALREADY_INIT, () -> scm.init(ctx));
        scm.deinit();
        // The first device is removed so that only the one-slot reader is on the bus for the
        // second init.
        shadowOf(usbManager).removeUsbDevice(twoSlots);
        UsbDevice oneSlot = attach(0x058F, 0x9540);
        // Permission is withheld here, so this init only returns 1 if it waits for the grant
        // scheduled 300 ms later.
        shadowOf(usbManager).addOrUpdateUsbDevice(oneSlot, false);
        // the user grants the permission request a moment after init makes it
        Executors.newSingleThreadScheduledExecutor().schedule(
                () -> shadowOf(usbManager).addOrUpdateUsbDevice(oneSlot, true), 300, TimeUnit.MILLISECONDS);
        assertEquals(1, scm.init(ctx));
    }

    @Test
    public void initRefusesNullContextAndForeignDevice() {
        attach(0x1234, 0x9522);
        // The null context is expected to fail as a parameter error before any device lookup;
        // vendor 0x1234 is then rejected as SCR_ERR_INIT.
        assertFails(SmartCardManager.SCR_ERR_PARAM, () -> scm.init(null));
        assertFails(SmartCardManager.SCR_ERR_INIT, () -> scm.init(ctx));
    }

    @Test
    public void deinitReleasesReaderForNextInit() throws Exception {
        attach(0x058F, 0x9522);
        scm.init(ctx);
        scm.deinit();
        assertFails(SmartCardManager.SCR_ERR_NO_INIT, scm::getATR);
        assertEquals(2, scm.init(ctx));
    }

    @Test
    public void selectSlotChoosesTheCardThatLaterCallsActOn() throws Exception {
        // selectSlot before init is expected to fail with SCR_ERR_NO_INIT.
        assertFails(SmartCardManager.SCR_ERR_NO_INIT, () -> scm.selectSlot(0));
        Reader.insertCard(0, ATR_T0, apdu -> OK);
        Reader.insertCard(1, ATR_T1, apdu -> OK);
        attach(0x058F, 0x9522);
        scm.init(ctx);
        // For a two-slot reader, only 0 and 1 are valid.
        assertFails(SmartCardManager.SCR_ERR_PARAM, () -> scm.selectSlot(-1));
        assertFails(SmartCardManager.SCR_ERR_PARAM, () -> scm.selectSlot(2));
        scm.selectSlot(1);
        scm.powerOn();
        assertArrayEquals(ATR_T1, scm.getATR());
    }

    @Test
    public void powerOnAndOffSwitchTheCard() throws Exception {
        attach(0x058F, 0x9522);
        scm.init(ctx);
        // Slot 0 is empty here, so Reader.setPower returns its no-card code.
        assertFails(SmartCardManager.SCR_ERR_CODE_NO_CARD, scm::powerOn);
        Reader.insertCard(0, ATR_T0, apdu -> OK);
        scm.powerOn();
        assertArrayEquals(ATR_T0, scm.getATR());
        scm.powerOff();
        // Reader.getAtr returns null once the card is unpowered, and transmit then fails as a
        // failed command.
        assertNull(scm.getATR());
        assertFails(SmartCardManager.SCR_ERR_CODE_CMD_FAIL, () -> scm.sendAPDU(new byte[]{0x00, (byte) 0xB0, 0, 0, 0}));
        scm.powerOn();
        assertArrayEquals(OK, scm.sendAPDU(new byte[]{0x00, (byte) 0xB0, 0, 0, 0}));
    }

    @Test
    public void getProtocolReadsTd1OfTheAtr() throws Exception {
        Reader.insertCard(0, ATR_T0, apdu -> OK);
        Reader.insertCard(1, ATR_T1, apdu -> OK);
        attach(0x058F, 0x9522);
        scm.init(ctx);
        scm.powerOn();
        // No selectSlot call has been made, so slot 0 is expected as the default.
        assertEquals(SmartCardManager.PROTOCOL_T0, scm.getProtocol());
        scm.selectSlot(1);
        scm.powerOn();
        assertEquals(SmartCardManager.PROTOCOL_T1, scm.getProtocol());
    }

    @Test
    public void getSNReturnsTheDeviceSerialNumber() throws Exception {
        attach(0x058F, 0x9525);
        scm.init(ctx);
        assertArrayEquals("SN-9525".getBytes(), scm.getSN());
    }

    @Test
    public void sendAPDUReturnsTheCardsWholeAnswer() throws Exception {
        List<byte[]> seen = new ArrayList<>();
        // 256 data bytes followed by 90 00 make 258 bytes, so the whole answer must come back, not
        // just 256 bytes.
        byte[] answer = new byte[258];
        answer[0] = 0x6F;
        answer[256] = (byte) 0x90;
        Reader.insertCard(0, ATR_T1, apdu -> {
            seen.add(apdu);
            return answer;
        });
        attach(0x058F, 0x9522);
        scm.init(ctx);
        scm.powerOn();
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, 0x00};
        assertArrayEquals(answer, scm.sendAPDU(select));
        // The card must receive the command exactly once, byte for byte.
        assertEquals(1, seen.size());
        assertArrayEquals(select, seen.get(0));
    }
}
