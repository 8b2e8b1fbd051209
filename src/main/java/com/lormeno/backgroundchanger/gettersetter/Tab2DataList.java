/*
 * Serializable holder for a single tab2_id number.
 */
package com.lormeno.backgroundchanger.gettersetter;

import java.io.Serializable;

public class Tab2DataList implements Serializable {
    private int tab2_id;
    public int getTab2_id() {
        return tab2_id;
    }

    public void setTab2_id(int tab2_id) {
        this.tab2_id = tab2_id;
    }
}
