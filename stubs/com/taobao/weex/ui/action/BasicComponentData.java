// Stand-in for the Weex data a component is created with: the attributes the page gives it.
package com.taobao.weex.ui.action;

import java.util.Map;

public class BasicComponentData {
    private final Map<String, Object> attrs;

    public BasicComponentData(Map<String, Object> attrs) {
        this.attrs = attrs;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
