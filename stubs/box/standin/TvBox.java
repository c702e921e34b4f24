/*
 * Stand-in for the TV set-top box (a device, so not rebuilt). It answers MagicTV's UDP protocol on
 * 127.0.0.1 from a small tab-separated data file (see ../box-data.txt) and from the state it keeps
 * (power, registered clients, current channel or recording, quality, position), and serves the
 * prepared playlist over HTTP on the same port number. It decodes and streams no video.
 *
 * Alone: javac -d target/box stubs/box/standin/*.java
 *        java -cp target/box standin.TvBox stubs/box/box-data.txt [port, 0 = any free one]
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

public class TvBox implements Closeable {
    static final int REQUEST = 0x40000055, REPLY = 0x80000055;
    static final short KEY_POWEROFF = -28816, KEY_POWERON = -29071;
    static final short ACK = 0x1001, ERROR = 0x1002;

    private static class Channel {
        String name, programme;
    }

    private static class Recording {
        int start, length;
        short channel;
        String name, station;
    }

    private String _model, _name, _version;
    private final byte[] _id = new byte[16];
    private final Map<Short, Channel> _channels = new LinkedHashMap<Short, Channel>();
    private final Map<Integer, Recording> _recordings = new LinkedHashMap<Integer, Recording>();

    private final DatagramSocket _udp;
    private final ServerSocket _http;
    private final Thread _receiver;
    private final Set<Integer> _clients = new HashSet<Integer>();
    private int _nextClient = 0x1001;
    private volatile boolean _on, _recording, _playlistsBroken;
    private volatile int _channel, _quality, _position, _streams;
    private volatile String _playlist;
    private final AtomicInteger _keepAlives = new AtomicInteger(), _logoffs = new AtomicInteger(),
            _playlistFetches = new AtomicInteger();

    public TvBox(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("box")) {
                _model = f[1];
                _name = f[2];
                _version = f[3];
                for (int i = 0; i < 16; i++)
                    _id[i] = (byte) Integer.parseInt(f[4].substring(i * 2, i * 2 + 2), 16);
            } else if (f[0].equals("channel")) {
                Channel c = new Channel();
                c.name = f[2];
                c.programme = f[3];
                _channels.put(Short.parseShort(f[1]), c);
            } else if (f[0].equals("recording")) {
                Recording r = new Recording();
                r.start = Integer.parseInt(f[2]);
                r.length = Integer.parseInt(f[3]);
                r.channel = Short.parseShort(f[4]);
                r.name = f[5];
                r.station = f[6];
                _recordings.put(Integer.parseInt(f[1]), r);
            }
        }
        _channel = _channels.keySet().iterator().next();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        _udp = new DatagramSocket(new InetSocketAddress(local, port));
        _http = new ServerSocket(_udp.getLocalPort(), 10, local);
        _receiver = thread(this::receiveLoop);
        thread(() -> serveHttp(_http, (caller, path) -> {
            if (_playlistsBroken || _playlist == null || !path.equals("/" + _playlist))
                return null;
            _playlistFetches.incrementAndGet();
            return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:10.0,\n" + _playlist.replace(".m3u8", "_0.ts\n")
                    + (_recording ? "#EXT-X-ENDLIST\n" : "");
        }));
    }

    static Thread thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Answers GET requests with the page for their caller and path, or 404 where the page is null. */
    static void serveHttp(ServerSocket server, BiFunction<InetAddress, String, String> pages) {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                String[] request = String.valueOf(in.readLine()).split(" ");
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
                    ;
                String page = request.length > 1 ? pages.apply(s.getInetAddress(), request[1]) : null;
                byte[] body = (page == null ? "Not found\n" : page).getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                out.write(((page == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK") + "\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // A failed connection only ends that request; a closed server ends the loop.
            }
        }
    }

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        while (!_udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                _udp.receive(p);
                ByteBuffer reply = answer(ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN));
                if (reply != null)
                    _udp.send(new DatagramPacket(reply.array(), reply.position(), p.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                // A malformed request is dropped; a closed socket ends the loop.
            }
        }
    }

    /** Builds the reply to one request datagram, or null where none is due. */
    private synchronized ByteBuffer answer(ByteBuffer in) {
        if (in.remaining() < 10 || in.getInt() != REQUEST || in.get(in.limit() - 1) != (byte) 0xaa)
            return null;
        in.get(); // reply flag
        in.getShort(); // length of the rest
        short opcode = in.getShort();
        boolean session = (opcode & 0xff00) == 0x0200;
        int client = session ? in.getInt() : 0;
        if (session)
            in.getInt();
        in.limit(in.position() + 2 + in.getShort());
        if (session && !_clients.contains(client))
            return opcode == 0x0202 ? null : error(opcode, "Not logged in");
        switch (opcode) {
        case 0x0001: { // probe
            ByteBuffer out = reply((short) 0x1004, 100);
            field(out, _model, 16);
            field(out, _name, 32);
            field(out, _version, 32);
            out.put(_id).putInt(0);
            return end(out);
        }
        case 0x0002: // register
            _clients.add(_nextClient);
            return end(reply((short) 0x1003, 8).putInt(_nextClient++).putInt(0));
        case 0x0004: { // key
            in.getShort();
            short key = in.getShort();
            if (key == KEY_POWERON)
                _on = true;
            else if (key == KEY_POWEROFF)
                _on = false;
            return ack(opcode);
        }
        case 0x0209: // current channel
            if (!_on)
                return error(opcode, "Box is off");
            return end(reply((short) 0x1108, 6).put((byte) (_recording ? 1 : 0)).put((byte) 0).putInt(_channel));
        case 0x0200: { // stream prepare
            if (!_on)
                return error(opcode, "Box is off");
            boolean recording = in.get() == 1;
            int quality = in.get(), channel = in.getInt();
            if (channel == 0) {
                channel = _channel;
                recording = _recording;
            }
            if (recording ? !_recordings.containsKey(channel) : !_channels.containsKey((short) channel))
                return error(opcode, "No such " + (recording ? "recording" : "channel"));
            _recording = recording;
            _channel = channel;
            _quality = quality;
            _position = 0;
            _playlist = (recording ? "rec" : "tv") + ++_streams + ".m3u8";
            ByteBuffer out = reply((short) 0x1008, 18).putShort((short) 0);
            field(out, _playlist, 16);
            return end(out);
        }
        case 0x0203: { // channel list
            ByteBuffer out = reply((short) 0x1103, _channels.size() * 2);
            for (short id : _channels.keySet())
                out.putShort(id);
            return end(out);
        }
        case 0x0204: // channel names
        case 0x0205: { // programmes
            List<byte[]> entries = new ArrayList<byte[]>();
            while (in.remaining() >= 2) {
                short id = in.getShort();
                Channel c = _channels.get(id);
                if (c != null)
                    entries.add(idAndText(id, opcode == 0x0204 ? c.name : c.programme));
            }
            if (opcode == 0x0205)
                entries.add(new byte[2]); // id 0 ends the programmes
            return end(concat(reply((short) (opcode == 0x0204 ? 0x1104 : 0x1105), total(entries)), entries));
        }
        case 0x020b: { // recording list
            ByteBuffer out = reply((short) 0x110a, _recordings.size() * 4);
            for (int id : _recordings.keySet())
                out.putInt(id);
            return end(out);
        }
        case 0x020c: { // recording details
            List<byte[]> entries = new ArrayList<byte[]>();
            while (in.remaining() >= 4) {
                int id = in.getInt();
                Recording r = _recordings.get(id);
                if (r == null)
                    continue;
                byte[] name = cString(r.name), station = cString(r.station);
                entries.add(ByteBuffer.allocate(18 + name.length + station.length + 52).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(id).putInt(r.start).putInt(r.length).putShort((short) name.length).put(name)
                        .putShort(r.channel).putShort((short) station.length).put(station).array());
            }
            return end(concat(reply((short) 0x110b, total(entries)), entries));
        }
        case 0x020f: // recording position
            return end(reply((short) 0x110c, 4).putInt(_position));
        case 0x020e: // seek
            _position = in.getInt();
            return ack(opcode);
        case 0x0202: // keep-alive
            _keepAlives.incrementAndGet();
            return null;
        case 0x02ff: // log off
            _clients.remove(client);
            _logoffs.incrementAndGet();
            return ack(opcode);
        default:
            return error(opcode, "Unknown request");
        }
    }

    private static ByteBuffer reply(short opcode, int payload) {
        ByteBuffer out = ByteBuffer.allocate(12 + payload).order(ByteOrder.LITTLE_ENDIAN);
        return out.putInt(REPLY).put((byte) 0).putShort((short) (4 + payload)).putShort(opcode).putShort((short) payload);
    }

    private static ByteBuffer end(ByteBuffer out) {
        return out.put((byte) 0xaa);
    }

    private static ByteBuffer ack(short opcode) {
        return end(reply(ACK, 2).putShort(opcode));
    }

    private static ByteBuffer error(short opcode, String message) {
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        return end(reply(ERROR, 3 + text.length).putShort(opcode).put((byte) 0).put(text));
    }

    /** A NUL-padded text field of the given size. */
    private static void field(ByteBuffer out, String text, int size) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.put(b, 0, Math.min(b.length, size - 1)).put(new byte[size - Math.min(b.length, size - 1)]);
    }

    private static byte[] cString(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(b.length + 1).put(b).array();
    }

    private static byte[] idAndText(short id, String text) {
        byte[] t = cString(text);
        return ByteBuffer.allocate(2 + t.length).order(ByteOrder.LITTLE_ENDIAN).putShort(id).put(t).array();
    }

    private static int total(List<byte[]> entries) {
        int n = 0;
        for (byte[] e : entries)
            n += e.length;
        return n;
    }

    private static ByteBuffer concat(ByteBuffer out, List<byte[]> entries) {
        for (byte[] e : entries)
            out.put(e);
        return out;
    }

    public int getPort() {
        return _udp.getLocalPort();
    }

    public boolean isOn() {
        return _on;
    }

    public int getChannel() {
        return _channel;
    }

    public boolean isRecording() {
        return _recording;
    }

    public int getQuality() {
        return _quality;
    }

    public int keepAlives() {
        return _keepAlives.get();
    }

    public int logoffs() {
        return _logoffs.get();
    }

    public int playlistFetches() {
        return _playlistFetches.get();
    }

    /** While set, the playlist URL answers 404, as when the stream fails. */
    public void breakPlaylists(boolean broken) {
        _playlistsBroken = broken;
    }

    /** Returns once the UDP port is free: a receive still blocked on the socket holds it until it ends. */
    @Override
    public void close() {
        _udp.close();
        try {
            _http.close();
        } catch (IOException e) {
            // already closed
        }
        try {
            _receiver.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        TvBox box = new TvBox(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 23456);
        System.out.println("Box stand-in on 127.0.0.1:" + box.getPort() + " (UDP, and HTTP for playlists)");
        Thread.currentThread().join();
    }
}
