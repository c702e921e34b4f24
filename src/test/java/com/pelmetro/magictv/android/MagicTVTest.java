/*
 * Exercises MagicTV over real UDP on loopback. Most tests run a TvBox loaded from box data, log in
 * with connect and wait for the matching reply. The later tests bind a raw DatagramSocket that
 * plays the box, so they can send hand-built or broken frames and read the exact requests. Every
 * reply the session handler gets lands in one queue, and await pulls from it by opcode within 15
 * seconds, skipping other opcodes. Each box, session and socket is registered in _open and closed
 * after the test in the order it was made.
 */
package com.pelmetro.magictv.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.TvBox;

/** MagicTV's public calls over UDP against the box stand-in, and the reply rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MagicTVTest {
    /**
     * One handler call: the opcode and its values, which are null for replies the session couldn't
     * read.
     */
    private static final class Reply {
        final short opcode;
        final Map<String, String> values;

        Reply(short opcode, Map<String, String> values) {
            this.opcode = opcode;
            this.values = values;
        }
    }

    /**
     * Filled by the session handler and drained by the test thread with timed polls.
     */
    private final BlockingQueue<Reply> _replies = new LinkedBlockingQueue<Reply>();
    /**
     * Closed in add order by tearDown.
     */
    private final List<AutoCloseable> _open = new ArrayList<AutoCloseable>();
    private TvBox _box;
    private MagicTV _mtv;

    @Before
    public void setUp() throws Exception {
        // The tests always address the box through getPort, never a fixed port.
        _box = box(Stage.BOX_DATA);
        _mtv = magicTV();
    }

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable c : _open)
            c.close();
    }

    private TvBox box(String data) throws Exception {
        TvBox box = new TvBox(Paths.get(data), 0);
        _open.add(box);
        return box;
    }

    private MagicTV magicTV() throws Exception {
        // Every session made here, including the second one in the hand-over test, feeds the same
        // queue.
        MagicTV mtv = new MagicTV((opcode, values) -> _replies.add(new Reply(opcode, values)));
        // cleanUp becomes the session's close step.
        _open.add(mtv::cleanUp);
        return mtv;
    }

    /** The next reply with this opcode; others before it are skipped. */
    private Map<String, String> await(short opcode) throws InterruptedException {
        // One deadline covers all skipped replies, not each poll separately.
        long end = System.currentTimeMillis() + 15000;
        for (;;) {
            // Once the deadline passes, the remaining time is zero or negative, so the poll
            // returns null at once and the wait fails.
            Reply r = _replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (r == null)
                throw new AssertionError("No reply 0x" + Integer.toHexString(opcode));
            if (r.opcode == opcode)
                return r.values;
        }
    }

    private void login() throws Exception {
        // Login counts as done when the REGISTER reply arrives; any replies before it are skipped.
        _mtv.connect("127.0.0.1", _box.getPort());
        await(MagicTV.OPCODE_REGISTER);
    }

    /**
     * Writes a box-data file: one box line with the given tab-separated model, name and version
     * and a fixed id, then one channel line per channel with id 4096+i, its name and show; for 75
     * channels the last line is 4171, Channel 75, Show 75.
     */
    private static File dataFile(String box, int channels) throws Exception {
        File f = File.createTempFile("box", ".txt");
        f.deleteOnExit();
        StringBuilder sb = new StringBuilder("box\t" + box + "\t00112233445566778899aabbccddeeff\n");
        for (int i = 1; i <= channels; i++)
            sb.append("channel\t").append(4096 + i).append("\tChannel ").append(i).append("\tShow ").append(i).append('\n');
        Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
        return f;
    }

    @Test
    public void probeListsMtv7BoxesOnlyAndConnectRegisters() throws Exception {
        // The MTV5000 box is probed first, so if its probe were reported, await would return it
        // and the comparison would fail.
        TvBox old = box(dataFile("MTV5000\tOld Box\t1.0", 1).getPath());
        _mtv.probeDevices("127.0.0.1", old.getPort());
        _mtv.probeDevices("127.0.0.1", _box.getPort());
        Map<String, String> probe = await(MagicTV.OPCODE_PROBE);
        assertEquals(Map.of("ip", "127.0.0.1", "port", "" + _box.getPort(), "name", "Living Room", "model", "MTV7000",
                "version", "2.1.4", "id", "00112233445566778899aabbccddeeff"), probe);
        // Nothing follows the MTV7000 probe within 300 ms, so the older box produced no reply at
        // all.
        assertNull(_replies.poll(300, TimeUnit.MILLISECONDS));

        login();
        assertTrue(_mtv.initialized());
        assertEquals(4097, _mtv.getClientID());
    }

    @Test
    public void currentChannelPowersTheBoxOnThenPreparesTheStream() throws Exception {
        login();
        _mtv.getCurrentChannel();
        // Starting from an off box, the current-channel call powers it on, and the session answers
        // with a prepared stream whose URL is also kept as the playlist.
        assertEquals("http://127.0.0.1:" + _box.getPort() + "/tv1.m3u8", await(MagicTV.OPCODE_STREAM_PREPARE).get("url"));
        assertTrue(_box.isOn());
        assertEquals("http://127.0.0.1:" + _box.getPort() + "/tv1.m3u8", _mtv.getPlaylist());
        // With the box now on, the same call gets the channel itself.
        _mtv.getCurrentChannel();
        assertEquals(Map.of("channel", "4097", "recordingmode", "false"), await(MagicTV.OPCODE_CURRENT_CHANNEL));
    }

    @Test
    public void channelListBringsNamesInBatchesOfThirtyAndProgrammes() throws Exception {
        // Replaces the default box with one of 75 channels; both boxes stay in _open.
        _box = box(dataFile("MTV7000\tBig Box\t3.0", 75).getPath());
        login();
        _mtv.getChannelList();
        List<Integer> batches = new ArrayList<Integer>();
        Map<String, String> programmes = new HashMap<String, String>();
        // Three name batches and three programme replies are expected, six in all, with no fixed
        // order between the two kinds.
        for (int i = 0; i < 6; i++) {
            Reply r = _replies.poll(15, TimeUnit.SECONDS);
            if (r.opcode == MagicTV.OPCODE_CHANNEL_NAMES)
                batches.add(r.values.size());
            else
                programmes.putAll(r.values);
        }
        // Batch order isn't fixed, so the sizes are sorted: 75 names come as 30, 30 and 15.
        batches.sort(null);
        assertEquals(List.of(15, 30, 30), batches);
        assertEquals(75, programmes.size());
        // Channel 75 has id 4096 + 75 = 4171 in the data file.
        assertEquals("Show 75", programmes.get("4171"));
    }

    @Test
    public void currentChannelInfoNamesTheChannelOrTheRecording() throws Exception {
        login();
        // false selects a live channel, answered with its name; true with 102 selects a recording,
        // answered with its details.
        _mtv.setChannel(4098, false);
        _mtv.getCurrentChannelInfo();
        assertEquals(Map.of("4098", "Sport Two"), await(MagicTV.OPCODE_CHANNEL_NAMES));
        _mtv.setChannel(102, true);
        _mtv.getCurrentChannelInfo();
        assertEquals(Map.of("102", "1718000000\t5400\tLate Film\t8193\tMovies"), await(MagicTV.OPCODE_RECORDING_DETAILS));
    }

    @Test
    public void recordingListBringsEachRecordingsDetails() throws Exception {
        login();
        _mtv.getRecordingList();
        Map<String, String> details = await(MagicTV.OPCODE_RECORDING_DETAILS);
        assertEquals(3, details.size());
        assertEquals("1716000000\t1800\tMatch Highlights\t4098\tSport Two", details.get("103"));
    }

    @Test
    public void seekMovesTheRecordingPosition() throws Exception {
        login();
        _mtv.seekToPosition(600);
        // The ACK carries the acknowledged request's opcode as a string.
        assertEquals("526", await(MagicTV.OPCODE_ACK).get("opcode"));
        _mtv.getRecordingPosition();
        assertEquals("600", await(MagicTV.OPCODE_RECORDING_POSITION).get("position"));
    }

    @Test
    public void keysAreAckedKeepAliveArrivesAndLogOffEndsTheSession() throws Exception {
        login();
        _mtv.sendKey(MagicTV.KEY_AUDIO);
        assertEquals("4", await(MagicTV.OPCODE_ACK).get("opcode"));
        _mtv.keepAlive();
        // A keep-alive gets no reply, so the box's own count is polled instead.
        Stage.waitFor("the keep-alive", () -> _box.keepAlives() == 1);
        _mtv.logoff();
        assertEquals("767", await(MagicTV.OPCODE_ACK).get("opcode"));
        // After log-off, the box answers requests with an error.
        _mtv.getRecordingPosition();
        assertEquals(Map.of("cmd", "20f", "msg", "Not logged in"), await(MagicTV.OPCODE_ERROR));
    }

    @Test
    public void sessionHandsOverThroughAnIntent() throws Exception {
        login();
        Intent intent = new Intent();
        _mtv.writeToIntent(intent);
        // A fresh session on the same handler takes over the logged-in one through the intent;
        // equal toString output means the same fields came across.
        MagicTV other = magicTV();
        other.readFromIntent(intent);
        assertEquals(_mtv.toString(), other.toString());
        other.getRecordingPosition();
        // The new session can query the box at once, without connecting again.
        assertEquals("0", await(MagicTV.OPCODE_RECORDING_POSITION).get("position"));
        try {
            // The handed-over form has five |-separated fields, as the main screen's tests show; a
            // four-field string is rejected.
            other.initFromString("127.0.0.1|1|2|3");
            throw new AssertionError("four fields accepted");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void withoutThreadsLogOffLeavesBeforeCleanUpClosesTheSocket() throws Exception {
        login();
        // Without worker threads, logoff sends before returning, so the cleanUp that follows can't
        // close the socket under it.
        _mtv.setUseThread(false);
        _mtv.logoff();
        _mtv.cleanUp();
        Stage.waitFor("the log-off", () -> _box.logoffs() == 1);
    }

    /** A fake box on a socket of the test's own: the first request MagicTV sends it, and replies. */
    private DatagramSocket _fake;
    /**
     * Address of the session's socket, taken from the last datagram received so that replies go
     * back to it.
     */
    private SocketAddress _client;

    private byte[] fakeReceive() throws Exception {
        // The returned copy keeps only the bytes actually received.
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        _fake.receive(p);
        _client = p.getSocketAddress();
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    private void fakeSend(byte[] datagram) throws Exception {
        _fake.send(new DatagramPacket(datagram, datagram.length, _client));
    }

    private void openFake() throws Exception {
        // Bound to loopback on a free port; the 15 s timeout makes a missing request fail the test
        // rather than hang it.
        _fake = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        _fake.setSoTimeout(15000);
        _open.add(_fake);
    }

    private static byte[] probe(String model) {
        ByteBuffer b = ByteBuffer.allocate(100);
        // 100-byte probe payload: model at 0, name at 16, version at 48, and the rest zero.
        b.put(model.getBytes()).position(16).put("Fake".getBytes()).position(48).put("1.0".getBytes());
        return b.array();
    }

    @Test
    public void malformedRepliesAreDroppedAndBadLengthsReportedAsNull() throws Exception {
        openFake();
        _mtv.probeDevices("127.0.0.1", _fake.getLocalPort());
        // The probe request itself is discarded; it only tells fakeReceive where to reply.
        fakeReceive();
        byte[] good = Stage.frame(MagicTV.OPCODE_PROBE, probe("MTV7000"));
        byte[] badHeader = good.clone();
        // Each broken copy differs from the good frame in one way: a changed header byte, a
        // missing last byte, or a changed byte 5.
        badHeader[3] = 0x40;
        byte[] noEnd = Arrays.copyOf(good, good.length - 1);
        byte[] tooLong = good.clone();
        tooLong[5] = 0x7f;
        fakeSend(badHeader);
        fakeSend(noEnd);
        fakeSend(tooLong);
        // A 20-byte probe, an MTV5000 probe and an MTVX000 probe are further frames the session is
        // expected to drop.
        fakeSend(Stage.frame(MagicTV.OPCODE_PROBE, new byte[20]));
        fakeSend(Stage.frame(MagicTV.OPCODE_PROBE, probe("MTV5000")));
        fakeSend(Stage.frame(MagicTV.OPCODE_PROBE, probe("MTVX000")));
        // These four opcodes with a one-byte payload are reported with null values.
        for (short opcode : new short[] { MagicTV.OPCODE_REGISTER, MagicTV.OPCODE_CURRENT_CHANNEL, MagicTV.OPCODE_ACK,
                MagicTV.OPCODE_RECORDING_POSITION })
            fakeSend(Stage.frame(opcode, new byte[1]));
        // The good probe comes last and ends the read loop.
        fakeSend(good);
        List<String> seen = new ArrayList<String>();
        // Reads until a probe reply arrives, or until a 15 s poll comes back empty.
        for (Reply r = _replies.poll(15, TimeUnit.SECONDS); r != null; r = r.opcode == MagicTV.OPCODE_PROBE ? null
                : _replies.poll(15, TimeUnit.SECONDS))
            seen.add(Integer.toHexString(r.opcode) + (r.values == null ? " null" : " " + r.values.get("model")));
        // Only the four null-valued replies and the good probe arrive; none of the six earlier
        // frames reaches the handler.
        assertEquals(List.of("1003 null", "1108 null", "1001 null", "110c null", "1004 MTV7000"), seen);
    }

    @Test
    public void programmesAreAskedForTheNamedChannelsOnly() throws Exception {
        openFake();
        _mtv.connect("127.0.0.1", _fake.getLocalPort());
        // Discards the register request.
        fakeReceive();
        // Sends one channel named News; the session reports it, then asks for programmes for that
        // channel alone.
        fakeSend(Stage.frame(MagicTV.OPCODE_CHANNEL_NAMES, new byte[] { 1, 16, 'N', 'e', 'w', 's', 0 }));
        assertEquals(Map.of("4097", "News"), await(MagicTV.OPCODE_CHANNEL_NAMES));
        // Reads the next request and checks three little-endian shorts in it, the last being the
        // channel id 4097.
        ByteBuffer request = ByteBuffer.wrap(fakeReceive()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x0205, request.getShort(7));
        assertEquals(2, request.getShort(17));
        assertEquals(4097, request.getShort(19));
    }

    @Test
    public void aRequestWithNoReplyIsSentAgainAfterTenSeconds() throws Exception {
        openFake();
        _mtv.connect("127.0.0.1", _fake.getLocalPort());
        fakeReceive();
        // Completes the login so that the next request is sent.
        fakeSend(Stage.frame(MagicTV.OPCODE_REGISTER, new byte[] { 7, 0, 0, 0, 0, 0, 0, 0 }));
        await(MagicTV.OPCODE_REGISTER);
        _mtv.getRecordingPosition();
        byte[] first = fakeReceive();
        long sent = System.currentTimeMillis();
        // Nothing is answered, so the same bytes must come back after the retry delay; 9 s leaves
        // slack under ten.
        byte[] again = fakeReceive();
        assertTrue(System.currentTimeMillis() - sent >= 9000);
        assertArrayEquals(first, again);
        // Once answered, the retried request's reply reaches the handler as usual.
        fakeSend(Stage.frame(MagicTV.OPCODE_RECORDING_POSITION, new byte[] { 5, 0, 0, 0 }));
        assertEquals("5", await(MagicTV.OPCODE_RECORDING_POSITION).get("position"));
    }
}
