/*
 * Pair of fs and ts slot counts for one vehicle type, filled by Company.toObject.
 */
package versionx.parking.GetterSetter;

public class ParkingSlots {

    public int getFs() {
        return fs;
    }

    public void setFs(int fs) {
        this.fs = fs;
    }

    public int getTs() {
        return ts;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }

    private int fs;
    private int ts;
}
