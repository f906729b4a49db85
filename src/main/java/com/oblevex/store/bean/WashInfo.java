/*
 * DownloadCart always gives washList its own ArrayList copy.
 */
package com.oblevex.store.bean;

import java.util.List;

/**
 * The packages to recover.
 */
public class WashInfo {
    public List<String> washList;
}
