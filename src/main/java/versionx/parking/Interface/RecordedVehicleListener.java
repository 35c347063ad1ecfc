/*
 * Callback delivering one RecordedVehicle to an implementer; it returns nothing.
 */
package versionx.parking.Interface;

import versionx.parking.GetterSetter.RecordedVehicle;

public interface RecordedVehicleListener {
    void getRecordedVehicle(RecordedVehicle recordedVehicle);
}
