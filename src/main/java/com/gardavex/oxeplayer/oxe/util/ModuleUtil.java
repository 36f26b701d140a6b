/*
 * Turns JSON arrays into video models and bitmaps into Base64 PNG text.
 */
package com.gardavex.oxeplayer.oxe.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtil {

    public static List<VideoInfoModel> getfixdList(JSONArray array, boolean isAd) {
        List<VideoInfoModel> list = new ArrayList<>();
        // A null array yields an empty list; each element must be an object, and missing strings
        // become "" and a missing screenScale becomes 0.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            list.add(new VideoInfoModel(json.optString("title"), json.optString("thumb"), json.optString("url"), isAd,
                    json.optInt("screenScale"), json.optString("index"), json.optString("vid"), json.optString("uid")));
        }
        return list;
    }

    public static String base64String(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 text on one line; PNG is lossless, so the quality value has no
        // effect.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
