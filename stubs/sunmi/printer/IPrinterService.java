/*
 * Plain stand-in for the built-in printer service interface of the Sunmi hand-held (the device
 * maker's own, not served by any registry). It holds only the two calls AidlUtil makes. A
 * service implementing it is bound with BIND_ACTION in package SERVICE_PACKAGE; a test binds a
 * local Binder made from Stub.
 */
package sunmi.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinterService extends IInterface {
    String SERVICE_PACKAGE = "sunmi.printer";
    String BIND_ACTION = "sunmi.printer.IPrinterService";

    /** Resets the printer to its default settings. */
    void printerInit() throws RemoteException;

    /** Prints raw ESC/POS bytes. */
    void sendRAWData(byte[] data) throws RemoteException;

    /**
     * Base for an in-process implementation. asInterface only resolves binders living in this
     * process; a binder from elsewhere gives null.
     */
    abstract class Stub extends Binder implements IPrinterService {
        private static final String DESCRIPTOR = "sunmi.printer.IPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPrinterService) {
                return (IPrinterService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
