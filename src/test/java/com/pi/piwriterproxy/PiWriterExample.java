/*
 * Drives a PiWriterProxy from system properties. It registers one H.264 and one AAC track, then
 * picks either an MP4 file output or a network output, with or without credentials. It opens the
 * writer, writes a few seconds of generated packets paced in real time, prints the measured rates
 * and closes. The tests reuse addTracks and writeSeconds, and tracks are added before the output
 * and before open.
 */
package com.pi.piwriterproxy;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: an app's part, run as the README says. */
@RunWith(RobolectricTestRunner.class)
public class PiWriterExample {
    /** SPS and PPS of a 320x240 H.264 baseline stream, made once with the ffmpeg CLI. */
    static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x0d, (byte) 0xd9, 0x01, 0x41, (byte) 0xfb,
            0x01, 0x10, 0, 0, 0x03, 0, 0x10, 0, 0, 0x03, 0x03, 0x20, (byte) 0xf1, 0x42, (byte) 0xa4, (byte) 0x80,
            0, 0, 0, 1, 0x68, (byte) 0xcb, (byte) 0x83, (byte) 0xcb, 0x20};
    /** AudioSpecificConfig: AAC LC, 44100 Hz, mono. */
    static final byte[] AAC_CONFIG = {0x12, 0x08};
    /** One AAC frame of silence in that configuration. */
    static final byte[] AAC_SILENCE = {0x01, 0x18, 0x20, 0x07};

    /**
     * Stream 0 is the video track and stream 1 the audio track, and writeSeconds passes these same
     * indices to write.
     */
    static void addTracks(IWriterProxy writer) {
        writer.addVideoTrackInfo(0, "h264", 320, 240, 25, 400000, SPS_PPS, SPS_PPS.length);
        writer.addAudioTrackInfo(1, "aac", 44100, 1, 16, 64000, AAC_CONFIG, AAC_CONFIG.length);
    }

    /** Writes video at 25 fps, a keyframe each second, and audio frames between, live or at once; returns the first error. */
    static int writeSeconds(IWriterProxy writer, int seconds, boolean live) throws InterruptedException {
        // Audio timestamps run on their own counter, in microseconds like the video ones.
        long audioPts = 0;
        byte[] video = new byte[1500];
        // Bytes 0 to 2 stay zero and byte 3 is set to 1, so each packet starts with a 00 00 00 01
        // start code followed by filler.
        Arrays.fill(video, 4, 1500, (byte) 0xbf);
        video[3] = 1;
        for (int i = 0; i < seconds * 25; i++) {
            // 40000 µs per frame gives 25 fps, so frame 25 lands at 1000000, exactly one second.
            long pts = i * 40000L;
            if (live) Thread.sleep(40);
            // The byte after the start code differs for frame 0 of every 25, which is also the
            // frame whose keyframe flag is true.
            video[4] = (byte) (i % 25 == 0 ? 0x65 : 0x41);
            int r = writer.write(IWriterProxy.PACKET_TYPE_VIDEO, 0, video, video.length, pts, i % 25 == 0);
            // Audio is written up to the next video timestamp, one AAC frame of 1024 samples per
            // step, which is 23219 µs after integer division. After video pts 0, for example,
            // audio goes out at 0 and 23219 and stops at 46438. A nonzero r ends the loop early.
            for (; r == 0 && audioPts < pts + 40000; audioPts += 1024 * 1000000L / 44100) {
                r = writer.write(IWriterProxy.PACKET_TYPE_AUDIO, 1, AAC_SILENCE, AAC_SILENCE.length, audioPts, true);
            }
            if (r != 0) return r;
        }
        return 0;
    }

    @Test
    public void run() throws InterruptedException {
        PiWriterProxy writer = new PiWriterProxy();
        writer.setCallback((state, msg) -> System.out.println("state " + state + ": " + msg));
        addTracks(writer);
        // The type property, mp4 by default, is appended to the prefix; url has no default.
        String type = "pi_output_type_" + System.getProperty("type", "mp4"), url = System.getProperty("url");
        if (IWriterProxy.OUTPUT_TYPE_MP4.equals(type)) {
            writer.setOutputPath(System.getProperty("path", "."));
            writer.addOutputFile(type, url, Integer.getInteger("block", 2));
        } else if (System.getProperty("user") != null) {
            writer.addOutputWithAuth(type, url, 5000, System.getProperty("user"), System.getProperty("password"));
        } else {
            writer.addOutput(type, url, 5000);
        }
        System.out.println("open: " + writer.open());
        // Live pacing sleeps 40 ms per frame, so writing takes about as long as the media lasts.
        System.out.println("write: " + writeSeconds(writer, Integer.getInteger("seconds", 4), true));
        System.out.println("send speed: " + writer.getSendSpeed() + " B/s, in-queue speed: " + writer.getInInQueueSpeed() + " B/s");
        writer.close();
    }
}
