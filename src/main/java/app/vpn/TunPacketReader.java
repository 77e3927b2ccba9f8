/*
 * Runs the capture loop for the VPN's TUN descriptor. It reads one packet at a time into a reused
 * buffer, logs the version and protocol, and picks out IPv4 UDP packets sent to port 53. It copies
 * out each query payload and submits it to the service's dnsExecutor as a DnsQueryTask. All tasks
 * share one output stream on the same descriptor, so the replies go back into the tunnel. The loop
 * watches the service's vpnActive flag before each read and on errors, and returns kotlin Unit as
 * the TaskCallable result when it stops.
 */
package app.vpn;

import android.util.Log;

import com.example.hitnet.SmartDnsVpnService;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Reads packets from the TUN stream and hands IPv4 UDP DNS queries on port 53 to worker tasks,
 * which write the replies back to the TUN stream.
 */
public final class TunPacketReader implements tasks.TaskCallable {
    public final android.os.ParcelFileDescriptor tunDescriptor;
    public final SmartDnsVpnService service;
    public final InetAddress dnsAddress;

    public TunPacketReader(android.os.ParcelFileDescriptor tunDescriptor, SmartDnsVpnService service, InetAddress dnsAddress) {
        this.tunDescriptor = tunDescriptor;
        this.service = service;
        this.dnsAddress = dnsAddress;
    }

    @Override
    public final Object call() {
        // Both streams wrap the same descriptor: this loop reads from it, and the worker tasks
        // write replies through the second stream.
        java.io.FileInputStream inStream = new java.io.FileInputStream(tunDescriptor.getFileDescriptor());
        java.io.FileOutputStream outStream = new java.io.FileOutputStream(tunDescriptor.getFileDescriptor());

        // Reused for every read; only the copies taken below outlive the next read.
        byte[] packetBuffer = new byte[4096];
        while (true) {
            // vpnActive is checked only here and in the error handler, so a stop takes effect
            // after the current blocking read returns or fails.
            if (!service.vpnActive) break;

            try {
                int packetLength = inStream.read(packetBuffer);
                if (packetLength < 0) {
                    Log.i("HitNet", "TUN EOF reached (len=" + packetLength + "), exiting reader thread");
                    break;
                }
                if (packetLength == 0) continue;

                // Used for logging only. Non-IPv4 packets take the protocol from byte 6, the IPv6
                // next-header field; for example, 0x45 at byte 0 gives version 4, with byte 9
                // holding 17 for UDP.
                if (packetLength > 20) {
                    int ipVersion = (packetBuffer[0] & 0xF0) >> 4;
                    int protocol;
                    if (ipVersion == 4) {
                        protocol = packetBuffer[9] & 0xFF;
                    } else {
                        protocol = packetBuffer[6] & 0xFF;
                    }
                    Log.d("HitNet", "TUN packet: len=" + packetLength + ", IPv" + ipVersion + ", proto=" + protocol);
                }

                // Check if it's an IPv4 UDP port 53 DNS query
                if (packetLength > 28 && packetBuffer[0] == 0x45 && (packetBuffer[9] & 0xFF) == 17) {
                    // 0x45 means IPv4 with a 20-byte header and no options, so the UDP source port
                    // is at bytes 20-21, the destination port at 22-23 and the payload from byte
                    // 28; for example, 0x00 0x35 gives (0<<8)|0x35 = 53.
                    int destPort = ((packetBuffer[22] & 0xFF) << 8) | (packetBuffer[23] & 0xFF);
                    if (destPort == 53) {
                        int clientPort = ((packetBuffer[20] & 0xFF) << 8) | (packetBuffer[21] & 0xFF);
                        // Bytes 12-15 hold the IPv4 source and 16-19 the destination; they are
                        // copied because the next read overwrites packetBuffer.
                        byte[] sourceIpBytes = Arrays.copyOfRange(packetBuffer, 12, 16);
                        byte[] destIpBytes = Arrays.copyOfRange(packetBuffer, 16, 20);

                        // The payload runs to the read length rather than the UDP length field, so
                        // any trailing bytes the read returned are included.
                        byte[] dnsQuery = Arrays.copyOfRange(packetBuffer, 28, packetLength);
                        Log.i("HitNet", "TUN DNS Query captured: from port " + clientPort + ", queryLen=" + dnsQuery.length);

                        // Twelve bytes is the fixed DNS header size; shorter payloads are dropped
                        // with no reply.
                        if (dnsQuery.length >= 12) {
                            // The destination goes first, so the task's reply comes from the
                            // queried address back to the client's address and port.
                            service.dnsExecutor.submit(new DnsQueryTask(service, dnsAddress, dnsQuery, destIpBytes, sourceIpBytes, clientPort, outStream));
                        }
                    }
                }
            } catch (Throwable e) {
                // While the VPN is active an error is logged and the loop moves on to the next
                // read; once it is off, the exception is taken as shutdown and the loop ends.
                if (service.vpnActive) {
                    Log.e("HitNet", "Error in TUN read loop: " + e.getMessage(), e);
                    continue;
                } else {
                    Log.i("HitNet", "TUN reader exiting because isRunningWorker=false");
                }
                break;
            }
        }
        Log.i("HitNet", "TUN reader thread finished");
        return kotlin.Unit.INSTANCE;
    }
}
