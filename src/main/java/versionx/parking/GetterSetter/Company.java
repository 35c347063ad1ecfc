/*
 * Models a company with a name, key, charge flag and two-wheeler and four-wheeler slot counts.
 * toObject builds one from a Firestore document for a given area, reading the slot numbers from
 * paths nested under that area id. The source snapshot is kept on the object.
 */
package versionx.parking.GetterSetter;

import com.google.firebase.database.Exclude;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;

public class Company extends Base {

    private ParkingSlots twoWheeler, fourWheeler;

    private boolean ch;
    private DocumentSnapshot companySnap;

    public DocumentSnapshot getCompanySnap() {
        return companySnap;
    }

    public void setCompanySnap(DocumentSnapshot companySnap) {
        this.companySnap = companySnap;
    }

    public Company() {
    }

    public boolean isCh() {
        return ch;
    }

    public void setCh(boolean ch) {
        this.ch = ch;
    }

    public Company(String key, String nm) {
        this.nm = nm;
        this.key = key;
    }

    public ParkingSlots getTwoWheeler() {
        return twoWheeler;
    }

    public void setTwoWheeler(ParkingSlots twoWheeler) {
        this.twoWheeler = twoWheeler;
    }

    public ParkingSlots getFourWheeler() {
        return fourWheeler;
    }

    public void setFourWheeler(ParkingSlots fourWheeler) {
        this.fourWheeler = fourWheeler;
    }

    @Override
    public String toString() {
        return nm;
    }

    /**
     * For areaId "x", it reads area.x.2w.fs, area.x.2w.ts, area.x.4w.fs and area.x.4w.ts. All four
     * must be present, because each value is read through toString. Going through toString and
     * Integer.valueOf accepts both stored numbers and numeric strings.
     */
    @Exclude
    public static Company toObject(DocumentSnapshot document, String areaId) {
        Company c = new Company();
        c.setCompanySnap(document);
        c.setKey(document.getId());
        c.setNm(document.getString("nm"));
        // When the document has no "ch" field, ch stays false.
        if (document.contains("ch")) {
            c.setCh(document.getBoolean("ch"));
        }
        ParkingSlots two = new ParkingSlots();
        two.setFs(Integer.valueOf(document.get(FieldPath.of("area", areaId, "2w", "fs")).toString()));
        two.setTs(Integer.valueOf(document.get(FieldPath.of("area", areaId, "2w", "ts")).toString()));
        ParkingSlots four = new ParkingSlots();
        four.setFs(Integer.valueOf(document.get(FieldPath.of("area", areaId, "4w", "fs")).toString()));
        four.setTs(Integer.valueOf(document.get(FieldPath.of("area", areaId, "4w", "ts")).toString()));
        c.setFourWheeler(four);
        c.setTwoWheeler(two);
        return c;
    }

}
