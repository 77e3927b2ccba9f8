// Stand-in for the phone's VPN (a device), registered with Robolectric in robolectric.properties:
// a VpnService.Builder that takes the tunnel's address, DNS server and route as given, and whose
// establish() hands the service the app's end of a TunDevice, or null while the app is not
// prepared as the VPN (VpnService.prepare still gives an intent), as on a phone.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    @RealObject
    private VpnService.Builder builder;
    private InetAddress address;
    private InetAddress dnsServer;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        this.address = InetAddress.getByName(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        this.dnsServer = InetAddress.getByName(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        try {
            TunDevice.current = new TunDevice(address.getAddress(), dnsServer.getAddress());
            return TunDevice.current.appEnd;
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("no TUN stand-in", e);
        }
    }
}
