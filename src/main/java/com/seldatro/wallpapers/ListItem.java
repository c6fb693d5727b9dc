package com.seldatro.wallpapers;

/**
 * One saved wallpaper. MultiShareActivity keeps a list of them per category, as JSON in the
 * "HashMap" preferences.
 */
public class ListItem {

    private int sourceType;
    private String apk;
    private String category;
    private String fileName;
    private String thumbFileName;

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * MainActivityFragment looks this name up under "<category>_small". The tests find a file of
     * the same name in "<category>" as well.
     */
    public String getThumbFileName() {
        return thumbFileName;
    }

    public void setThumbFileName(String thumbFileName) {
        this.thumbFileName = thumbFileName;
    }
}
