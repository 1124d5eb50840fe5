package com.caltenex.ble.sifli.dfu;

/**
 * Where an upgrade stands; the values are those DfuUpgrader sets.
 */
public class DFUState {

    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
