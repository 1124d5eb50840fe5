/*
 * Defers one category query for a given history day on the session's band connection, picking
 * steps, calories or distance by a numeric command id.
 */
package app.band.sync;

import com.caltenex.ble.conn.type.CRPCategoryHistoryDay;

public final class CategoryHistoryQueryTask implements Action {

    public final int commandId;
    public final CRPCategoryHistoryDay categoryDay;
    public final SyncSession session;

    public CategoryHistoryQueryTask(SyncSession session, CRPCategoryHistoryDay categoryDay, int commandId) {
        this.commandId = commandId;
        this.session = session;
        this.categoryDay = categoryDay;
    }

    @Override
    public void run() {
        // Ids 0 and 1 pick steps and calories; any other id, negative or above 1, falls through to
        // the distance query.
        switch (this.commandId) {
            case 0:
                this.session.connection.queryStepsCategory(this.categoryDay);
                return;
            case 1:
                this.session.connection.queryCaloriesCategory(this.categoryDay);
                return;
            default:
                this.session.connection.queryDistanceCategory(this.categoryDay);
                return;
        }
    }
}
