package com.example.hitnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import device.TunDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/** SmartDnsVpnService as Robolectric runs it, with the TUN stand-in and a DNS server on 127.0.0.1:5353. */
@RunWith(RobolectricTestRunner.class)
public class SmartDnsVpnServiceTest {
    private static final byte[] QUERY = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};
    /**
     * Written by tests and read by the server threads, hence volatile; it changes only UDP
     * answers.
     */
    private static volatile boolean truncateUdp;
    private ServiceController<SmartDnsVpnService> controller;

    /** The server answers with the query marked as a reply (truncated over UDP while truncateUdp), with 1000 more bytes over TCP. */
    private static byte[] answer(byte[] query, boolean tcp) {
        // TCP answers grow by 1000 zero bytes, so the two answers to one query differ and a test
        // can tell which path a reply took.
        byte[] answer = Arrays.copyOf(query, query.length + (tcp ? 1000 : 0));
        // 0x80 sets DNS's reply bit in the third header byte; 0x82 also sets the truncation bit
        // 0x02, only for UDP answers while truncateUdp holds.
        answer[2] |= (byte) (truncateUdp && !tcp ? 0x82 : 0x80);
        return answer;
    }

    @BeforeClass
    public static void startDnsServer() throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 5353);
        DatagramSocket udp = new DatagramSocket(address);
        ServerSocket tcp = new ServerSocket();
        tcp.bind(address);
        serve(() -> {
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            udp.receive(query);
            byte[] answer = answer(Arrays.copyOf(query.getData(), query.getLength()), false);
            udp.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
        });
        serve(() -> {
            try (Socket client = tcp.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                // DNS over TCP prefixes each message with its two-byte length; one query is read
                // and answered per connection, then the socket closes.
                byte[] query = new byte[in.readUnsignedShort()];
                in.readFully(query);
                byte[] answer = answer(query, true);
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.writeShort(answer.length);
                out.write(answer);
            }
        });
    }

    private interface Step {
        void run() throws IOException;
    }

    /**
     * Loops the step forever on a daemon thread, so it never holds up JVM exit; an IOException
     * ends that server thread for good.
     */
    private static void serve(Step step) {
        Thread thread = new Thread(() -> {
            try {
                while (true) step.run();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private SmartDnsVpnService connect() {
        Intent intent = new Intent("com.smartdns.client.CONNECT").putExtra("DNS_IP", "127.0.0.1");
        controller = Robolectric.buildService(SmartDnsVpnService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    @After
    public void destroy() {
        // Resets the flag shared with the server threads; controller must have been set by
        // connect, or this throws.
        truncateUdp = false;
        controller.destroy();
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private static long tunReaders() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("HitNet-TunReader")).count();
    }

    @Test
    public void connectPostsTheNotificationsAndStartsTheTunnelReader() {
        ShadowVpnService.setPrepareResult(null);
        // Counted before connecting, since reader threads left by earlier tests share the name.
        long readers = tunReaders();
        SmartDnsVpnService service = connect();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("hitnet_vpn_channel");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals("وضعیت سرویس DNS هوشمند HitNet", channel.getDescription());
        assertFalse(channel.canShowBadge());
        // The last foreground notification still has the connecting text, while notification 1
        // shows the active text and opens MainActivity.
        assertEquals("در حال اتصال... ⏳", text(shadowOf(service).getLastForegroundNotification()));
        Notification connected = shadowOf(manager).getNotification(1);
        assertEquals("سرویس رفع تحریم فعال است ✅", text(connected));
        assertEquals(MainActivity.class.getName(), shadowOf(connected.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(SmartDnsVpnService.vpnRunning);
        assertEquals(readers + 1, tunReaders());

        ParcelFileDescriptor first = service.tunFd;
        // A second CONNECT on the same service replaces the tunnel: the new descriptor differs and
        // the old one is closed.
        controller.startCommand(0, 2);
        assertNotSame(first, service.tunFd);
        assertFalse(first.getFileDescriptor().valid());
    }

    @Test
    public void connectWithoutConsentHasNoTunnelAndStopsTheService() {
        // Without setPrepareResult(null), prepare gives an intent, so establish returns null and
        // the service stops itself with no tunnel.
        SmartDnsVpnService service = connect();
        assertNull(service.tunFd);
        assertFalse(SmartDnsVpnService.vpnRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static void assertReply(TunDevice tun, int clientPort, byte[] payload) throws IOException {
        byte[] reply = tun.receive(5000);
        // 0x45 is IPv4 with a 20-byte header and no options, and 17 is UDP's protocol number, so
        // the payload starts at byte 28.
        assertEquals(0x45, reply[0]);
        assertEquals(17, reply[9]);
        int sum = 0;
        // Sums the header's ten 16-bit words, checksum included; folding the carry once gives
        // 0xFFFF only for a right checksum, e.g. a sum of 0x2FFFD folds to 0xFFFD + 0x2 = 0xFFFF.
        for (int i = 0; i < 20; i += 2) sum += ((reply[i] & 0xFF) << 8) | (reply[i + 1] & 0xFF);
        assertEquals(0xFFFF, (sum & 0xFFFF) + (sum >> 16));
        // The reply must look as if the DNS server sent it from port 53 back to the client's
        // address and port.
        assertArrayEquals(tun.dnsServer, Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(tun.address, Arrays.copyOfRange(reply, 16, 20));
        assertEquals(53, ((reply[20] & 0xFF) << 8) | (reply[21] & 0xFF));
        assertEquals(clientPort, ((reply[22] & 0xFF) << 8) | (reply[23] & 0xFF));
        assertArrayEquals(payload, Arrays.copyOfRange(reply, 28, reply.length));
    }

    @Test
    public void queriesAreAnsweredThroughTheTunnelAndTruncatedOnesOverTcp() throws IOException {
        ShadowVpnService.setPrepareResult(null);
        connect();
        TunDevice tun = TunDevice.current;
        // Answered over UDP; once truncateUdp is set the UDP answer carries the truncation bit, so
        // the reply must be the TCP answer with its 1000 extra bytes.
        tun.query(40000, QUERY);
        assertReply(tun, 40000, answer(QUERY, false));
        truncateUdp = true;
        tun.query(40001, QUERY);
        assertReply(tun, 40001, answer(QUERY, true));
    }

    @Test
    public void onlyUdpQueriesToPort53OfTwelveBytesOrMoreAreAnswered() throws IOException {
        ShadowVpnService.setPrepareResult(null);
        connect();
        TunDevice tun = TunDevice.current;
        // The third argument is the destination port (query rewrites only the source port), so
        // this goes to port 54.
        tun.send(SmartDnsVpnService.buildIpv4UdpPacket(tun.address, tun.dnsServer, 54, QUERY));
        byte[] tcp = SmartDnsVpnService.buildIpv4UdpPacket(tun.address, tun.dnsServer, 53, QUERY);
        tcp[9] = 6;
        tun.send(tcp);
        // Eleven payload bytes, one short of a DNS header's twelve.
        tun.query(40002, Arrays.copyOf(QUERY, 11));
        tun.query(40003, QUERY);
        assertReply(tun, 40003, answer(QUERY, false));
        // Only the last query may be answered: an earlier reply would have failed the port check
        // above or arrive here within 500 ms.
        assertNull(tun.receive(500));
    }

    @Test
    public void disconnectClosesTheTunnelAndStopsTheService() {
        ShadowVpnService.setPrepareResult(null);
        SmartDnsVpnService service = connect();
        ParcelFileDescriptor tunnel = service.tunFd;
        controller.withIntent(new Intent("com.smartdns.client.DISCONNECT")).startCommand(0, 2);
        assertFalse(service.vpnActive);
        assertFalse(SmartDnsVpnService.vpnRunning);
        assertFalse(tunnel.getFileDescriptor().valid());
        assertNull(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
