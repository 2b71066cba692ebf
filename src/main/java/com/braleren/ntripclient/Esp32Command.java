/*
 * Builds a framed byte command: a four-byte marker, type and command bytes, a big-endian 16-bit
 * length, the payload, and a 32-bit checksum appended little-endian. The checksum comes from
 * packing the frame without its last four bytes into little-endian 32-bit words, zero-padding a
 * short tail word, and running the words through crc32 with crc_tab. The second constructor
 * instead stores a copy of a ready frame unchanged.
 */
package com.braleren.ntripclient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Esp32Command {
    /**
     * Complete frame after construction, checksum included.
     */
    byte[] parameters;
    int majorMinorTypeLength;
    int CRC;

    /**
     * Lookup for an update four bits at a time, indexed by the top nibble of the running value.
     */
    int crc_tab[] = {
            0x00000000, 0x04c11db7, 0x09823b6e, 0x0d4326d9,
            0x130476dc, 0x17c56b6b, 0x1a864db2, 0x1e475005,
            0x2608edb8, 0x22c9f00f, 0x2f8ad6d6, 0x2b4bcb61,
            0x350c9b64, 0x31cd86d3, 0x3c8ea00a, 0x384fbdbd};



    /**
     * Only the first length bytes of parameters_in are sent; it must hold at least that many or
     * the copy loop throws, and the header keeps only length's low 16 bits.
     */
    Esp32Command(int majorMinorTypeLength_in, byte commandIdHigh_in, int length, byte[] parameters_in)
    {
        byte[] header = {
                's',
                't',
                'r',
                'q',
                (byte)(majorMinorTypeLength_in>>8),   //Major,Minor
                (byte)majorMinorTypeLength_in,  //Type
                commandIdHigh_in,    //CommandIDHigh
                (byte)(length>>8),   //Length
                (byte)length
        };


        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //header
        for (int i=0;i<header.length;i++){
            baos.write(header[i]);
        }
        //data
        for (int i=0;i<length;i++){
            baos.write(parameters_in[i]);
        }
        //4 placeholder bytes for the 32bit crc
        for (int i=0;i<4;i++){
            baos.write((byte)0);
        }

        parameters = baos.toByteArray();

        // (parameters.length-4)/4 full words are packed; e.g. length 3 gives a 16-byte frame, 12
        // checked bytes and three words with no tail.
        List<Integer> list = new ArrayList<>();


        //Pack into little-endian 32 bit words
        for (int a = 0; a < (parameters.length-4)/4; a+=1){
            // The lower bytes are masked after shifting because Java bytes are signed and would
            // otherwise spread sign bits across the word.
            list.add(a,(parameters[4*a+3]<<24)| 0x00FF0000 & (parameters[4*a+2]<<16)| 0x0000FF00 & (parameters[4*a+1]<<8)| 0x000000FF & (parameters[4*a]));
        }

        // The remaining 0 to 3 checked bytes form one more word; e.g. length 0 gives 13 bytes, two
        // full words and diff 1, so byte 8 becomes a lone final word.
        int diff = (parameters.length - 4) % 4;
        int pos = parameters.length - 4;
        //1 byte left unpacked
        if ( diff == 1){ list.add((parameters[pos-1])&0x000000FF); };
        //2 bytes left unpacked
        if ( diff == 2){ list.add(((parameters[pos-2])&0x000000FF) | ((parameters[pos-1]<<8) & 0x0000FF00)); };
        //3 bytes left unpacked
        if ( diff == 3){ list.add(((parameters[pos-3])&0x000000FF) | ((parameters[pos-2]<<8) & 0x0000FF00) | ((parameters[pos-1]<<16) & 0x00FF0000)); };

        int[] ar = convertIntegers(list);
        int crc = crc32(ar, ar.length);

        //replace the last 4 elements with CRC

        parameters[parameters.length - 4] = (byte) (crc&0x000000FF);
        // Together with the line above, this writes the checksum lowest byte first into the four
        // zero placeholders.
        parameters[parameters.length - 3] = (byte) ((crc>>8)&0x000000FF);
        parameters[parameters.length - 2] = (byte) ((crc>>16)&0x000000FF);
        parameters[parameters.length - 1] = (byte) ((crc>>24)&0x000000FF);
    }

    /**
     * Copies the first length bytes without adding a checksum; a length larger than parameters_in
     * throws.
     */
    Esp32Command(byte[] parameters_in, int length)
    {
        parameters = new byte[length];
        //store a copy of parameters_in
        System.arraycopy(parameters_in, 0, this.parameters, 0, length);

    }

    int crc32(int[] buf, int size) {
        // The register starts at all ones and is returned without a final inversion.
        int i, crc = -1;

        for (i = 0; i < size; i++) {
            crc = crc ^ (buf[i] );
            // Each of the eight steps shifts out the top four bits and folds in the table entry
            // they select, covering all 32 bits of the word.
            crc = (crc << 4) ^ crc_tab[(crc >> 28) & 0x0f];
            crc = (crc << 4) ^ crc_tab[(crc >> 28) & 0x0f];
            crc = (crc << 4) ^ crc_tab[(crc >> 28) & 0x0f];
            crc = (crc << 4) ^ crc_tab[(crc >> 28) & 0x0f];
            crc = (crc << 4) ^ crc_tab[(crc >> 28) & 0x0f];
            crc = (crc << 4) ^ crc_tab[(crc >> 28) & 0x0f];
            crc = (crc << 4) ^ crc_tab[(crc >> 28) & 0x0f];
            crc = (crc << 4) ^ crc_tab[(crc >> 28) & 0x0f];
        }
        return crc;
    }

    int[] convertIntegers(List<Integer> integers)
    {
        // Unboxes the list in order into a plain array for crc32.
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next().intValue();
        }
        return ret;
    }

}
