/*
 * Robolectric tests for the category screen. One test shares two images through
 * MultiShareActivity's dialog, using the helpers from MultiShareActivityTest, then opens the
 * activity that the save started. It checks the title, the thumbnails and the stored category
 * list, and a second share checks that the category is offered. The other test starts the screen
 * as the launcher does.
 */
package com.seldatro.wallpapers;

import static com.seldatro.wallpapers.MultiShareActivityTest.dialog;
import static com.seldatro.wallpapers.MultiShareActivityTest.image;
import static com.seldatro.wallpapers.MultiShareActivityTest.listedCategories;
import static com.seldatro.wallpapers.MultiShareActivityTest.preferences;
import static com.seldatro.wallpapers.MultiShareActivityTest.save;
import static com.seldatro.wallpapers.MultiShareActivityTest.sendMultiple;
import static com.seldatro.wallpapers.MultiShareActivityTest.share;
import static com.seldatro.wallpapers.MultiShareActivityTest.typeCategory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityFragmentTest {

    /**
     * Returns the adapter that onCreate put on the grid.
     */
    private static ListAdapter thumbnails(MainActivityFragment activity) {
        return ((GridView) activity.findViewById(R.id.thumbnail_grid)).getAdapter();
    }

    @Test
    public void showsTheSharedCategoryAndOffersItToTheNextShare() throws Exception {
        // This share carries the images as an EXTRA_STREAM list rather than as ClipData, unlike
        // sendMultiple.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(image("left", 200, 100), image("right", 200, 100))));
        MultiShareActivity share = share(send);
        typeCategory(dialog(), "summer");
        save(share, dialog());

        // The save started MainActivityFragment with "theme_category"; starting it from that same
        // intent brings the category through the extra.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivityFragment main = Robolectric.buildActivity(MainActivityFragment.class, started).setup().get();
        assertEquals("summer", main.getTitle().toString());
        ListAdapter adapter = thumbnails(main);
        assertEquals(2, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView thumbnail = (ImageView) adapter.getView(i, null, null);
            assertNotNull(thumbnail.getDrawable());
            // Both sources are 200 by 100, yet each thumbnail decodes 320 wide, the side the save
            // writes into "_small".
            assertEquals(320, thumbnail.getDrawable().getIntrinsicWidth());
        }
        assertTrue(preferences().getStringSet("category_list", null).contains("summer"));

        share(sendMultiple(image("next", 100, 100)));
        // Categories are listed upper-cased, and "summer" is the only entry because nothing else
        // was stored in this test.
        assertEquals(Arrays.asList("SUMMER"), listedCategories(dialog()));
    }

    @Test
    public void fromTheLauncherItShowsAnEmptyPersonalCategory() {
        MainActivityFragment main = Robolectric.buildActivity(MainActivityFragment.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        assertEquals("personal", main.getTitle().toString());
        // With no extra the category is "personal", and nothing is saved under it, so the count is
        // 0.
        assertEquals(0, thumbnails(main).getCount());
    }
}
