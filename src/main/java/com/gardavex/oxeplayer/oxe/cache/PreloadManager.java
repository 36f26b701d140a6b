/*
 * Downloads media URLs into cache files on one background thread that every instance shares, in
 * the order they are queued. getInstance returns a new wrapper around the context on each call.
 * addPreloadTask targets the video-cache directory, which ExoMediaSourceHelper checks first.
 */
package com.gardavex.oxeplayer.oxe.cache;

import android.content.Context;

import java.io.*;
import java.net.URLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreloadManager {
    // 所有下载共用一个后台线程, 按加入顺序
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;

    private PreloadManager(Context context) {
        this.context = context;
    }

    public static PreloadManager getInstance(Context context) {
        return new PreloadManager(context);
    }

    public void addPreloadTask(String url, int position) {
        // The target name comes from the URL's MD5, so the same URL always maps to the same file.
        download(url, ProxyVideoCacheManager.getCacheFile(context, "video-cache", url));
    }

    // 先写入 .part, 完整后才改名为缓存文件
    public void download(String url, File file) {
        executor.execute(() -> {
            File part = new File(file.getPath() + ".part");
            try {
                file.getParentFile().mkdirs();
                URLConnection connection = new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    long length = connection.getContentLengthLong();
                    // A byte count that differs from a known Content-Length counts as a cut-off
                    // transfer; a length of -1 (unknown) accepts whatever arrived.
                    // REPLACE_EXISTING lets a leftover .part from an earlier try be overwritten.
                    if (Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING) != length && length >= 0) {
                        throw new IOException(url);
                    }
                }
                part.renameTo(file);
            } catch (IOException e) {
                // Removes the partial file so a later try starts empty.
                part.delete();
            }
        });
    }
}
