/*
 * Time-plus-device stamp for a parking entry or exit. VehicleDetailDialogFragment fills dt from
 * the exit time and dId and dNm from the login uuid and device name.
 */
package versionx.parking.GetterSetter;

public class ParkingInOut {
    private long dt;
    private String dId;
    private String dNm;

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public String getdId() {
        return dId;
    }

    public void setdId(String dId) {
        this.dId = dId;
    }

    public String getdNm() {
        return dNm;
    }

    public void setdNm(String dNm) {
        this.dNm = dNm;
    }

    public ParkingInOut() {
    }

    public ParkingInOut(String dId, String dNm, long dt) {
        this.dId = dId;
        this.dNm = dNm;
        this.dt = dt;
    }
}
