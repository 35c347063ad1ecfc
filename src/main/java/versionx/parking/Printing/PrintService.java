/*
 * Keeps a Bluetooth serial (RFCOMM) printer link on one background HandlerThread, shared through a
 * static field so any screen can reach it while the service lives. Callers queue connect and write
 * jobs through connectBt and handleCmd, and each job finishes before the next starts. Results are
 * posted as Messages to every registered Handler, each on its own thread. Destroying the service
 * closes the socket, stops the thread and clears the field, so a later start builds a fresh one.
 */
package versionx.parking.Printing;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the link to a Bluetooth ESC/POS printer. The link lives in the static workThread, created
 * when the service is created, so it stays null until someone has started this service. Results
 * go to every Handler registered through addHandler: MSG_CONNECT_RESULT is the connection result
 * (arg1 1 on success, obj the address) and MSG_WRITE_RESULT the print result (arg1 1 when the
 * bytes were written).
 */
public class PrintService extends Service {
    private static final String TAG = "PrintService";

    public static WorkThread workThread;
    /**
     * CopyOnWriteArrayList lets screens add or remove handlers while the work thread iterates in
     * notifyHandlers; each loop walks a fixed snapshot.
     */
    private static final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    public static void addHandler(Handler handler) {
        // The contains check keeps a handler from being listed twice, which would deliver every
        // result to it twice.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static void delHandler(Handler handler) {
        handlers.remove(handler);
    }

    private static void notifyHandlers(int what, int arg1, Object obj) {
        for (Handler handler : handlers) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (workThread == null) {
            workThread = new WorkThread();
            workThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workThread != null) {
            workThread.disconnectBt();
            // quit drops queued jobs that have not started, so their result messages are never
            // sent.
            workThread.quit();
            workThread = null;
        }
    }

    /**
     * Runs connect and write requests one at a time on its own looper, off the main thread.
     */
    public static class WorkThread extends HandlerThread {
        public static final int CMD_WRITE = 100100;
        public static final int CMD_SET_PRINT_TYPE = 100122;
        public static final int MSG_CONNECT_RESULT = 100005;
        public static final int MSG_WRITE_RESULT = 100101;
        // Serial port profile
        private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        private Handler workHandler;
        private volatile boolean connected = false;
        private volatile boolean connecting = false;
        private volatile BluetoothSocket socket;
        private volatile OutputStream outputStream;
        private Bundle printType;

        WorkThread() {
            super("PrintWorkThread");
        }

        /**
         * Created lazily because getLooper waits until the started thread has its looper;
         * synchronized so concurrent first calls build only one handler.
         */
        private synchronized Handler getWorkHandler() {
            if (workHandler == null) {
                workHandler = new Handler(getLooper());
            }
            return workHandler;
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isConnecting() {
            return connecting;
        }

        /**
         * Starts a connection; the result arrives later as message MSG_CONNECT_RESULT.
         */
        public void connectBt(final String address) {
            // Set on the caller's thread before queuing, so isConnecting already returns true when
            // connectBt returns.
            connecting = true;
            getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    closeSocket();
                    try {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        // Discovery is cancelled because a running scan slows an RFCOMM connect.
                        // connect blocks this thread, so queued writes wait until it ends.
                        adapter.cancelDiscovery();
                        socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        connected = true;
                    } catch (Exception e) {
                        Log.e(TAG, "connect " + address + " failed", e);
                        closeSocket();
                    }
                    // connecting is cleared before notifying, so a handler that reads isConnecting
                    // on the message sees false.
                    connecting = false;
                    notifyHandlers(MSG_CONNECT_RESULT, connected ? 1 : 0, address);
                }
            });
        }

        public void disconnectBt() {
            // Runs directly on the caller's thread rather than queued, so it takes effect ahead of
            // pending jobs; a write that runs afterwards finds connected false and reports 0.
            closeSocket();
            connecting = false;
        }

        /**
         * CMD_WRITE writes data's "bytespara1" from offset "intpara1" for "intpara2" bytes (result
         * MSG_WRITE_RESULT); CMD_SET_PRINT_TYPE keeps data, which may be null, as the print type.
         */
        public void handleCmd(int cmd, final Bundle data) {
            switch (cmd) {
                case CMD_WRITE:
                    getWorkHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            int result = 0;
                            // The stream is read once into a local because closeSocket on another
                            // thread may null the field between the check and the write.
                            OutputStream out = outputStream;
                            try {
                                if (connected && out != null && data != null) {
                                    // For example, bytespara1 of 48 bytes with intpara1 0 and
                                    // intpara2 48 sends the whole array. result stays 0 when the
                                    // link is down or data is null.
                                    out.write(data.getByteArray("bytespara1"), data.getInt("intpara1"), data.getInt("intpara2"));
                                    out.flush();
                                    result = 1;
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "write failed", e);
                                // A failed write closes the link, so isConnected turns false and
                                // later writes report 0 until a reconnect.
                                closeSocket();
                            }
                            notifyHandlers(MSG_WRITE_RESULT, result, null);
                        }
                    });
                    break;
                case CMD_SET_PRINT_TYPE:
                    printType = data;
                    break;
            }
        }

        private synchronized void closeSocket() {
            // The flag and stream are cleared before the socket closes so other threads stop using
            // the link first; the socket is nulled even if close throws.
            connected = false;
            outputStream = null;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed", e);
                }
                socket = null;
            }
        }
    }
}
