/*
 * Holds a single SQLite store of KillerEntity rows in its own database file and creates that table
 * when the database is first created.
 */
package ch.dorlevan.nxdroid.wall.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.wall.persistence.entity.KillerEntity;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public final class KillerDatabase extends Database
{
    /**
     * Built in its initializer, which runs before the constructor body, so it exists by the time
     * onCreate runs.
     */
    public final SizedCachedDao<KillerEntity> killerStore = new SizedCachedDao<KillerEntity>(this, new ReflectiveDefinition<KillerEntity>(KillerEntity.class), 10);

    public KillerDatabase(final Context context)
    {
        super(context);
    }

    @Override
    public final void onCreate(final SQLiteDatabase database)
    {
        db = database;

        killerStore.createTable();
    }

    public final void openDatabase()
    {
        // Same version scheme as CardDatabase.encodeVersion: 6000000 + 1 * 1000 + 2 gives 6001002.
        openDatabase("NxDroidKillers.sqlite", 6000000 + 1 * 1000 + 2);
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase database, final String databaseName, final int oldVersion, final int newVersion)
    {
    }
}
