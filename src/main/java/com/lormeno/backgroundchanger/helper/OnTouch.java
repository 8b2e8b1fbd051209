/*
 * Callback with one method, removeBorder, taking no arguments.
 */
package com.lormeno.backgroundchanger.helper;

public interface OnTouch {
    void removeBorder();
}
