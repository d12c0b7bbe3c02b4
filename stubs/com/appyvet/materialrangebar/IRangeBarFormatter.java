// Stand-in for material-rangebar's IRangeBarFormatter: turns a pin value into the text drawn on the pin.
package com.appyvet.materialrangebar;

public interface IRangeBarFormatter {
    String format(String value);
}
