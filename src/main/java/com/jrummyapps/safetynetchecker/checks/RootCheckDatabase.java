/*
 * Process-wide singleton describing the SQLite database named rootcheck at schema version 1.
 * createConfig registers the root check and BusyBox history DAOs before building the config from
 * the application context, which is how each table becomes reachable by name through getTable.
 */
package com.jrummyapps.safetynetchecker.checks;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.database.BaseDatabase;
import com.jrummyapps.android.database.DatabaseConfig;

public class RootCheckDatabase extends BaseDatabase {

    private static final RootCheckDatabase INSTANCE = new RootCheckDatabase();

    public static RootCheckDatabase getInstance() {
        return INSTANCE;
    }

    private RootCheckDatabase() {
        super();
    }

    @Override
    public String getName() {
        return "rootcheck";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    protected DatabaseConfig createConfig() {
        registerDao(new RootCheckHistoryTable());
        registerDao(new BusyBoxHistoryTable());
        return new DatabaseConfig(AppContext.getAppContext(), this);
    }
}
