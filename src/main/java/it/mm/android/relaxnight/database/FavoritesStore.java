/*
 * Stores favorite sound ids in the favorites table and reads them back as ids or as titles looked
 * up in the night_title_array resource. open must run before any query or change, because it
 * creates the helper and writable database the other methods share; close releases them. Most
 * failures are caught and shown as a toast, so callers get an empty or partial list, -1 or 0
 * instead of an exception.
 */
package it.mm.android.relaxnight.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import it.mm.android.relaxnight.R;
import it.mm.android.relaxnight.RelaxApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * It's a data store for favorite sounds
 */
public class FavoritesStore {

    private final String[] titles;
    private final Context context;
    private SQLiteDatabase database;
    private FavoritesDbHelper dbHelper;

    /**
     * The constructor for this data store
     *
     * @param context The application context
     */
    public FavoritesStore(Context context) {
        this.context = context;
        // Titles are indexed by sound id, so a stored id is expected to be a valid position in
        // this array.
        titles = context.getResources().getStringArray(R.array.night_title_array);
    }

    /**
     * It queries the ids of the favorite sounds
     *
     * @return A cursor object
     */
    private Cursor queryFavorites() {
        // Ascending order makes getFirstFavoriteId return the smallest id and keeps both list
        // methods sorted by id.
        return database.rawQuery("SELECT id_sound FROM favorite_sounds "
                + "ORDER BY id_sound ASC", new String[]{});
    }

    /**
     * It closes this store freeing up resources
     */
    public void close() {
        // Closing the helper closes the database it opened; the store needs open again before
        // further use.
        dbHelper.close();
    }

    /**
     * It clears the favorites list
     *
     * @return The number of deleted rows
     */
    public int clearFavorites() {
        // A null where clause deletes every row and returns how many were removed; this call has
        // no handler, so a failure here reaches the caller.
        int changes = database.delete(FavoritesDbHelper.D_TABLE_FAV_SOUNDS, null, null);
        // we drop the auto-increment
        try {
            // Removing the table's SQLITE_SEQUENCE row restarts _id numbering at 1; a failure is
            // only logged because the rows are already gone.
            database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'favorite_sounds'");
        } catch (SQLException e) {
            RelaxApplication.logSelectContent("errors", "sqlite_sequence: " + e.getMessage());
        }
        return changes;
    }

    /**
     * It removes a sound from favorites
     *
     * @param idSound The id of the sound to be removed
     */
    public void removeFavorite(int idSound) {
        try {
            // Deletes every row with this id, so duplicate entries all go at once.
            database.delete(FavoritesDbHelper.D_TABLE_FAV_SOUNDS, "id_sound= ?",
                    new String[]{String.valueOf(idSound)});
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_access_db, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * It adds a sound to favorites
     *
     * @param idSound The id of the sound to be added
     */
    public void addFavorite(int idSound) {
        try {
            ContentValues values = new ContentValues();
            values.put("id_sound", idSound);
            // Adds a new row each time, even when the id is already present; insertOrThrow makes
            // failures reach the catch as SQLException.
            database.insertOrThrow(FavoritesDbHelper.D_TABLE_FAV_SOUNDS, null, values);
        } catch (SQLException s_ex) {
            Toast.makeText(context, R.string.error_access_db, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * It prepares the favorite store
     */
    public void open() {
        try {
            dbHelper = new FavoritesDbHelper(context);
            // If opening fails, database stays unset and the toast is the only signal.
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_access_db, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * It retrieves the list of favorite sound names from their ids
     *
     * @return The favorites list
     */
    public List<String> getFavoriteTitles() {

        List<String> list = new ArrayList<>();
        try {
            Cursor cursor = queryFavorites();
            while (cursor.moveToNext()) {
                int idSound = cursor.getInt(cursor.getColumnIndex("id_sound"));
                // A failure partway, such as an id outside titles, stops the loop, and the titles
                // collected so far are returned.
                list.add(titles[idSound]);
            }
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_access_db, Toast.LENGTH_LONG).show();
        }
        return list;
    }

    /**
     * It retrieves the first element of the favorite list.
     *
     * @return The id of the element to be retrieved
     */
    public int getFirstFavoriteId() {
        // -1 means no favorites or a failed query; with ids 7 and 3 stored, the result is 3.
        int idSound = -1;
        try {
            Cursor cursor = queryFavorites();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    idSound = cursor.getInt(cursor.getColumnIndex("id_sound"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_access_db, Toast.LENGTH_LONG).show();
        }
        return idSound;
    }

    /**
     * @return It returns the list of ids of the favorite sounds
     */
    public List<Integer> getFavoriteIds() {
        List<Integer> fav = new ArrayList<>();
        try {
            Cursor cursor = queryFavorites();
            while (cursor.moveToNext()) {
                fav.add(cursor.getInt(cursor.getColumnIndex("id_sound")));
            }
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_access_db, Toast.LENGTH_LONG).show();
        }
        return fav;
    }

    /**
     * It counts the number of occurrences of a favorite
     *
     * @param idSound The id of the sound those occurrences are to be counted
     * @return The number of occurrences of the sound specified
     */
    public int countFavorite(int idSound) {

        int count = 0;

        try {
            String sql = "SELECT * FROM " + FavoritesDbHelper.D_TABLE_FAV_SOUNDS
                    + " WHERE id_sound = ?";

            // Every matching row is counted, so a sound added twice gives 2; 0 also covers a
            // failed query.
            Cursor cursor = database.rawQuery(sql, new String[]{
                    String.valueOf(idSound)});
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_access_db, Toast.LENGTH_LONG).show();
        }

        return count;
    }


}
