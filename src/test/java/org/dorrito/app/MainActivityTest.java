/*
 * Robolectric tests that launch MainActivity through Start.launch and check its web layer from
 * outside: the URL it loads, its lock-screen flags, which web origins get camera and microphone
 * grants, the LuminaNative JavaScript bridge, how a "nav" intent extra reaches the page as
 * JavaScript, and the runtime permission request at start. Setup leaves work posted on the main
 * looper, so the tests idle it, mostly through webView, before reading the WebView's shadow.
 */
package org.dorrito.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Idles the main looper first so work posted during setup has run before the bridge's WebView is
   * read.
   */
  private static WebView webView(ActivityController<MainActivity> c) {
    shadowOf(Looper.getMainLooper()).idle();
    return c.get().getBridge().getWebView();
  }

  @Test
  public void opensTheWebLayerOverTheLockScreen() {
    ActivityController<MainActivity> c = Start.launch(null);
    assertEquals(c.get().getBridge().getAppUrl(), shadowOf(webView(c)).getLastLoadedUrl());
    assertTrue(shadowOf(c.get()).getShowWhenLocked());
    assertTrue(shadowOf(c.get()).getTurnScreenOn());
  }

  /** The page's part: a permission request from the given origin. */
  private static class Request extends PermissionRequest {
    final String origin;
    String[] granted;
    boolean denied;

    Request(String origin) {
      this.origin = origin;
    }

    @Override public Uri getOrigin() {
      return origin == null ? null : Uri.parse(origin);
    }

    @Override public String[] getResources() {
      return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
    }

    @Override public void grant(String[] resources) {
      granted = resources;
    }

    @Override public void deny() {
      denied = true;
    }
  }

  @Test
  public void grantsWebPermissionsToTheAppOriginOnly() {
    ActivityController<MainActivity> c = Start.launch(null);
    WebView webView = webView(c);
    Uri app = Uri.parse(c.get().getBridge().getAppUrl());
    // The origin is built with upper-cased scheme and host plus a trailing slash, so the grant
    // checked below only happens if the activity's origin match ignores the case of scheme and
    // host and the trailing path.
    Request own = new Request(app.getScheme().toUpperCase() + "://" + app.getHost().toUpperCase() + "/");
    shadowOf(webView).getWebChromeClient().onPermissionRequest(own);
    // Each of these differs from the app origin in one way (foreign host, plain http, explicit
    // port 8080, no origin at all) and must be denied with nothing granted.
    String[] others = {"https://evil.example/", "http://" + app.getHost(), app.getScheme() + "://" + app.getHost() + ":8080", null};
    for (String origin : others) {
      Request other = new Request(origin);
      shadowOf(webView).getWebChromeClient().onPermissionRequest(other);
      // Idled after each request in case the activity answers it from a posted task.
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(origin, other.denied && other.granted == null);
    }
    // The matching origin must be granted exactly the resources it asked for, audio and video
    // capture.
    assertArrayEquals(own.getResources(), own.granted);
  }

  @Test
  public void nativeBridgeGivesVersionChannelAndOpensUpdates() throws Exception {
    ActivityController<MainActivity> c = Start.launch(null);
    // The bridge is looked up by its JavaScript name and its methods are called by reflection, by
    // name.
    Object bridge = shadowOf(webView(c)).getJavascriptInterface("LuminaNative");
    shadowOf(app).clearNextStartedActivities();
    assertEquals("2.1.0", bridge.getClass().getMethod("getVersion").invoke(bridge));
    assertEquals("sideload", bridge.getClass().getMethod("getChannel").invoke(bridge));
    bridge.getClass().getMethod("openUpdate", String.class).invoke(bridge, "https://dl.example/app.apk");
    shadowOf(Looper.getMainLooper()).idle();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse("https://dl.example/app.apk"), opened.getData());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());

    // With checkActivities on, starting an intent that no activity handles throws;
    // "nothing-opens:this" has no handler, so openUpdate must absorb the failure, start nothing
    // and leave the activity running.
    shadowOf(app).checkActivities(true);
    bridge.getClass().getMethod("openUpdate", String.class).invoke(bridge, "nothing-opens:this");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    assertFalse(c.get().isFinishing());
  }

  @Test
  @Config(shadows = Start.LoadingWebView.class)
  public void handsNotificationNavToTheWebLayer() {
    // LoadingWebView reports progress 100; a launch without a nav extra evaluates no JavaScript
    // even after the page finishes.
    assertNull(shadowOf(Start.loadPage(Start.launch(null))).getLastEvaluatedJavascript());

    ActivityController<MainActivity> c =
        Start.launch(new Intent(app, MainActivity.class).putExtra("nav", "chat:\"a\\b\""));
    // The nav is held back until the page finishes, then passed as a JavaScript string literal:
    // chat:"a\b" becomes "chat:\"a\\b\"".
    assertNull(shadowOf(webView(c)).getLastEvaluatedJavascript());
    assertEquals("window.__luminaNav && window.__luminaNav(\"chat:\\\"a\\\\b\\\"\")",
        shadowOf(Start.loadPage(c)).getLastEvaluatedJavascript());

    Intent next = new Intent(app, MainActivity.class).putExtra("nav", "call:answer:c1");
    // Once the page is loaded, a new intent's nav is evaluated right away without another
    // loadPage, and the new intent replaces the activity's own.
    c.newIntent(next);
    assertEquals("window.__luminaNav && window.__luminaNav(\"call:answer:c1\")",
        shadowOf(webView(c)).getLastEvaluatedJavascript());
    assertSame(next, c.get().getIntent());
  }

  @Test
  public void asksOnceForRuntimePermissionsNotYetGranted() {
    // CAMERA is pre-granted, so the request under code 9911 lists only RECORD_AUDIO and
    // POST_NOTIFICATIONS, in that order.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    ActivityController<MainActivity> c = Start.launch(null);
    PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
    assertEquals(9911, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
        asked.requestedPermissions);
    c.pause().resume();
    // Pausing and resuming must not ask again: the last request is still the same object.
    assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    // With every permission granted, a fresh launch asks for nothing.
    assertNull(shadowOf(Start.launch(null).get()).getLastRequestedPermission());
  }
}
