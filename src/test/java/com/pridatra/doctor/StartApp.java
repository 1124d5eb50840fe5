package com.pridatra.doctor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity under Robolectric with the real Capacitor bridge, driven by a session file
 * (-Dsession=path, JSON lines; examples/start.jsonl by default) that WebPage plays as the web page would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        new WebPage(System.out).play(System.getProperty("session", "examples/start.jsonl"));
    }
}
