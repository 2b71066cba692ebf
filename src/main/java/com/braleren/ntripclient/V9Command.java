/*
 * Builds a framed binary command from a payload and stores the complete frame in parameters.
 */
package com.braleren.ntripclient;

import java.io.ByteArrayOutputStream;

public class V9Command {
    int CRC;
    int majorMinorTypeLength;
    byte[] parameters;
    V9Command(byte[] _parameters)
    {
        // Variables to hold the parts of the command message
        byte[] Start = new byte[2]; // sync chars
        Start[0] = (byte)0xA0;
        Start[1] = (byte)0xA1;

        byte[] End = new byte[2];
        End[0] = (byte)0x0D;
        End[1] = (byte)0x0A;

        byte[] Length = new byte[2];
        // Payload length as two big-endian bytes: a 300-byte payload gives 0x01, 0x2C.
        Length[0] = (byte)(_parameters.length / 256);
        Length[1] = (byte)(_parameters.length % 256);

        byte CK_A = 0; // XOR checksum byte

        byte payloadByte = 0;
        for (int counter = 0; counter < _parameters.length; counter++)
        {
            payloadByte = _parameters[counter];

            // The checksum is the XOR of every payload byte; for payload 0x02, 0x01 it is 0x03.
            CK_A = (byte)(CK_A ^ (payloadByte & 0xff));
        }


        // Assemble the packet
        ByteArrayOutputStream totalBytes = new ByteArrayOutputStream( );
        // Frame order is sync pair, length, payload, checksum, then CR LF, so a frame is seven
        // bytes longer than its payload; an empty payload yields A0 A1 00 00 00 0D 0A.
        for (int counter = 0; counter < 2; counter++)
            totalBytes.write(Start[counter]);
        for (int counter = 0; counter < 2; counter++)
            totalBytes.write(Length[counter]);

        for (int counter = 0; counter < _parameters.length; counter++)
            totalBytes.write(_parameters[counter]);

        totalBytes.write(CK_A);
        for (int counter = 0; counter < 2; counter++)
            totalBytes.write(End[counter]);



        parameters = totalBytes.toByteArray();
    }
}
