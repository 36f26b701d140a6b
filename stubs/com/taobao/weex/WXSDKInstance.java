// Stand-in for the Weex page instance (the host, native code): the page's context and bundle URL; a global
// event goes to the callback the page registered under its name.
package com.taobao.weex;

import android.content.Context;

import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

public class WXSDKInstance {
    private final Context context;
    private final String bundleUrl;
    private final Map<String, JSCallback> globalEvents = new HashMap<>();

    public WXSDKInstance(Context context, String bundleUrl) {
        this.context = context;
        this.bundleUrl = bundleUrl;
    }

    public Context getContext() {
        return context;
    }

    public Context getUIContext() {
        return context;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public void addEventListener(String eventName, JSCallback callback) {
        // Keeps one listener per name; Weex keeps a list of them.
        globalEvents.put(eventName, callback);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        JSCallback callback = globalEvents.get(eventName);
        if (callback != null) {
            callback.invoke(params);
        }
    }
}
