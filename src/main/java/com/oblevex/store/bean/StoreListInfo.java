/*
 * Gson target of every StoreApi reply; a null or empty list reaches callers as a null info
 * instead.
 */
package com.oblevex.store.bean;

import java.util.List;

public class StoreListInfo {
    public List<StoreApkInfo> list;
    /**
     * GET or POST, for the report URLs.
     */
    public String rtp_method;
    /**
     * 1: the click report URLs get the touch position.
     */
    public int flag_replace;
    /**
     * 1: the download URL comes from the reply to the first click report.
     */
    public int flag_download;
}
