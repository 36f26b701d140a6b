// Stand-in for the Weex annotation that marks a component method a page may call.
package com.taobao.weex.annotation;

public @interface JSMethod {
}
