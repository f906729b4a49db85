/*
 * Filled from a list row, then read by DownloadLogic.addQueue and PublicDao.insert; only repDc is
 * sent when a download ends, and the four lists go to the database as JSON.
 */
package com.oblevex.store.bean;

import java.util.List;

/**
 * One download record: what is queued and what is written into the database.
 */
public class DmBean {
    public String packageName;
    public String appId;
    public String appName;
    public String iconUrl;
    public String downUrl;
    public String size;
    public String versionCode;
    public String versionName;
    public List<String> repDc;
    public List<String> repInstall;
    public List<String> repAc;
    public List<String> repDel;
    public String method;
    /**
     * 1 when queued from the recover centre, else 0.
     */
    public int origin;
}
