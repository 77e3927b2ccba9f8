/*
 * Dispatches calls from the method channel to the owning MainActivity. connectDns reads an
 * optional dnsIp argument and stores it on the activity, then either starts the VPN service at
 * once or asks for VPN consent and leaves the call's result open for the activity to answer.
 * disconnectDns sends a disconnect intent, and getStatus reports the service's static running
 * flag. onMethodCall and onMessage cast owner to different types, so one instance serves only one
 * of these two paths.
 */
package app.vpn;

import com.example.hitnet.SmartDnsVpnService;

import errors.Failures;

import host.KeyEventResult;

/**
 * پل ارتباطی برای روتینگ فراخوانی‌ها.
 */
public final class MethodChannelBridge implements handlers.MethodCallHandler, handlers.MessageHandler {
    public final Object owner;

    public MethodChannelBridge(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onMethodCall(calls.MethodCall methodCall, results.MethodResult result) {
        // Throws ClassCastException unless owner is a MainActivity; MainActivity.configureChannels
        // passes itself.
        com.example.hitnet.MainActivity activity = (com.example.hitnet.MainActivity) this.owner;
        switch (methodCall.method) {
            case "connectDns": {
                Object args = methodCall.arguments;
                String dnsIp = null;
                // Null arguments are allowed and lead to the default address. A Map or JSONObject
                // is read for dnsIp, and any other type calls Failures.fail and returns without
                // touching result.
                if (args != null) {
                    if (args instanceof java.util.Map) {
                        dnsIp = (String) ((java.util.Map) args).get("dnsIp");
                    } else if (args instanceof org.json.JSONObject) {
                        dnsIp = (String) ((org.json.JSONObject) args).opt("dnsIp");
                    } else {
                        Failures.fail();
                        return;
                    }
                }
                // A missing key falls back to the same address that MainActivity.dnsIp starts
                // with.
                if (dnsIp == null) dnsIp = "203.0.113.10";
                activity.dnsIp = dnsIp;
                // prepare returns null when the app already holds VPN consent, so the service
                // starts at once; otherwise the returned intent opens the consent screen.
                android.content.Intent intent = android.net.VpnService.prepare(activity);
                if (intent != null) {
                    // Answered later in onActivityResult; a second connect before that answers
                    // the stored result false and takes its place.
                    if (activity.pendingResult != null) activity.pendingResult.success(false);
                    activity.pendingResult = result;
                    activity.startActivityForResult(intent, activity.requestCode);
                } else {
                    activity.startVpnConnect(dnsIp);
                    result.success(true);
                }
                break;
            }
            case "disconnectDns": {
                android.content.Intent intent = new android.content.Intent(activity, SmartDnsVpnService.class);
                intent.setAction("com.smartdns.client.DISCONNECT");
                activity.startService(intent);
                // The answer is true once the intent is sent, not once the VPN has stopped.
                result.success(true);
                break;
            }
            case "getStatus": {
                // The flag is static on the service class, so no activity or service instance is
                // needed to read it.
                result.success(SmartDnsVpnService.vpnRunning);
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    @Override
    public void onMessage(Object message) {
        // Needs owner to be another bridge whose own owner is a KeyEventResult; any other owner
        // throws ClassCastException here.
        MethodChannelBridge bridge = (MethodChannelBridge) this.owner;
        boolean handled = false;
        // A null message, or one without a readable boolean handled, leaves handled false, and
        // onHandled is still called.
        if (message != null) {
            try {
                handled = ((org.json.JSONObject) message).getBoolean("handled");
            } catch (org.json.JSONException ex) {
                android.util.Log.e("KeyEventChannel", "Unable to unpack JSON message: " + ex);
            }
        }
        ((KeyEventResult) bridge.owner).onHandled(handled);
    }
}
