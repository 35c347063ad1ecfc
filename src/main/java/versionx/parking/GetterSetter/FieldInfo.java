/*
 * Describes one configurable form field: name, type, size, order, value, option labels and flags
 * for mandatory, print, edit and search. addField fills one from a Realtime Database snapshot. It
 * sets only the values it reads, so fieldTyp, value and order keep their defaults until set
 * elsewhere.
 */
package versionx.parking.GetterSetter;

import com.google.firebase.database.DataSnapshot;

import java.util.TreeMap;

public class FieldInfo extends Base {

    private String typ, fieldTyp, value, size;
    private int order;
    private boolean mandatory, print, edt, srch;
    private TreeMap<String, String> options;

    public boolean isSrch() {
        return srch;
    }

    public void setSrch(boolean srch) {
        this.srch = srch;
    }

    public boolean isEdt() {
        return edt;
    }

    public void setEdt(boolean edt) {
        this.edt = edt;
    }

    public boolean isPrint() {
        return print;
    }

    public void setPrint(boolean print) {
        this.print = print;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public String getFieldTyp() {
        return fieldTyp;
    }

    public void setFieldTyp(String fieldTyp) {
        this.fieldTyp = fieldTyp;
    }

    public TreeMap<String, String> getOptions() {
        return options;
    }

    public void setOptions(TreeMap<String, String> options) {
        this.options = options;
    }

    /**
     * "req" must be present, since its Boolean is unboxed into a primitive. The print, size, edt
     * and srch children are optional and default to false or null when absent.
     */
    public static FieldInfo addField(DataSnapshot ds) {
        FieldInfo fi = new FieldInfo();
        fi.setKey(ds.getKey());
        fi.setNm(ds.child("nm").getValue(String.class));
        fi.setMandatory(ds.child("req").getValue(Boolean.class));
        fi.setTyp(ds.child("typ").getValue(String.class));
        if (ds.hasChild("print"))
            fi.setPrint(ds.child("print").getValue(Boolean.class));
        // The map is inverted, with each option's label as the key and the option's child key as
        // the value. The case-insensitive order makes lookup by label ignore case. Two labels
        // differing only in case share one entry, and the child read later keeps its key.
        TreeMap<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (DataSnapshot ds1 : ds.child("opt").getChildren()) {
            map.put(ds1.getValue().toString(), ds1.getKey());
        }
        fi.setOptions(map);
        if (ds.hasChild("size"))
            fi.setSize(ds.child("size").getValue(String.class));
        if (ds.hasChild("edt"))
            fi.setEdt(ds.child("edt").getValue(Boolean.class));
        if (ds.hasChild("srch"))
            fi.setSrch(ds.child("srch").getValue(Boolean.class));
        return fi;
    }
}
