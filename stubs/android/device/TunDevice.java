// Stand-in for the phone's TUN interface (a device): two connected loopback UDP sockets, one
// packet per read or write at each end. The app's end is the descriptor that establish() hands
// the service; the device's end is where packets from the phone's other apps come in and the
// app's replies come out.
package device;

import android.os.ParcelFileDescriptor;

import com.example.hitnet.SmartDnsVpnService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

public final class TunDevice {
    /** The device of the tunnel established last. */
    public static volatile TunDevice current;

    public final byte[] address;
    public final byte[] dnsServer;
    final ParcelFileDescriptor appEnd;
    private final DatagramSocket deviceEnd;

    TunDevice(byte[] address, byte[] dnsServer) throws IOException, ReflectiveOperationException {
        this.address = address;
        this.dnsServer = dnsServer;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramChannel app = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        deviceEnd = new DatagramSocket(0, loopback);
        deviceEnd.connect(app.getLocalAddress());
        app.connect(deviceEnd.getLocalSocketAddress());

        // Robolectric's ParcelFileDescriptor needs a file behind it: its descriptor and the app
        // socket's swap numbers, so that closing the descriptor closes the socket and closing the
        // channel closes the file.
        File file = File.createTempFile("tun", null);
        appEnd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        file.delete();
        FileDescriptor tunFd = appEnd.getFileDescriptor();
        Field channelFd = app.getClass().getDeclaredField("fd");
        channelFd.setAccessible(true);
        FileDescriptor socketFd = (FileDescriptor) channelFd.get(app);
        Field number = FileDescriptor.class.getDeclaredField("fd");
        number.setAccessible(true);
        int socketNumber = number.getInt(socketFd);
        number.setInt(socketFd, number.getInt(tunFd));
        number.setInt(tunFd, socketNumber);
        // The file's cleanup would close the file's old number once the descriptor is collected.
        Method unregisterCleanup = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregisterCleanup.setAccessible(true);
        unregisterCleanup.invoke(tunFd);
        app.close();
    }

    /** A DNS query from clientPort at the tunnel's address to its DNS server's port 53. */
    public void query(int clientPort, byte[] payload) throws IOException {
        byte[] packet = SmartDnsVpnService.buildIpv4UdpPacket(address, dnsServer, 53, payload);
        packet[20] = (byte) (clientPort >> 8);
        packet[21] = (byte) clientPort;
        send(packet);
    }

    public void send(byte[] packet) throws IOException {
        deviceEnd.send(new DatagramPacket(packet, packet.length));
    }

    /** The next packet that the app writes, or null when none comes within timeoutMillis. */
    public byte[] receive(int timeoutMillis) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        deviceEnd.setSoTimeout(timeoutMillis);
        try {
            deviceEnd.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
