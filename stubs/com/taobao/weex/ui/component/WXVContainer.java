// Stand-in for a Weex container component: the page's view group that a child component's view goes into.
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

public class WXVContainer<T extends ViewGroup> {
    private final T realView;

    public WXVContainer(T realView) {
        this.realView = realView;
    }

    public T getRealView() {
        return realView;
    }
}
