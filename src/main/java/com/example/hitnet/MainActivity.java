/*
 * Hosts the method channel that drives the DNS VPN and starts SmartDnsVpnService.
 * configureChannels installs a MethodChannelBridge under the channel name. A connect request
 * either calls startVpnConnect directly or goes through the consent screen, whose answer arrives
 * in onActivityResult. The bridge stores pendingResult and dnsIp before launching consent, and the
 * callback reads both, answers the result and clears it.
 */
package com.example.hitnet;

import android.content.Intent;

import results.MethodResult;

/**
 * فعالیت اصلی که درخواست اتصال و قطع را به سرویس DNS می‌فرستد.
 */
public final class MainActivity extends host.FlutterHostActivity {
    public static final int DEFAULT_MODE = 0;
    public final String channelName = "com.smartdns.client/dns";
    /**
     * Links the consent launch in the bridge to its answer in onActivityResult; results with other
     * request codes are left to the superclass.
     */
    public final int requestCode = 1001;

    public MethodResult pendingResult;
    public String dnsIp = "203.0.113.10";

    @Override
    protected final void configureChannels() {
        setMethodCallHandler(channelName, new app.vpn.MethodChannelBridge(this));
    }

    public final void startVpnConnect(String dnsIp) {
        Intent intent = new Intent(this, SmartDnsVpnService.class);
        intent.setAction("com.smartdns.client.CONNECT");
        intent.putExtra("DNS_IP", dnsIp);
        // From Android O on, the service is started in the foreground through the helper; older
        // versions use a plain startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            app.vpn.VpnUiHelper.startVpnForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            // RESULT_OK means the user granted VPN consent.
            if (resultCode == RESULT_OK) {
                startVpnConnect(this.dnsIp);
                MethodResult result = this.pendingResult;
                if (result != null) {
                    result.success(true);
                }
            } else {
                MethodResult result = this.pendingResult;
                if (result != null) {
                    result.success(false);
                }
            }
            // Cleared after either answer so that a later result cannot answer the same call
            // twice.
            this.pendingResult = null;
        }
    }
}
