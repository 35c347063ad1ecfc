/*
 * Callback contract for print data: exit gets a history record, output buffer and payable amount;
 * entry gets document fields and field info.
 */
package versionx.parking.Interface;

import java.util.List;
import java.util.Map;

import versionx.parking.GetterSetter.FieldInfo;
import versionx.parking.GetterSetter.ParkingHistory;

public interface GetPrintDataListener {
    void getExitPrintData(ParkingHistory histRawData, StringBuilder printOutData, int payableAmount);
    void getEntryPrintData(Map<String, Object> inputDocData, String companyKey , String docId, List<FieldInfo> fieldInfoList);
}
