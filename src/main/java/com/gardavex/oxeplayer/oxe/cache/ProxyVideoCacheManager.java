/*
 * Maps URLs to cache file paths under the app cache directory, and empties those directories.
 */
package com.gardavex.oxeplayer.oxe.cache;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ProxyVideoCacheManager {

    public static File getCacheFile(Context context, String dir, String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // %032x left-pads the 128-bit digest to 32 hex digits, so a digest that starts with
            // zero bytes still gives a fixed-length name.
            return new File(new File(context.getCacheDir(), dir), String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void clear(Context context, String dir) {
        File[] files = new File(context.getCacheDir(), dir).listFiles();
        // listFiles returns null when the directory does not exist, and the loop condition treats
        // that as empty; only direct children are deleted.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    public static void clearAllCache(Context context) {
        clear(context, "video-cache");
    }
}
