/*
 * Turns incoming push data messages into local notifications. A "type" of "call" gives a ringing,
 * ongoing call notification with answer and decline actions, and anything else gives a dismissable
 * message notification. Both paths build activity PendingIntents through openAppIntent and
 * pendingActivity, which carry a "nav" extra into MainActivity, while decline goes to
 * CallActionReceiver instead. Each path creates its channel before posting, because on Android 8
 * and later a notification needs an existing channel.
 */
package org.dorrito.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CallMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        String type = d.get("type");
        // Any other type, including a missing one, takes the message path.
        if ("call".equals(type)) {
            showCall(d);
        } else {
            showMessage(d);
        }
    }

    @Override
    public void onNewToken(String token) {
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private Intent openAppIntent(String nav) {
        Intent i = new Intent(this, MainActivity.class);
        // singleTop: a running MainActivity is reused and receives the nav via onNewIntent.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (nav != null) i.putExtra("nav", nav);
        return i;
    }

    private PendingIntent pendingActivity(Intent intent, int reqCode) {
        // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT makes a PendingIntent that
        // reuses a request code take the newest extras, so the latest nav is the one delivered.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(this, reqCode, intent, flag);
    }

    // ── Incoming Call ──────────────────────────────────────────────────────

    private void showCall(Map<String, String> d) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                "lumina_call", "Telepon Masuk", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Panggilan suara Lumina");
            ch.setSound(
                Uri.parse("android.resource://" + getPackageName() + "/raw/ringtone"),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            );
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
            nm.createNotificationChannel(ch);
        }

        // Without a "conv" key, conv is null and the navs read, for example, "call:answer:null".
        String caller = d.containsKey("caller") ? d.get("caller") : "Seseorang";
        String conv   = d.get("conv");

        // Intent matching ignores extras, so both intents here would be the same PendingIntent
        // under one request code. The separate codes 100 and 101 keep answer and incoming from
        // overwriting each other's nav.
        PendingIntent answerPi   = pendingActivity(openAppIntent("call:answer:" + conv),   101);
        PendingIntent incomingPi = pendingActivity(openAppIntent("call:incoming:" + conv), 100);

        // Decline goes through CallActionReceiver, which stores the conv id without opening the app.
        Intent declineIntent = new Intent(this, CallActionReceiver.class);
        declineIntent.setAction("DECLINE");
        declineIntent.putExtra("conv", conv);
        // Request code 102 and the "DECLINE" action keep this broadcast apart from the two
        // activity intents.
        PendingIntent declinePi = PendingIntent.getBroadcast(this, 102, declineIntent,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT);

        // The full-screen intent can open the incoming-call screen directly, for example on a
        // locked device. Ongoing without auto-cancel keeps the notification up until something
        // cancels id 7001.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "lumina_call")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(incomingPi, true);

        // CallStyle is used only from Android 12. Older versions get a plain title, the caller as
        // text, and two explicit actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person callerPerson = new Person.Builder().setName(caller).build();
            b.setStyle(NotificationCompat.CallStyle.forIncomingCall(callerPerson, declinePi, answerPi));
        } else {
            b.setContentTitle("Telepon masuk")
             .setContentText(caller)
             .addAction(0, "Tolak",  declinePi)
             .addAction(0, "Angkat", answerPi);
        }

        // A fixed id makes a new call replace the previous call notification instead of stacking
        // beside it.
        nm.notify(7001, b.build());
    }

    // ── Message Notification ───────────────────────────────────────────────

    private void showMessage(Map<String, String> d) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                "lumina_msg", "Pesan", NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }

        // A missing title or body falls back to a default. A missing "nav" gives an intent without
        // that extra, which just opens the app.
        String title = d.containsKey("title") ? d.get("title") : "Lumina Chat";
        String body  = d.containsKey("body")  ? d.get("body")  : "";

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "lumina_msg")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Request codes start above the call's 100-102 and cycle with the id below, so a
            // message's PendingIntent is shared only with a message that replaces it.
            .setContentIntent(pendingActivity(openAppIntent(d.get("nav")),
                1000 + (int) (System.currentTimeMillis() % 100000L)));
        // The id cycles through 0 to 99999 by clock time, so a time ending in 12345 gives id
        // 12345. Messages exactly 100 seconds apart, or in the same millisecond, share an id, and
        // the later one replaces the earlier.
        int    id    = (int) (System.currentTimeMillis() % 100000L);

        nm.notify(id, b.build());
    }
}
