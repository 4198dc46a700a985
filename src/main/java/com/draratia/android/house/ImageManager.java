/*
 * Stores and reads house pictures as files on external storage through BitmapUtils, in two trees
 * under House.APP_SDCARD_FOLDER: a detail tree with one subfolder per house id, and a flat group
 * folder. In a house folder each picture is a file named "images" plus its id, and its thumbnail
 * is "thumbnails" plus the same id. Save, load and listing calls agree on file names only through
 * these two prefixes. Listing and both clear methods first check that external storage is mounted.
 * The clear methods delete subfolders; clearCache keeps those whose names parse to an id in the
 * given list.
 */
package com.draratia.android.house;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.ToolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 管理房源图片
 */
public class ImageManager {

    private static final String TAG = "ImageManager";
    /**
     * Both paths are set once in the static block below and end with "/", so a house id or file
     * name is appended directly with no extra separator.
     */
    public static String PATH_DETAIL_IMAGE = null;
    public static String PATH_GROUP_IMAGE = null;
    public static final String HEADER_THUMBNAIL = "thumbnails";
    public static final String HEADER_IMAGE = "images";

    static {
        PATH_DETAIL_IMAGE = House.APP_SDCARD_FOLDER + "/detail/pic/"; 
        PATH_GROUP_IMAGE = House.APP_SDCARD_FOLDER + "/group/pic/"; 
    }


    /*****************************************************************************************
     * Rent Detail Image API
     *****************************************************************************************/
    public static boolean saveDetailThumbnail(Bitmap bitmap, String house_id, String image_id) {
        // Folder and file name are passed separately: with house "12" and image "3", the thumbnail
        // is written in detail/pic/12 under the name thumbnails3.
        return BitmapUtils.saveBitmapToSD(bitmap, PATH_DETAIL_IMAGE
                + house_id, HEADER_THUMBNAIL + image_id);
    }
    
    public static boolean saveDetailBitmap(Bitmap bitmap, String house_id, String image_id) {
        return BitmapUtils.saveBitmapToSD(bitmap, PATH_DETAIL_IMAGE
                + house_id, HEADER_IMAGE + image_id);
    }

    
    /**
     * Reads the file saveDetailBitmap wrote, joining folder and name with "/"; sw and sh are
     * passed on to BitmapUtils unchanged.
     */
    public static Bitmap getDetailBitmap(String house_id, String image_id, int sw, int sh) {
        return BitmapUtils.getBitmapFromSD(PATH_DETAIL_IMAGE + house_id + "/"
                + HEADER_IMAGE + image_id, sw, sh);
    }

    /**
     * get all id of images of house
     * 
     * @param house_id
     * @return a list of images id
     * @throws Exception
     */
    public static List<String> getDetailBitmapNames(String house_id) throws Exception {
        // Returns an empty list, never null, both when the house folder is missing and when
        // storage is not mounted.
        List<String> list = new ArrayList<String>();
        List<File> ret = getDetailSubFiles(house_id);
        if (ret != null) {
            // File.compareTo orders by path text, so ids come back in string order: images10 sorts
            // before images2, giving "10" before "2".
            Collections.sort(ret);
            for (File f : ret) {
                if (f.getName().startsWith(HEADER_IMAGE)) {
                    // Strips the prefix, so images3 yields "3", the id getDetailBitmap expects;
                    // thumbnail files are skipped.
                    String name = f.getName().substring(HEADER_IMAGE.length());
                    list.add(name);
                }
            }
        }
        return list;
    }
    
    public static List<Bitmap> getDetailThumbnailBitmaps(String house_id) {
        List<Bitmap> ret = new ArrayList<Bitmap>();
        List<File> files = getDetailSubFiles(house_id);
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(HEADER_THUMBNAIL)) {
                    // Thumbnails come in listFiles order, unsorted, each read at 100 by 75 as in
                    // getDetailThumbnailBitmap.
                    ret.add(BitmapUtils.getBitmapFromSD(f.toString(), 100, 75));
                }
            }
        }
        return ret;
    }
    
    public static Bitmap getDetailThumbnailBitmap( String house_id, String image_md5_string) {
        return BitmapUtils.getBitmapFromSD(PATH_DETAIL_IMAGE + house_id + "/"
                + HEADER_THUMBNAIL + image_md5_string, 100, 75);
    }

    /**
     * Deletes every house folder under the detail path whose name is not an id in itemIdList;
     * plain files in that path are left alone.
     */
    public static void clearCache(List<Long> itemIdList) {
        // if sd card is unmounted, then do nothing
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return;
        }

        File folder = new File(PATH_DETAIL_IMAGE);
        if (!folder.exists()) {
            return;
        }

        String[] content = folder.list();
        for (int i = 0; i < content.length; i++) {
            if (content[i] == null) {
                break;
            }

            try {
                File file = new File(PATH_DETAIL_IMAGE + content[i]);
                if (file != null) {
                    if (file.isDirectory()) { // 检查此文件是否为文件夹,如果是文件夹，则在ID列表中进行查找。
                        // 若列表中无该ID，则删除他,表现有清理缓存功能
                        try {
                            // A folder name that is not a number makes Long.valueOf throw; the
                            // exception is logged and control falls through, so that folder is
                            // deleted as well.
                            if (itemIdList.contains(Long.valueOf(content[i]))) {
                                continue;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        ToolUtils.removeDir(PATH_DETAIL_IMAGE + content[i]);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Returns null when storage is not mounted, an empty list when the house folder does not
     * exist, and otherwise every entry in it, thumbnails and full images alike.
     */
    private static List<File> getDetailSubFiles(String house_id) {
        List<File> ret = new ArrayList<File>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File folder = new File(PATH_DETAIL_IMAGE + house_id);
            if (folder.exists()) {
                File[] files = folder.listFiles();
                for (File f : files) {
                    ret.add(f);
                }
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /*****************************************************************************************
     * Rent Group Image API
     *****************************************************************************************/
    public static boolean saveGroupBitmap(Bitmap bitmap, String groupFileName) {
        // Unlike detail pictures, group files sit directly in the group folder with no per-house
        // subfolder.
        return BitmapUtils.saveBitmapToSD(bitmap, PATH_GROUP_IMAGE,
                groupFileName);
    }

    public static Bitmap getGroupBitmap(String groupFileName) {
        return BitmapUtils.getBitmapFromSD(PATH_GROUP_IMAGE + groupFileName);
    }

    /**
     * Deletes only subfolders of the group folder, so files written by saveGroupBitmap, which sit
     * in the folder itself, stay in place.
     */
    public static void clearGroup() {
        // if sd card is unmounted, then do nothing
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return;
        }

        File folder = new File(PATH_GROUP_IMAGE);
        if (!folder.exists()) {
            return;
        }

        String[] content = folder.list();
        for (int i = 0; i < content.length; i++) {
            if (content[i] == null) {
                break;
            }

            try {
                File file = new File(PATH_GROUP_IMAGE + content[i]);
                if (file != null) {
                    if (file.isDirectory()) { // 文件夹则删除
                        ToolUtils.removeDir(PATH_GROUP_IMAGE + content[i]);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
