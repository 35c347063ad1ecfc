package versionx.parking.GetterSetter;

import android.os.Bundle;

/**
 * A pending print job held by MyApplication: the slip bytes and the print-type bundle sent to
 * PrintService with command CMD_SET_PRINT_TYPE. Nothing in the app sets the bundle, so it is null.
 */
public class Print {

    private byte[] buf;
    private Bundle bundle;

    public byte[] getBuf() {
        return buf;
    }

    public void setBuf(byte[] buf) {
        this.buf = buf;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
