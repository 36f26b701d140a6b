/*
 * Robolectric tests that drive OxePlayer the way a Weex page would. mount builds the player under
 * a stub instance whose "cb" global events are collected in events, and the player's host view
 * becomes the last child of page. Main-looper work runs only when a test idles the looper, so
 * steps that post work are followed by idle, idleFor or await. Page-method results are read
 * synchronously through result, and network parts use a loopback HTTP server from serve or
 * StandInRenderer devices. Each test must call mount or play first, since player and view are set
 * only there.
 */
package com.gardavex.oxeplayer;

import android.app.Activity;
import android.graphics.*;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.oxe.cache.ProxyVideoCacheManager;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.view.FixdPlayView;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.*;

import dlna.renderer.StandInRenderer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static com.alibaba.fastjson.JSONObject.parseObject;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;
import static org.robolectric.util.ReflectionHelpers.*;

@RunWith(RobolectricTestRunner.class)
public class OxePlayerTest {
    /**
     * TWO is a two-item list: A, with a title and the thumb t.png (which the first test writes
     * beside the bundle), then a bare 'b'.
     */
    static final String A = "http://localhost/a", TWO = "{data:[{title:'A',url:'" + A + "',thumb:'t.png'},{url:'b'}]}";
    /**
     * Each event map fired under "cb", oldest first; last reads the newest.
     */
    final List<Map<String, Object>> events = new ArrayList<>();
    /**
     * Copy-on-write because serve's handler thread appends to it while the test thread polls it in
     * await.
     */
    final List<String> served = new CopyOnWriteArrayList<>();
    Activity activity;
    FrameLayout page;
    OxePlayer player;
    /**
     * Reassigned by every mount; host views from earlier mounts stay in page.
     */
    VideoView view;

    @Before
    public void host() {
        // Every source reports a 10000 ms duration and no preparation delay, so one idleFor(11)
        // runs an item to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(page = new FrameLayout(activity));
        // Loopback, where StandInRenderer.listen binds its search socket in the casting test.
        DLNADeviceManager.searchHost = "127.0.0.1";
    }

    // Children: 0 video, 1 cover, 2 VIP, 3 danmaku (components go before it), 4 users, 5 time, 6 tiny bar, 7 casting.
    void mount(String attrs) {
        // The bundle lives under the cache dir's www folder, where the cover test writes t.png.
        WXSDKInstance instance = new WXSDKInstance(activity, "file://" + activity.getCacheDir() + "/www/index.js");
        instance.addEventListener("cb", event -> events.add((Map<String, Object>) event));
        // The attrs gain callback 'cb', which matches the listener above.
        player = new OxePlayer(instance, new WXVContainer<>(page), new BasicComponentData(parseObject(attrs).fluentPut("callback", "cb")));
        player.createView();
        // The stub createView appends the host view to page, so the last child is the view from
        // this mount.
        view = (VideoView) page.getChildAt(page.getChildCount() - 1);
        idle();
    }

