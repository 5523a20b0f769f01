/*
 * Runnable that carries one SQL call to MySQLOps or SQLiteOps for running on another thread. The
 * MySQLOps constructor stores type 0 with a single String of named arguments, and the SQLiteOps
 * one stores type 1 with a String array. run() casts ops and args back by type.
 */
package com.renvora.plugin.ops;

import java.io.Serializable;

public final class DatabaseTask implements Runnable {
    public final int type;
    public final Object ops;
    public final String sql;
    public final String finalResultKey;
    /**
     * Typed as Serializable so that both a String and a String[] fit in the one field.
     */
    public final Serializable args;

    public DatabaseTask(MySQLOps manager, String sql, String finalResultKey, String namedArgs) {
        type = 0;
        ops = manager;
        this.sql = sql;
        this.finalResultKey = finalResultKey;
        args = namedArgs;
    }

    @Override
    public final void run() {
        // Any type other than 0 goes to SQLiteOps.
        switch (type) {
            case 0:
                MySQLOps.runExecSql((MySQLOps) ops, sql, finalResultKey, (String) args);
                break;
            default:
                SQLiteOps.runExecSql((SQLiteOps) ops, sql, (String[]) args, finalResultKey);
                break;
        }
    }

    public DatabaseTask(SQLiteOps manager, String sql, String[] args, String finalResultKey) {
        type = 1;
        ops = manager; // SQLiteOps instance
        this.sql = sql;
        this.args = args;
        this.finalResultKey = finalResultKey;
    }
}
