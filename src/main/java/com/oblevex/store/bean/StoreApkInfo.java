/*
 * Gson fills these by field name from the list reply, so a renamed field stops being filled;
 * sizes, counts and version codes stay strings and are parsed by their callers.
 */
package com.oblevex.store.bean;

import java.util.List;

/**
 * One app of a store list. The rpt_* fields are report URLs.
 */
public class StoreApkInfo {
    public String appid;
    public String appname;
    public String apk;
    public String icon;
    public String size;
    public String downcount;
    public String versionname;
    public String versioncode;
    public String href_download;
    public List<String> rpt_ss;
    public List<String> rpt_cd;
    public List<String> rpt_dc;
    public List<String> rpt_dl;
    public List<String> rpt_ic;
    public List<String> rpt_ac;
}
