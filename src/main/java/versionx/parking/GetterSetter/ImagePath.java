package versionx.parking.GetterSetter;

/**
 * One picture. In a form's list, key is the image key and val the local path or URL. As a row of
 * the upload queue (FirebaseImagePath) it carries the row id, history key, storage folder, local
 * path, session URI, time stamp (month), collection name and the reference table's database path.
 */
public class ImagePath {

    private String key;
    private String val;
    private String rowId;
    private String hisKey;
    private String storagePath;
    private String localPath;
    private String sessionUri;
    private String month;
    private String databaseCollNm;
    private String databasePath;

    public ImagePath() {
    }

    public ImagePath(String key, String val) {
        this.key = key;
        this.val = val;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVal() {
        return val;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getHisKey() {
        return hisKey;
    }

    public void setHisKey(String hisKey) {
        this.hisKey = hisKey;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getSessionUri() {
        return sessionUri;
    }

    public void setSessionUri(String sessionUri) {
        this.sessionUri = sessionUri;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDatabaseCollNm() {
        return databaseCollNm;
    }

    public void setDatabaseCollNm(String databaseCollNm) {
        this.databaseCollNm = databaseCollNm;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public void setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
    }
}
