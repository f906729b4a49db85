/*
 * Just a holder for ADS, whose two fields StoreApi sends as the mode and space query parameters.
 */
package com.oblevex.store.bean;

public class OpenMode {

    /**
     * How a list is asked for: "_self" or "_one_pot", and the ad interval (0 for none).
     */
    public static class ADS {
        public String openMode;
        public int space;

        public ADS(String openMode, int space) {
            this.openMode = openMode;
            this.space = space;
        }
    }
}
