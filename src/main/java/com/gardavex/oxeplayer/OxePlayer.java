/*
 * Exposes a native video player to a Weex page as a component, with a host view that is either a
 * FixzPlayView or a FixdPlayView. The constructor reads the string attributes isLive, coreType,
 * callback and data, and resolves the asset base path for the shared AssetUtil.
 * initComponentHostView then picks the view class from isLive and coreType, sends its click, skip
 * and close events to the global event named by callback, and applies any data given. The
 * @JSMethod methods forward page calls to fView; most do nothing while fView is null, and those
 * with a JSCallback reply with code 0 or -1. layoutParams is saved by initVideoData and
 * enterTinyWindow, and the skip listener reuses it to put the view back into the parent container.
 */
package com.gardavex.oxeplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.oxe.bean.User;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.cache.PreloadManager;
import com.gardavex.oxeplayer.oxe.cache.ProxyVideoCacheManager;
import com.gardavex.oxeplayer.oxe.exo.ExoMediaSourceHelper;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.util.AssetUtil;
import com.gardavex.oxeplayer.oxe.util.ModuleUtil;
import com.gardavex.oxeplayer.oxe.util.PIPManager;
import com.gardavex.oxeplayer.oxe.util.PermissionUtils;
import com.gardavex.oxeplayer.oxe.util.UZUtility;
import com.gardavex.oxeplayer.oxe.view.FixdPlayView;
import com.gardavex.oxeplayer.oxe.view.FixzPlayView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OxePlayer extends WXComponent {

    /**
     * Request code that permissionRequest passes along with the storage permissions, so the
     * permission result for this request can be told apart from others.
     */
    public static final int PERMISSION_CODE_SECOND = 19;
    // 是否是直播
    private boolean isLive = true;
    // 核心类型
    private int coreType = 0;
    // 最外层容器
    private WXVContainer parent;
    // 视频控制器
    private VideoView fView;
    /**
     * Set by casting the Weex instance context, so the constructor throws ClassCastException if
     * that context is not an Activity. It is used for the overlay permission check, the settings
     * intent and the float window.
     */
    private Activity activity;
    /**
     * The PIPManager singleton, so float-window state is shared with any other code that holds the
     * same instance.
     */
    private PIPManager mPIPManager;
    // views 尺寸修改时先保留一份
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Parsed from the "data" attribute and null when that attribute is absent. It is applied only
     * once, when the host view is created; later data arrives through initVideoData.
     */
    private JSONObject data = null;
    /**
     * Name of the global event for every listener event. It defaults to "actionCallback" and is
     * replaced by the "callback" attribute when that attribute is present.
     */
    private String actionCallBack = "actionCallback";

    public OxePlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        this.parent = parent;
        this.activity = (Activity) instance.getContext();
        if (basicComponentData.getAttrs().containsKey("isLive")) {
            // Boolean.valueOf gives true only for the text "true", ignoring case, so a value such
            // as "1" or "yes" turns live mode off.
            this.isLive = Boolean.valueOf((String) basicComponentData.getAttrs().get("isLive"));
        }
        if (basicComponentData.getAttrs().containsKey("coreType")) {
            // Integer.valueOf throws NumberFormatException if the attribute is not a decimal
            // integer, which aborts construction.
            this.coreType = Integer.valueOf((String) basicComponentData.getAttrs().get("coreType"));
        }
        if (basicComponentData.getAttrs().containsKey("callback")) {
            this.actionCallBack = (String) basicComponentData.getAttrs().get("callback");
        }
        if (basicComponentData.getAttrs().containsKey("data")) {
            this.data = JSONObject.parseObject((String) basicComponentData.getAttrs().get("data"));
        }
        // 获取资源根路径
        String baseUrl = null;
        // Prefers the first entry under assets/apps. For example, an entry "A1" gives
        // "apps/A1/www". An IOException is swallowed and leaves baseUrl null, so the bundle-URL
        // fallback runs.
        try {
            String[] list = getContext().getAssets().list("apps");
            baseUrl = list.length > 0 ? list[0] : null;
        } catch (IOException e) {
        }
        if (baseUrl == null || baseUrl.length() == 0) {
            String[] split = instance.getBundleUrl().split("www");
            baseUrl = split[0] + "www";
        } else {
            baseUrl = "apps/" + baseUrl + "/www";
        }
        // AssetUtil is a singleton, so each OxePlayer that is constructed overwrites the context
        // and base URL set by the previous one.
        AssetUtil.getInstance().setContext(getContext());
        AssetUtil.getInstance().setBaseUrl(baseUrl);
        this.mPIPManager = PIPManager.getInstance();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    /**
     * Pauses playback when the activity pauses. onActivityResume does not restart it, so the page
     * must call start or showPlay again.
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (fView != null) {
            fView.pause();
        }
    }

    /**
     * Tears everything down when the activity is destroyed. In order, it closes the float window,
     * stops DLNA discovery on the global manager, stops casting, pauses, cleans the player and
     * removes the view's children. Nothing runs if the host view was never created.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (fView != null) {
            mPIPManager.stopFloatWindow();
            DLNADeviceManager.getInstance().stopDiscovery();
            fView.dlnaStop();
            fView.pause();
            fView.clean();
            fView.removeAllViews();
        }
    }

    /**
     * Live mode always uses FixzPlayView. On-demand uses FixdPlayView only when coreType is 0, and
     * any other coreType, such as "1", also gives FixzPlayView. setOptionValue and
     * setOptionIntValue work only on FixzPlayView.
     */
    @Override
    protected VideoView initComponentHostView(Context context) {
        // 判断初始化组件
        if (this.isLive) {
            // 直播
            fView = new FixzPlayView(context);
        } else {
            if (coreType == 0) {
                // 点播
                fView = new FixdPlayView(context);
            } else {
                // 点播
                fView = new FixzPlayView(context);
            }
        }
        // 添加action事件
        fView.setOnActionListener(new VideoView.OnActionListener() {
            // Turns the org.json event into a fastjson object by going through its string form,
            // then fires the global event. Null events and JSON parse failures are dropped without
            // any notice to the page.
            @Override
            public void onClick(org.json.JSONObject object) {
                try {
                    if (object != null) {
                        JSONObject json = JSONObject.parseObject(object.toString());
                        if (getInstance() != null) {
                            getInstance().fireGlobalEventCallback(actionCallBack, json);
                        }
                    }
                } catch (JSONException e) {

                }
            }
        });
        // 添加skip事件
        fView.setOnSkipListener(new VideoView.OnSkipListener() {
            // Returns from the float window to the page. It closes the float window, leaves
            // tiny-window mode and re-adds fView to the parent's real view with the layoutParams
            // saved by enterTinyWindow or initVideoData. It then reports code 25 on the callback
            // event.
            @Override
            public void onSkipClick() {
                // 关闭浮窗
                mPIPManager.stopFloatWindow();
                // 退出小窗
                fView.exitTinyWindow();
                // 重新添加到父容器
                parent.getRealView().addView(fView, layoutParams);
                JSONObject object = new JSONObject();
                object.put("code", 25);
                if (getInstance() != null) {
                    getInstance().fireGlobalEventCallback(actionCallBack, object);
                }
            }

            // Closes the float window and resets the PIP manager, then reports code 24. Unlike
            // skip, it does not put the view back into the parent container.
            @Override
            public void onCloseClick() {
                // 关闭浮窗
                mPIPManager.stopFloatWindow();
                // 停止视频
                mPIPManager.reset();
                JSONObject object = new JSONObject();
                object.put("code", 24);
                if (getInstance() != null) {
                    getInstance().fireGlobalEventCallback(actionCallBack, object);
                }
            }
        });
        // 判断是否传入配置参数
        if (data != null) {
            org.json.JSONObject json = new org.json.JSONObject(data);
            boolean openCache = json.optBoolean("openCache", false);
            int conner = json.optInt("radius", 0);
            fView.setData(json, isLive, openCache, UZUtility.dipToPix(getContext(), conner));
        }
        return fView;
    }

    /**
     * 动态申请存储权限
     */
    @JSMethod
    public void permissionRequest() {
        String[] PERMISSIONS_STORAGE_Second = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // Uses the instance's UI context and the storage permission pair. Whether a dialog appears
        // depends on PermissionUtils.
        PermissionUtils.checkPermissionFirst(getInstance().getUIContext(), PERMISSION_CODE_SECOND, PERMISSIONS_STORAGE_Second);
    }

    @JSMethod
    public void addCacheDatas(JSONArray originData) {
        if (originData == null) {
            return;
        }
        for (int i = 0; i < originData.size(); i++) {
            try {
                JSONObject jsonObject = originData.getJSONObject(i);
                String url = jsonObject.getString("url");
                if (url != null && url.startsWith("http")) {
                    PreloadManager.getInstance(getContext()).addPreloadTask(url, i);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 初始化 视频 数据
     *
     * @param originData
     */
    @JSMethod
    public void initVideoData(JSONObject originData) {
        // Applies the same openCache and radius handling as the "data" attribute, then saves the
        // current layout params so the skip listener can reattach the view later.
        if (fView != null) {
            org.json.JSONObject json = new org.json.JSONObject(originData);
            boolean openCache = json.optBoolean("openCache", false);
            int conner = json.optInt("radius", 0);
            fView.setData(json, isLive, openCache, UZUtility.dipToPix(getContext(), conner));
            layoutParams = fView.getLayoutParams();
        }
    }

    /**
     * 添加 布局
     *
     * @param originData
     */
    @JSMethod
    public void addComponent(JSONObject originData) {
        if (fView != null) {
            org.json.JSONObject json = new org.json.JSONObject(originData);
            fView.addComponent(json);
        }
    }

    /**
     * 更新 布局
     *
     * @param originData
     */
    @JSMethod
    public void updateComponent(JSONObject originData) {
        if (fView != null) {
            org.json.JSONObject json = new org.json.JSONObject(originData);
            fView.addComponent(json);
        }
    }

    /**
     * 更新 视频 数据
     *
     * @param originData
     */
    @JSMethod
    public void updateDataAtIndex(JSONObject originData) {
        // The outer "index" (default 0) selects which item to replace, while the inner data's own
        // "index" is stored in the model as a string. For example,
        // {"index":2,"data":{"title":"T","url":"u"}} replaces item 2 with a model titled T with
        // url u, empty strings for the other text fields and screenScale 0.
        if (fView != null) {
            org.json.JSONObject jsonObject = new org.json.JSONObject(originData);
            int index = jsonObject.optInt("index", 0);
            org.json.JSONObject json = jsonObject.optJSONObject("data");
            String vid = json.optString("vid", "");
            String uid = json.optString("uid", "");
            String title = json.optString("title", "");
            String thumb = json.optString("thumb", "");
            String url = json.optString("url", "");
            int screenScale = json.optInt("screenScale", 0);
            String indexStr = json.optString("index", "");
            VideoInfoModel videoInfoModel = new VideoInfoModel(title, thumb, url, false, screenScale, indexStr, vid, uid);
            fView.updateData(index, videoInfoModel);
        }
    }

    /**
     * 更新所有视频数据
     *
     * @param originData
     */
    @JSMethod
    public void updateAll(JSONObject originData) {
        if (fView != null) {
            org.json.JSONObject jsonObject = new org.json.JSONObject(originData);
            // Builds the whole list from the "data" array through ModuleUtil with the flag false
            // and replaces all items in the view.
            List<VideoInfoModel> videos = ModuleUtil.getfixdList(jsonObject.optJSONArray("data"), false);
            fView.updateAll(videos);
        }
    }

    /**
     * 显示 会员浮层
     */
    @JSMethod
    public void showVipView() {
        if (fView != null) {
            fView.addVipView();
        }
    }

    /**
     * 隐藏 会员浮层
     */
    @JSMethod
    public void hideVipView() {
        if (fView != null) {
            // Catches fastjson's unchecked JSONException so that a failure while removing the
            // overlay does not reach the bridge.
            try {
                fView.removeVipView();
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 删除缓存
     */
    @JSMethod
    public void clearCache() {
        // Clears both the ExoMediaSourceHelper cache and the proxy cache. It does not need a host
        // view, so it also works before the player exists.
        ExoMediaSourceHelper.getInstance(getContext()).clearCache();
        ProxyVideoCacheManager.clearAllCache(getContext());
    }

    /**
     * 播放下一个视频
     */
    @JSMethod
    public void next() {
        if (fView != null) {
            fView.next();
        }
    }

    /**
     * 播放前一个视频
     */
    @JSMethod
    public void prev() {
        if (fView != null) {
            fView.prev();
        }
    }

    /**
     * 播放
     */
    @JSMethod
    public void playIndex(int index) {
        if (fView != null) {
            fView.playIndex(index);
        }
    }

    /**
     * 调整进度
     *
     * @param time
     */
    @JSMethod
    public void seekTo(long time) {
        if (fView != null) {
            fView.seekTo(time);
        }
    }

    /**
     * 静音
     *
     * @param state
     */
    @JSMethod
    public void setMuted(boolean state) {
        if (fView != null) {
            fView.setMute(state);
        }
    }

    /**
     * 设置 播放 速度
     *
     * @param speed
     */
    @JSMethod
    public void setSpeed(float speed) {
        if (fView != null) {
            fView.setSpeed(speed);
        }
    }

    /**
     * 退出 全屏
     */
    @JSMethod
    public void exitFullScreen() {
        if (fView != null) {
            fView.exitFullScreen();
        }
    }

    /**
     * 打开 弹幕
     */
    @JSMethod
    public void openDanmaku() {
        if (fView != null) {
            fView.openDanmaku();
        }
    }

    /**
     * 关闭 弹幕
     */
    @JSMethod
    public void closeDanmaku() {
        if (fView != null) {
            fView.closeDanmaku();
        }
    }

    /**
     * 添加 弹幕
     *
     * @param options
     */
    @JSMethod
    public void addDanmaku(JSONObject options) {
        if (fView != null) {
            // getBooleanValue gives false when "isSelf" is missing. The text is passed as read, so
            // it is null when "text" is absent.
            boolean isSelf = options.getBooleanValue("isSelf");
            String text = options.getString("text");
            fView.addDanmaku(text, isSelf);
        }
    }

    /**
     * 添加 弹幕
     *
     * @param items
     */
    @JSMethod
    public void addDanmakus(JSONArray items) {
        if (fView != null) {
            fView.addDanmakus(new org.json.JSONArray(items));
        }
    }

    /**
     * 全屏
     */
    @JSMethod
    public void enterFullScreen() {
        if (fView != null) {
            fView.enterFullScreen();
        }
    }

    /**
     * 设置音量
     *
     * @param volume
     */
    @JSMethod
    public void setVolume(float volume) {
        if (fView != null) {
            // Applies the one volume value to both the left and right channels.
            fView.setVolume(volume, volume);
        }
    }

    /**
     * 获取播放速度
     *
     * @param jsCallback
     */
    @JSMethod
    public void getSpeed(JSCallback jsCallback) {
        // Replies with code 0 and the current speed, or code -1 when there is no view yet.
        JSONObject object = new JSONObject();
        if (fView != null) {
            float speed = fView.getSpeed();
            object.put("code", 0);
            object.put("speed", speed);
            jsCallback.invoke(object);
        } else {
            object.put("code", -1);
            jsCallback.invoke(object);
        }
    }

    /**
     * 截屏 返回base64
     *
     * @param jsCallback
     */
    @JSMethod
    public void screenShot(JSCallback jsCallback) {
        // Captures the current frame as a Bitmap and encodes it with ModuleUtil. An IOException
        // from the encoding step is reported as code -1 with no base64 field.
        if (fView != null) {
            try {
                Bitmap bitmap = fView.doScreenShot();
                String base64 = ModuleUtil.base64String(bitmap);
                JSONObject object = new JSONObject();
                object.put("code", 0);
                object.put("base64", base64);
                jsCallback.invoke(object);
            } catch (IOException e) {
                jsCallback.invoke(new JSONObject().fluentPut("code", -1));
            }
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            jsCallback.invoke(object);
        }
    }

    /**
     * 是否全屏播放
     *
     * @param jsCallback
     */
    @JSMethod
    public void isFull(JSCallback jsCallback) {
        if (fView != null) {
            JSONObject object = new JSONObject();
            object.put("code", 0);
            object.put("isFull", fView.isFullScreen());
            jsCallback.invoke(object);
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            jsCallback.invoke(object);
        }
    }

    /**
     * 播放
     */
    @JSMethod
    public void start() {
        if (fView != null) {
            fView.start();
        }
    }

    /**
     * 暂停
     */
    @JSMethod
    public void pause() {
        if (fView != null) {
            fView.pause();
        }
    }

    /**
     * 重播
     */
    @JSMethod
    public void replay() {
        if (fView != null) {
            fView.replay(true);
        }
    }

    /**
     * 显示 播放
     */
    @JSMethod
    public void showPlay() {
        // Starts playback before making the view visible again; hidePlay does the reverse, pausing
        // and then setting GONE so the view takes no layout space.
        if (fView != null) {
            fView.start();
            fView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏 播放
     */
    @JSMethod
    public void hidePlay() {
        if (fView != null) {
            fView.pause();
            fView.setVisibility(View.GONE);
        }
    }

    /**
     * 广告跳过
     */
    @JSMethod
    public void adSkip() {
        if (fView != null) {
            fView.skip();
        }
    }

    /**
     * 获取 时长
     *
     * @param jsCallback
     */
    @JSMethod
    public void duration(JSCallback jsCallback) {
        if (fView != null) {
            JSONObject object = new JSONObject();
            object.put("code", 0);
            object.put("duration", fView.getDuration());
            jsCallback.invoke(object);
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            jsCallback.invoke(object);
        }
    }

    /**
     * 删除 组件
     */
    @JSMethod
    public void remove() {
        // Stops DLNA discovery and casting, pauses and cleans the player, then only hides the
        // view. Unlike onActivityDestroy, it leaves the float window alone and keeps the view's
        // children.
        if (fView != null) {
            DLNADeviceManager.getInstance().stopDiscovery();
            fView.dlnaStop();
            fView.pause();
            fView.clean();
            fView.setVisibility(View.GONE);
        }
    }

    /**
     * 打开投屏控制
     */
    @JSMethod
    public void showDlnaControlView() {
        if (fView != null) {
            fView.showDlnaControlView();
        }
    }

    /**
     * 设置 参数
     */
    @JSMethod
    public void setOptionValue(JSONObject originData) {
        if (this.fView != null) {
            org.json.JSONObject object = new org.json.JSONObject(originData);
            // Works only on a FixzPlayView; on FixdPlayView the call is ignored. Category selects
            // the option group (1 format, 2 codec, 3 sws, 4 player), and any other category,
            // including the default 0, sets nothing. For example,
            // {"category":4,"key":"k","value":"1"} calls addPlayerOption("k","1"). "value"
            // defaults to the string "0".
            if (this.fView instanceof FixzPlayView) {
                String value = object.optString("value", "0");
                String key = object.optString("key", "");
                int category = object.optInt("category", 0);
                FixzPlayView fixzPlayView = (FixzPlayView) this.fView;
                if (category == 1) {
                    //Format
                    fixzPlayView.addFormatOption(key, value);
                } else if (category == 2) {
                    //codec
                    fixzPlayView.addCodecOption(key, value);
                } else if (category == 3) {
                    //Sws
                    fixzPlayView.addSwsOption(key, value);
                } else if (category == 4) {
                    //player
                    fixzPlayView.addPlayerOption(key, value);
                }
            }
        }
    }

    /**
     * 设置 参数
     */
    @JSMethod
    public void setOptionIntValue(JSONObject originData) {
        if (this.fView != null) {
            org.json.JSONObject object = new org.json.JSONObject(originData);
            // Same dispatch as setOptionValue, except that "value" is read as a long with a
            // default of 0, so the numeric overloads of the add*Option methods are used.
            if (this.fView instanceof FixzPlayView) {
                long value = object.optLong("value", 0);
                String key = object.optString("key", "");
                int category = object.optInt("category", 0);
                FixzPlayView fixzPlayView = (FixzPlayView) this.fView;
                if (category == 1) {
                    //Format
                    fixzPlayView.addFormatOption(key, value);
                } else if (category == 2) {
                    //codec
                    fixzPlayView.addCodecOption(key, value);
                } else if (category == 3) {
                    //Sws
                    fixzPlayView.addSwsOption(key, value);
                } else if (category == 4) {
                    //player
                    fixzPlayView.addPlayerOption(key, value);
                }
            }
        }
    }

    /**
     * 修改 scaleType
     *
     * @param type
     */
    @JSMethod
    public void setScreenScaleType(int type) {
        if (fView != null) {
            // Page type 1 is contain, 2 is fullScreen and 3 is centerCrop, each mapped to the
            // value the view expects. Any other type leaves the scale type unchanged.
            if (type == 1) {
                // scaleType contain
                fView.setScreenScaleType(0);
            } else if (type == 2) {
                // scaleType fullScreen
                fView.setScreenScaleType(5);
            } else if (type == 3) {
                // scaleType centerCrop
                fView.setScreenScaleType(3);
            }
        }
    }

    /**
     * 显示 用户条
     */
    @JSMethod
    public void showUserLabel() {
        if (fView != null) {
            fView.showUserLabel();
        }
    }

    /**
     * 隐藏 用户条
     */
    @JSMethod
    public void hideUserLabel() {
        if (fView != null) {
            fView.hideUserLabel();
        }
    }

    /**
     * 添加 用户
     */
    @JSMethod
    public void addUser(JSONObject options) {
        if (fView != null) {
            // Missing userId, userName or userAvatar fields become empty strings rather than null.
            org.json.JSONObject object = new org.json.JSONObject(options);
            User user = new User();
            user.setUserId(object.optString("userId", ""));
            user.setName(object.optString("userName", ""));
            user.setAvatar(object.optString("userAvatar", ""));
            fView.addUser(user);
        }
    }

    /**
     * 更新 用户
     */
    @JSMethod
    public void updateUsers(JSONObject options) {
        if (fView != null) {
            org.json.JSONObject object = new org.json.JSONObject(options);
            org.json.JSONArray users = object.optJSONArray("users");
            // A missing or empty "users" array makes no call to the view, so this method cannot
            // empty the user list. Each element is mapped to a User in the same way as in addUser,
            // keeping the array order.
            if (users != null && users.length() > 0) {
                List<User> list = new ArrayList<>();
                for (int i = 0; i < users.length(); i++) {
                    org.json.JSONObject item = users.optJSONObject(i);
                    User user = new User();
                    user.setUserId(item.optString("userId", ""));
                    user.setName(item.optString("userName", ""));
                    user.setAvatar(item.optString("userAvatar", ""));
                    list.add(user);
                }
                //更新用户列表
                fView.updateUsers(list);
            }
        }
    }

    /**
     * 更新 自己
     */
    @JSMethod
    public void updateMine(JSONObject options) {
        if (fView != null) {
            // Reads "avatar" and "name" with empty-string defaults; both are passed even when only
            // one of them changes.
            org.json.JSONObject object = new org.json.JSONObject(options);
            String avatar = object.optString("avatar", "");
            String name = object.optString("name", "");
            fView.updateMine(avatar, name);
        }
    }

    /**
     * 显示  时间
     */
    @JSMethod
    public void showTime() {
        if (fView != null) {
            fView.showTime();
        }
    }

    /**
     * 更新 时间
     */
    @JSMethod
    public void updateTime(JSONObject options) {
        if (fView != null) {
            // Passes "time" and "kll" to the view unchanged, with empty strings when they are
            // missing.
            org.json.JSONObject object = new org.json.JSONObject(options);
            String time = object.optString("time", "");
            String kll = object.optString("kll", "");
            fView.updateTime(time, kll);
        }
    }

    /**
     * 清 弹幕
     */
    @JSMethod
    public void clearDanmakus() {
        if (fView != null) {
            fView.clearDanmaku();
        }
    }

    /**
     * 获取 信息
     *
     * @param jsCallback
     */
    @JSMethod
    public void getInfo(JSCallback jsCallback) {
        if (fView != null) {
            // Reads the duration and position first, then turns the current item into fastjson
            // through its string form so it can be nested under "item" in the reply.
            long duration = fView.getDuration();
            long position = fView.getCurrentPosition();
            JSONObject item = JSONObject.parseObject(fView.getCurrentItem().toString());
            try {
                JSONObject object = new JSONObject();
                object.put("code", 0);
                object.put("duration", duration);
                object.put("position", position);
                object.put("item", item);
                jsCallback.invoke(object);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 获取 位置
     *
     * @param jsCallback
     */
    @JSMethod
    public void position(JSCallback jsCallback) {
        if (fView != null) {
            // Replies with the playback position as a long alongside code 0.
            long position = fView.getCurrentPosition();
            try {
                JSONObject object = new JSONObject();
                object.put("code", 0);
                object.put("position", position);
                jsCallback.invoke(object);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 开启 小窗
     *
     * @param options
     */
    @JSMethod
    public void enterTinyWindow(JSONObject options) {
        // On API 23 and above without overlay permission, it opens the system overlay-permission
        // screen for this package and returns without entering the tiny window, so the page must
        // call again once permission is granted. Otherwise it converts x and y from dp to pixels,
        // saves layoutParams for the skip listener, hands the view to the PIP manager, then starts
        // the float window and resumes playback.
        if (fView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            //没有权限请求OVERLAY权限
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 10000);
        } else if (fView != null) {
            org.json.JSONObject object = new org.json.JSONObject(options);
            int x = UZUtility.dipToPix(activity, object.optInt("x", 0));
            int y = UZUtility.dipToPix(activity, object.optInt("y", 0));
            layoutParams = fView.getLayoutParams();
            mPIPManager.addVideoView(fView, activity, x, y);
            mPIPManager.startFloatWindow();
            mPIPManager.resume();
        }
    }
}
