package com.ellaria.core;

/**
 * Common methods needed by programs that manipulate dialog windows.
 */
public interface DialogInterface {
    /** Shows this dialog. */
    public void show();
    /** Brings the dialog to the front of the display. */
    public void bringToFront();
    /** Hides this dialog. */
    public void hide();
    /** Handles button-press events with the given tag constant value. */
    public void select(int tag);
    /** Handles input events functionally equivalent to cancel button. */
    public void cancel();
}
