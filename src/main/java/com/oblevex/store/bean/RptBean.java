/*
 * The one field the store reads from that reply.
 */
package com.oblevex.store.bean;

/**
 * Reply to a click report in flag_download mode.
 */
public class RptBean {
    public String href_download;
}
