package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for the ACS USB smart card reader library, which is not served by any registry. It
 * holds one in-memory contactless card with a random 7-byte uid and 1 KiB of pages, and answers
 * the APDUs the app sends: get uid (FF CA), read binary (FF B0) and update binary (FF D6), each
 * ending in the status word 90 00. Display, LED and buzzer commands sent through control are
 * accepted and do nothing. Opening the reader reports the card as present, as a card lying on it.
 */
public class Reader {

    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] WRONG_ADDRESS = {(byte) 0x6A, (byte) 0x82};

    private final byte[] uid = new byte[7];
    private final byte[] memory = new byte[1024];
    private OnStateChangeListener listener;

    public Reader(UsbManager manager) {
        new SecureRandom().nextBytes(uid);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void open(UsbDevice device) {
        if (listener != null) {
            listener.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
        }
    }

    public byte[] power(int slotNum, int action) {
        return new byte[]{0x3B, (byte) 0x8F, (byte) 0x80, 0x01};
    }

    public int setProtocol(int slotNum, int preferredProtocols) {
        return preferredProtocols;
    }

    public int control(int slotNum, int controlCode, byte[] command, int commandLength, byte[] response,
                       int responseBufferLength) {
        return answer(response, new byte[0], OK);
    }

    public int transmit(int slotNum, byte[] command, int commandLength, byte[] response, int responseBufferLength) {
        int ins = command[1] & 0xFF;
        int offset = (command[3] & 0xFF) * 4;
        int length = command[4] & 0xFF;
        if (ins == 0xCA) {
            return answer(response, uid, OK);
        }
        if (offset + length > memory.length) {
            return answer(response, new byte[0], WRONG_ADDRESS);
        }
        if (ins == 0xB0) {
            return answer(response, Arrays.copyOfRange(memory, offset, offset + length), OK);
        }
        if (ins == 0xD6) {
            System.arraycopy(command, 5, memory, offset, length);
            return answer(response, new byte[0], OK);
        }
        return answer(response, new byte[0], WRONG_ADDRESS);
    }

    private static int answer(byte[] response, byte[] data, byte[] status) {
        System.arraycopy(data, 0, response, 0, data.length);
        System.arraycopy(status, 0, response, data.length, status.length);
        return data.length + status.length;
    }
}
