package com.caltenex.ble.sifli.dfu;

import java.util.Comparator;

/**
 * Send order of upgrade files: image IDs ascending, so the init file (-1) comes first.
 */
public class OTAImageComparator implements Comparator<OTAFile> {

    @Override
    public int compare(OTAFile a, OTAFile b) {
        return Integer.compare(a.getImageID(), b.getImageID());
    }
}
