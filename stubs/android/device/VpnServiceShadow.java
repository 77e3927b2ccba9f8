// Stand-in for the phone's VPN (a device), registered with Robolectric in robolectric.properties:
// Robolectric's VpnService shadow, plus protect(DatagramSocket). Nothing here needs routing
// around a tunnel, so it succeeds, as Robolectric's protect(Socket) does.
package device;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class VpnServiceShadow extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
