/*
 * Plain holder for one rate entry: a company id, a vehicle type kept as text, fr and to bounds,
 * and an amount. Nothing here checks that fr is not above to.
 */
package versionx.parking.GetterSetter;

public class ParkingRate {

    private String cId;
    private String typ;
    private int fr;
    private int to;
    private int amt;

    public int getAmt() {
        return amt;
    }

    public void setAmt(int amt) {
        this.amt = amt;
    }

    public int getFr() {
        return fr;
    }

    public void setFr(int fr) {
        this.fr = fr;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public String getcId() {
        return cId;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }
}
