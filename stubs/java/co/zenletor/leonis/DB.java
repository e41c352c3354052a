/*
 * Stand-in for the platform library's DB (co.zenletor.leonis), written from its callers in the
 * Offers kit: SQLite through SQLiteOpenHelper. A class's table is its simple name, and a row
 * becomes an object through the class's (Cursor) constructor.
 */
package co.zenletor.leonis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DB {

    public interface DBListener {
        void onCreate(SQLiteDatabase db);
        void onUpgrade(SQLiteDatabase db, int version_before, int version_after);
    }

    private static DB instance;

    private final String path;
    private final SQLiteOpenHelper helper;
    private boolean debug = false;

    private DB(Context context, String path, int version, final DBListener listener) {
        this.path = path;
        this.helper = new SQLiteOpenHelper(context, path, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                listener.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                listener.onUpgrade(db, oldVersion, newVersion);
            }
        };
    }

    /** One helper per database file: the same path gives the same instance until onDestory. */
    public static synchronized DB getInstance(Context context, String path, int version, DBListener listener) {
        if (instance == null || !instance.path.equals(path)) {
            instance = new DB(context, path, version, listener);
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public <T> List<T> select(Class<T> cls, String where, String[] args) {
        return select(cls, where, args, null, null);
    }

    public synchronized <T> List<T> select(Class<T> cls, String where, String[] args, String orderBy, String limit) {
        log("SELECT", cls, where, args, "ORDER BY " + orderBy + " LIMIT " + limit);
        List<T> result = new ArrayList<>();
        Cursor cursor = db().query(cls.getSimpleName(), null, none(where), none(where) == null ? null : args,
                null, null, none(orderBy), none(limit));
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor(Cursor.class);
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                result.add(constructor.newInstance(cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cls.getName() + " has no usable (Cursor) constructor", e);
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T> T one(Class<T> cls, String where, String[] args) {
        List<T> rows = select(cls, where, args, null, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T> T getId(Class<T> cls, int id) {
        return one(cls, "id == ?", new String[]{String.valueOf(id)});
    }

    public <T> T get_id(Class<T> cls, int _id) {
        return one(cls, "_id == ?", new String[]{String.valueOf(_id)});
    }

    public synchronized int count(Class<?> cls, String where, String[] args) {
        log("COUNT", cls, where, args, "");
        return (int) DatabaseUtils.queryNumEntries(db(), cls.getSimpleName(), none(where), args);
    }

    public synchronized int delete(Class<?> cls, String where, String[] args) {
        log("DELETE", cls, where, args, "");
        return db().delete(cls.getSimpleName(), none(where), args);
    }

    public synchronized long insert(Class<?> cls, ContentValues values) {
        log("INSERT", cls, null, null, String.valueOf(values));
        return db().insert(cls.getSimpleName(), null, values);
    }

    public synchronized int update(Class<?> cls, ContentValues values, String where, String[] args) {
        log("UPDATE", cls, where, args, String.valueOf(values));
        return db().update(cls.getSimpleName(), values, none(where), args);
    }

    /** Updates the rows that match, or inserts the values when none does. */
    public synchronized void upsert(Class<?> cls, String where, String[] args, ContentValues values) {
        if (update(cls, values, where, args) == 0) {
            insert(cls, values);
        }
    }

    /** The next call opens the database again, making it anew when its file is gone. */
    public synchronized void close() {
        helper.close();
    }

    public synchronized void onDestory() {
        helper.close();
        if (instance == this) instance = null;
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private static String none(String clause) {
        return TextUtils.isEmpty(clause) ? null : clause;
    }

    private void log(String statement, Class<?> cls, String where, String[] args, String rest) {
        if (debug) {
            Log.d("DB", statement + " " + cls.getSimpleName() + " WHERE " + where + " "
                    + (args == null ? "" : Arrays.toString(args)) + " " + rest);
        }
    }
}
