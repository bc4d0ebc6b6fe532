package com.dorvetor.emiagent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: the console stand-in runs, the app points at it through
 * "pendingServerUrl" (see ConsoleTest), and the launcher screen is printed.
 */
public class StartApp extends ConsoleTest {

    @Test
    public void start() {
        System.out.println("Console stand-in: " + console.url());
        System.out.print(screen(Robolectric.setupActivity(LauncherActivity.class)));
    }
}
