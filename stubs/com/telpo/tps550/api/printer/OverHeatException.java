/*
 * Plain stand-in for the Telpo printer SDK's "print head too hot" exception.
 */
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class OverHeatException extends TelpoException {
    public OverHeatException() {
        super();
    }
}
