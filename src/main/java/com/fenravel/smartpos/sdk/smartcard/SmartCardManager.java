/*
 * Wraps a USB smart-card reader driven through amlib's HardwareInterface and Reader classes. init
 * scans the attached USB devices and takes the first one that passes the vendor and product ID
 * filter. It asks for permission, opens the device and builds the Reader. Every later call checks
 * the static init flag, delegates to the Reader, and turns a nonzero reader status into a
 * SmartPosException carrying that status. deinit closes the reader and hardware and clears the
 * flag, so the expected order is init, optional selectSlot, powerOn, then getATR, getProtocol or
 * sendAPDU, then powerOff and deinit.
 */
package com.fenravel.smartpos.sdk.smartcard;

import amlib.ccid.Reader;
import amlib.hw.HWType;
import amlib.hw.HardwareInterface;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.fenravel.smartpos.sdk.SmartPosException;

import java.util.HashMap;
import java.util.Iterator;

public class SmartCardManager {
    private final static String TAG = "SmartCardManager";
    private final static String ACTION_USB_PERMISSION = "com.fenravel.smartpos.sdk.smartcard.USB_PERMISSION";

    private Reader mReader;
    private UsbManager mManager;
    private HardwareInterface mMyDev;
    private UsbDevice mUsbDev;
    /**
     * Static, so it is shared by every instance: once any instance has initialised, init on
     * another instance throws SCR_ERR_ALREADY_INIT until deinit runs on some instance.
     */
    private static boolean initFlag = false;

    /**
     * Codes 0x01 to 0x05 are raised by this class itself. The SCR_ERR_CODE_* values below are
     * reader statuses compared against Reader results and passed through unchanged in exceptions.
     */
    public static final int SCR_ERR_INIT = 0x01;
    public static final int SCR_ERR_DEINIT = 0x02;
    public static final int SCR_ERR_NO_INIT = 0x03;
    public static final int SCR_ERR_ALREADY_INIT = 0x04;
    public static final int SCR_ERR_PARAM = 0x05;

    /// @brief 成功/SCR_ERR_CODE_SUCCESSFUL
    public static final int SCR_ERR_CODE_SUCCESSFUL    =  0;
    /// @brief 数据传输出错
    public static final int SCR_ERR_CODE_TRANSMIT_ERROR    =  1;
    /// @brief 指令错误/SCR_ERR_CODE_CMD_FAIL
    public static final int SCR_ERR_CODE_CMD_FAIL        =  2;
    /// @brief 设备繁忙/SCR_ERR_CODE_CMD_BUSY
    public static final int SCR_ERR_CODE_CMD_BUSY        =  3;
    /// @brief 设置不支持/SCR_ERR_CODE_NOT_SUPPORT
    public static final int SCR_ERR_CODE_NOT_SUPPORT        =  4;
    /// @brief 未检测到卡/SCR_ERR_CODE_NO_CARD
    public static final int SCR_ERR_CODE_NO_CARD    =  5;
    /// @brief 内存错误/SCR_ERR_CODE_MEM_ERROR
    public static final int SCR_ERR_CODE_MEM_ERROR        =  6;
    /// @brief 命令超时/SCR_ERR_CODE_TIMEOUT
    public static final int SCR_ERR_CODE_TIMEOUT            =  7;
    /// @brief 参数错误/SCR_ERR_CODE_INVALID_PARAMETER
    public static final int SCR_ERR_CODE_INVALID_PARAMETER        =  8;
    /// @brief 设备未初始化/SCR_ERR_CODE_NOT_INITIALIZED
    public static final int SCR_ERR_CODE_NOT_INITIALIZED        =  9;
    /// @brief PBOC 校验口令错误
    public static final int SCR_ERR_CODE_PBOC_FAIL        =  0x10;

    /**
     * Values returned by getProtocol, which returns -1 for anything else.
     */
    public static final int PROTOCOL_T0 = 0;
    public static final int PROTOCOL_T1= 1;


