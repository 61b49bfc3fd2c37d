/*
 * Checks under Robolectric that the activity loads the bundled index.html with the WledNative
 * bridge attached, and that Back first has the page leave fullscreen and only finishes the
 * activity once the bridge has been told fullscreen is off.
 */
package com.lanmefen.wledarcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startLoadsThePageWithTheBridge() throws Exception {
        Page page = new Page();
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertNotNull(page.bridge);
        try (InputStream in = page.activity.getAssets().open("index.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // These ids are only checked for presence; btnFullscreen is the button the Back
            // handler is expected to click.
            assertTrue(html.contains("id=\"stageCard\""));
            assertTrue(html.contains("id=\"btnFullscreen\""));
        }
    }

    @Test
    public void backLeavesFullscreenThroughThePageThenFinishes() throws Exception {
        Page page = new Page();
        page.call("setFullscreen", true);
        page.activity.onBackPressed();
        // While fullscreen, Back is expected to click the page's own fullscreen button by script
        // rather than finish the activity.
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().endsWith("getElementById('btnFullscreen').click();"));
        assertFalse(page.activity.isFinishing());
        page.call("setFullscreen", false);
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }
}
