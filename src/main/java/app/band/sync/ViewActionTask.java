/*
 * Holds one int argument and a target that each entry point casts differently: perform treats it
 * as a SideSheetBehavior and sets its state, while run treats it as a SyncSession and issues a
 * training or GPS detail query.
 */
package app.band.sync;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

import view.ViewCommand;

public final class ViewActionTask implements Action, ViewCommand {
    public final int mode;
    public final Object target;
    public final int argument;

    public ViewActionTask(int value, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.argument = value;
    }

    @Override
    public boolean perform(View v) {
        ((SideSheetBehavior) this.target).setState(this.argument);
        return true;
    }

    @Override
    public void run() {
        // Mode 0 queries training and any other mode GPS detail; a target of another type throws
        // ClassCastException on the cast.
        switch (this.mode) {
            case 0:
                ((SyncSession) this.target).connection.queryTraining(this.argument);
                return;
            default:
                ((SyncSession) this.target).connection.queryGpsDetail(this.argument);
                return;
        }
    }
}
