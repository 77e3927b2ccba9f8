/*
 * Collects small platform calls for the VPN service and activity. It creates the low-importance
 * notification channel with its description and no badge, makes a notification builder for that
 * channel id, and starts the service in the foreground. It also holds unrelated helpers for color
 * space, autofill and a no-op. Both channel methods use the same id string, so the builder's
 * notifications go to the channel created here.
 */
package app.vpn;

/**
 * کلاس کمکی برای ساخت کانال و نوتیفیکیشن سرویس و فراخوانی‌های وابسته به نسخه اندروید.
 */
public abstract class VpnUiHelper {
    public static void disableBadge(android.app.NotificationChannel channel) { channel.setShowBadge(false); }
    public static android.app.Notification.Builder createVpnNotificationBuilder(com.example.hitnet.SmartDnsVpnService ctx) {
        return new android.app.Notification.Builder(ctx, "hitnet_vpn_channel");
    }
    public static android.app.NotificationChannel createVpnChannel() {
        return new android.app.NotificationChannel("hitnet_vpn_channel", "HitNet DNS Service", android.app.NotificationManager.IMPORTANCE_LOW);
    }
    public static android.graphics.ColorSpace getSrgbColorSpace() { return android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB); }
    public static void doNothing() {}
    public static void setChannelDescription(android.app.NotificationChannel channel) { channel.setDescription("وضعیت سرویس DNS هوشمند HitNet"); }
    /**
     * MainActivity calls this behind an SDK_INT check for O (API 26), the level where
     * startForegroundService was added.
     */
    public static void startVpnForegroundService(com.example.hitnet.MainActivity activity, android.content.Intent intent) { activity.startForegroundService(intent); }
    public static void markImportantForAutofill(host.AutofillView view) { view.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_YES); }
}
