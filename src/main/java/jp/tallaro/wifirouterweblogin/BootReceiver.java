/*
 * Starts the resident connection poller once the device finishes booting, on a new thread so the
 * broadcast callback returns at once.
 */
package jp.tallaro.wifirouterweblogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onDeviceBoot(context);
                }
            }).start();
        }
    }

    /**
     * Subclasses can override this to change what runs at boot.
     */
    protected void onDeviceBoot(Context context) {
        new ConnectionPollBody().startResident(context);
    }
}
