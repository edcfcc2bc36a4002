/*
 * Builds DownloadActivity with Robolectric and checks the views its layout gives: a ListView, a
 * ProgressBar, and a page_panel header whose layout params are LinearLayout's.
 */
package jp.zalsatia.vr;

import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Test
    public void opensWithContentListLayout() {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();

        // These ids are looked up on the activity as built, so a layout that left any of them out
        // would give null, and the instanceof check would fail.
        assertTrue(activity.findViewById(R.id.listView) instanceof ListView);
        assertTrue(activity.findViewById(R.id.progressBar) instanceof ProgressBar);
        // ContentListActivity shares this layout and casts the header's params to LinearLayout's.
        assertTrue(activity.findViewById(R.id.page_panel).getLayoutParams() instanceof LinearLayout.LayoutParams);
    }
}
