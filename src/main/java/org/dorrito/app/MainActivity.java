/*
 * Hosts the Capacitor web app and links it to the native side. It shows over the lock screen for
 * calls, grants webview media requests only to the app's own origin, and exposes a "LuminaNative"
 * JavaScript object. It also forwards "nav" extras from notification intents to
 * window.__luminaNav. A launch nav waits for the first page load, while later navs arrive through
 * onNewIntent. Microphone, camera and notification permissions are requested once per activity
 * instance, on its first resume.
 */
package org.dorrito.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.WebViewListener;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {

  private boolean askedOnce = false;

  /** Set once the page, which defines window.__luminaNav, has first loaded. */
  private boolean pageLoaded = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Show the activity over the lock screen and turn the screen on.
    showWhenLocked();

    // Grant permission requests coming from the app's own origin in the webview.
    bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
      @Override
      public void onPermissionRequest(final PermissionRequest request) {
        MainActivity.this.runOnUiThread(() -> {
          // Every requested resource is granted, for example both audio and video capture, but
          // only when scheme, host and port all match.
          if (isAppOrigin(request.getOrigin())) {
            request.grant(request.getResources());
          } else {
            request.deny();
          }
        });
      }
    });

    // Bridge: web layer can ask to open an external URL.
    bridge.getWebView().addJavascriptInterface(new Object() {
      @android.webkit.JavascriptInterface
      public void openUpdate(String url) {
        MainActivity.this.runOnUiThread(() -> {
          // JavaScript interface methods run on a background thread, so the activity start is
          // posted to the UI thread. A malformed URL or a missing handler app throws, and that
          // exception is dropped.
          try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.this.startActivity(i);
          } catch (Exception ignored) {}
        });
      }
      @android.webkit.JavascriptInterface
      public String getVersion() { return BuildConfig.VERSION_NAME; }
      @android.webkit.JavascriptInterface
      public String getChannel() { return BuildConfig.CHANNEL; }
    }, "LuminaNative");

    // The page defines window.__luminaNav, so the launch nav waits until the page first loads.
    bridge.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        // Only the first load delivers the launch nav, so a later page reload does not replay it.
        if (!pageLoaded) {
          pageLoaded = true;
          handleNav(getIntent());
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // askedOnce is per instance, so a recreated activity asks again. Only permissions not yet
    // granted are requested, and no dialog appears if all are granted. POST_NOTIFICATIONS is a
    // runtime permission only from Android 13.
    if (!askedOnce) {
      askedOnce = true;
      ArrayList<String> needed = new ArrayList<>();
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        needed.add(Manifest.permission.RECORD_AUDIO);
      }
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        needed.add(Manifest.permission.CAMERA);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        needed.add(Manifest.permission.POST_NOTIFICATIONS);
      }
      if (!needed.isEmpty()) {
        ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), 9911);
      }
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent current, so if the page has not loaded yet, onPageLoaded hands on
    // this newer nav instead of the launch one.
    setIntent(intent);
    handleNav(intent);
  }

  private void handleNav(Intent intent) {
    if (intent == null) return;
    String nav = intent.getStringExtra("nav");
    // The nav is dropped if the bridge is not ready yet; before the page first loads, it stays in
    // the intent for onPageLoaded to hand on.
    if (nav == null || bridge == null || !pageLoaded) return;
    // Posting queues the script on the webview's thread. For example, "call:answer:42" runs
    // window.__luminaNav && window.__luminaNav("call:answer:42"), and the && guard skips the call
    // if the page has not defined the function.
    bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(
      "window.__luminaNav && window.__luminaNav(" + jsStr(nav) + ")", null));
  }

  private boolean isAppOrigin(Uri origin) {
    if (origin == null || origin.getScheme() == null || origin.getHost() == null || bridge == null) return false;
    // Uri.getPort gives -1 when no port is written. So an origin and a base that both omit the
    // port match, but an explicit :443 does not match an omitted one.
    for (String base : new String[]{bridge.getAppUrl(), bridge.getLocalUrl()}) {
      if (base == null) continue;
      Uri u = Uri.parse(base);
      if (origin.getScheme().equalsIgnoreCase(u.getScheme())
          && origin.getHost().equalsIgnoreCase(u.getHost())
          && origin.getPort() == u.getPort()) {
        return true;
      }
    }
    return false;
  }

  private String jsStr(String s) {
    // Backslashes are escaped before quotes so the added escape backslashes are not doubled. For
    // example, a"b becomes "a\"b".
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private void showWhenLocked() {
    // From API 27 the activity methods replace the window flags. The older path also keeps the
    // screen on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }
}
