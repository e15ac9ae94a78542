/*
 * Tests PiWriterProxy against a temporary directory and a loopback ServerSocket that plays a TCP
 * or RTSP receiver. The tests check return codes, the bytes that were written and the state
 * messages the callback collects. Each test adds tracks with the example's addTracks, adds one
 * output, opens, and writes without pacing through writeSeconds. The socket is bound to a fresh
 * ephemeral port whenever a test instance is created, so every test gets its own port.
 */
package com.pi.piwriterproxy;

import static com.pi.piwriterproxy.PiWriterExample.addTracks;
import static com.pi.piwriterproxy.PiWriterExample.writeSeconds;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PiWriterProxyTest {
    final PiWriterProxy writer = new PiWriterProxy();
    final List<String> states = new ArrayList<>();
    /**
     * Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
     * connection each test expects.
     */
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    final String port = ":" + server.getLocalPort();

    public PiWriterProxyTest() throws IOException {
        // Each state callback is stored as "state msg" so tests can compare the whole list as one
        // string.
        writer.setCallback((state, msg) -> states.add(state + " " + msg));
    }

    @Test
    public void recordsNumberedMp4FilesAndSetsUpAgainAfterClose() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        for (String name : new String[] {"a.mp4", "b.mp4"}) {
            addTracks(writer);
            // A block of 1 with 3 seconds written yields three files per name, numbered 000 to
            // 002.
            assertEquals(0, writer.addOutputFile(IWriterProxy.OUTPUT_TYPE_MP4, name, 1));
            assertEquals(0, writer.setOutputPath(dir.getPath()));
            assertEquals(0, writer.open());
            assertEquals(0, writeSeconds(writer, 3, false));
            assertEquals(0, writer.close());
            // After close, open and write both return -10008 until tracks and outputs are added
            // again, which the next loop pass does.
            assertEquals(-10008, writer.open());
            assertEquals(-10008, writer.write(IWriterProxy.PACKET_TYPE_VIDEO, 0, new byte[1], 1, 0, true));
        }
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals("[a000.mp4, a001.mp4, a002.mp4, b000.mp4, b001.mp4, b002.mp4]", Arrays.toString(files));
        for (File file : dir.listFiles()) {
            // Every file must hold an ftyp box type at bytes 4 to 7, right after the box size.
            assertEquals("ftyp", new String(Files.readAllBytes(file.toPath()), 4, 4, "US-ASCII"));
        }
    }

    @Test
    public void streamsMpegTsOverTcpAndMeasuresRates() throws Exception {
        // The receiver reads until the writer closes the connection, so the bytes are complete
        // only after close.
        Future<byte[]> received = Executors.newSingleThreadExecutor().submit(() -> server.accept().getInputStream().readAllBytes());
        addTracks(writer);
        assertEquals(0, writer.addOutput(IWriterProxy.OUTPUT_TYPE_TCP, "tcp://127.0.0.1" + port, 3000));
        assertEquals(0, writer.open());
        assertEquals(0, writeSeconds(writer, 1, false));
        assertTrue(writer.getSendSpeed() > 0 && writer.getInInQueueSpeed() > 0);
        writer.close();
        // A working output reports exactly one callback, state 0 with its URL.
        assertEquals("[0 tcp://127.0.0.1" + port + "]", states.toString());
        byte[] ts = received.get(10, TimeUnit.SECONDS);
        assertTrue(ts.length > 188 * 100);
        // Every 188-byte MPEG-TS packet must start with the 0x47 sync byte.
        for (int i = 0; i < ts.length; i += 188) {
            assertEquals(0x47, ts[i]);
        }
    }

    @Test
    public void answersAnRtspChallengeWithTheCredentials() throws Exception {
        Future<String> retry = Executors.newSingleThreadExecutor().submit(() -> {
            Socket client = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            while (!in.readLine().isEmpty()) continue;
            client.getOutputStream().write("RTSP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"pi\"\r\n\r\n".getBytes());
            return in.readLine() + in.readLine() + in.readLine() + in.readLine();
        });
        addTracks(writer);
        writer.addOutputWithAuth(IWriterProxy.OUTPUT_TYPE_RTSP, "rtsp://127.0.0.1" + port + "/s", 1000, "pi", "secret");
        writer.open();
        // The retry must carry the Basic header built from the user and password given above.
        assertTrue(retry.get(10, TimeUnit.SECONDS).contains("Authorization: Basic cGk6c2VjcmV0"));
    }

    @Test
    public void reportsAnOutputThatRefusesAndRejectsUnknownNames() throws Exception {
        // Closing the server first makes the connection attempt fail.
        server.close();
        addTracks(writer);
        writer.addOutput(IWriterProxy.OUTPUT_TYPE_TCP, "tcp://127.0.0.1" + port, 3000);
        assertNotEquals(0, writer.open());
        // A failure callback has a negative state, the URL, a colon and a reason.
        assertTrue(states.toString(), states.get(0).matches("-\\d+ tcp://127.0.0.1" + port + ": .+"));
        // An unknown codec, an unknown output type and stream index 7, which has no track, must
        // each return a nonzero code.
        assertNotEquals(0, writer.addVideoTrackInfo(2, "nosuchcodec", 320, 240, 25, 0, null, 0));
        assertNotEquals(0, writer.addOutput("pi_output_type_nosuch", "x", 0));
        assertNotEquals(0, writer.write(IWriterProxy.PACKET_TYPE_AUDIO, 7, new byte[1], 1, 0, true));
    }
}
