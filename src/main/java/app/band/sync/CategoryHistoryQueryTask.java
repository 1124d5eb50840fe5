package app.band.sync;

import com.caltenex.ble.conn.type.CRPCategoryHistoryDay;

/**
 * Runs one category query for the stored day. Id 0 is steps, 1 is calories, and any other id is
 * distance.
 */
public final class CategoryHistoryQueryTask implements Action {

    public final int commandId;
    public final CRPCategoryHistoryDay categoryDay;
    public final SyncSession manager;

    public CategoryHistoryQueryTask(SyncSession manager, CRPCategoryHistoryDay categoryDay, int commandId) {
        this.commandId = commandId;
        this.manager = manager;
        this.categoryDay = categoryDay;
    }

    @Override
    public void run() {
        switch (this.commandId) {
            case 0:
                this.manager.connection.queryStepsCategory(this.categoryDay);
                return;
            case 1:
                this.manager.connection.queryCaloriesCategory(this.categoryDay);
                return;
            default:
                this.manager.connection.queryDistanceCategory(this.categoryDay);
                return;
        }
    }
}
