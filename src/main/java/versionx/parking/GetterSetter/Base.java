package versionx.parking.GetterSetter;

/**
 * Name "nm" and key shared by Area, Company and FieldInfo. The setters let Firebase mapping fill
 * both.
 */
public class Base {

    protected String nm;
    protected String key;

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
