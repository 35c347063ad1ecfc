/*
 * Callback that hands one RecordedVehicle to an implementer, returning nothing.
 */
package versionx.parking.Interface;

import versionx.parking.GetterSetter.RecordedVehicle;

public interface OnRecordedVehicleClickListener
{
    void setRecordedVehicle(RecordedVehicle recordedVehicle);
}
