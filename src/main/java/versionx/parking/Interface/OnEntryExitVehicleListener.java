/*
 * Single callback that passes one string of data to its implementer.
 */
package versionx.parking.Interface;

public interface OnEntryExitVehicleListener
{
	void sendBleData(String data);
}
