/*
 * Plain holder; ReportLogic writes x and y into the __X__ and __Y__ placeholders.
 */
package com.oblevex.store.bean;

/**
 * Touch position on a download button, sent with the click report.
 */
public class ClickInfo {
    public int x;
    public int y;

    public ClickInfo(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
