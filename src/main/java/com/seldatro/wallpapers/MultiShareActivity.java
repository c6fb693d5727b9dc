/*
 * Takes images shared into the app through send or send-multiple intents or clip data, lets the
 * user pick or type a category in a dialog, then saves each image as a square JPEG plus a 320x320
 * thumbnail under the app's external files directory. onCreate picks a handler that fills
 * imageUris and shows the category dialog. Its Save button shows a progress dialog and starts a
 * thread that, every 600 ms, runs SaveBitmapsToCache for the next URI on the UI thread. Each saved
 * image is added to a category-to-ListItem map, which is stored as Gson JSON in shared
 * preferences. After the last image, the activity records the share state, opens the main screen
 * on that category and finishes.
 */
package com.seldatro.wallpapers;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiShareActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Category names shown by the current grid adapter. The ACTION_SEND path rebuilds it in every
     * getView call; the clip-data path builds it once, already sorted.
     */
    String[] array;
    Bitmap preload;
    /**
     * The chosen category. A category button sets it when its focus changes; otherwise the Save
     * click sets it from the text box.
     */
    String category, url;
    ArrayList<String> imageUrisStrings;
    /**
     * Maps a category name to its saved items. It is loaded in onCreate and written back to
     * preferences after every SaveBitmapsToCache call.
     */
    HashMap<String, List<ListItem>> map;
    WallpaperSource wallpaperSource;
    ExifInterface exif;
    String instagramID;
    private String imagePath;
    private List<String> imagePathList;
    ArrayList<Uri> imageUris;
    /**
     * Stays true until some category button's focus changes. While it is true, Save takes the
     * typed name, or "personal" when the box is empty.
     */
    boolean newCategory = true;
    LinearProgressIndicator linearProgressIndicator;
    TextView savingProgressText;
    boolean parallaxPressed = false;
    androidx.appcompat.app.AlertDialog.Builder dialogBuilder;
    androidx.appcompat.app.AlertDialog.Builder progressDialogBuilder;
    androidx.appcompat.app.AlertDialog progressDialog;
    View progressDialogView;
    /**
     * Index of the next URI to save. Only the UI-thread tick in startSaveThread advances it, and
     * SaveBitmapsToCache compares it with imageUris.size() - 1 to find the last image.
     */
    int imageNumber = 0;
    Thread th;
    /**
     * maxHeight is the side of the square output, read from the picture_height integer resource.
     * displayWidth and displayHeight come from the default display metrics; both are set in
     * onCreate before any save can start.
     */
    int maxHeight, displayWidth, displayHeight;

    /**
     * Blurs the bitmap with the RenderScript blur intrinsic and returns the same bitmap object,
     * because the result is copied back into the input. Callers therefore lose the unblurred
     * pixels. The U8_4 element matches ARGB_8888 pixels, and ScriptIntrinsicBlur accepts radii up
     * to 25; callers here pass 8 and 5.
     */
    private Bitmap blur(Bitmap image, float radius) {
        RenderScript rs = RenderScript.create(getApplicationContext());
        Allocation input = Allocation.createFromBitmap(rs, image, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(image);
        // Destroying the context releases the allocations made above; a new context is created on
        // every call.
        rs.destroy();
        return image;

    }

    /**
     * Falls back to ORIENTATION_NORMAL when the ExifInterface could not be built (null) or has no
     * orientation tag, so a failed read means no rotation.
     */
    private int getExifAttributeInt(ExifInterface exifInterface) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (exifInterface != null)
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return orientation;
    }

    /**
     * Turns the EXIF orientation into clockwise degrees for rotateBitmap. On API 24 and later it
     * reads the tag through the content resolver stream; earlier versions use the path string.
     * Flip and transpose values fall to the default and give 0. For example,
     * ORIENTATION_ROTATE_270 returns 270, and the image is rotated 270 degrees clockwise.
     */
    private int getImageAngle(Uri uri, String path) {
        int orientation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            orientation = getOrientation(uri);
        } else {
            orientation = getOrientationLegacy(path);
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The ExifInterface(InputStream) constructor exists only from API 24, hence the annotation and
     * the version check in getImageAngle. The stream is closed in finally whether or not parsing
     * succeeded. An IOException leaves exifInterface null, which gives normal orientation.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private int getOrientation(Uri uri) {
        ExifInterface exifInterface = null;
        InputStream is = null;
        try {
            try {
                is = getContentResolver().openInputStream(uri);
                exifInterface = new ExifInterface(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
        return getExifAttributeInt(exifInterface);
    }

    /**
     * Used before API 24. When the path cannot be opened, the IOException leaves ei null and the
     * image is treated as unrotated.
     */
    private int getOrientationLegacy(String path) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getExifAttributeInt(ei);
    }

    /**
     * Returns true when a running service's class name equals the given name exactly.
     * Integer.MAX_VALUE asks for every entry. Since API 26 the platform reports only the caller's
     * own services to this call.
     */
    private boolean isLiveWallpaperRunning(String service)
    {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE))
            if (service.equals(runningService.service.getClassName()))
                return true;
        return false;
    }

    /**
     * Reads the category map from the "HashMap" preference file, key "map". writeToPreferences
     * picks its context by the same rule, so both use one file, device-protected on API 24 and
     * later. When the key is missing, the default is the JSON of an empty map, so the result is an
     * empty map and not null. The TypeToken keeps the generic type so that Gson builds ListItem
     * objects for the lists.
     */
    static HashMap<String, List<ListItem>> readFromPreferences(Context app) {
        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            context = app.getApplicationContext().createDeviceProtectedStorageContext();
        }else{
            context = app.getApplicationContext();
        }
        SharedPreferences preferences = context.getSharedPreferences("HashMap", MODE_PRIVATE);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = preferences.getString("map", gson.toJson(new HashMap<String, List<ListItem>>()));
        java.lang.reflect.Type type = new TypeToken<HashMap<String, List<ListItem>>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * True only when file lies strictly below base. Canonical paths resolve ".." and symbolic
     * links before the comparison. The added separator stops sibling prefixes: base /d/cat and
     * file /d/category/x give prefix "/d/cat/", so the result is false. The length check rejects
     * the base itself. A null base means the working directory, and an IOException returns false.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = (base == null ? new File("") : base).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.startsWith(prefix) && path.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a bitmap rotated clockwise by the given degrees, with filtering. For 90 and 270 the
     * width and height swap, for example 3000x4000 becomes 4000x3000.
     */
    public Bitmap rotateBitmap(Bitmap original, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    /**
     * Sharpens in two passes. First a radius-8 blur is drawn over src with OVERLAY at alpha 127,
     * about half strength, which changes src itself, so src must be mutable; the caller passes a
     * freshly created canvas bitmap. Then a 3x3 convolution writes into a new bitmap, which is
     * returned. The kernel sums to 1, so flat areas keep their brightness. A pixel of 120 among
     * neighbours of 100 becomes 3*120 - 0.5*400 = 160, while a pixel of 100 among 100s stays 100.
     */
    private Bitmap sharpen(Bitmap src) {
        Canvas canvas = new Canvas(src);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        paint.setFilterBitmap(true);
        Bitmap bmOut = Bitmap.createBitmap(src);
        Bitmap blurred = blur(bmOut, 8.0f);
        paint.setAlpha(127);
        canvas.drawBitmap(blurred, 0, 0, paint);
        Bitmap sharpened = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(this);
        Allocation intIn = Allocation.createFromBitmap(rs, src);
        Allocation intOut = Allocation.createFromBitmap(rs, sharpened);
        ScriptIntrinsicConvolve3x3 convolution = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));
        float[] sharpenKernel = {0.0f, -0.5f, 0.0f, -0.5f, 3.0f, -0.5f, 0.0f, -0.5f, 0.0f};
        convolution.setInput(intIn);
        convolution.setCoefficients(sharpenKernel);
        convolution.forEach(intOut);
        intOut.copyTo(sharpened);
        rs.destroy();
        return sharpened;
    }

    /**
     * Serializes the whole map and stores it under the key that readFromPreferences reads. apply()
     * writes to disk later, but the in-memory preferences show the new value at once.
     */
    private void writeToPreferences(HashMap<String, List<ListItem>> map) {
        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            context = getApplicationContext().createDeviceProtectedStorageContext();
        }else{
            context = getApplicationContext();
        }
        SharedPreferences preferences = context.getSharedPreferences("HashMap", MODE_PRIVATE);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(map);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("map", json);
        editor.apply();
    }

    /**
     * Scales by setting a scale around the target centre and drawing the bitmap centred on it,
     * after a radius-5 blur. For a 1000x1000 source and a 320x320 target, the ratio is 0.32 and
     * the middle is 160. The bitmap is drawn at -340, and the scale maps -340 to 160 + (-500 *
     * 0.32) = 0 and 660 to 320, so it fills the target exactly. The blur changes the bitmap passed
     * in.
     */
    public Bitmap BITMAP_RESIZER(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = newWidth / (float) bitmap.getWidth();
        float ratioY = newHeight / (float) bitmap.getHeight();
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        bitmap = blur(bitmap, 5.0f);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;

    }

    /**
     * Decodes one shared image, draws it into a maxHeight-by-maxHeight square and writes a full
     * JPEG and a 320x320 thumbnail under the app's external files dir in "<category>" and
     * "<category>_small". Once both are written, it records a ListItem for the category. It runs
     * once per image from the UI-thread tick in startSaveThread, and imageNumber tells it whether
     * this is the last image.
     */
    public void SaveBitmapsToCache(Uri uri) {

        Bitmap original;
        Uri uriOriginal = uri;

        try {
            // URIs whose string contains that gallery authority skip MediaStore and are decoded
            // straight from the content stream below. Other URIs are loaded through
            // MediaStore.getBitmap.
            if (!uri.toString().contains("com.miui.gallery")) {
                try {
                    exif = new ExifInterface(uri.getPath());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                original = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            } else {
                original = null;
            }

            // Both branches end with the bitmap rotated by its EXIF angle. If decoding still gives
            // null, original.getWidth() below throws, the generic catch handles it, written stays
            // false, and no ListItem is added for this image.
            if (original != null) {
                original = rotateBitmap(original, getImageAngle(uriOriginal, uriOriginal.getPath()));
            } else {
                try {
                    InputStream iStream = getContentResolver().openInputStream(uri);
                    original = BitmapFactory.decodeStream(iStream);
                    iStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (original != null) {
                    original = rotateBitmap(original, getImageAngle(uriOriginal, uriOriginal.getPath()));
                }
                uriOriginal = Uri.parse(uri.toString().replace("%2F", "/"));
            }
        } catch (IOException e) {
            original = null;
            e.printStackTrace();
        }

        String categoryName = category;
        // The full image and the thumbnail share one file name in sibling directories, which is
        // why ListItem stores savedFileName as both names.
        String savedFileName = uriOriginal.getLastPathSegment() + ".jpg";
        File directory = new File(getApplicationContext().getExternalFilesDir(null), categoryName);
        File directorySmall = new File(getApplicationContext().getExternalFilesDir(null), categoryName + "_small");
        File file = new File(directory, uriOriginal.getLastPathSegment() + ".jpg");
        File fileSmall = new File(directorySmall, uriOriginal.getLastPathSegment() + ".jpg");
        File baseDir = getApplicationContext().getExternalFilesDir(null);
        // All four checks must pass. A typed category or a URI segment containing separators or
        // ".." could otherwise resolve outside the external files directory. A failed check throws
        // into the catch below, so nothing is written or recorded.
        boolean pathsInside = isInsideDirectory(baseDir, directory)
                && isInsideDirectory(baseDir, directorySmall)
                && isInsideDirectory(directory, file)
                && isInsideDirectory(directorySmall, fileSmall);
        boolean written = false;
        try {
            if (!pathsInside) {
                throw new IOException("Invalid file name");
            }
            // mkdir creates only the last level; its parent is the external files directory. Its
            // result is not checked, and a missing directory makes the file creation below throw.
            directory.mkdir();
            directorySmall.mkdir();
            int width = original.getWidth();
            int height = original.getHeight();
            boolean needsSharpening = false;
            // Sources shorter than a third of the square are upscaled heavily, so they get
            // sharpened after drawing. With maxHeight 1920 the threshold is 640 (integer
            // division).
            if (height < maxHeight / 3) needsSharpening = true;
            Rect src = new Rect(0, 0, width, height);
            float scale = WallpaperScale.WALLPAPER_SCALE * 1.01f;
            float newWidth = maxHeight * scale;
            float newHeight = maxHeight * scale;
            // target width of a tall portrait image, adjusted to the display aspect ratio
            int leftOverSpace = (int) ((newHeight - maxHeight) - newWidth * displayWidth / displayHeight + maxHeight * displayWidth / displayHeight);
            // For example, with maxHeight 2000, a 1080x2400 display and a scale of 1.2: the line
            // above gives (int)(400 - 1080 + 900) = 220, and this line adds 2000*1080/2400 = 900,
            // so leftOverSpace is 1120. The int-only terms truncate.
            leftOverSpace += displayWidth * maxHeight / displayHeight;
            RectF dst;

            // Landscape and square images fill the square's height, keep their aspect ratio and
            // are centred horizontally, so the sides of wide images are cropped. A 4000x3000 image
            // with maxHeight 2000 gets scaledWidth 2666 and spans -333 to 2333.
            if (width >= height) {
                int scaledWidth = (width * maxHeight) / height;
                dst = new RectF((maxHeight - scaledWidth) / 2, 0, scaledWidth + (maxHeight - scaledWidth) / 2, maxHeight);
                // Set for every image before it is written, so the value left after a batch is
                // that of the last image processed.
                saveBoolean("wallpaper_is_portrait", false);
            } else {
                savedFileName = uriOriginal.getLastPathSegment() + "_portrait.jpg";
                file = new File(directory, savedFileName);
                fileSmall = new File(directorySmall, savedFileName);
                saveBoolean("wallpaper_is_portrait", true);
                // Portrait images taller than the display's ratio are drawn leftOverSpace wide and
                // centred on both axes. Less tall portraits fill the height like landscape ones. A
                // 1000x3000 image (ratio 3) on a 1080x2400 display (2.22) with leftOverSpace 1120
                // gets scaledHeight 3360, left 440 and top -680.
                if (height / (float) width > (float) displayHeight / displayWidth) {
                    int scaledHeight = (height * leftOverSpace) / width;
                    dst = new RectF((maxHeight - leftOverSpace) / 2, (maxHeight - scaledHeight) / 2, leftOverSpace + (maxHeight - leftOverSpace) / 2, scaledHeight + (maxHeight - scaledHeight) / 2);
                } else {
                    int scaledWidth = (width * maxHeight) / height;
                    dst = new RectF((maxHeight - scaledWidth) / 2, 0, scaledWidth + (maxHeight - scaledWidth) / 2, maxHeight);
                }
            }

            // createNewFile returns false when the file already exists. The FileOutputStream that
            // follows truncates it, so saving the same URI into the same category again overwrites
            // the image.
            fileSmall.createNewFile();
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            FileOutputStream outSmall = new FileOutputStream(fileSmall);
            // An ARGB_8888 bitmap starts fully transparent, so the parts of the square outside dst
            // stay transparent pixels.
            Bitmap mutableBitmap = Bitmap.createBitmap(maxHeight, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mutableBitmap);
            Paint paint = new Paint();

            paint.setFilterBitmap(true);
            canvas.drawBitmap(original, src, dst, paint);

            if (needsSharpening) {
                mutableBitmap = sharpen(mutableBitmap);
            }

            // The full JPEG is written before BITMAP_RESIZER runs, because that method blurs
            // mutableBitmap itself. Doing it the other way round would save a blurred full-size
            // image.
            mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            Bitmap newBitmap = BITMAP_RESIZER(mutableBitmap, 320, 320);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outSmall);
            outSmall.flush();
            outSmall.close();
            written = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This also runs when saving failed, so the last index always updates the share flags
            // and the wallpaper source. share_file is stored only if that last image was written;
            // it points at the portrait name when that branch renamed the file.
            if (imageNumber == imageUris.size() - 1) {
                saveBoolean("added_personal_wallpaper_multi", true);
                if (written) {
                    save("share_file", file.getPath());
                }
                wallpaperSource.setSource(getApplicationContext(), WallpaperSource.SOURCE_SHARE);
            }
        }

        // Adds an entry with source type 1, using the category as apk and category. Both file
        // names are savedFileName, because the thumbnail has the same name in the _small
        // directory. The list is changed in place, and remove/put puts the same list back under
        // the key.
        if (written && map.containsKey(categoryName)) {
            List<ListItem> itemList = map.get(categoryName);
            ListItem newItem = new ListItem();
            newItem.setSourceType(1);
            newItem.setApk(categoryName);
            newItem.setCategory(categoryName);
            newItem.setFileName(savedFileName);
            newItem.setThumbFileName(savedFileName);
            itemList.add(newItem);
            map.remove(categoryName);
            map.put(categoryName, itemList);
        } else if (written) {
            List<ListItem> itemList = new ArrayList<>();
            ListItem newItem = new ListItem();
            newItem.setSourceType(1);
            newItem.setApk(categoryName);
            newItem.setCategory(categoryName);
            newItem.setFileName(savedFileName);
            newItem.setThumbFileName(savedFileName);
            itemList.add(newItem);
            map.put(categoryName, itemList);
        }

        // Runs after every image, even a failed one, so the stored preference always matches the
        // map in memory.
        writeToPreferences(map);

        // After the last index, an explicit ACTION_MAIN intent opens MainActivityFragment in this
        // package, with the category as theme_category, and the activity finishes.
        if (imageNumber == imageUris.size() - 1) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".MainActivityFragment"));
            intent.putExtra("theme_category", categoryName);
            startActivity(intent);
            finish();
        }


    }

    /**
     * Returns the size of the non-portrait full JPEG for this URI in the current category.
     * File.length() gives 0 when no file exists, as it does for images saved under the _portrait
     * name.
     */
    public long fileSize(Uri uri) {
        File dir = new File(getApplicationContext().getExternalFilesDir(null), category);
        File file = new File(dir, uri.getLastPathSegment() + ".jpg");
        return file.length();
    }

    /**
     * For ACTION_SEND it wraps the single EXTRA_STREAM URI in a list; otherwise it reads the list
     * extra. When that gives null, no dialog is shown.
     */
    void handleSendMultipleImages(Intent intent) {
        if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
            imageUris = new ArrayList<>();
            imageUris.add(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        } else {
            imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        Log.d("imageUris", String.valueOf(imageUris));

        if (imageUris != null) {
            dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
            final LayoutInflater inflater = getLayoutInflater();

            View dialogView = inflater.inflate(R.layout.listview_layout_multi, null);
            // This adapter reads category_list again on every getCount and getView call and shows
            // names in the set's iteration order, without sorting.
            final BaseAdapter categoryAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    Context context;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        context = getApplicationContext().createDeviceProtectedStorageContext();
                    } else {
                        context = getApplicationContext();
                    }
                    SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
                    Set<String> categorySet = preferences.getStringSet("category_list", new HashSet<String>());
                    return categorySet.size();
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                ViewHolderItem viewHolderItem;

                @Override
                public View getView(int position, View view, ViewGroup viewGroup) {
                    Context context;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        context = getApplicationContext().createDeviceProtectedStorageContext();
                    } else {
                        context = getApplicationContext();
                    }
                    SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
                    Set<String> categorySet = preferences.getStringSet("category_list", new HashSet<String>());
                    array = categorySet.toArray(new String[0]);

                    viewHolderItem = new ViewHolderItem();
                    final LayoutInflater inflater = getLayoutInflater();

                    if (view == null) {
                        view = inflater.inflate(R.layout.categoty_list_item, null);
                    }
                    viewHolderItem.buttonItem = (LinearLayout) view.findViewById(R.id.category_button_layout);
                    Button categoryButton = (Button) viewHolderItem.buttonItem.findViewById(R.id.category_button_item);
                    categoryButton.setText(array[position].toUpperCase());
                    categoryButton.setFocusable(true);
                    // The listener fires on both gaining and losing focus, since hasFocus is not
                    // checked. Either event picks that category and sets newCategory to false,
                    // after which Save ignores the text box.
                    categoryButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            category = array[position];
                            newCategory = false;
                        }
                    });
                    return view;
                }

            };

            dialogBuilder.setTitle(2131951945);
            final EditText textBox = (EditText) dialogView.findViewById(R.id.editText_category);
            GridView categoryGridView = (GridView) dialogView.findViewById(R.id.category_list_view);
            categoryGridView.setAdapter(categoryAdapter);
            dialogBuilder.setView(dialogView);
            // Cancel sends the task to the back instead of finishing, so the activity stays alive
            // with nothing saved.
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    moveTaskToBack(true);
                }
            });
            // Save settles the category first, because startSaveThread's ticks read it through
            // SaveBitmapsToCache. progressDialog was created later in onCreate, but this click can
            // only come after onCreate has returned.
            dialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (newCategory) {
                        // Only an exactly empty string falls back to "personal"; text made only of
                        // spaces is used as it is.
                        if (!textBox.getText().toString().equals(""))
                            category = textBox.getText().toString();
                        else category = "personal";
                    }
                    dialog.dismiss();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    startSaveThread();
                }
            });
            // Not cancelable, so back and outside taps cannot dismiss it; the user must press Save
            // or Cancel.
            dialogBuilder.setCancelable(false);
            dialogBuilder.create();
            dialogBuilder.show();
        }

    }

    /**
     * Gathers clip-data URIs first and then the data URI. A URI present in both is added twice and
     * saved twice. imageUris is never null here, so the dialog always appears. With zero URIs, the
     * first tick dismisses the progress dialog, which finishes the activity.
     */
    void handleSendMultipleImagesFromActivity(Intent intent) {
        imageUris = new ArrayList<Uri>();

        if (getIntent().getClipData() != null) {
            int count = getIntent().getClipData().getItemCount();
            for (int i = 0; i < count; i++) {
                Uri uri = getIntent().getClipData().getItemAt(i).getUri();
                imageUris.add(uri);
                Log.d("multi_intent_3", uri.toString());
            }

        }
        if (getIntent().getData() != null) {
            Uri uri = getIntent().getData();
            imageUris.add(uri);
            Log.d("multi_intent_2", uri.toString());
        }

        if (imageUris != null) {
            dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
            final LayoutInflater inflater = getLayoutInflater();

            View dialogView = inflater.inflate(R.layout.listview_layout_multi, null);
            Context context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context = getApplicationContext().createDeviceProtectedStorageContext();
            } else {
                context = getApplicationContext();
            }
            SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> categorySet = preferences.getStringSet("category_list", new HashSet<String>());

            List<String> stringList = new ArrayList<String>();
            stringList.addAll(categorySet);
            Collections.sort(stringList, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            // "dynamic" is moved to the front and "personal" to the second slot (the first when it is
            // the only one). The rest stay in case-insensitive order.
            if (stringList.contains("dynamic")) {
                stringList.remove("dynamic");
                stringList.add(0, "dynamic");
            }

            // The flag is set only when personal already exists as a category. For example, the
            // sorted list [Art, dynamic, personal, zen] becomes [dynamic, Art, personal, zen],
            // then [dynamic, personal, Art, zen].
            if (stringList.contains("personal")) {
                saveBoolean("personal_wallpaper_imported", true);
                stringList.remove("personal");
                stringList.add(stringList.isEmpty() ? 0 : 1, "personal");
            }
            // Built once here; getView indexes it by position, and the focus listeners read it
            // later.
            array = stringList.toArray(new String[0]);
            final BaseAdapter categoryAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return array.length;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                ViewHolderItem viewHolderItem;

                @Override
                public View getView(int position, View view, ViewGroup viewGroup) {
                    viewHolderItem = new ViewHolderItem();
                    LayoutInflater inflater = getLayoutInflater();

                    if (view == null) {
                        view = inflater.inflate(R.layout.categoty_list_item, null);
                    }
                    viewHolderItem.buttonItem = (LinearLayout) view.findViewById(R.id.category_button_layout);
                    Button categoryButton = (Button) viewHolderItem.buttonItem.findViewById(R.id.category_button_item);
                    categoryButton.setText(array[position].toUpperCase());
                    categoryButton.setFocusable(true);
                    categoryButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            category = array[position];
                            newCategory = false;
                        }
                    });
                    return view;
                }

            };

            dialogBuilder.setTitle(2131951945);
            final EditText textBox = (EditText) dialogView.findViewById(R.id.editText_category);
            GridView categoryGridView = (GridView) dialogView.findViewById(R.id.category_list_view);
            categoryGridView.setAdapter(categoryAdapter);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    moveTaskToBack(true);
                }
            });
            dialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (newCategory) {
                        if (!textBox.getText().toString().equals(""))
                            category = textBox.getText().toString();
                        else category = "personal";
                    }
                    dialog.dismiss();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    startSaveThread();
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.create();
            dialogBuilder.show();
        }
    }

    /**
     * The thread only sets the pace: each tick posts one save to the UI thread, so decoding and
     * encoding run on the UI thread, at most one image per tick. If runnables pile up behind a
     * slow save, each one checks imageNumber again, so no URI is saved twice. Progress is set
     * before the increment: with 4 images it shows 0, 25, 50 and 75, and it never reaches 100
     * before the dialog is dismissed.
     */
    public void startSaveThread() {

        th = new Thread() {
            public void run() {
                // The loop ends when onDestroy interrupts it. Once every image is saved, each
                // further tick just dismisses the progress dialog again.
                while (true) {
                    try {
                        Thread.sleep(600);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int imageCount = imageUris.size();
                                if (imageNumber < imageCount) {
                                    savingProgressText.setText("Saving image " + (imageNumber + 1) + " of " + imageCount);
                                    SaveBitmapsToCache(imageUris.get(imageNumber));
                                    linearProgressIndicator.setProgress((100 * imageNumber) / imageCount);
                                    imageNumber++;
                                }
                                else progressDialog.dismiss();
                            }
                        });
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        th.start();

    }

    /**
     * Clip data takes precedence. Otherwise data or EXTRA_STREAM with an image/ type goes to
     * handleSendMultipleImages, a non-image type does nothing, and a missing type goes to the
     * clip-data handler. The handlers only build the category dialog, so the fields set after them
     * here are ready before any save starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE) ||
                (getIntent().getAction().equals(Intent.ACTION_SEND))) {
            Log.d("multi_intent", getIntent().toString());
            if (getIntent().getClipData() != null){
                Log.d("multi_intent_1", getIntent().getClipData().toString());
                handleSendMultipleImagesFromActivity(getIntent());
            }
            else if (getIntent().getData() != null || getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                Log.d("multi_intent_2", String.valueOf(getIntent().getData()));
                if (getIntent().getType() != null) {
                    if (getIntent().getType().startsWith("image/")) {
                        handleSendMultipleImages(getIntent());
                    }
                } else {
                    handleSendMultipleImagesFromActivity(getIntent());
                }
            }
        }

        maxHeight = getResources().getInteger(R.integer.picture_height);
        wallpaperSource = new WallpaperSource();
        map = readFromPreferences(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        displayWidth = screenWidth;
        displayHeight = screenHeight;

        progressDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        progressDialogBuilder.setTitle(2131951945);
        progressDialogView = getLayoutInflater().inflate(R.layout.progress_dialog_layout, null);
        linearProgressIndicator = (LinearProgressIndicator) progressDialogView.findViewById(R.id.progress_1);
        linearProgressIndicator.setProgress(0);
        savingProgressText = (TextView) progressDialogView.findViewById(R.id.saving_progress_text);

        // Dismissing the progress dialog, which the tick does once imageNumber reaches the count,
        // finishes the activity with the slide transition.
        progressDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
                overridePendingTransition(R.anim.anime_slide_nothing, R.anim.anime_slide_up); //переход
            }
        });
        progressDialogBuilder.setView(progressDialogView);
        progressDialog = progressDialogBuilder.create();
        progressDialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_Window;

    }

    /**
     * An interrupt during sleep throws InterruptedException and ends the loop. An interrupt
     * between sleeps stays flagged, so the next sleep throws at once.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (th != null) th.interrupt();
    }

    /**
     * This and the helpers below use the default preferences of the device-protected context on
     * API 24 and later, the same store that holds category_list.
     */
    public Boolean readBoolean(String key, Boolean defaultValue) {
        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = getApplicationContext().createDeviceProtectedStorageContext();
        } else {
            context = getApplicationContext();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void save(String key, String value) {
        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = getApplicationContext().createDeviceProtectedStorageContext();
        } else {
            context = getApplicationContext();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void saveBoolean(String key, Boolean value) {
        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = getApplicationContext().createDeviceProtectedStorageContext();
        } else {
            context = getApplicationContext();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private class ViewHolder {

        ListView list;

        EditText editText;

    }

    /**
     * Holds the category button layout found in getView. A new holder is made on every getView
     * call and is not attached to the view.
     */
    private class ViewHolderItem {

        LinearLayout buttonItem;

    }

    /**
     * Increments "counter" by one; a missing key counts as 0, so the first call stores 1.
     */
    public void saveInt() {

        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = getApplicationContext().createDeviceProtectedStorageContext();
        } else {
            context = getApplicationContext();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int savedNumber = (sharedPreferences.getInt("counter", 0));

        savedNumber++;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("counter", savedNumber);

        editor.apply();
    }
}
