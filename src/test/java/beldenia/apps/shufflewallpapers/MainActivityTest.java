package beldenia.apps.shufflewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromLauncherWithItsControls() {
        Intent launch = TestSupport.launcherIntent(MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.findViewById(R.id.pref_master_enable));
        assertNotNull(activity.findViewById(R.id.pref_shuffle_on_device_unlock));
        Spinner interval = activity.findViewById(R.id.SP_Interval);
        assertEquals(9, interval.getCount());
        assertEquals("Every Hour", interval.getSelectedItem().toString());
        for (String tag : new String[]{"BT_Open_Image_Selection_Page", "BT_Open_Image_Removal_Page",
                "Library_Battery_Optimize", "Hide_Notice_Small_Doze", "add_widget"}) {
            View button = activity.getWindow().getDecorView().findViewWithTag(tag);
            assertNotNull(tag, button);
        }
        System.out.println("MainActivity is up: " + activity.getTitle() + ", interval " + interval.getSelectedItem());
    }
}
