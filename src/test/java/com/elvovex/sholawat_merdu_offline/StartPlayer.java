/*
 * Launches the app's launcher Activity under Robolectric and waits for its grid, both for the
 * player tests and as a runnable test that prints the visible track titles.
 */
package com.elvovex.sholawat_merdu_offline;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the player the way the launcher does, under Robolectric, and
 * prints the track titles that its grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {

    /** Starts the launcher Activity of this app and waits until its grid shows the playlist. */
    static Audioplayer_1602854864_ae5481aec0 start(Device device) {
        // The cache service is prepared before the Activity is built and created.
        device.cacheService();
        // The Activity class comes from the launch intent, so this follows the manifest's launcher
        // entry; the cast then requires it to be Audioplayer_1602854864_ae5481aec0.
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        Audioplayer_1602854864_ae5481aec0 player;
        try {
            player = (Audioplayer_1602854864_ae5481aec0) Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        } catch (ClassNotFoundException e) {
            // An unloadable launcher class fails the test instead of needing a checked throws
            // clause.
            throw new AssertionError(e);
        }
        // setup() runs create through visible, but cells appear later, so the grid is awaited.
        device.await(() -> player.grid.getChildCount() > 0);
        return player;
    }

    @Test
    public void start() {
        RecyclerView grid = start(new Device()).grid;
        // The item count covers the whole playlist; the loop prints only the laid-out cells.
        System.out.println("The player shows " + grid.getAdapter().getItemCount() + " tracks:");
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        assertTrue(grid.getChildCount() > 0);
    }
}
