// Stand-in for the reader maker's driver library (amlib), which no registry serves, and for the
// reader device's two card slots. A card is put in a slot with its ATR and a function that answers
// each command APDU; the slots are static, as the SDK drives one reader at a time.
// Return codes: 0 success, 2 command failed, 5 no card, 6 memory error.
package amlib.ccid;

import amlib.hw.HardwareInterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.UnaryOperator;

public class Reader {
    private static final int OK = 0;
    private static final int CMD_FAIL = 2;
    private static final int NO_CARD = 5;
    private static final int MEM_ERROR = 6;

    private static final Card[] slots = new Card[2];

    private HardwareInterface hw;
    private int slot;
    private int cmdFailCode;

    private static class Card {
        final byte[] atr;
        final UnaryOperator<byte[]> answer;
        boolean powered;

        Card(byte[] atr, UnaryOperator<byte[]> answer) {
            this.atr = atr.clone();
            this.answer = answer;
        }
    }

    /** Puts a card, not yet powered, in the slot. */
    public static void insertCard(int slot, byte[] atr, UnaryOperator<byte[]> answer) {
        slots[slot] = new Card(atr, answer);
    }

    public static void removeCard(int slot) {
        slots[slot] = null;
    }

    public Reader(HardwareInterface hw) {
        this.hw = hw;
    }

    public void setSlot(byte slot) {
        this.slot = slot;
    }

    /** status[0]: 0 card powered, 1 card present and not powered, 2 no card. */
    public int getCardStatus(byte[] status) {
        Card card = slots[slot];
        status[0] = (byte) (card == null ? 2 : card.powered ? 0 : 1);
        return OK;
    }

    /** 1 powers the selected slot's card on, 0 powers it off. */
    public int setPower(int mode) {
        Card card = slots[slot];
        if (card == null) {
            return fail(NO_CARD);
        }
        card.powered = mode == 1;
        return OK;
    }

    public byte[] getAtr() {
        Card card = slots[slot];
        return card != null && card.powered ? card.atr.clone() : null;
    }

    /** proto[0] = 1 << T, with T read from TD1 of the ATR, or T=0 when T0 announces no TD1. */
    public int getProtocol(byte[] proto) {
        byte[] atr = getAtr();
        if (atr == null) {
            return fail(CMD_FAIL);
        }
        int t0 = atr[1] & 0xFF;
        int t = 0;
        if ((t0 & 0x80) != 0) {
            t = atr[2 + Integer.bitCount(t0 & 0x70)] & 0x0F;
        }
        proto[0] = (byte) (1 << t);
        return OK;
    }

    /** The reader's serial number; len[0] is the buffer's size on entry, the length written on return. */
    public int getSN(byte[] sn, byte[] len) {
        byte[] serial = hw.getDevice().getSerialNumber().getBytes(StandardCharsets.US_ASCII);
        if (serial.length > len[0]) {
            return fail(MEM_ERROR);
        }
        System.arraycopy(serial, 0, sn, 0, serial.length);
        len[0] = (byte) serial.length;
        return OK;
    }

    public int transmit(byte[] apdu, int len, byte[] resp, int[] respLen) {
        Card card = slots[slot];
        if (card == null) {
            return fail(NO_CARD);
        }
        if (!card.powered) {
            return fail(CMD_FAIL);
        }
        byte[] answer = card.answer.apply(Arrays.copyOf(apdu, len));
        if (answer.length > resp.length) {
            return fail(MEM_ERROR);
        }
        System.arraycopy(answer, 0, resp, 0, answer.length);
        respLen[0] = answer.length;
        return OK;
    }

    public int getCmdFailCode() {
        return cmdFailCode;
    }

    public int close() {
        return OK;
    }

    public void destroy() {
        hw = null;
        slot = 0;
        cmdFailCode = 0;
    }

    private int fail(int code) {
        cmdFailCode = code;
        return code;
    }
}
