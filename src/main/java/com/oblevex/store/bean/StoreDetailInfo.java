package com.oblevex.store.bean;

/**
 * Detail of a store reply, passed through StoreApi.Callback; no caller reads it yet.
 */
public class StoreDetailInfo {
}
