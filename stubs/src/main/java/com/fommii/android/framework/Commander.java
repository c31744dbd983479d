// Stand-in for the framework's Commander: hands out handlers by name ("fm.request" gives a new
// RequestHandler on each call).
package com.fommii.android.framework;

import com.fommii.android.framework.request.RequestHandler;

public class Commander {
    private static final Commander commander = new Commander();

    public static Commander instance() {
        return commander;
    }

    public Object handlerWithName(String name) {
        if ("fm.request".equals(name)) {
            return new RequestHandler();
        }
        return null;
    }
}