    /**
     * Returns the slot count of the opened reader: 2 for product IDs 0x9522, 0x9525 and 0x9526,
     * otherwise 1. For example, 0x9540 yields 1. Any exception inside the try, including the
     * SmartPosException thrown there, is logged and rethrown as SCR_ERR_INIT.
     */
    public int init(Context ctx) throws SmartPosException {
        if (initFlag) {
            throw new SmartPosException(SCR_ERR_ALREADY_INIT);
        }

        if (ctx == null) {
            throw new SmartPosException(SCR_ERR_PARAM);
        }

        int ret = 1;
        boolean bFound = false;
        UsbDevice usbDevice = null;

        try {
            mMyDev = new HardwareInterface(HWType.eUSB);
            mMyDev.setLog(ctx, false, 0);

            mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            while (deviceIterator.hasNext()) {
                usbDevice = deviceIterator.next();
                if (!isAlcorReader(usbDevice)) {
                    continue;
                }
                // Only the first matching device is used; the permission request returns at once,
                // so Init waits up to 10 seconds for the user to grant it.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                mManager.requestPermission(usbDevice, pi);
                // Polls at most 100 times at 100 ms intervals, about 10 seconds. The loop ends
                // early once permission is granted, but the code continues even if permission
                // never arrives and leaves the outcome to mMyDev.Init.
                for (int i = 0; i < 100 && !mManager.hasPermission(usbDevice); i++) {
                    Thread.sleep(100);
                }
                mUsbDev = usbDevice;
                bFound = true;
                break;
            }

            if (!bFound) {
                throw new SmartPosException(SCR_ERR_INIT);
            }

            if (!mMyDev.Init(mManager, mUsbDev)) {
                if (mMyDev != null)
                    mMyDev.Close();
                if (mReader != null)
                    mReader.destroy();
                throw new SmartPosException(SCR_ERR_INIT);
            }

            // The Reader is created only after the hardware interface has opened the device.
            mReader = new Reader(mMyDev);
            // these reader models provide two card slots
            if(mUsbDev.getProductId() == 0x9522 || mUsbDev.getProductId() == 0x9525 || mUsbDev.getProductId() == 0x9526) {
                ret = 2;
            }
        } catch (Exception e) {
            Log.d(TAG, "init err:"+e.getMessage());
            throw new SmartPosException(SCR_ERR_INIT);
        }

        // Set only after every step above has succeeded, so a failed init leaves the manager
        // uninitialised and init can be called again.
        initFlag = true;
        return ret;
    }

    /**
     * Exceptions from closing are logged and swallowed, so the flag is always cleared even if
     * cleanup fails part-way.
     */
    public void deinit() {
        try {
            int status = 0;
            if (mReader != null) {
                // Retries for as long as close returns SCR_ERR_CODE_CMD_BUSY, with no retry limit or
                // delay.
                do {
                    status =  mReader.close();
                } while (status == SCR_ERR_CODE_CMD_BUSY);
            }

            // Runs after the reader's close loop: the hardware interface is closed first, then the
            // Reader object is destroyed.
            if (mMyDev != null)
                mMyDev.Close();
            if (mReader != null)
                mReader.destroy();
        } catch (Exception e) {
            Log.d(TAG, "deinit err:"+e.getMessage());
        }
        initFlag = false;
    }

    /**
     * Accepts only slot 0 or 1, whatever slot count init returned.
     */
    public void selectSlot(int slot) throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        if (slot<0 || slot>1) {
            throw new SmartPosException(SCR_ERR_PARAM);
        }

