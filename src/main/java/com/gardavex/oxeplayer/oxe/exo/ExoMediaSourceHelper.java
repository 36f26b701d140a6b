/*
 * Chooses what the player opens for a URL: a preloaded file, a file in its own exo-cache
 * directory, or the remote URL itself. In the last case, when caching is on, it also queues a
 * background download.
 */
package com.gardavex.oxeplayer.oxe.exo;

import android.content.Context;

import com.gardavex.oxeplayer.oxe.cache.PreloadManager;
import com.gardavex.oxeplayer.oxe.cache.ProxyVideoCacheManager;

import java.io.File;

public class ExoMediaSourceHelper {
    private final Context context;

    private ExoMediaSourceHelper(Context context) {
        this.context = context;
    }

    public static ExoMediaSourceHelper getInstance(Context context) {
        return new ExoMediaSourceHelper(context);
    }

    // 预加载优先, 其次自己的缓存
    public String getMediaSource(String url, boolean openCache) {
        File preloaded = ProxyVideoCacheManager.getCacheFile(context, "video-cache", url);
        if (preloaded.exists()) {
            return preloaded.getPath();
        }
        File cached = ProxyVideoCacheManager.getCacheFile(context, "exo-cache", url);
        if (openCache && cached.exists()) {
            return cached.getPath();
        }
        if (openCache) {
            // The download fills the cache for a later call, while this call still streams from
            // the network.
            PreloadManager.getInstance(context).download(url, cached);
        }
        return url;
    }

    public void clearCache() {
        ProxyVideoCacheManager.clear(context, "exo-cache");
    }
}
