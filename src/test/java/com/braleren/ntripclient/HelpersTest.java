/*
 * Tests the helper code: the framing of two device command types, the degree, minute and second
 * conversions, and the file helpers that write, list, measure and copy files in a named folder.
 * For the first command type, the frame checksum is recomputed from scratch by the private CRC
 * helpers. The frame's bytes are then compared with that result and not with a stored constant.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class HelpersTest extends AppTest {

    /** CRC-32/MPEG-2 (poly 04C11DB7, init all ones, no reflection, no final xor), bit by bit. */
    private static int crcMpeg2(byte[] bytes) {
        // Starts with every bit set. Each byte is xored into the top eight bits and then shifted
        // out one bit at a time, MSB first.
        int crc = -1;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 24;
            // crc < 0 tests bit 31, since that is the int sign bit. When it is set, the shifted
            // value is xored with the polynomial.
            for (int i = 0; i < 8; i++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        // No final xor is applied, so the result may be a negative int.
        return crc;
    }

    /** The frame's CRC as the protocol defines it: over little-endian words, a short last word zero-padded at the top. */
    private static int expectedCrc(byte[] frameWithoutCrc) {
        ByteArrayOutputStream words = new ByteArrayOutputStream();
        for (int i = 0; i < frameWithoutCrc.length; i += 4) {
            // Each 4-byte group is written from index 3 down to 0, so the CRC sees each
            // little-endian word high byte first. Past the end a 0 is written. For an 11-byte
            // frame, the last group is written as 0, b10, b9, b8, so the padding sits at the top.
            for (int j = 3; j >= 0; j--) words.write(i + j < frameWithoutCrc.length ? frameWithoutCrc[i + j] : 0);
        }
        return crcMpeg2(words.toByteArray());
    }

    private static int crcOf(byte[] frame) {
        int n = frame.length;
        // Reads the last four bytes of the frame as a little-endian int.
        return (frame[n - 4] & 0xff) | (frame[n - 3] & 0xff) << 8 | (frame[n - 2] & 0xff) << 16 | (frame[n - 1] & 0xff) << 24;
    }

    @Test
    public void esp32CommandFramesHeaderPayloadAndCrc() {
        byte[] payload = {0, 12, 0, 0, 0};
        byte[] frame = new Esp32Command(0x8002, (byte) 2, payload.length, payload).parameters;
        // The 14 bytes are the 4-byte tag, then 0x8002 high byte first, then the byte argument 2,
        // then the length 5 as 0,5, then the five payload bytes.
        assertArrayEquals(new byte[]{'s', 't', 'r', 'q', (byte) 0x80, 2, 2, 0, 5, 0, 12, 0, 0, 0}, Arrays.copyOf(frame, 14));
        // 14 bytes plus a 4-byte CRC gives 18.
        assertEquals(18, frame.length);
        assertEquals(expectedCrc(Arrays.copyOf(frame, 14)), crcOf(frame));
    }

    @Test
    public void esp32CommandCrcCoversEveryByteOfAShortLastWord() {
        // 9 header bytes + 2 index bytes leave three bytes for the last word.
        byte[] index0 = new Esp32Command(10, (byte) 2, 2, new byte[]{0, 0}).parameters;
        byte[] index1 = new Esp32Command(10, (byte) 2, 2, new byte[]{0, 1}).parameters;
        // The two frames differ only in the final byte of the short word. Different CRCs show that
        // this byte is included.
        assertNotEquals(crcOf(index0), crcOf(index1));
        assertEquals(expectedCrc(Arrays.copyOf(index1, 11)), crcOf(index1));
    }

    @Test
    public void v9CommandFramesWithXorChecksum() {
        byte[] frame = new V9Command(new byte[]{0x10, 0x21, 0x03}).parameters;
        // The frame is two sync bytes, the length 3 as 0,3, the payload, and the XOR of the
        // payload bytes (0x10^0x21^0x03 = 0x32), followed by CR and LF.
        assertArrayEquals(new byte[]{(byte) 0xA0, (byte) 0xA1, 0, 3, 0x10, 0x21, 0x03, 0x10 ^ 0x21 ^ 0x03, 0x0D, 0x0A}, frame);
    }

    @Test
    public void dmsAndRadiansRoundTrip() {
        DMS dms = new DMS(-12.5);
        // The sign goes on the degrees, and 0.5° gives 30'.
        assertEquals("-12\u00B0 30' 0.0\"", dms.toString());
        assertEquals(-12.5 * Math.PI / 180, dms.asRadians().asDecimal(), 1e-12);
        assertEquals(-12.5, dms.asRadians().asDMS().asDecimal(), 1e-9);
        // 121 + 33/60 + 55.44/3600 = 121 + 0.55 + 0.0154 = 121.5654.
        assertEquals(121.5654, new DMS(121, 33, 55.44).asDecimal(), 1e-9);
        // With zero whole degrees, the minus sign must still appear in the text. The value must
        // also survive the round trip, as the next line checks.
        assertEquals("-0\u00B0 30' 0.0\"", new DMS(-0.5).toString());
        assertEquals(-0.5, new DMS(-0.5).asDecimal(), 1e-12);
    }

    @Test
    public void alUtilityWritesAndListsAFileInItsSpecFolder() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = "$GPGGA,1\r\n$GPGGA,2\r\n".getBytes();
        String name = AlUtility.GetDateTimeFileName("log_", ".txt");
        assertTrue(name.matches("log_\\d{4}-\\d{2}-\\d{2}-\\d{2}_\\d{2}_\\d{2}\\.txt"));
        // The first call writes only the first 10 bytes, which is "$GPGGA,1\r\n", with append off.
        // The second call appends all 20 bytes, so the file ends at 30 bytes.
        assertTrue(AlUtility.SaveFileChunk(context, AlUtility.SpecFolder.Logs, name, false, data, 10));
        assertTrue(AlUtility.SaveFileChunk(context, AlUtility.SpecFolder.Logs, name, true, data, data.length));

        // AlQryFileList is an inner class, so it needs an AlUtility instance to be created.
        AlUtility.AlQryFileList list = new AlUtility().new AlQryFileList();
        assertTrue(AlUtility.GetDirFileList(context, AlUtility.SpecFolder.Logs, list));
        assertArrayEquals(new String[]{name}, list.list);
        assertEquals(10 + data.length, AlUtility.GetFileLength(context, AlUtility.SpecFolder.Logs, name));

        // Yields ten 'x' bytes and then fails on the eleventh read.
        InputStream failing = new InputStream() {
            int sent;

            @Override
            public int read() throws IOException {
                if (sent++ < 10) return 'x';
                throw new IOException("read error");
            }
        };
        // The read failure must reach the caller as an IOException.
        assertThrows(IOException.class, () -> AlUtility.SaveFileStream(context, AlUtility.SpecFolder.Logs, "copy.bin", failing));
    }
}
