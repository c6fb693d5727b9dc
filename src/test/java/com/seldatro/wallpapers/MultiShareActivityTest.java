/*
 * Robolectric tests for the share screen. Each test starts MultiShareActivity with a send intent,
 * works its category dialog and presses Save or Cancel. It then checks the files under the
 * external files directory, the map from readFromPreferences, the preferences and the next started
 * activity. The static helpers build images and intents, reach the latest dialog and wait for the
 * save; MainActivityFragmentTest reuses them. Native graphics mode makes real JPEGs encode and
 * decode, so their sizes can be checked.
 */
package com.seldatro.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiShareActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of the saved output: each category gets a full-size folder and a "_small" folder here.
     */
    private final File files = app.getExternalFilesDir(null);

    /** A JPEG of the given size that the test writes, shared by its file URI. */
    static Uri image(String name, int width, int height) throws IOException {
        // A single colour fill still gives a real, decodable JPEG of exactly the asked size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        // Sources go to the cache directory, apart from the external files directory where the
        // saved copies are checked.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    static Intent sendMultiple(Uri... uris) {
        // ClipData takes its first item in the constructor, so uris[0] goes there and the rest are
        // added; calling with no URIs throws on that index.
        ClipData clip = new ClipData("images", new String[] {"image/*"}, new ClipData.Item(uris[0]));
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        intent.setClipData(clip);
        return intent;
    }

    static SharedPreferences preferences() {
        // Device-protected storage is what the app code reads on API 24 and up.
        Context context = RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Starts the share screen as Android does; its category dialog is then the latest one. */
    static MultiShareActivity share(Intent intent) {
        return start(intent).get();
    }

    static ActivityController<MultiShareActivity> start(Intent intent) {
        // setup runs create, start and resume, and idling the main looper then runs whatever the
        // activity posted meanwhile.
        ActivityController<MultiShareActivity> controller = Robolectric.buildActivity(MultiShareActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A JPEG shared by the stream path that the code takes for the MIUI gallery. */
    private Uri miuiImage(String name, byte[] content) {
        // The resolver's shadow serves the given bytes for exactly this URI.
        Uri uri = Uri.parse("content://com.miui.gallery.open/raw/%2FDCIM%2F" + name);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        return uri;
    }

    static AlertDialog dialog() {
        // Returns the most recently shown dialog, so call it after the share that opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void typeCategory(AlertDialog dialog, String category) {
        ((EditText) dialog.findViewById(R.id.editText_category)).setText(category);
    }

    static List<String> listedCategories(AlertDialog dialog) {
        GridView grid = dialog.findViewById(R.id.category_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((Button) grid.getChildAt(i).findViewById(R.id.category_button_item)).getText().toString());
        }
        return names;
    }

    /** Presses Save and lets the progress ticks run until the share screen finishes. */
    static void save(MultiShareActivity activity, AlertDialog dialog) throws InterruptedException {
        // Positive is Save. The loop polls every 100 ms for up to 30 s, idling the main looper
        // each time so work posted to it while saving runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long deadline = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the share screen did not finish", activity.isFinishing());
    }

    private void assertSquareJpeg(File file, int side) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so type and size are checked without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(file + " type", "image/jpeg", options.outMimeType);
        assertEquals(file + " width", side, options.outWidth);
        assertEquals(file + " height", side, options.outHeight);
    }

    /**
     * Checks the category's recorded thumbnail names in order, then that each one exists twice as
     * a square JPEG: picture_height on a side in the category folder and 320 in "_small". Last, it
     * checks that MainActivityFragment was started for the category.
     */
    private void assertSaved(String category, String... fileNames) {
        int pictureHeight = app.getResources().getInteger(R.integer.picture_height);
        List<String> recorded = new ArrayList<>();
        for (ListItem item : MultiShareActivity.readFromPreferences(app).get(category)) {
            recorded.add(item.getThumbFileName());
        }
        assertEquals(Arrays.asList(fileNames), recorded);
        for (String fileName : fileNames) {
            // The copies are square whatever the source shape; "beach" is 400 by 300, for example.
            assertSquareJpeg(new File(files, category + "/" + fileName), pictureHeight);
            assertSquareJpeg(new File(files, category + "_small/" + fileName), 320);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".MainActivityFragment", next.getComponent().getClassName());
        assertEquals(category, next.getStringExtra("theme_category"));
    }

    @Test
    public void sendOfOneStreamSavesItIntoTheTypedCategory() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, image("beach", 400, 300));
        MultiShareActivity activity = share(intent);
        typeCategory(dialog(), "nature");
        save(activity, dialog());

        assertSaved("nature", "beach.jpg");
        // The save also marks the source as SOURCE_SHARE; 0 is what an unset key reads as.
        assertEquals(WallpaperSource.SOURCE_SHARE, preferences().getInt("wallpaper_source", 0));
    }

    @Test
    public void sendOfSeveralAsClipDataSavesThemIntoThePickedCategory() throws Exception {
        // Stored names are lower case and buttons show them upper case, hence the match on
        // "TRAVEL".
        preferences().edit().putStringSet("category_list", new HashSet<>(Arrays.asList("travel", "nature"))).apply();
        MultiShareActivity activity = share(sendMultiple(image("one", 300, 300), image("two", 500, 200)));
        AlertDialog dialog = dialog();
        // Text is typed so the picked button is seen to win over it; the last check finds no
        // "ignored" folder.
        typeCategory(dialog, "ignored");

        Button travel = null;
        GridView grid = dialog.findViewById(R.id.category_list_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button button = grid.getChildAt(i).findViewById(R.id.category_button_item);
            if (button.getText().toString().equals("TRAVEL")) travel = button;
        }
        // A tap focuses the button, and that picks its category.
        travel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // An up 10 ms after the down completes the tap at the same spot.
        travel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        save(activity, dialog);

        assertSaved("travel", "one.jpg", "two.jpg");
        assertFalse(new File(files, "ignored").exists());
    }

    @Test
    public void emptyTextSavesIntoPersonalAndPortraitImagesGetTheirSuffix() throws Exception {
        // Robolectric's MediaStore gives every image as 100x100, so this one comes by the stream
        // path that the code takes for the MIUI gallery.
        Uri uri = miuiImage("tower", Files.readAllBytes(Paths.get(image("tower", 150, 400).getPath())));
        save(share(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)), dialog());

        // Empty text saves under "personal", and the 150 by 400 source, taller than wide, gets
        // "_portrait" in its name.
        assertSaved("personal", "tower_portrait.jpg");
    }

    @Test
    public void aCategoryThatLeavesTheFilesDirectoryWritesNothing() throws Exception {
        MultiShareActivity activity = share(sendMultiple(image("escaped", 300, 200)));
        // The test expects a category that climbs out of the files directory to create nothing
        // beside it and record nothing.
        typeCategory(dialog(), "../outside");
        save(activity, dialog());

        assertFalse(new File(files.getParentFile(), "outside").exists());
        assertTrue(MultiShareActivity.readFromPreferences(app).isEmpty());
    }

    @Test
    public void cancelSendsTheTaskBackAndSavesNothing() throws Exception {
        // "personal" alone is listed first: it moves to the second slot only behind another one.
        preferences().edit().putStringSet("category_list", new HashSet<>(Arrays.asList("personal"))).apply();
        MultiShareActivity activity = share(sendMultiple(image("kept", 300, 200)));
        assertEquals(Arrays.asList("PERSONAL"), listedCategories(dialog()));

        // Negative is Cancel.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancel sends the task back, starts nothing and records nothing.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(MultiShareActivity.readFromPreferences(app).isEmpty());
    }

    @Test
    public void anImageThatFailsToDecodeIsNeitherWrittenNorRecorded() throws Exception {
        // These bytes are not an image, so decoding the second share fails.
        Uri broken = miuiImage("broken", "not an image".getBytes());
        MultiShareActivity activity = share(sendMultiple(image("good", 300, 200), broken));
        typeCategory(dialog(), "mixed");
        save(activity, dialog());

        // The failed image is skipped while the good one is still saved, and the save still
        // finishes.
        assertSaved("mixed", "good.jpg");
        assertFalse(new File(files, "mixed/broken.jpg").exists());
        assertNull(preferences().getString("share_file", null));
    }

    @Test
    public void theSaveThreadStopsWhenTheShareScreenIsDestroyed() throws Exception {
        ActivityController<MultiShareActivity> controller = start(sendMultiple(image("last", 300, 200)));
        save(controller.get(), dialog());
        // Destroying comes after the save finished; the save thread must then end.
        controller.destroy();

        // th is the activity's save thread; join waits at most 3 s.
        controller.get().th.join(3000);
        assertFalse(controller.get().th.isAlive());
    }

    @Test
    public void aRecycledCategoryCellShowsAndPicksItsOwnCategory() throws Exception {
        preferences().edit().putStringSet("category_list", new HashSet<>(Arrays.asList("travel", "nature"))).apply();
        Uri uri = image("cell", 300, 200);
        // Both category dialogs: the one of a ClipData share and the one of a typed single stream.
        for (Intent intent : Arrays.asList(sendMultiple(uri),
                new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri))) {
            MultiShareActivity activity = share(intent);
            GridView grid = dialog().findViewById(R.id.category_list_view);
            // Passing an earlier cell back as the convert view stands in for the grid recycling
            // it.
            View first = grid.getAdapter().getView(0, null, grid);
            String firstLabel = ((Button) first.findViewById(R.id.category_button_item)).getText().toString();

            Button recycled = grid.getAdapter().getView(1, first, grid).findViewById(R.id.category_button_item);
            String label = recycled.getText().toString();
            assertEquals(new HashSet<>(Arrays.asList("TRAVEL", "NATURE")), new HashSet<>(Arrays.asList(firstLabel, label)));
            // Calling the focus listener with true stands for a tap; the picked category is the
            // label lower-cased in the root locale.
            recycled.getOnFocusChangeListener().onFocusChange(recycled, true);
            assertEquals(label.toLowerCase(Locale.ROOT), activity.category);
        }
    }
}
