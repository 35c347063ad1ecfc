/*
 * One process-wide instance binds to the printer service. Its connection callbacks set or clear
 * the printerService field, and each print call checks that field when it runs.
 * connectPrinterService has to be called first, and the asynchronous onServiceConnected has to
 * arrive, before initPrinter or sendRawData reach the printer; until then, and after a disconnect,
 * those calls only log. Remote failures are logged and swallowed, so callers never see an error.
 */
package versionx.parking.WardenPrinter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import sunmi.printer.IPrinterService;

/**
 * Talks to the built-in printer service of the Sunmi device. Where no such service exists the
 * bind fails and every print call is skipped with a log line.
 */
public class AidlUtil {
    private static final String TAG = "AidlUtil";
    private static final AidlUtil mAidlUtil = new AidlUtil();

    /**
     * Null until the connection callback delivers the binder, and null again after a disconnect.
     */
    private IPrinterService printerService;

    private final ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = IPrinterService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            printerService = null;
        }
    };

    private AidlUtil() {
    }

    public static AidlUtil getInstance() {
        return mAidlUtil;
    }

    /**
     * Returns whether the bind was accepted; the service itself arrives later.
     */
    public boolean connectPrinterService(Context context) {
        Intent intent = new Intent(IPrinterService.BIND_ACTION);
        // Naming the package makes the intent explicit, which bindService requires for service
        // intents on Android 5.0 and later.
        intent.setPackage(IPrinterService.SERVICE_PACKAGE);
        // The application context keeps the binding from being tied to whichever activity makes
        // this call.
        return context.getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    public void initPrinter() {
        if (printerService == null) {
            Log.w(TAG, "no printer service, initPrinter skipped");
            return;
        }
        try {
            printerService.printerInit();
        } catch (RemoteException e) {
            Log.e(TAG, "initPrinter failed", e);
        }
    }

    public void sendRawData(byte[] data) {
        if (printerService == null) {
            Log.w(TAG, "no printer service, sendRawData skipped");
            return;
        }
        try {
            // The bytes go to the service unchanged; this class adds no framing or checks of its
            // own.
            printerService.sendRAWData(data);
        } catch (RemoteException e) {
            Log.e(TAG, "sendRawData failed", e);
        }
    }
}
