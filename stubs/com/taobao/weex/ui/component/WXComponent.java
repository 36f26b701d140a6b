// Stand-in for the Weex component base: the host calls createView, which puts the host view in the parent.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance instance;
    private final WXVContainer parent;

    /**
     * This stub ignores the component data, unlike Weex, which keeps it and its attributes for the
     * component.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this.instance = instance;
        this.parent = parent;
    }

    public WXSDKInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        parent.getRealView().addView(initComponentHostView(getContext()));
    }
}
