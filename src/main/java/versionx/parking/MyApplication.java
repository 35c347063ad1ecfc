/*
 * Application object that, at process start, sets the AIDL flag to true and asks AidlUtil to
 * connect its printer service with this context. It also holds a shared Print object through a
 * getter and setter.
 */
package versionx.parking;

import android.app.Application;

import versionx.parking.GetterSetter.Print;
import versionx.parking.WardenPrinter.AidlUtil;

public class MyApplication extends Application {
    private boolean isAidl;

    public Print getPrint() {
        return print;
    }

    public void setPrint(Print print) {
        this.print = print;
    }

    public Print print;

    public boolean isAidl() {
        return isAidl;
    }

    public void setAidl(boolean mIsHavePrinter) {
        this.isAidl = mIsHavePrinter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setAidl(true);
        AidlUtil.getInstance().connectPrinterService(this);
    }
}
