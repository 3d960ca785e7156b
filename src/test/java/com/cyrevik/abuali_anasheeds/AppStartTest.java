/*
 * Launches the Audio24512 activity under Robolectric and checks what a first start shows and how
 * the activity handles its player binding. The first test reads the bundled track titles from
 * resources and matches them row by row against the recycler, then checks the empty player
 * controls. The second stops the activity between binding and delivery, then reads private fields
 * by reflection to see the connection released and rebuilt. Each test makes an AndroidHost before
 * building the activity and calls host.deliver() before the checks that follow.
 */
package com.cyrevik.abuali_anasheeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchListsTheBundledTracksUnderTheTitle() {
        AndroidHost host = new AndroidHost();
        Audio24512 activity = Robolectric.buildActivity(Audio24512.class).setup().get();
        host.deliver();

        assertEquals(activity.getString(R.string.Audio24512_activity_title),
                activity.getSupportActionBar().getTitle());
        String[] titles = activity.getResources().getStringArray(R.array.Audio24512_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out, so this check holds
        // only while every bundled row fits on the test screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aStopBeforeThePlayerConnectsUnbindsItAndTheNextStartBindsAgain() {
        AndroidHost host = new AndroidHost();
        ActivityController<Audio24512> controller = Robolectric.buildActivity(Audio24512.class).create().start();
        // The stop comes before any host.deliver(), so it happens while the bind is still pending.
        // The field is read afterwards, so the check uses the connection object the activity
        // actually bound with.
        controller.stop();
        ServiceConnection player = ReflectionHelpers.getField(controller.get(), "playerConnection");
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(player));
        controller.start();
        host.deliver();
        // A non-null audioService after the second start shows that the new bind reached the
        // activity, and not just the first one.
        assertNotNull(ReflectionHelpers.getField(controller.get(), "audioService"));
    }

    private static String text(Audio24512 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
