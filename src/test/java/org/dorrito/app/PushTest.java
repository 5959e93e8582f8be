/*
 * Robolectric tests that feed data messages through Start.push, which delivers them as a push
 * broadcast, runs CallMessagingService until it stops itself and returns the notification
 * manager's shadow. A message with type=call must post notification 7001 on channel "lumina_call"
 * with full-screen, answer and decline intents, while the other messages shown post on
 * "lumina_msg". The decline intent is a broadcast to CallActionReceiver, which must cancel 7001
 * and store the call's conv under "pending_decline" in the "lumina" preferences.
 */
package org.dorrito.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * Reads the intent saved in a PendingIntent, asserts it targets the given component and returns
   * it for further checks.
   */
  private Intent opened(PendingIntent pi, Class<?> target) {
    Intent i = shadowOf(pi).getSavedIntent();
    assertEquals(new ComponentName(app, target), i.getComponent());
    return i;
  }

  @Test
  public void callRingsFullScreenWithAnswerAndDecline() {
    Notification n = Start.push("type=call", "caller=Budi", "conv=c42").getNotification(7001);
    assertEquals("lumina_call", n.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, n.category);
    // A ringing call is ongoing and not auto-cancelled, so tapping it does not dismiss it.
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
    assertEquals("Budi", n.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getName());
    // The conv value is built into each nav: full-screen opens "call:incoming:c42", answer
    // "call:answer:c42"; decline instead broadcasts conv to the receiver.
    assertEquals("call:incoming:c42", opened(n.fullScreenIntent, MainActivity.class).getStringExtra("nav"));
    PendingIntent answer = n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
    assertEquals("call:answer:c42", opened(answer, MainActivity.class).getStringExtra("nav"));
    PendingIntent decline = n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
    assertTrue(shadowOf(decline).isBroadcastIntent());
    assertEquals("c42", opened(decline, CallActionReceiver.class).getStringExtra("conv"));

    NotificationChannel ch = app.getSystemService(NotificationManager.class).getNotificationChannel("lumina_call");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
    assertEquals(Uri.parse("android.resource://org.dorrito.app/raw/ringtone"), ch.getSound());
    // Vibration starts at once: three 800 ms buzzes with 600 ms pauses between them.
    assertArrayEquals(new long[] {0, 800, 600, 800, 600, 800}, ch.getVibrationPattern());

    // A second call reuses id 7001, replacing the first (one notification left), and with no
    // caller field the person's name falls back to "Seseorang".
    ShadowNotificationManager nm = Start.push("type=call", "conv=c43");
    assertEquals(1, nm.size());
    assertEquals("Seseorang",
        nm.getNotification(7001).extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getName());
  }

  @Test
  public void messageOpensTheAppAtItsNav() {
    // title, body and nav fields map onto the notification's title, text and content intent extra;
    // message notifications are auto-cancelled.
    Notification n = Start.push("title=Ani", "body=Halo", "nav=chat:7").getAllNotifications().get(0);
    assertEquals("lumina_msg", n.getChannelId());
    assertEquals("Ani", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Halo", n.extras.getString(Notification.EXTRA_TEXT));
    assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals("chat:7", opened(n.contentIntent, MainActivity.class).getStringExtra("nav"));
  }

  @Test
  public void messageWithoutFieldsUsesDefaults() {
    // With none of those fields: title "Lumina Chat", empty text and no nav extra at all.
    Notification n = Start.push("type=message").getAllNotifications().get(0);
    assertEquals("Lumina Chat", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
    assertFalse(opened(n.contentIntent, MainActivity.class).hasExtra("nav"));
  }

  @Test
  public void declineClearsTheCallAndKeepsItsConv() throws Exception {
    // Run once with a conv and once without; without one, the stored pending_decline must read
    // null.
    for (String conv : new String[] {"c42", null}) {
      ShadowNotificationManager nm = Start.push("type=call", conv == null ? "caller=Budi" : "conv=" + conv);
      nm.getNotification(7001).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
      // Idling lets the decline broadcast reach its receiver before the cancel and the stored conv
      // are checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(nm.getNotification(7001));
      assertEquals(conv, app.getSharedPreferences("lumina", Context.MODE_PRIVATE).getString("pending_decline", null));
    }
  }
}
