/*
 * Stand-in for the public time server the app asks for the date (time-a.nist.gov, NTP over UDP port
 * 123), which can't be had here. Tests and the start command reach it through the JVM's hosts file
 * (time-a.nist.gov -> 127.0.0.1). It answers NTP version 3 and 4 client requests as a stratum 1
 * server whose reference clock is this machine's clock (RFC 5905 packet, 48 bytes); anything else
 * gets no answer. Its clock stands offset milliseconds from this machine's (0 unless a test sets
 * it), as the network time stands apart from a device clock that is wrong or as days pass.
 */
package storeserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TimeServer {

    private static final int PACKET_SIZE = 48;
    private static final int MODE_CLIENT = 3;
    private static final int MODE_SERVER = 4;
    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private static TimeServer instance;
    /** Milliseconds from this machine's clock to the time the server answers. */
    public static volatile long offset;

    private final DatagramSocket socket;
    private final Thread thread;

    /** Starts the one server of this JVM, if it is not running. */
    public static synchronized TimeServer start() throws Exception {
        if (instance == null)
            instance = new TimeServer();
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.socket.close();
            try {
                instance.thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            instance = null;
        }
    }

    private TimeServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        thread = new Thread(this::serve, "TimeServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(request);
                long received = System.currentTimeMillis() + offset;
                byte[] answer = answer(request.getData(), request.getLength(), received);
                if (answer != null)
                    socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one packet lost: the loop test decides
            }
        }
    }

    /** The server packet for a client request, or null when the request is not one. */
    static byte[] answer(byte[] request, int length, long receivedMillis) {
        if (length < PACKET_SIZE)
            return null;
        int version = (request[0] >> 3) & 0x7;
        int mode = request[0] & 0x7;
        if (mode != MODE_CLIENT || (version != 3 && version != 4))
            return null;

        ByteBuffer out = ByteBuffer.allocate(PACKET_SIZE);
        out.put((byte) ((0 << 6) | (version << 3) | MODE_SERVER)); // no leap warning, the client's version
        out.put((byte) 1);                       // stratum 1: a primary reference (the local clock)
        out.put(request[2]);                     // poll interval: the client's
        out.put((byte) -20);                     // precision: about a microsecond (2^-20 s)
        out.putInt(0);                           // root delay
        out.putInt(0x1000);                      // root dispersion: 1/16 s (16.16 fixed point)
        out.put("LOCL".getBytes(StandardCharsets.US_ASCII)); // reference id: local clock
        out.putLong(timestamp(receivedMillis));  // reference timestamp: clock last read
        out.put(request, 40, 8);                 // originate timestamp: the client's transmit timestamp
        out.putLong(timestamp(receivedMillis));  // receive timestamp
        out.putLong(timestamp(System.currentTimeMillis() + offset)); // transmit timestamp
        return out.array();
    }

    /** Java milliseconds as a 64-bit NTP timestamp: seconds since 1900 and a 32-bit fraction. */
    static long timestamp(long millis) {
        long seconds = Math.floorDiv(millis, 1000L) + SECONDS_1900_TO_1970;
        long fraction = (Math.floorMod(millis, 1000L) << 32) / 1000L;
        return (seconds << 32) | fraction;
    }
}
