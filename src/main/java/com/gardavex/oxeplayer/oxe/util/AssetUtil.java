/*
 * Loads images into ImageViews from http URLs, local files or app assets, each on a new thread,
 * and sets the bitmap through the view's UI queue. setContext and setBaseUrl must be called before
 * relative paths are loaded.
 */
package com.gardavex.oxeplayer.oxe.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.*;
import java.net.URL;

public class AssetUtil {
    private static final AssetUtil instance = new AssetUtil();
    private Context context;
    private String baseUrl;

    public static AssetUtil getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private InputStream open(String path) throws IOException {
        // Any path starting with "http", https included, opens as a URL.
        if (path.startsWith("http")) {
            return new URL(path).openStream();
        }
        if (path.startsWith("file://") || path.startsWith("/")) {
            return new FileInputStream(path.replaceFirst("^file://", ""));
        }
        // Relative paths get the baseUrl prefix, then recurse if the result is a URL or absolute
        // path, else read from assets; for example base "widget" and "img/a.png" reads asset
        // "widget/img/a.png".
        String full = baseUrl + "/" + path;
        return full.contains("://") || full.startsWith("/") ? open(full) : context.getAssets().open(full);
    }

    public void loadImage(ImageView view, String path) {
        new Thread(() -> {
            try (InputStream in = open(path)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream that cannot be decoded gives a null bitmap, which clears the image.
                view.post(() -> view.setImageBitmap(bitmap));
            } catch (IOException e) {
            }
        }).start();
    }
}
