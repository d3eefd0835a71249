/*
 * Holds named database connection definitions and opens each JDBC connection lazily through the
 * callback on first request. Every entry in the shared map carries its definition, its open
 * connection and a connected flag. The flag is set by markForCommit, and commitOrRollback settles
 * only flagged entries. closeConnections commits pending work and then closes every connection
 * while keeping the definitions, so a later getConnection reopens them. closeAll also discards the
 * definitions. All public operations are synchronized on the pool.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.DBConnectionCallback;
import com.aldazo.mapper.rimu.RimuError;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A container for JDBC connections, and the definition of that
 * connection.
 */

final class ConnectionPool {
    protected DBConnectionCallback callback;
    /**
     * Maps each connection name to its ConnectionEntry; names are unique because addConnection
     * refuses duplicates.
     */
    protected Map connections = new HashMap();

    ConnectionPool(DBConnectionCallback callback) {
        this.callback = callback;
    }

    /** Destructor for the connection pool. */
    protected void finalize() throws Throwable {
        try {
            // super.finalize still runs in the finally block if closeAll throws, for example a
            // RimuError from a failed commit.
            closeAll();
        } finally {
            super.finalize();
        }
    }

    final synchronized void closeAll() {
        // Connections are closed before the map is cleared, because clearing first would leave
        // them unreachable and still open.
        closeConnections();
        connections.clear();
    }

    final synchronized void closeConnections() {
        // Pending work is committed before closing; if the commit throws, the error propagates and
        // no connection in this loop is closed.
        commitOrRollback(true);

        //close every open connection
        Collection conVals = connections.values();
        Iterator conEnum = conVals.iterator();

        while (conEnum.hasNext()) {
            ConnectionEntry ce = (ConnectionEntry) conEnum.next();
            try {
                // A failed close is ignored, and the entry is nulled anyway so the next
                // getConnection opens a fresh connection.
                if (ce.connection != null)
                    ce.connection.close();
            } catch (SQLException ex) {
            }
            ce.connection = null;
        }
    }

    final synchronized boolean addConnection(
        String name,
        MapperSchema definition) {
        ConnectionEntry existing = findEntry(name);

        // A duplicate name returns false and keeps the first definition unchanged.
        if (existing == null) {
            existing = new ConnectionEntry(name, definition);
            connections.put(name, existing);
            return true;
        } else
            return false;
    }

    final synchronized Connection getConnection(String name) {
        ConnectionEntry ent = findEntry(name);

        if (ent == null)
            return null;

        // If the connection isn't already open - open it now
        if (ent.connection == null)
            openConnection(ent);

        return ent.connection;
    }

    final synchronized MapperSchema getDefinition(String name) {
        ConnectionEntry ent = findEntry(name);

        if (ent != null) {
            return ent.source;
        }

        return null;
    }

    final synchronized void markForCommit(String name) {
        // findEntry returns null for an unknown name, so this throws NullPointerException unless
        // the name was added first.
        findEntry(name).connected = true;
    }

    final synchronized void commitOrRollback(boolean commit) {
        //run through all of the connections which are marked as having established
        //a connection
        Collection conVals = connections.values();
        Iterator conEnum = conVals.iterator();

        while (conEnum.hasNext()) {
            ConnectionEntry ce = (ConnectionEntry) conEnum.next();

            // Only entries that are flagged and have a valid definition are committed or rolled
            // back. The flag is cleared for each entry visited, whether or not work was settled.
            if (ce.connected && ce.source.isValid()) {
                try {
                    if (commit)
                        ce.connection.commit();
                    else
                        ce.connection.rollback();
                } catch (SQLException ex) {
                    // An SQLException aborts the loop with error 2049, so entries not yet visited
                    // keep their connected flag.
                    throw new RimuError(2049, "Could not " + (commit ? "commit" : "roll back") + " the sproc calls, " + ex.getMessage());
                }
            }

            ce.connected = false;
        }
    }

    protected final ConnectionEntry findEntry(String name) {
        Object obj = connections.get(name);

        if (obj != null)
            return ((ConnectionEntry) obj);
        else
            return null;
    }

    protected final boolean openConnection(ConnectionEntry ent) {
        ent.connection = callback.createConnection(ent.name);
        if (ent.connection == null)
            return false;

        return true;
    }

    protected static void removeEntry(Iterator ix) {
        ix.remove();
    }
}
