/*
 * A FrameLayout player that plays a list of items on an Android MediaPlayer drawn to a
 * TextureView. It adds overlays for danmaku, user avatars, time, a VIP lock, small-window buttons,
 * casting and server-defined components. setData builds the ad and content lists and opens the
 * first ad, or the first item when there are no ads. open releases any earlier player, resolves
 * the source through the cache helper and prepares asynchronously. The prepared and completion
 * callbacks then drive state events, ad chaining and live looping. Events reach the action
 * listener as JSON whose code is 1 for state, 2 for a component click and 3 for a VIP click.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.*;
import android.media.*;
import android.view.*;
import android.widget.*;

import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.oxe.bean.User;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.exo.ExoMediaSourceHelper;
import com.gardavex.oxeplayer.oxe.util.*;

import org.json.*;

import java.io.IOException;
import java.util.*;

public class VideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final TextureView textureView;
    private final ImageView cover;
    private final TextView vipView;
    private final FrameLayout danmakuLayer;
    private final LinearLayout userStrip;
    private final TextView timeLabel;
    private final LinearLayout tinyBar;
    private final LinearLayout dlnaPanel;
    private OnActionListener onActionListener;
    private OnSkipListener onSkipListener;
    private MediaPlayer player;
    private Surface surface;
    private List<VideoInfoModel> items = new ArrayList<>();
    private List<VideoInfoModel> ads = new ArrayList<>();
    /**
     * Item now loaded, either an ad or a content item; it stays set after clean so start can
     * reopen it.
     */
    private VideoInfoModel current;
    /**
     * Path or URL actually given to the player, reused by doScreenShot.
     */
    private String source;
    /**
     * index points into items, never ads; radius rounds the outline; scaleType follows the modes
     * in applyScale.
     */
    private int index, radius, scaleType;
    /**
     * prepared is true only from the prepared callback until the next clean, and guards calls that
     * need a prepared player.
     */
    private boolean isLive, openCache, prepared, mute;
    private float speed = 1f, leftVolume = 1f, rightVolume = 1f;
    /**
     * The local user's own entry, kept at the head of userStrip across updateUsers.
     */
    private View mine;
    /**
     * Parent saved by enterFullScreen, together with the child position and layout params below
     * it; a non-null parent means fullscreen.
     */
    private ViewGroup fullParent;
    private int fullIndex;
    private ViewGroup.LayoutParams fullParams;
    /**
     * Control URL of the renderer being cast to, or null when no cast is active.
     */
    private String castUrl;

    public interface OnActionListener {
        void onClick(JSONObject object);
    }

    public interface OnSkipListener {
        void onSkipClick();

        void onCloseClick();
    }

    public VideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Reads radius at call time, so setData calls invalidateOutline after changing it.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        // Children draw in the order they are added: video, then cover, then the overlays, each
        // above the ones before.
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        cover = new ImageView(context);
        addView(cover, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        vipView = overlay(label("VIP", 0xFFFFD700), LayoutParams.MATCH_PARENT, Gravity.CENTER);
        vipView.setGravity(Gravity.CENTER);
        vipView.setBackgroundColor(0xCC000000);
        vipView.setOnClickListener(v -> send("code", 3));
        danmakuLayer = overlay(new FrameLayout(context), LayoutParams.MATCH_PARENT, Gravity.CENTER);
        userStrip = overlay(new LinearLayout(context), LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        timeLabel = overlay(label("", Color.WHITE), LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        tinyBar = overlay(new LinearLayout(context), LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        // The skip listener must be set before these buttons are tapped.
        tinyBar.addView(button("Back", v -> onSkipListener.onSkipClick()));
        tinyBar.addView(button("Close", v -> onSkipListener.onCloseClick()));
        dlnaPanel = overlay(new LinearLayout(context), LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        dlnaPanel.setOrientation(LinearLayout.VERTICAL);
        dlnaPanel.setBackgroundColor(0xCC000000);
    }

    /**
     * Adds the child hidden, with the given size used for both width and height.
     */
    private <T extends View> T overlay(T view, int size, int gravity) {
        view.setVisibility(GONE);
        addView(view, new LayoutParams(size, size, gravity));
        return view;
    }

    private TextView label(String text, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setShadowLayer(2, 1, 1, Color.BLACK);
        return view;
    }

    private Button button(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private ImageView image() {
        ImageView view = new ImageView(getContext());
        view.setBackgroundColor(Color.GRAY);
        return view;
    }

    private int dp(int value) {
        return UZUtility.dipToPix(getContext(), value);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setOnSkipListener(OnSkipListener onSkipListener) {
        this.onSkipListener = onSkipListener;
    }

    /**
     * Arguments alternate key and value; for example send("code", 1, "state", "playing") gives
     * {"code":1,"state":"playing"}. The action listener must be set first.
     */
    private void send(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            onActionListener.onClick(object);
        } catch (JSONException e) {
        }
    }

    private void fire(String state) {
        // Each state event carries the content index, even while an ad plays.
        send("code", 1, "state", state, "index", index);
    }

    /**
     * Protected factory, so a subclass can supply its own player.
     */
    protected MediaPlayer createPlayer() {
        return new MediaPlayer();
    }

    public void setData(JSONObject json, boolean isLive, boolean openCache, int radius) {
        this.isLive = isLive;
        this.openCache = openCache;
        this.radius = radius;
        // Outline clipping is on only for a positive radius, and invalidateOutline makes the
        // provider read the new radius.
        setClipToOutline(radius > 0);
        invalidateOutline();
        // Needs at least one ad or one data item, because with no ads the first content item is
        // opened.
        items = ModuleUtil.getfixdList(json.optJSONArray("data"), false);
        ads = ModuleUtil.getfixdList(json.optJSONArray("ad"), true);
        index = 0;
        open(ads.isEmpty() ? items.get(0) : ads.get(0));
    }

    private void open(VideoInfoModel item) {
        // Releases the previous player first, so each view holds at most one MediaPlayer.
        clean();
        current = item;
        // Each item brings its own scale mode, replacing any earlier setScreenScaleType value.
        scaleType = item.getScreenScale();
        cover.setImageDrawable(null);
        // The cover shows the thumbnail until the prepared callback hides it.
        cover.setVisibility(VISIBLE);
        AssetUtil.getInstance().loadImage(cover, item.getThumb());
        player = createPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            // Volume is set before start and speed after it, since applySpeed acts only on a
            // playing player.
            applyVolume();
            mp.start();
            applySpeed();
            applyScale();
            cover.setVisibility(GONE);
            fire("playing");
        });
        player.setOnCompletionListener(mp -> {
            if (current.isAd()) {
                // Finds the next ad by list position; for example, with two ads, finishing ad 1
                // gives next = 2, so the content item at index opens.
                int next = ads.indexOf(current) + 1;
                open(next < ads.size() ? ads.get(next) : items.get(index));
            } else if (isLive) {
                // Live items reopen from the source when playback ends.
                open(current);
            } else {
                fire("completed");
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fire("error");
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            source = ExoMediaSourceHelper.getInstance(getContext()).getMediaSource(item.getUrl(), openCache);
            player.setDataSource(source);
            // surface may still be null if the texture is not ready; onSurfaceTextureAvailable
            // attaches it later.
            player.setSurface(surface);
            player.prepareAsync();
            fire("preparing");
        } catch (IOException e) {
            fire("error");
        }
    }

    /**
     * Leaves current in place so start or replay can reopen it.
     */
    public void clean() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void applySpeed() {
        // setPlaybackParams with a nonzero speed would start a paused player, so speed is applied
        // only while playing and applied again in start.
        if (player != null && player.isPlaying()) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    private void applyVolume() {
        if (player != null) {
            // Mute overrides the stored volumes without changing them, so unmuting restores them.
            player.setVolume(mute ? 0 : leftVolume, mute ? 0 : rightVolume);
        }
    }

    // 0 contain, 3 centerCrop, 5 铺满
    private void applyScale() {
        // Sizes stay 0 before prepare, which skips the resize.
        float width = prepared ? player.getVideoWidth() : 0;
        float height = prepared ? player.getVideoHeight() : 0;
        if (width > 0 && height > 0) {
            // Example: a 1080x600 view with 1920x1080 video gives ratios 0.5625 and 0.5556. Mode 3
            // takes the larger and sizes the texture 1080x608, cropped by centre gravity; other
            // modes take the smaller and give 1067x600. Mode 5 uses the view size outright.
            float scale = (scaleType == 3 ? Math.max(getWidth() / width, getHeight() / height) : Math.min(getWidth() / width, getHeight() / height));
            LayoutParams params = (LayoutParams) textureView.getLayoutParams();
            params.width = scaleType == 5 ? getWidth() : Math.round(width * scale);
            params.height = scaleType == 5 ? getHeight() : Math.round(height * scale);
            textureView.setLayoutParams(params);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits the video to the new size on a later main-thread pass.
        post(this::applyScale);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The new surface goes to any existing player; otherwise the next open picks it up.
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    public void start() {
        // With no player, as after clean, it reopens current from the start; otherwise it resumes
        // only a prepared player that is paused.
        if (player == null && current != null) {
            open(current);
        } else if (prepared && !player.isPlaying()) {
            player.start();
            applySpeed();
            fire("playing");
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            fire("paused");
        }
    }

    public void replay(boolean resetPosition) {
        // Reopens the current item from the beginning through a new player.
        open(current);
    }

    public void next() {
        playIndex(index + 1);
    }

    public void prev() {
        playIndex(index - 1);
    }

    public void playIndex(int index) {
        // Out-of-range indexes are ignored, so next on the last item and prev on the first do
        // nothing.
        if (index >= 0 && index < items.size()) {
            this.index = index;
            open(items.get(index));
        }
    }

    public void skip() {
        // Acts only during an ad, jumping past any remaining ads to the content item at index.
        if (current.isAd()) {
            open(items.get(index));
        }
    }

    public void seekTo(long time) {
        if (prepared) {
            // The millisecond value is narrowed to the int that MediaPlayer.seekTo takes.
            player.seekTo((int) time);
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        applySpeed();
    }

    public float getSpeed() {
        return speed;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        applyVolume();
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyVolume();
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public VideoInfoModel getCurrentItem() {
        return current;
    }

    public void updateData(int index, VideoInfoModel model) {
        // set returns the element it replaced; if that was the playing item, compared by identity,
        // the new model opens at once.
        if (items.set(index, model) == current) {
            open(model);
        }
    }

    public void updateAll(List<VideoInfoModel> list) {
        // Swaps the list without touching playback; index keeps its value.
        items = list;
    }

    public void setScreenScaleType(int type) {
        scaleType = type;
        applyScale();
    }

    public Bitmap doScreenShot() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(source, new HashMap<>());
        // getFrameAtTime takes microseconds, so the millisecond position is multiplied by 1000;
        // OPTION_CLOSEST asks for the nearest frame rather than only a sync frame.
        Bitmap frame = retriever.getFrameAtTime(getCurrentPosition() * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        retriever.release();
        return frame;
    }

    public void openDanmaku() {
        danmakuLayer.setVisibility(VISIBLE);
    }

    public void closeDanmaku() {
        danmakuLayer.setVisibility(GONE);
    }

    public void addDanmaku(String text, boolean isSelf) {
        TextView line = label(text, isSelf ? Color.YELLOW : Color.WHITE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Lines cycle through six rows 24dp apart by child count; for example the seventh live
        // line shares row 0 with the first.
        params.topMargin = danmakuLayer.getChildCount() % 6 * dp(24);
        danmakuLayer.addView(line, params);
        // measure(0, 0) is an unspecified measure, giving the text's natural width before layout
        // for the end translation.
        line.measure(0, 0);
        line.setTranslationX(getWidth());
        // Slides from the right edge until fully past the left edge over 8 seconds, then removes
        // itself.
        line.animate().translationX(-line.getMeasuredWidth()).setDuration(8000).withEndAction(() -> danmakuLayer.removeView(line));
    }

    public void addDanmakus(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // A missing text gives an empty string and a missing isSelf gives false.
            addDanmaku(item.optString("text"), item.optBoolean("isSelf"));
        }
    }

    public void clearDanmaku() {
        danmakuLayer.removeAllViews();
    }

    public void showUserLabel() {
        userStrip.setVisibility(VISIBLE);
    }

    public void hideUserLabel() {
        userStrip.setVisibility(GONE);
    }

    private View userEntry(String avatar, String name) {
        LinearLayout entry = new LinearLayout(getContext());
        entry.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatarView = image();
        AssetUtil.getInstance().loadImage(avatarView, avatar);
        entry.addView(avatarView, dp(24), dp(24));
        entry.addView(label(name, Color.WHITE));
        return entry;
    }

    public void addUser(User user) {
        userStrip.addView(userEntry(user.getAvatar(), user.getName()));
    }

    public void updateUsers(List<User> users) {
        // Rebuilds the strip with the local user's entry first, then the given users in order.
        userStrip.removeAllViews();
        if (mine != null) {
            userStrip.addView(mine);
        }
        for (User user : users) {
            addUser(user);
        }
    }

    public void updateMine(String avatar, String name) {
        // Drops any earlier own entry and puts the new one at position 0.
        userStrip.removeView(mine);
        mine = userEntry(avatar, name);
        userStrip.addView(mine, 0);
    }

    public void showTime() {
        timeLabel.setVisibility(VISIBLE);
    }

    public void updateTime(String time, String kll) {
        timeLabel.setText(time + "  " + kll);
    }

    public void addVipView() {
        vipView.setVisibility(VISIBLE);
        // Playback pauses while the VIP overlay covers the video; tapping the overlay sends code
        // 3.
        pause();
    }

    public void removeVipView() {
        vipView.setVisibility(GONE);
    }

    public void addComponent(JSONObject json) {
        String id = json.optString("id");
        // Components are found by their id tag, so a repeated id updates the existing view instead
        // of adding another.
        View view = findViewWithTag(id);
        if (view == null) {
            view = "image".equals(json.optString("type")) ? image() : label("", Color.WHITE);
            view.setOnClickListener(v -> send("code", 2, "id", id));
            view.setTag(id);
            // Inserting at the danmaku layer's position puts the new view just below it, so
            // danmaku and later overlays draw on top.
            addView(view, indexOfChild(danmakuLayer));
        }
        if (view instanceof ImageView) {
            AssetUtil.getInstance().loadImage((ImageView) view, json.optString("src"));
        } else {
            ((TextView) view).setText(json.optString("text"));
        }
        // A missing width or height wraps content; x and y are dp offsets from the top-left.
        LayoutParams params = new LayoutParams(size(json, "width"), size(json, "height"));
        params.leftMargin = dp(json.optInt("x"));
        params.topMargin = dp(json.optInt("y"));
        view.setLayoutParams(params);
    }

    private int size(JSONObject json, String key) {
        return json.has(key) ? dp(json.optInt(key)) : LayoutParams.WRAP_CONTENT;
    }

    public void enterFullScreen() {
        // Needs an Activity context and a parent; it saves the parent, slot and params so
        // exitFullScreen can restore the view exactly.
        Activity activity = (Activity) getContext();
        fullParent = (ViewGroup) getParent();
        fullIndex = fullParent.indexOfChild(this);
        fullParams = getLayoutParams();
        fullParent.removeView(this);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void exitFullScreen() {
        if (fullParent == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        // Reinserting at the saved index keeps sibling order.
        fullParent.addView(this, fullIndex, fullParams);
        fullParent = null;
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public boolean isFullScreen() {
        return fullParent != null;
    }

    public void startTinyWindow() {
        tinyBar.setVisibility(VISIBLE);
    }

    public void exitTinyWindow() {
        tinyBar.setVisibility(GONE);
    }

    public void showDlnaControlView() {
        // Each call rebuilds the panel and restarts discovery; device callbacks arrive on the main
        // thread, so rows are added directly.
        dlnaPanel.removeAllViews();
        dlnaPanel.addView(label("Cast to", Color.WHITE));
        dlnaPanel.setVisibility(VISIBLE);
        DLNADeviceManager manager = DLNADeviceManager.getInstance();
        manager.startDiscovery((name, controlUrl) -> {
            TextView row = label(name, Color.WHITE);
            row.setOnClickListener(v -> {
                // Picking a device stops discovery, pauses local playback and sends the item's own
                // URL rather than a cached path.
                manager.stopDiscovery();
                pause();
                manager.play(controlUrl, current.getUrl());
                castUrl = controlUrl;
                dlnaPanel.removeAllViews();
                dlnaPanel.addView(label(name, Color.WHITE));
                dlnaPanel.addView(button("Stop", b -> dlnaStop()));
            });
            dlnaPanel.addView(row);
        });
    }

    public void dlnaStop() {
        // Sends Stop only while a cast is active, but always hides the panel.
        if (castUrl != null) {
            DLNADeviceManager.getInstance().stop(castUrl);
            castUrl = null;
        }
        dlnaPanel.setVisibility(GONE);
    }
}
