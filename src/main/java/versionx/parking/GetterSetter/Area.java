/*
 * Holds an area's name and key, returns the name as its text form, and counts two areas as equal
 * when their keys match regardless of case.
 */
package versionx.parking.GetterSetter;

public class Area extends Base {

    public Area() {
    }

    public Area(String nm, String key) {
        this.nm = nm;
        this.key = key;
    }

    @Override
    public String toString() {
        return nm;
    }

    /**
     * Only keys are compared, case-insensitively, so keys "A1" and "a1" make equal areas.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        Area a = (Area) obj;
        return a.key.equalsIgnoreCase(this.key);
    }
}
