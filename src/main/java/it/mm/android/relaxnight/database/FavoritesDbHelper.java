/*
 * Creates the favorites SQLite database at schema version 1, with one table of favorite sound ids
 * that FavoritesStore reads and changes.
 */
package it.mm.android.relaxnight.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * It is a Database helper: it creates a local database for favorite sounds
 */
public class FavoritesDbHelper extends SQLiteOpenHelper {

    /**
     * Package-visible so FavoritesStore can name the table in its calls.
     */
    static final String D_TABLE_FAV_SOUNDS = "favorite_sounds";

    /**
     * It creates an instance of the helper
     *
     * @param context The current application context
     */
    public FavoritesDbHelper(Context context) {
        super(context, "favorite.db", null, 1);
    }

    /**
     * It sets up the Database
     *
     * @param db A SQLite Database object
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id_sound has no unique constraint, so one sound can fill several rows; AUTOINCREMENT
        // keeps a counter in SQLITE_SEQUENCE, which clearFavorites resets.
        db.execSQL("CREATE TABLE " + D_TABLE_FAV_SOUNDS + " "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_sound INTEGER NOT NULL"
                + "); ");
    }
    /**
     * @param db A SQLite Database object
     * @param oldVer The older version of the database
     * @param newVer The new version of the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }
}
