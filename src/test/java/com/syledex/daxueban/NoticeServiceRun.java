/*
 * Registers a receiver for the notice action on the Robolectric application, then creates and
 * starts NoticeService. It keeps idling the main looper until a broadcast arrives or the wait runs
 * out, and prints the TAG and Notice extras of each broadcast received.
 */
package com.syledex.daxueban;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Runs NoticeService in Robolectric, its Android host here, and prints what it broadcasts. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class NoticeServiceRun {

    /**
     * Counts the broadcasts delivered so far; once it is nonzero, the wait loop below ends.
     */
    private int received;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received++;
                System.out.println("TAG: " + intent.getStringExtra("TAG"));
                System.out.println("Notice: " + intent.getStringExtra("Notice"));
            }
        }, new IntentFilter("com.syledex.daxueban.notice"));
        Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
        // Runs at most 100 rounds of 50 ms each. Idling the main looper in each round runs the
        // work posted to it, which is how the receiver gets called.
        for (int i = 0; received == 0 && i < 100; i++) { // about five seconds
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