        if (mReader != null) {
            mReader.setSlot((byte) slot);
        }
    }

    public void powerOn() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        // A card that is absent, or a status query that fails, is reported as SCR_ERR_PARAM rather
        // than SCR_ERR_CODE_NO_CARD.
        if (getSlotStatus() == SCR_ERR_CODE_NO_CARD) {
            throw new SmartPosException(SCR_ERR_PARAM);
        }

        if (mReader != null) {
            // An argument of 1 switches power on and 0 switches it off. Any nonzero status becomes
            // the exception code.
            int err = mReader.setPower(1);
            if (err != SCR_ERR_CODE_SUCCESSFUL) {
                throw new SmartPosException(err);
            }
        }
    }

    public void powerOff() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        if (getSlotStatus() == SCR_ERR_CODE_NO_CARD) {
            throw new SmartPosException(SCR_ERR_PARAM);
        }

        if (mReader != null) {
            int err = mReader.setPower(0);
            if (err != SCR_ERR_CODE_SUCCESSFUL) {
                throw new SmartPosException(err);
            }
        }
    }

    /**
     * No card-presence check is made here; the result is whatever the Reader returns, or null when
     * no Reader exists.
     */
    public byte[] getATR() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        byte[] atr = null;
        if (mReader != null) {
            atr = mReader.getAtr();
        }
        return atr;
    }

    public int getProtocol() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        int ret = -1;
        if (mReader != null) {
            byte[] proto = new byte[1];
            // The reader writes the protocol into the one-byte array and returns a status. On
            // failure, the reader's command fail code is logged in hex beside the status.
            int err = mReader.getProtocol(proto);
            if (err != SCR_ERR_CODE_SUCCESSFUL) {
                Log.e(TAG,"getProtocol fail: "+Integer.toString(err)+"("+Integer.toHexString(mReader.getCmdFailCode())+")");
                throw new SmartPosException(err);
            }
            // reader reports 1 for T=0 and 2 for T=1
            if (proto[0] == 1) {
                ret = PROTOCOL_T0;
            } else if (proto[0] == 2) {
                ret = PROTOCOL_T1;
            } else {
                ret = -1;
            }
        }
        return ret;
    }

    public byte[] getSN() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        byte[] sn = null;
        if (mReader != null) {
            // pLen serves as both input and output: it passes the buffer capacity of 32 and
            // receives the actual length. If the reader reports 16, the copy below returns a
            // 16-byte array.
            byte[] pLen = new byte[1];
            pLen[0] = 32;
            byte[] pSN = new byte[pLen[0]];
            int err = mReader.getSN(pSN, pLen);
            if (err != SCR_ERR_CODE_SUCCESSFUL) {
                Log.d(TAG,"getSN fail: ("+Integer.toHexString(mReader.getCmdFailCode())+")");
                throw new SmartPosException(err);
            }

            sn = new byte[pLen[0]];
            System.arraycopy(pSN,0,sn,0,sn.length);
        }
        return sn;
    }

    public byte[] sendAPDU(byte[] apdu) throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        byte[] ack = null;
        if (mReader != null) {
            // Responses are received into a 300-byte buffer. transmit stores the real length in
            // ackLen[0], and the copy trims the result to that length. A null apdu fails at
            // apdu.length with a NullPointerException, not a SmartPosException.
            byte[] ackBuf = new byte[300];
            int[] ackLen = new int[1];
            int err = mReader.transmit(apdu, apdu.length, ackBuf, ackLen);
            if (err != SCR_ERR_CODE_SUCCESSFUL) {
                Log.e(TAG,"Fail to Send APDU: "+Integer.toString(err)+"("+Integer.toHexString(mReader.getCmdFailCode())+")");
                throw new SmartPosException(err);
            }
            ack = new byte[ackLen[0]];
            System.arraycopy(ackBuf,0,ack,0,ack.length);
        }
        return ack;
    }

    /**
     * Accepts only vendor ID 0x058F combined with one of six product IDs. Three of those IDs are
     * the two-slot models that init checks for.
     */
    private boolean isAlcorReader(UsbDevice udev) {
        if ( udev.getVendorId() != 0x058F || (
                udev.getProductId() != 0x9540 &&
                udev.getProductId() != 0x9560 &&
                udev.getProductId() != 0x9520 &&
                udev.getProductId() != 0x9522 &&
                udev.getProductId() != 0x9525 &&
                udev.getProductId() != 0x9526 )) {
            return false;
        }
        return true;
    }

    /**
     * Starts from SCR_ERR_CODE_NO_CARD, so a failed query or any exception, including a null
     * mReader, counts as no card. A status byte of 2 means no card, and any other value counts as
     * present.
     */
    private int getSlotStatus() {
        int ret = SCR_ERR_CODE_NO_CARD;

        byte[] pCardStatus = new byte[1];
        try {
            if (SCR_ERR_CODE_SUCCESSFUL == mReader.getCardStatus(pCardStatus)) {
                if (pCardStatus[0] == 2) {
                    ret = SCR_ERR_CODE_NO_CARD;
                } else {
                    ret =  SCR_ERR_CODE_SUCCESSFUL;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getSlotStatus err:"+e.getMessage());
        }

        return ret;
    }
}
