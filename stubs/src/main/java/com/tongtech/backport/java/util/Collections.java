// Stand-in for the host platform: the backport collections helper.
package com.tongtech.backport.java.util;

import java.util.List;

public class Collections {
    public static <T> List<T> singletonList(T o) {
        return java.util.Collections.singletonList(o);
    }
}
