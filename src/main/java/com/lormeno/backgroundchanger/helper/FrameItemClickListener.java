/*
 * Callback that receives a frame's id and position when it is clicked.
 */
package com.lormeno.backgroundchanger.helper;

public interface FrameItemClickListener {

    void onframeItemClick(int frameId, int pos);
}
