/*
 * Runs one DNS round trip on a worker thread. It passes the raw query to the service's
 * forwardDnsQuery, wraps the answer in an IPv4 UDP packet addressed back to the querying client,
 * and writes that packet to the shared TUN output stream. The reader that captures the query
 * passes the addresses in already swapped, so the reply goes from the queried address to the
 * client.
 */
package app.vpn;

import android.util.Log;

import com.example.hitnet.SmartDnsVpnService;

import java.io.FileOutputStream;
import java.net.InetAddress;

/**
 * Forwards one DNS query to the DNS server and writes the IPv4 UDP reply to the TUN stream.
 */
public final class DnsQueryTask implements Runnable {
    public final SmartDnsVpnService service;
    public final InetAddress dnsServer;
    public final byte[] queryPacket;
    public final byte[] sourceIp;
    public final byte[] destinationIp;
    /**
     * The source port of the captured query, handed to the packet builder for the reply and used
     * in log lines.
     */
    public final int clientPort;
    /**
     * Tasks built by one reader share this stream, and run locks on it so that concurrent replies
     * are written one whole packet at a time.
     */
    public final FileOutputStream tunOutput;

    public DnsQueryTask(SmartDnsVpnService service, InetAddress dnsServer, byte[] queryPacket, byte[] replySourceIp, byte[] replyDestinationIp, int clientPort, FileOutputStream tunOutput) {
        this.service = service;
        this.dnsServer = dnsServer;
        this.queryPacket = queryPacket;
        // These hold the reply's direction: the query's destination is the reply's source and
        // the query's source its destination.
        this.sourceIp = replySourceIp;
        this.destinationIp = replyDestinationIp;
        this.clientPort = clientPort;
        this.tunOutput = tunOutput;
    }

    @Override
    public final void run() {
        try {
            byte[] dnsResponse = service.forwardDnsQuery(dnsServer, queryPacket);
            // A null answer or one shorter than two bytes writes nothing, so the client gets no
            // reply to this query.
            if (dnsResponse != null && dnsResponse.length >= 2) {
                byte[] reply = SmartDnsVpnService.buildIpv4UdpPacket(sourceIp, destinationIp, clientPort, dnsResponse);
                Log.i("HitNet", "Writing " + reply.length + " bytes reply to TUN for client port " + clientPort);
                synchronized (tunOutput) {
                    tunOutput.write(reply);
                    tunOutput.flush();
                }
                Log.i("HitNet", "TUN reply flushed successfully for port " + clientPort + "!");
            } else {
                Log.w("HitNet", "forwardDnsQuery returned null or empty response for port " + clientPort);
            }
        } catch (Throwable e) {
            // Throwable is caught so that a failed lookup, build or write only logs and ends this
            // task.
            Log.e("HitNet", "DNS worker exception: " + e.getMessage(), e);
        }
    }
}
