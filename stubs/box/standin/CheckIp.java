/*
 * Stand-in for the check-ip web service that MainActivity asks for its outside address: plain HTTP
 * on 127.0.0.1 that answers every request with the caller's own address. The hosts file beside
 * this folder sends the service's host name here.
 *
 * Alone: javac -d target/box stubs/box/standin/*.java && java -cp target/box standin.CheckIp [port]
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class CheckIp implements Closeable {
    public static final int PORT = 8245;

    private final ServerSocket _server;

    public CheckIp(int port) throws IOException {
        _server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        TvBox.thread(() -> TvBox.serveHttp(_server, (caller, path) -> "<html><head><title>Current IP Check</title></head>"
                + "<body>Current IP Address: " + caller.getHostAddress() + "</body></html>\r\n"));
    }

    @Override
    public void close() throws IOException {
        _server.close();
    }

    public static void main(String[] args) throws Exception {
        new CheckIp(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Check-ip stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
        Thread.currentThread().join();
    }
}
