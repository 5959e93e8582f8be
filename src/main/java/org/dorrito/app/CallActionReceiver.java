/*
 * Handles the decline tap on the incoming-call notification by removing that notification and
 * recording the conversation id for later pickup.
 */
package org.dorrito.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // 7001 is the id that CallMessagingService posts the call notification under.
        if (nm != null) nm.cancel(7001);
        String conv = i.getStringExtra("conv");
        // Mark for decline only; the app is not opened.
        SharedPreferences.Editor e = c.getSharedPreferences("lumina", Context.MODE_PRIVATE).edit();
        // Only one id is kept, so a later decline replaces an earlier one.
        e.putString("pending_decline", conv);
        e.apply();
    }
}
