/*
 * Describes one playlist entry, set only through the constructor, and built by ModuleUtil from
 * JSON. VideoView reads the thumb, url, ad flag and screen scale to open and route playback.
 */
package com.gardavex.oxeplayer.oxe.bean;

import com.alibaba.fastjson.JSONObject;

public class VideoInfoModel {
    private String title;
    private String thumb;
    private String url;
    private boolean ad;
    /**
     * Scale mode read by VideoView.applyScale: 3 crops, 5 stretches to the view, and any other
     * value fits the video inside the view.
     */
    private int screenScale;
    private String index;
    private String vid;
    private String uid;

    public VideoInfoModel(String title, String thumb, String url, boolean ad, int screenScale, String index, String vid, String uid) {
        this.title = title;
        this.thumb = thumb;
        this.url = url;
        this.ad = ad;
        this.screenScale = screenScale;
        this.index = index;
        this.vid = vid;
        this.uid = uid;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAd() {
        return ad;
    }

    public int getScreenScale() {
        return screenScale;
    }

    @Override
    public String toString() {
        // Serialises every field as a fastjson object string, with the ad flag under the key
        // "isAd".
        return new JSONObject().fluentPut("title", title).fluentPut("thumb", thumb).fluentPut("url", url)
                .fluentPut("isAd", ad).fluentPut("screenScale", screenScale).fluentPut("index", index)
                .fluentPut("vid", vid).fluentPut("uid", uid).toJSONString();
    }
}
