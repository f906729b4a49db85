package com.lzy.okgo;

import com.lzy.okgo.request.Request;

/**
 * Stand-in for the OkGo HTTP library, which no package registry serves: only the calls this
 * project makes. The real HTTP work is handed on to okhttp3.
 */
public class OkGo {

    public static Request get(String url) {
        return new Request("GET", url);
    }

    public static Request post(String url) {
        return new Request("POST", url);
    }
}
