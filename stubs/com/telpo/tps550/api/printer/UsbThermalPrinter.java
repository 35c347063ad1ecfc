/*
 * Plain stand-in for the Telpo USB thermal printer (com.telpo.tps550.api.printer), with only the
 * calls the app makes. Nothing reaches a device: addString/printLogo collect the slip's lines,
 * printString "prints" them, i.e. writes each to the log under the tag "TelpoPrinter" and appends
 * it to the static list printedLines, which a run can read (and clear). Setting paperOut or
 * overHeat makes printString fail the way the device reports it.
 */
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.telpo.tps550.api.TelpoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbThermalPrinter {
    public static final String TAG = "TelpoPrinter";

    /** Every line printed so far, in order. */
    public static final List<String> printedLines = Collections.synchronizedList(new ArrayList<String>());
    public static volatile boolean paperOut = false;
    public static volatile boolean overHeat = false;

    private final List<String> pending = new ArrayList<String>();

    public UsbThermalPrinter(Context context) {
    }

    public void start(int type) throws TelpoException {
        Log.i(TAG, "start " + type);
    }

    public void stop() {
        Log.i(TAG, "stop");
    }

    public void reset() throws TelpoException {
        pending.clear();
    }

    public String getVersion() throws TelpoException {
        return "stand-in";
    }

    public void setAlgin(int align) throws TelpoException {
    }

    public void setTextSize(int size) throws TelpoException {
    }

    public void addString(String text) throws TelpoException {
        pending.add(text);
    }

    public void printLogo(Bitmap bitmap, boolean isBuffer) throws TelpoException {
        pending.add("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    }

    public void printString() throws TelpoException {
        if (paperOut) {
            throw new NoPaperException();
        }
        if (overHeat) {
            throw new OverHeatException();
        }
        for (String line : pending) {
            Log.i(TAG, line);
            printedLines.add(line);
        }
        pending.clear();
    }

    public void walkPaper(int lines) throws TelpoException {
        Log.i(TAG, "walkPaper " + lines);
    }
}
