/*
 * Carries one parking record: key, area and company ids, company name, registration, vehicle type,
 * amount, exit flag, charge flag, in and out stamps, and a map of custom field values keyed by
 * field. Several names match keys that VehicleDetailDialogFragment writes, such as amt, e and out.
 */
package versionx.parking.GetterSetter;

import java.util.HashMap;

public class ParkingHistory {
    private String key;
    private String aId;
    private String cId;
    private String cNm;
    private int amt;
    private int typ;
    private int e;
    public String reg;
    public ParkingInOut in;
    public ParkingInOut out;
    private boolean ch;
    private HashMap<String, HashMap<String, String>> customFieldMap;

    public ParkingHistory() {
    }

    /**
     * The in stamp gets the entry time with no device id or name. out stays null and amt and e
     * stay 0 until the vehicle exits.
     */
    public ParkingHistory(String key, String aId, String cId, String reg, int typ, long inDt, boolean ch) {
        this.key = key;
        this.aId = aId;
        this.cId = cId;
        this.reg = reg;
        this.typ = typ;
        this.in = new ParkingInOut(null, null, inDt);
        this.ch = ch;
    }

    public boolean isCh() {
        return ch;
    }

    public void setCh(boolean ch) {
        this.ch = ch;
    }

    public String getcId() {
        return cId;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }

    public String getcNm() {
        return cNm;
    }

    public void setcNm(String cNm) {
        this.cNm = cNm;
    }

    public int getAmt() {
        return amt;
    }

    public void setAmt(int amt) {
        this.amt = amt;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getaId() {
        return aId;
    }

    public void setaId(String aId) {
        this.aId = aId;
    }

    public int getTyp() {
        return typ;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    /**
     * e is 1 once the vehicle has exited, the value updateAmount writes.
     */
    public int getE() {
        return e;
    }

    public void setE(int e) {
        this.e = e;
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public ParkingInOut getIn() {
        return in;
    }

    public void setIn(ParkingInOut in) {
        this.in = in;
    }

    public ParkingInOut getOut() {
        return out;
    }

    public void setOut(ParkingInOut out) {
        this.out = out;
    }

    public HashMap<String, HashMap<String, String>> getCustomFieldMap() {
        return customFieldMap;
    }

    public void setCustomFieldMap(HashMap<String, HashMap<String, String>> customFieldMap) {
        this.customFieldMap = customFieldMap;
    }
}
