/*
 * Answers questions about the device: whether a package is installed, whether KakaoTalk should be
 * offered, and how much external storage is free in kilobytes.
 */
package com.lordevan.videotrim.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

public class SystemInfo {

    private static final String TAG = "b";

    /**
     * Is package with given name is already installed on device
     */
    public static boolean isPackageInstalled(Context context, String pkgname) {
        PackageManager manager = context.getPackageManager();
        // Assumes the package is installed and flips to false only on NameNotFoundException; any
        // other exception propagates to the caller.
        boolean installed = true;
        try {
            manager.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException ex) {
            installed = false;
        }
        return installed;
    }

    /**
     * KakaoTalk is offered only when the default language is "ko" and KakaoTalk is installed.
     */
    public static boolean isKakaoTalkOffered(Context context) {
        // The check short-circuits, so the package lookup runs only when the language of the
        // default locale is ko.
        return Locale.getDefault().getLanguage().equalsIgnoreCase("ko")
                && isPackageInstalled(context, "com.kakao.talk");
    }

    /**
     *
     * @return available space in Kb
     */
    public static long getAvailableStorageKb() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());

        long availableBytes;

        // The StatFs getters that return long exist only from JELLY_BEAN_MR2, so older devices use
        // the int versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Casting to long before multiplying avoids int overflow: 4096-byte blocks times
            // 1,000,000 blocks is 4,096,000,000, which is past Integer.MAX_VALUE.
            availableBytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        } else {
            availableBytes = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }

        // Converts bytes to kilobytes, truncated, so 1,500 bytes gives 1.
        return availableBytes / 1024;
    }
}
