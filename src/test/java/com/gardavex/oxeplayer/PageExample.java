/*
 * Runs OxePlayer once under Robolectric, with no assertions. An activity hosts the page frame, and
 * a stub Weex instance prints every event fired under "onPlayer". The player is mounted on demand,
 * given two items and moved to the second. The looper is then idled before getInfo and duration
 * print their replies.
 */
package com.gardavex.oxeplayer;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

// The start: does the host's and the page's part, mounts OxePlayer and prints what it answers.
@RunWith(RobolectricTestRunner.class)
public class PageExample {

    @Test
    public void run() {
        // The shadow gives each source a 90000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        WXSDKInstance instance = new WXSDKInstance(activity, "file:///sdcard/demo/www/index.js");
        instance.addEventListener("onPlayer", event -> System.out.println("event: " + event));
        OxePlayer player = new OxePlayer(instance, new WXVContainer<>(page), new BasicComponentData(JSONObject.parseObject("{isLive:'false',callback:'onPlayer'}")));
        player.createView();
        player.initVideoData(JSONObject.parseObject("{data:[{title:'First',url:'http://localhost/1.mp4'},{title:'Second',url:'http://localhost/2.mp4'}]}"));
        player.next();
        // Anything posted to the main looper so far runs here, before the two queries.
        shadowOf(Looper.getMainLooper()).idle();
        player.getInfo(result -> System.out.println("getInfo: " + result));
        player.duration(result -> System.out.println("duration: " + result));
    }
}
