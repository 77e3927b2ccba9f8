// Stand-in for the phone that hosts the app (Android and the Flutter UI), run by stubs/start.sh:
// Robolectric launches MainActivity, and each line typed on standard input is one call from the UI
// on its channel ("connectDns [address]", "disconnectDns", "getStatus" or any other method name),
// whose answer prints. The VPN consent dialog asks y/n. Service intents go to one
// SmartDnsVpnService instance, destroyed when it stops itself. While the tunnel is up, DNS clients
// on a local UDP port reach it as the phone's routing would. End of input ends the run.
// Settings (environment): DNS_IP, the address connectDns sends when none is typed (127.0.0.1);
// LISTEN, the DNS clients' port (127.0.0.1:5300).
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.hitnet.MainActivity;
import com.example.hitnet.SmartDnsVpnService;

import device.TunDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import results.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    private final Map<Integer, SocketAddress> clientsByPort = new ConcurrentHashMap<>();
    private ServiceController<SmartDnsVpnService> service;
    private int startId;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        ShadowLog.stream = System.out;
        String dnsIp = System.getenv().getOrDefault("DNS_IP", "127.0.0.1");
        String[] listen = System.getenv().getOrDefault("LISTEN", "127.0.0.1:5300").split(":");
        relay(new DatagramSocket(new InetSocketAddress(listen[0], Integer.parseInt(listen[1]))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        MethodResult result = new MethodResult() {
            @Override
            public void success(Object answer) {
                System.out.println("=> " + answer);
            }

            @Override
            public void notImplemented() {
                System.out.println("=> not implemented");
            }
        };
        System.out.println("Type connectDns [address], disconnectDns, getStatus or another method name:");
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            Object arguments = words[0].equals("connectDns") ? Map.of("dnsIp", words.length > 1 ? words[1] : dnsIp) : null;
            activity.invokeMethod(activity.channelName, words[0], arguments, result);
            // Only one consent request is looked for per typed line, and the answer comes from
            // standard input instead of a system dialog.
            ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
            if (consent != null) {
                System.out.println("Allow HitNet SmartDNS to set up a VPN connection? (y/n)");
                boolean granted = "y".equalsIgnoreCase(String.valueOf(input.readLine()).trim());
                // Once granted, prepare gives no intent for the rest of the run, so consent is
                // never asked again.
                if (granted) ShadowVpnService.setPrepareResult(null);
                shadow.receiveResult(consent.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            // Started services run only after the call returns, one intent at a time on this
            // thread, all to a single instance.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(SmartDnsVpnService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            }
        }
    }

    /** Queries from DNS clients go into the tunnel while it is up; each reply's payload goes back to its client. */
    private void relay(DatagramSocket clients) {
        daemon(() -> {
            DatagramPacket query = new DatagramPacket(new byte[65535], 65535);
            clients.receive(query);
            TunDevice tun = TunDevice.current;
            // Queries arriving while no tunnel runs are dropped unanswered.
            if (tun == null || !SmartDnsVpnService.vpnRunning) return;
            clientsByPort.put(query.getPort(), query.getSocketAddress());
            tun.query(query.getPort(), Arrays.copyOf(query.getData(), query.getLength()));
        });
        daemon(() -> {
            TunDevice tun = TunDevice.current;
            if (tun == null) {
                Thread.sleep(200);
                return;
            }
            byte[] reply = tun.receive(200);
            if (reply == null) return;
            // A reply goes to the client last seen on its destination port; clients are told apart
            // by port alone.
            SocketAddress client = clientsByPort.get(((reply[22] & 0xFF) << 8) | (reply[23] & 0xFF));
            clients.send(new DatagramPacket(reply, 28, reply.length - 28, client));
        });
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void daemon(Step step) {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    step.run();
                } catch (Exception e) {
                    System.err.println("relay: " + e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
