// Stand-in for the Weex callback that carries a result back to the page.
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * Lacks Weex's invokeAndKeepAlive; only invoke exists.
     */
    void invoke(Object data);
}
