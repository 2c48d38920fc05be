/*
 * Receives ActionBar taps: a chosen item's tag, or a tap on no control.
 */
package com.ellaria.core;

public interface ActionBarCallback
{
    void blankSpaceTapped();
    void menuItemSelected(int tag);
}
