/*
 * Drives HDVideoBuffer only through its push and pop calls and checks the playback rules those
 * calls show. Output starts only once enough audio, together with video, is queued, and it stops
 * again when too little is left. A frame is released only when the audio clock reaches its
 * timestamp, audio reads may split and join packets, and the oldest data is dropped at fixed caps.
 * Every buffer comes from buffer(), which pushes all frames before any audio.
 */
package hd.hdmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HDVideoBufferTest {

    private static byte[] filled(int length, int value) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) value);
        return data;
    }

    /** Audio packets of 640 bytes holding their index, every 20 ms, and frames every 100 ms. */
    private static HDVideoBuffer buffer(int audioPackets, int videoFrames) {
        HDVideoBuffer buffer = new HDVideoBuffer(16000, 0, 0, false);
        for (int i = 0; i < videoFrames; i++) {
            // Timestamps are in microseconds, so frame i is stamped i × 100000 and audio packet i
            // is stamped i × 20000.
            buffer.pushVideo(filled(6, i), i * 100000L);
        }
        for (int i = 0; i < audioPackets; i++) {
            buffer.pushAudio(filled(640, i), i * 20000L);
        }
        return buffer;
    }

    @Test
    public void startsWhenAudioAndVideoAreDeepEnoughAndStopsWhenTooLittleIsLeft() {
        HDVideoBuffer buffer = buffer(49, 7);
        assertNull(buffer.popAudio(640));
        assertNull(buffer.popVideo());
        // With the 7 frames already queued, this 50th packet is what lets output start; 49 packets
        // were one too few.
        buffer.pushAudio(filled(640, 49), 49 * 20000L);
        // Pops 45 packets, packets 0 to 44, leaving 5 queued.
        for (int left = 49; left >= 5; left--) {
            assertNotNull(buffer.popAudio(640));
        }
        // Five packets are too few: it stays stopped until the start rule holds again.
        assertNull(buffer.popAudio(640));
        assertNull(buffer.popVideo());

        HDVideoBuffer shortOfBytes = buffer(50, 7);
        // 50 packets hold 32000 bytes, so asking for one byte more than is queued gets null.
        assertNull(shortOfBytes.popAudio(50 * 640 + 1));
        // With no video, audio alone starts it at 285 packets.
        assertNull(buffer(284, 0).popAudio(640));
        assertNotNull(buffer(285, 0).popAudio(640));
    }

    @Test
    public void holdsVideoUntilTheAudioClockReachesIt() {
        HDVideoBuffer buffer = buffer(50, 7);
        // Frame 0, stamped 0, comes out before any audio is read, while frame 1 at 100000 must
        // wait.
        assertArrayEquals(filled(6, 0), buffer.popVideo());
        assertNull(buffer.popVideo());
        for (int i = 0; i < 5; i++) {
            buffer.popAudio(640);
        }
        // The fifth packet popped is packet 4, stamped 4 × 20000 = 80000, which is still short of
        // frame 1.
        assertEquals(80000, buffer.getAudioCurrentTimeStamp());
        assertNull(buffer.popVideo());
        // The sixth pop moves the clock to 100000, equal to frame 1's stamp, and equal is enough
        // to release it.
        buffer.popAudio(640);
        assertArrayEquals(filled(6, 1), buffer.popVideo());
        assertEquals(100000, buffer.getVideoCurrentTimeStamp());
    }

    @Test
    public void readsAudioPacketsInParts() {
        HDVideoBuffer buffer = buffer(50, 7);
        byte[] first = buffer.popAudio(1000);
        assertArrayEquals(filled(640, 0), Arrays.copyOfRange(first, 0, 640));
        assertArrayEquals(filled(360, 1), Arrays.copyOfRange(first, 640, 1000));
        // This read resumes inside packet 1 at the 280 bytes the first read left, so after two
        // reads 2000 bytes are gone in all.
        byte[] second = buffer.popAudio(1000);
        assertArrayEquals(filled(280, 1), Arrays.copyOfRange(second, 0, 280));
        assertArrayEquals(filled(640, 2), Arrays.copyOfRange(second, 280, 920));
        assertArrayEquals(filled(80, 3), Arrays.copyOfRange(second, 920, 1000));
        assertEquals(50 * 640 - 2000, buffer.getAudioBufferLength());
    }

    @Test
    public void dropsTheOldestAtTheCaps() {
        HDVideoBuffer buffer = buffer(310, 80);
        // 80 frames were pushed and only 70 remain, so frames 0 to 9 were dropped.
        assertEquals(70, buffer.getVideoFramesCount());
        // Audio is held at 300 packets: the first 10 are gone.
        assertEquals(300 * 640, buffer.getAudioBufferLength());
        assertArrayEquals(filled(640, 10), buffer.popAudio(640));
        // Frame 10, the oldest kept, is due once the audio clock passes its time.
        for (int i = 0; i < 40; i++) {
            buffer.popAudio(640);
        }
        assertArrayEquals(filled(6, 10), buffer.popVideo());
    }
}
