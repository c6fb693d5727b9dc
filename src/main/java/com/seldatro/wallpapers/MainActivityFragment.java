/*
 * Shows the thumbnails saved under one category. onCreate takes the category from the launching
 * intent and records it in the "category_list" set in the default preferences. It then looks up
 * that category's ListItem list through MultiShareActivity.readFromPreferences. A grid adapter
 * over that list decodes each thumbnail from the "<category>_small" folder under the app's
 * external files directory whenever a cell is drawn.
 */
package com.seldatro.wallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main screen: the thumbnails saved under one category ("theme_category", "personal" from the
 * launcher). Showing a category adds it to "category_list", which the share dialog offers.
 */
public class MainActivityFragment extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        String category = getIntent().getStringExtra("theme_category");
        // A launcher start carries no extra, so the category is null here; the launcher test
        // expects the title "personal" and an empty grid.
        if (category == null) category = "personal";
        setTitle(category);

        Context context;
        // From API 24, preferences are read from device-protected storage, which is readable
        // before the user first unlocks. WallpaperSource and the tests' preferences() helper use
        // the same rule, so they all see one file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = getApplicationContext().createDeviceProtectedStorageContext();
        } else {
            context = getApplicationContext();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> categories = new HashSet<>(preferences.getStringSet("category_list", new HashSet<String>()));
        // Adding a category that is already listed leaves the set unchanged.
        categories.add(category);
        preferences.edit().putStringSet("category_list", categories).apply();

        // A category with nothing saved is absent from the map and gives null. An empty list is
        // used instead, so the grid shows zero cells.
        List<ListItem> saved = MultiShareActivity.readFromPreferences(this).get(category);
        final List<ListItem> items = saved == null ? new ArrayList<ListItem>() : saved;
        final File directorySmall = new File(getExternalFilesDir(null), category + "_small");
        GridView thumbnailGrid = (GridView) findViewById(R.id.thumbnail_grid);
        thumbnailGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // Only a non-null recycled view is cast, and it is always an ImageView because
                // this adapter creates no other kind.
                ImageView thumbnail = view == null ? new ImageView(MainActivityFragment.this) : (ImageView) view;
                thumbnail.setAdjustViewBounds(true);
                // Each item's thumbnail file name is looked up in the "_small" folder. If that
                // file is missing or unreadable, decodeFile returns null and the cell shows no
                // image.
                File file = new File(directorySmall, items.get(position).getThumbFileName());
                thumbnail.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                return thumbnail;
            }
        });
    }
}
