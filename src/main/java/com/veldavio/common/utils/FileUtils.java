package com.veldavio.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class FileUtils {

    /**
     * 把图片以 JPEG 写到 path（同步）
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try {
            writeBitmap(bitmap, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写完后发 what=3 给 handler；写入失败时发 what=2，obj 为提示文字
     */
    public static void saveBitmap(Bitmap bitmap, String path, Handler handler) {
        try {
            writeBitmap(bitmap, path);
            handler.sendEmptyMessage(3);
        } catch (IOException e) {
            handler.sendMessage(handler.obtainMessage(2, "图片保存失败"));
        }
    }

    private static void writeBitmap(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * 由所选图片的 Uri 得到文件路径，得不到时返回 null
     */
    public static String getFilePath(Context context, Uri uri) {
        return UriUtil.getImageAbsolutePath(context, uri);
    }

    /**
     * 删除目录下的文件；deleteThisPath 为 true 时连同目录本身一起删除
     */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath) {
            file.delete();
        }
    }

    public static long getFolderSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * 字节数格式化为 KB、MB、GB，不足 1KB 为 "0KB"
     */
    public static String getFormatSize(double size) {
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024;
        if (value < 1) {
            return "0KB";
        }
        int i = 0;
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[i];
    }
}
