package org.dorrito.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, the Android host here: it plays the device's part only (an
 * installed WebView, Google Play services delivering a push, the system starting a service). Run
 * by the README's start command, left out of the normal test run; the tests use its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Incremented before each push, so the first id is "m1" and no two pushes in one run share an
   * id.
   */
  private static int messageId;

  /** Starts MainActivity with the given intent, or the launcher's one, as the system would. */
  static ActivityController<MainActivity> launch(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    // Presents an installed WebView package, as a device has one.
    ShadowWebView.setCurrentWebViewPackage(webView);
    Application app = RuntimeEnvironment.getApplication();
    // With no intent, the launcher's intent for this package is used.
    if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** The installed WebView's progress, which Robolectric's leaves at 0: a finished page is at 100. */
  @Implements(WebView.class)
  public static class LoadingWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
      // Reports the page as fully loaded for code that checks progress.
      return 100;
    }
  }

  /** Finishes loading the activity's page, as the installed WebView would (needs LoadingWebView). */
  static WebView loadPage(ActivityController<MainActivity> c) {
    WebView webView = c.get().getBridge().getWebView();
    // Finishes the load on the app URL, as the installed WebView would report it.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, c.get().getBridge().getAppUrl());
    shadowOf(Looper.getMainLooper()).idle();
    return webView;
  }

  /**
   * Delivers a data message ("key=value" pairs) as Google Play services does a high-priority one,
   * starts the service that firebase-messaging asks for as the system would, and waits for it.
   */
  static ShadowNotificationManager push(String... data) {
    Application app = RuntimeEnvironment.getApplication();
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
    for (String pair : data) {
      // The limit of 2 keeps any later '=' inside the value; a pair without '=' throws.
      String[] kv = pair.split("=", 2);
      push.putExtra(kv[0], kv[1]);
    }
    // "from" and the message id are always set, whatever the pairs hold.
    push.putExtra("from", "0").putExtra("google.message_id", "m" + ++messageId);
    // Clears earlier starts, so the search below finds only this push's service intent.
    shadowOf(app).clearStartedServices();
    app.sendBroadcast(push);
    Supplier<Intent> started = () -> shadowOf(app).getAllStartedServices().stream()
        .filter(i -> "com.google.firebase.MESSAGING_EVENT".equals(i.getAction())).findFirst().orElse(null);
    // The receiver may start the service after the broadcast returns, so the search is repeated
    // until the intent appears.
    await(() -> started.get() != null);
    // Robolectric records the start but does not run the service, so it is built and started here.
    CallMessagingService service = Robolectric.buildService(CallMessagingService.class, started.get())
        .create().startCommand(0, 1).get();
    // Waits for the service to stop itself, which marks the message as handled.
    await(() -> shadowOf(service).isStoppedBySelf());
    return shadowOf(app.getSystemService(NotificationManager.class));
  }

  private static void await(BooleanSupplier done) {
    // At most 1000 rounds of 10 ms, about 10 s. On timeout it returns quietly and the caller's
    // next step fails instead.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt fails the test rather than being swallowed.
        throw new AssertionError(e);
      }
    }
  }

  @Test
  public void start() {
    MainActivity activity = launch(null).get();
    WebView webView = activity.getBridge().getWebView();
    System.out.println("started " + activity.getComponentName().flattenToShortString()
        + "\nweb view loaded " + shadowOf(webView).getLastLoadedUrl()
        + "\nJS interface LuminaNative: " + Arrays.stream(shadowOf(webView).getJavascriptInterface("LuminaNative")
            .getClass().getMethods()).filter(m -> m.isAnnotationPresent(JavascriptInterface.class))
            .map(Method::getName).sorted().toList());
    String message = System.getProperty("push");
    // Without the "push" property, only the launch is reported.
    if (message == null) return;
    // Splits only at a space followed by a key and '=': "title=Ani body=Halo lagi nav=chat:7"
    // gives three pairs, and the body keeps its space.
    push(message.split(" (?=[\\w.]+=)"));
    for (StatusBarNotification posted :
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification n = posted.getNotification();
      System.out.println("notification " + posted.getId() + " on " + n.getChannelId() + ": "
          + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }
}