    void play(String data) {
        mount("{isLive:'false'}");
        player.initVideoData(parseObject(data));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each round so that
     * callbacks posted from background threads run. The final assert fails if the condition never
     * holds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Holds whatever the method passed to its callback before returning, so this works only for
     * methods that reply synchronously and gives null otherwise. The array lets the lambda write
     * the value.
     */
    static JSONObject result(Consumer<JSCallback> method) {
        JSONObject[] result = new JSONObject[1];
        method.accept(data -> result[0] = (JSONObject) data);
        return result[0];
    }

    String url() {
        // The current item's URL, as getInfo reports it.
        return result(player::getInfo).getJSONObject("item").getString("url");
    }

    MediaPlayer core() {
        // Reads VideoView's private player field by reflection; the tests expect it to be null
        // after onActivityDestroy.
        return getField(view, "player");
    }

    Object last(String key) {
        return events.get(events.size() - 1).get(key);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void mountChoosesTheViewLoadsTheCoverAndSetsIjkOptions() throws Exception {
        // The bundle's www folder gets a 4x4 PNG named t.png, the thumb of TWO's first item.
        new File(activity.getCacheDir(), "www").mkdirs();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(activity.getCacheDir() + "/www/t.png"));
        // data is passed as a JSON string inside the attrs, hence the escaped quotes.
        mount("{isLive:'false',data:\"" + TWO + "\"}");
        assertTrue(view instanceof FixdPlayView);
        // The cover (child 1) loads asynchronously, so the test polls for its drawable.
        await(() -> ((ImageView) view.getChildAt(1)).getDrawable() != null);
        // coreType '1' must yield the IJK core, since core() is cast to IjkMediaPlayer below.
        mount("{isLive:'false',coreType:'1'}");
        player.setOptionValue(parseObject("{category:1,key:'probesize',value:'4096'}"));
        player.setOptionIntValue(parseObject("{category:4,key:'framedrop',value:5}"));
        // Category 7 is outside the expected result: only the category 1 and 4 options must reach
        // the core, which the stub keys as 'category:name'.
        player.setOptionIntValue(parseObject("{category:7,key:'other',value:1}"));
        player.initVideoData(parseObject(TWO));
        assertEquals("{4:framedrop=5, 1:probesize=4096}", ((IjkMediaPlayer) core()).options.toString());
    }

    @Test
    public void pageStartsPausesMovesWithinTheListAndRemoves() {
        play(TWO);
        player.hidePlay();
        assertEquals("paused", last("state"));
        player.showPlay();
        // prev on the first item, and playIndex(2) past the end of the two-item list, must not
        // stop playback.
        player.prev();
        player.playIndex(2);
        assertEquals("playing", last("state"));
        player.replay();
        assertEquals("preparing", last("state"));
        player.next();
        player.next();
        assertEquals("b", url());
        idle();
        player.onActivityPause();
        assertEquals("paused", last("state"));
        player.remove();
        // After remove, start must bring the state back to 'playing' once the looper runs.
        player.start();
        idle();
        assertEquals("playing", last("state"));
        player.onActivityDestroy();
        // onActivityDestroy must release the core, leaving VideoView's player field null.
        assertNull(core());
    }

    @Test
    public void seekSpeedMuteAndScaleReachTheCore() {
        play(TWO);
        player.seekTo(3000);
        player.setSpeed(1.5f);
        player.setVolume(0.5f);
        idle();
        // Once idle has run the seek, the shadow core must report at least the seek target.
        assertTrue(result(player::position).getLongValue("position") >= 3000);
        assertEquals(1.5f, result(player::getSpeed).get("speed"));
        assertEquals(0.5f, shadowOf(core()).getLeftVolume(), 0);
        player.setMuted(true);
        assertEquals(0f, shadowOf(core()).getRightVolume(), 0);
        // The shadow's private video size is set to 1600x1200 (a 4:3 frame), and the view is laid
        // out at 1000x500.
        setField(shadowOf(core()), "videoWidth", 1600);
        setField(shadowOf(core()), "videoHeight", 1200);
        view.layout(0, 0, 1000, 500);
        for (int code = 1; code < 5; code++) {
            player.setScreenScaleType(code);
            // Expected sums of child 0's width and height: 1167 is 667+500, the 4:3 frame fitted
            // to the 500 height; 1500 is the full 1000+500 view; 1750 is 1000+750, the frame
            // widened to 1000 at 4:3, for codes 3 and 4.
            assertEquals(new int[]{1167, 1500, 1750, 1750}[code - 1], view.getChildAt(0).getLayoutParams().width + view.getChildAt(0).getLayoutParams().height);
        }
    }

    @Test
    public void infoScreenShotAndUpdatesAnswerThePage() {
        play(TWO);
        assertEquals(10000L, result(player::duration).get("duration"));
        // The first event must be the 'preparing' event for index 0.
        assertEquals(parseObject("{code:1,state:'preparing',index:0}"), events.get(0));
        // MediaMetadataRetriever times are in microseconds, so the millisecond position is
        // multiplied by 1000. With this frame registered, screenShot is expected to reply with
        // code 0.
        ShadowMediaMetadataRetriever.addFrame(A, result(player::position).getLongValue("position") * 1000, Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
        assertEquals(0, result(player::screenShot).get("code"));
        player.updateDataAtIndex(parseObject("{index:0,data:{url:'c'}}"));
        player.updateAll(parseObject("{data:[{url:'e'},{url:'f'}]}"));
        // updateAll replaces the list without reloading, so the current URL is still 'c'. next
        // then moves to the new list's second item, 'f'.
        assertEquals("c", url());
        player.next();
        assertEquals("f", url());
    }

    @Test
    public void adsPlayFirstAndLiveReopensWhileOnDemandCompletes() {
        play("{ad:[{url:'ad1'},{url:'ad2'}],data:[{url:'" + A + "'}]}");
        // With 10 s per source, 11 s ends ad1 and makes ad2 current.
        idleFor(11);
        assertEquals("ad2", url());
        player.adSkip();
        player.adSkip();
        assertEquals(A, url());
        idleFor(11);
        // With isLive 'false', the end of A is reported as 'completed'.
        assertEquals("completed", last("state"));
        // No isLive this time: when the source ends after 11 s, core() must return a new
        // MediaPlayer rather than report completion.
        mount("{data:\"" + TWO + "\"}");
        MediaPlayer core = core();
        idleFor(11);
        assertNotSame(core, core());
    }

    @Test
    public void danmakuLinesCrossAndGo() {
        play(TWO);
        player.openDanmaku();
        player.addDanmaku(parseObject("{text:'hi',isSelf:true}"));
        player.addDanmakus(JSONArray.parseArray("[{text:'a'}]"));
        ViewGroup layer = (ViewGroup) view.getChildAt(3);
        // The isSelf line and the other line must differ in text colour.
        assertNotEquals(((TextView) layer.getChildAt(0)).getCurrentTextColor(), ((TextView) layer.getChildAt(1)).getCurrentTextColor());
        // Within 9 s both lines must have crossed and been removed, so only 'c' is left once it is
        // added.
        idleFor(9);
        player.addDanmaku(parseObject("{text:'c',isSelf:false}"));
        assertEquals(1, layer.getChildCount());
        player.clearDanmakus();
        assertEquals(0, layer.getChildCount());
    }

    @Test
    public void usersAndTimeShowOverTheVideo() {
        play(TWO);
        player.addUser(parseObject("{userName:'ann'}"));
        player.updateMine(parseObject("{name:'me'}"));
        player.updateUsers(parseObject("{users:[{userName:'bob'}]}"));
        player.updateUsers(parseObject("{users:[]}"));
        player.updateTime(parseObject("{time:'12:00',kll:'300'}"));
        ViewGroup strip = (ViewGroup) view.getChildAt(4);
        // After the empty users update the strip must still hold two entries, and the first must
        // have 'me' as its second child.
        assertEquals(2, strip.getChildCount());
        assertEquals("me", text(((ViewGroup) strip.getChildAt(0)).getChildAt(1)));
        // The time and the kll value are joined by two spaces.
        assertEquals("12:00  300", text(view.getChildAt(5)));
    }

    @Test
    public void vipLayerAndComponentsReportTaps() {
        play(TWO);
        player.showVipView();
        assertEquals("paused", last("state"));
        // A tap on the VIP layer (child 2) must fire code 3.
        view.getChildAt(2).performClick();
        assertEquals(3, last("code"));
        player.addComponent(parseObject("{id:'t',type:'text',text:'one',x:10,width:50}"));
        player.addComponent(parseObject("{id:'i',type:'image',src:'i.png'}"));
        player.updateComponent(parseObject("{id:'t',text:'two'}"));
        // Components go in just before the danmaku layer: 't' takes index 3 and pushes danmaku to
        // 4, then 'i' goes in at 4, so 't' stays at 3.
        view.getChildAt(3).performClick();
        assertEquals("t", last("id"));
        assertEquals("two", text(view.getChildAt(3)));
    }

    @Test
    public void fullScreenAndTinyWindowLeaveThePageAndComeBack() {
        play(TWO);
        player.enterFullScreen();
        // Full screen must move the view under the activity's content frame.
        assertEquals(android.R.id.content, ((View) view.getParent()).getId());
        player.exitFullScreen();
        assertEquals(false, result(player::isFull).get("isFull"));
        player.enterTinyWindow(parseObject("{}"));
        // Without overlay permission, a tiny window must start an activity for result with request
        // code 10000.
        assertEquals(10000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        for (int i = 0; i < 4; i++) {
            // Saved to check that leaving the tiny window restores these exact params.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            player.enterTinyWindow(parseObject("{x:10,y:20}"));
            assertEquals(20, ((WindowManager.LayoutParams) view.getLayoutParams()).y);
            assertTrue(core().isPlaying());
            if (i < 3) {
                ((ViewGroup) view.getChildAt(6)).getChildAt(i / 2).performClick();
                assertEquals(i < 2 ? 25 : 24, last("code"));
            } else {
                player.onActivityDestroy();
            }
            assertSame(i < 2 ? page : null, view.getParent());
            assertSame(i < 2 ? params : null, i < 2 ? view.getLayoutParams() : core());
            // A fresh mount, so each round starts from a view in the page.
            mount("{isLive:'false',data:\"" + TWO + "\"}");
        }
    }

    @Test
    public void permissionRequestAsksOnlyForWhatIsMissing() {
        mount("{}");
        player.permissionRequest();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        player.permissionRequest();
        // Once every requested permission is granted, a second call must make no new request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(19, request.requestCode);
    }

    /**
     * Starts a loopback HTTP server on a free port that records each path and writes the 5 bytes
     * "video". For /partial it announces 99 bytes, so that download ends short. Returns the base
     * URL.
     */
    String serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            served.add(path);
            exchange.sendResponseHeaders(200, path.equals("/partial") ? 99 : 5);
            exchange.getResponseBody().write("video".getBytes());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void preloadedUrlsPlayFromTheCacheUntilCleared() throws Exception {
        String base = serve(), url = base + "/a";
        mount("{isLive:'false'}");
        // Three entries: a full download, an ftp URL this server never sees, and the short
        // /partial.
        player.addCacheDatas(JSONArray.parseArray("[{url:'" + url + "'},{url:'ftp://b'},{url:'" + base + "/partial'}]"));
        File cached = ProxyVideoCacheManager.getCacheFile(activity, "video-cache", url);
        // Exactly two requests and a single complete file in the cache dir: the partial download
        // must leave nothing behind.
        await(() -> served.size() == 2 && cached.getParentFile().list().length == 1 && cached.exists());
        player.initVideoData(parseObject("{data:[{url:'" + url + "'}]}"));
        assertEquals(toDataSource(cached.getPath()), shadowOf(core()).getDataSource());
        player.clearCache();
        player.replay();
        // After clearCache, replay must go back to the remote URL.
        assertEquals(toDataSource(url), shadowOf(core()).getDataSource());
    }

    @Test
    public void openCachePlaysTheUrlThenItsCopy() throws Exception {
        String url = serve() + "/a";
        // The first play, without openCache, requests '/ax'; served ending with only '/a' shows it
        // fetched nothing.
        play("{data:[{url:'" + url + "x'}]}");
        play("{openCache:true,data:[{url:'" + url + "'}]}");
        File copy = ProxyVideoCacheManager.getCacheFile(activity, "exo-cache", url);
        // The copy in exo-cache is written in the background, so the test waits for it.
        await(copy::exists);
        player.replay();
        assertEquals(toDataSource(copy.getPath()), shadowOf(core()).getDataSource());
        assertEquals(Arrays.asList("/a"), served);
    }

    @Test
    public void castingListsRenderersCastsAndStops() throws Exception {
        // With no renderers, listen receives searches but sends no answers, so the panel must show
        // just one child.
        DLNADeviceManager.searchPort = StandInRenderer.listen();
        play(TWO);
        player.showDlnaControlView();
        // A fixed wait, since with no answers there is nothing to poll for.
        Thread.sleep(300);
        idle();
        assertEquals(1, ((ViewGroup) view.getChildAt(7)).getChildCount());
        StandInRenderer tv = new StandInRenderer("TV", "urn:schemas-upnp-org:service:AVTransport:1");
        // A second socket announces Speaker, which lacks AVTransport, and tv twice; the panel must
        // settle at three children.
        DLNADeviceManager.searchPort = StandInRenderer.listen(new StandInRenderer("Speaker", "RenderingControl"), tv, tv);
        ViewGroup panel = (ViewGroup) view.getChildAt(7);
        // Three ways a cast must end with Stop: tapping the entry again, remove, and
        // onActivityDestroy.
        Runnable[] stops = {() -> panel.getChildAt(1).performClick(), player::remove, player::onActivityDestroy};
        for (int i = 0; i < 3; i++) {
            player.showDlnaControlView();
            await(() -> panel.getChildCount() == 3);
            panel.getChildAt(1).performClick();
            stops[i].run();
            // Each round adds three actions: round 1 expects six in all, with index 3 the
            // SetAVTransportURI for A and index 5 a Stop.
            int count = 3 * i + 3;
            await(() -> tv.actions.size() == count);
            assertTrue(tv.actions.get(count - 3).matches("SetAVTransportURI .*" + A + ".*") && tv.actions.get(count - 1).startsWith("Stop"));
        }
        assertEquals("TV", text(panel.getChildAt(0)));
    }
}
