/*
 * Builds outgoing byte messages, each opening with the 0xCA start byte and a message ID.
 */
package com.brabera.rad.impl;

class MessageBuilder {

    static final byte MSG_HDR_SOM = (byte)0xCA;
    static final byte MSG_ID_BARCODE_DATA = 0x10;
    static final byte MSG_ID_EPOINTS_ON_TAP = (byte) 0xEA;

    MessageBuilder() {}

    byte[] buildBarcodeDataMessage(int symbology, String barcode) {
        // BCD packs two digits per byte, rounding up: "12345" gives len 3, a 9-byte message and a
        // length byte of 4 (symbology plus digits).
        int len = (barcode.length() + 1) / 2;

        byte msg[] = new byte[len + 6];
        int i = 0;
        msg[i++] = MSG_HDR_SOM;
        msg[i++] = MSG_ID_BARCODE_DATA;
        msg[i++] = (byte)(len + 1);
        msg[i++] = (byte)symbology;
        i = Utils.toBcd(barcode, msg, i);
        // The CRC covers every byte before it, header included, and is stored low byte first.
        char crc = Utils.calculateCRC(msg, i);
        msg[i++] = (byte)(crc & 0xFF);
        msg[i++] = (byte)((crc >> 8) & 0xFF);

        return msg;
    }

    byte[] buildEpointsMessage() {
        byte msg[] = new byte[2];

        int i = 0;
        msg[i++] = MSG_HDR_SOM;
        msg[i++] = MSG_ID_EPOINTS_ON_TAP;

        return msg;
    }

}
