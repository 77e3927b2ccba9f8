/*
 * Runs a foreground VPN that routes only traffic for one virtual DNS address into a tun interface
 * and forwards DNS queries to an upstream server on port 5353. A CONNECT intent closes any earlier
 * tunnel, establishes a new one and hands the descriptor to a reader thread. A DISCONNECT intent
 * or destruction of the service closes it again. Fields tunFd, vpnActive and vpnRunning hold the
 * shared state. forwardDnsQuery tries UDP and falls back to TCP, and buildIpv4UdpPacket wraps a
 * reply payload in IPv4 and UDP headers.
 */
package com.example.hitnet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.vpn.TunPacketReader;
import app.vpn.VpnUiHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import worker.TunReaderThread;

public final class SmartDnsVpnService extends VpnService {
    public static boolean vpnRunning;
    public ParcelFileDescriptor tunFd;
    public boolean vpnActive;

    /**
     * A pool of 16 worker threads is created with each service instance.
     */
    public final ExecutorService dnsExecutor = Executors.newFixedThreadPool(16);

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        Log.i("HitNet", "onStartCommand action=" + action);
        // A null intent or one with no action returns at once, without starting foreground or
        // building a tunnel.
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case "com.smartdns.client.CONNECT":
                String dnsIp = intent.getStringExtra("DNS_IP");
                // A fixed upstream address is used when the caller gives no DNS_IP extra.
                if (dnsIp == null) dnsIp = "203.0.113.10";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VpnUiHelper.doNothing();
                    NotificationChannel channel = VpnUiHelper.createVpnChannel();
                    VpnUiHelper.setChannelDescription(channel);
                    VpnUiHelper.disableBadge(channel);
                    getSystemService(NotificationManager.class).createNotificationChannel(channel);
                }
                // Notification id 1 is reused by the notify calls below, so they replace this
                // "connecting" notification rather than adding new ones.
                startForeground(1, buildNotification(false));
                Log.i("HitNet", "startDnsVpn called for IP " + dnsIp);
                // Any earlier tunnel is closed before a new one is built, so a repeated CONNECT
                // replaces the tunnel instead of leaving two open, with a 50 ms pause in between.
                vpnActive = false;
                try { if (tunFd != null) tunFd.close(); } catch (Exception ignored) {}
                tunFd = null;
                try { Thread.sleep(50); } catch (Exception ignored) {}
                try {
                    // The only route is the /32 of the virtual DNS address, so only packets sent
                    // to that resolver enter the tun and all other traffic keeps using the normal
                    // network.
                    Builder builderVpn = new Builder()
                            .setSession("HitNet SmartDNS")
                            .setMtu(1500)
                            .addAddress("10.255.255.1", 30)
                            .addDnsServer("10.255.255.2")
                            .addRoute("10.255.255.2", 32);

                    // Exclude this app's own traffic from the VPN
                    try { builderVpn.addDisallowedApplication(getPackageName()); } catch (Exception ignored) {}

                    // establish returns null when the app is not prepared for VPN or permission
                    // was revoked, and that case is handled below.
                    tunFd = builderVpn.establish();
                    // Passing null makes the VPN follow the system default network.
                    setUnderlyingNetworks(null);

                    if (tunFd == null) {
                        Log.e("HitNet", "builder.establish() returned null!");
                        vpnRunning = false;
                        NotificationManager mgr = getSystemService(NotificationManager.class);
                        mgr.notify(1, buildNotification(false));
                        stopSelf();
                    } else {
                        vpnRunning = true;
                        vpnActive = true;
                        NotificationManager mgr = getSystemService(NotificationManager.class);
                        mgr.notify(1, buildNotification(true));
                        Log.i("HitNet", "VPN established on tunFd: " + tunFd.getFd());

                        // getByName can throw for a bad DNS_IP, and the catch below then tears the
                        // tunnel down.
                        final InetAddress addr = InetAddress.getByName(dnsIp);
                        // The reader gets the tun descriptor, this service and the resolved
                        // upstream address, and runs on its own named thread so onStartCommand can
                        // return.
                        final TunPacketReader reader = new TunPacketReader(tunFd, this, addr);
                        TunReaderThread readerThread = new TunReaderThread(reader);
                        readerThread.setName("HitNet-TunReader");
                        readerThread.start();
                    }
                } catch (Exception e) {
                    // Any failure while building the tunnel or starting the reader closes the
                    // descriptor, clears the flags and stops the service.
                    Log.e("HitNet", "Failed to start VPN: " + e.getMessage(), e);
                    stopDnsVpn();
                    stopSelf();
                }
                break;
            case "com.smartdns.client.DISCONNECT":
                stopDnsVpn();
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Can be called more than once, because a null tunFd is skipped; closing the descriptor is
     * what ends the tunnel.
     */
    public final void stopDnsVpn() {
        Log.i("HitNet", "stopDnsVpn called");
        vpnActive = false;
        vpnRunning = false;
        try {
            if (tunFd != null) tunFd.close();
        } catch (Exception ignored) {}
        tunFd = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public final void onDestroy() {
        Log.i("HitNet", "SmartDnsVpnService onDestroy called");
        // Runs stopDnsVpn again, so the tunnel is closed even when the service stops without
        // DISCONNECT.
        stopDnsVpn();
        super.onDestroy();
    }

    /**
     * The tap intent opens MainActivity with SINGLE_TOP, and FLAG_IMMUTABLE is set as newer
     * Android versions require; on Android O and later the builder comes from the helper, which
     * ties it to the VPN channel.
     */
    public final Notification buildNotification(boolean isConnected) {
        Intent notifIntent = new Intent(this, MainActivity.class);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = VpnUiHelper.createVpnNotificationBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        return builder
                .setContentTitle("HitNet SmartDNS")
                .setContentText(isConnected ? "سرویس رفع تحریم فعال است ✅" : "در حال اتصال... ⏳")
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Returns the upstream reply, or null when both transports fail; the sockets are protected so
     * that they bypass the tunnel.
     */
    public final byte[] forwardDnsQuery(InetAddress dnsServer, byte[] query) {
        // ===== Try UDP first =====
        DatagramSocket udpSocket = null;
        try {
            udpSocket = new DatagramSocket();
            try { protect(udpSocket); } catch (Exception e) {
                Log.w("HitNet", "protect(udpSocket) warning: " + e.getMessage());
            }
            udpSocket.setSoTimeout(2500);
            // Queries go to port 5353 on the upstream host, not 53, and the receive waits at most
            // 2.5 s.
            DatagramPacket out = new DatagramPacket(query, query.length, dnsServer, 5353);
            Log.i("HitNet", "==> UDP send " + query.length + " bytes to " + dnsServer + ":5353");
            udpSocket.send(out);

            byte[] buf = new byte[4096];
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            udpSocket.receive(in);
            int len = in.getLength();
            Log.i("HitNet", "<== UDP received " + len + " bytes from " + dnsServer + ":5353");
            // A reply shorter than the 12-byte DNS header also falls through to TCP; bit 0x0200 of
            // header bytes 2–3 is TC, so flags 0x8180 are returned as they are while 0x8380
            // trigger the fallback.
            if (len >= 12) {
                int flags = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
                boolean TC = (flags & 0x0200) != 0;
                // The copy trims the 4096-byte buffer to the received length.
                if (!TC) return Arrays.copyOfRange(buf, 0, len);
                Log.w("HitNet", "UDP response was truncated, falling back to TCP...");
            }
        } catch (Exception udpErr) {
            Log.e("HitNet", "UDP DNS forward failed: " + udpErr.getClass().getSimpleName() + ": " + udpErr.getMessage());
        } finally {
            if (udpSocket != null) try { udpSocket.close(); } catch (Exception ignored) {}
        }

        // ===== TCP fallback =====
        Log.i("HitNet", "==> Falling back to TCP DNS on port 5353...");
        Socket tcpSocket = null;
        try {
            tcpSocket = new Socket();
            try { protect(tcpSocket); } catch (Exception e) {
                Log.w("HitNet", "protect(tcpSocket) warning: " + e.getMessage());
            }
            // slightly higher TCP timeout
            tcpSocket.connect(new InetSocketAddress(dnsServer, 5353), 3500);
            tcpSocket.setSoTimeout(3500);

            OutputStream os = tcpSocket.getOutputStream();
            InputStream  is = tcpSocket.getInputStream();

            // DNS over TCP needs a two-byte big-endian length before the message; a 300-byte query
            // is sent as 0x01 0x2C.
            byte[] prefix = new byte[2];
            prefix[0] = (byte) ((query.length >> 8) & 0xFF);
            prefix[1] = (byte) ( query.length       & 0xFF);
            os.write(prefix);
            os.write(query);
            os.flush();

            byte[] prefixBuf = new byte[2];
            int pr = 0;
            // read can return fewer bytes than asked, so both the prefix and the payload are read
            // in loops until complete or EOF.
            while (pr < 2) {
                int n = is.read(prefixBuf, pr, 2 - pr);
                if (n < 0) { Log.e("HitNet", "TCP EOF reading length prefix"); return null; }
                pr += n;
            }
            int respLen = ((prefixBuf[0] & 0xFF) << 8) | (prefixBuf[1] & 0xFF);
            // A zero length or one above 4096 is rejected with null rather than allocated.
            if (respLen <= 0 || respLen > 4096) {
                Log.e("HitNet", "TCP invalid response length: " + respLen); return null;
            }

            byte[] respBuf = new byte[respLen];
            int rr = 0;
            while (rr < respLen) {
                int n = is.read(respBuf, rr, respLen - rr);
                if (n < 0) { Log.e("HitNet", "TCP EOF reading response payload"); return null; }
                rr += n;
            }
            Log.i("HitNet", "<== TCP received " + respLen + " bytes from " + dnsServer);
            return respBuf;
        } catch (Exception tcpErr) {
            Log.e("HitNet", "TCP DNS fallback failed: " + tcpErr.getClass().getSimpleName() + ": " + tcpErr.getMessage());
            return null;
        } finally {
            if (tcpSocket != null) try { tcpSocket.close(); } catch (Exception ignored) {}
        }
    }

    // Builds a 20-byte IPv4 header plus an 8-byte UDP header (source port 53) around the payload
    public static byte[] buildIpv4UdpPacket(final byte[] srcIp, final byte[] dstIp, final int dstPort, final byte[] payload) {
        // A 100-byte payload gives a 128-byte packet; srcIp and dstIp must be 4 bytes each, or the
        // 20-byte header offsets shift.
        final int totalLen = 28 + payload.length;
        ByteBuffer buf = ByteBuffer.allocate(totalLen);

        // 0x45 means IPv4 with a five-word (20-byte) header.
        buf.put((byte) 0x45);

        buf.put((byte) 0x00);
        buf.putShort((short) totalLen);

        // Identification 0 and flag 0x4000 (don't fragment), then TTL 64 and protocol 17 (UDP).
        buf.putShort((short) 0);
        buf.putShort((short) 0x4000);

        buf.put((byte) 64);
        buf.put((byte) 17);

        // The checksum field stays zero while the header is summed, then is overwritten in place.
        int checksumPos = buf.position();
        buf.putShort((short) 0);

        buf.put(srcIp);
        buf.put(dstIp);

        // One's-complement sum of the ten header words with the carries folded back; a sum of
        // 0x2B3C5 folds to 0xB3C7, giving a checksum of 0x4C38.
        int sum = 0;
        byte[] hdrArr = buf.array();
        for (int i = 0; i < 20; i += 2) {
            sum += ((hdrArr[i] & 0xFF) << 8) | (hdrArr[i + 1] & 0xFF);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        short csum = (short) (~sum & 0xFFFF);
        buf.putShort(checksumPos, csum);

        // Source port 53 makes the reply look as if it came from a DNS server; the UDP checksum is
        // left as 0, which IPv4 allows.
        buf.putShort((short) 53);
        buf.putShort((short) dstPort);
        buf.putShort((short) (8 + payload.length));
        buf.putShort((short) 0);

        buf.put(payload);

        return buf.array();
    }
}
