package com.lanmefen.wledarcade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity as Android does and plays the page's part through its WledNative bridge. */
final class Page {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final Object bridge = shadowOf(webView).getJavascriptInterface("WledNative");
    private String lastScript;

    Method method(String name) throws NoSuchMethodException {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object call(String name, Object... args) throws Exception {
        return method(name).invoke(bridge, args);
    }

    /**
     * Runs the UI thread's tasks for up to ms milliseconds, or until a script containing until is
     * handed to the WebView, and returns the scripts handed over meanwhile.
     */
    List<String> scripts(String until, long ms) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Each script is a new string, so a repeated one is still told apart.
            if (js != lastScript) {
                lastScript = js;
                seen.add(js);
                if (until != null && js.contains(until)) break;
            }
        }
        return seen;
    }
}
