/*
 * Robolectric tests of how ColumnGridLayoutManager sets its column count from the width of its
 * RecyclerView. showList puts a RecyclerView that asks for two columns into an activity, and
 * spanCount reads the count it ends up with. On an xlarge configuration the count is expected to
 * be worked out again on every attach, from the width and the most recently asked count. On a
 * normal configuration the asked count is expected to stay as it is.
 */
package com.fenmeno.songs.ikhits;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A RecyclerView filling an activity's window, laid out with two columns asked for. */
    private static RecyclerView showList(FrameLayout[] parent) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The one-element array hands the host layout back to the caller, so a test can detach the
        // list and attach it again.
        parent[0] = new FrameLayout(activity);
        activity.setContentView(parent[0]);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        parent[0].addView(recyclerView);
        // Running the pending main-looper work lets layout finish, so the width and the column
        // count are settled before any assertion.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void largeScreenColumnsFollowTheWidthOnEveryAttach() {
        FrameLayout[] parent = new FrameLayout[1];
        RecyclerView recyclerView = showList(parent);
        assertEquals(1280, recyclerView.getWidth());
        // A 600 px max icon width over 2 columns is an ideal of 300 px: 1280 / 4 = 320 is closest.
        assertEquals(4, spanCount(recyclerView));

        // Detaching and attaching again starts a fresh attach. The count stays at 4, which shows
        // the attach starts from the asked 2 and not from the 4 it computed.
        parent[0].removeView(recyclerView);
        parent[0].addView(recyclerView);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(4, spanCount(recyclerView));

        // A count asked for later is the one the next attach starts from: an ideal of 200 px gives 6.
        ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(3);
        parent[0].removeView(recyclerView);
        parent[0].addView(recyclerView);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // An asked 3 gives an ideal of 600 / 3 = 200 px, and 1280 / 200 = 6.4 rounds to 6.
        assertEquals(6, spanCount(recyclerView));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-normal-mdpi")
    public void normalScreenKeepsTheAskedCount() {
        RecyclerView recyclerView = showList(new FrameLayout[1]);
        // The width matches the xlarge case, so only the screen-size qualifier differs between the
        // two tests.
        assertEquals(1280, recyclerView.getWidth());
        assertEquals(2, spanCount(recyclerView));
    }
}
