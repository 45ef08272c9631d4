package com.app.SpinnerIOS;

/** Stand-in for the SpinnerIOS library (not served by any registry): the picker's listener. */
public interface SpinnerWindow_interface {
    void selectedPosition(int selectedPosition);
}
