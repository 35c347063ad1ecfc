/*
 * Pairs a vehicle's entry time with a file path, using plain getters and setters that default to
 * zero and null.
 */
package versionx.parking.GetterSetter;

public class RecordedVehicle {

    private long in_time;

    private String file_path;

    public long getIn_time() {
        return in_time;
    }

    public void setIn_time(long in_time) {
        this.in_time = in_time;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

}
