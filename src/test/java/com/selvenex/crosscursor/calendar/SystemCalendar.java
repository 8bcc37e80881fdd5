/*
 * Emulates the calendar content provider with an in-memory SQLite database, so the app's
 * CalendarContract inserts, queries, updates and deletes land in three plain tables. Each call
 * maps its URI's first path segment to a table name and passes selection, values and arguments
 * straight through to SQLite. install() registers the instance under the calendar authority, and
 * events() reads back what the app wrote.
 */
package com.selvenex.crosscursor.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * The device's calendar provider (CalendarContract), which Robolectric has not: one local calendar
 * account, and the events and reminders that the app writes, in an in-memory SQLite database.
 * Tests register it with {@link #install()} before the app starts, then read {@link #events}.
 */
public class SystemCalendar extends ContentProvider {

    /**
     * Created in onCreate; every provider call goes through it, so the tables live only as long as
     * this instance.
     */
    private SQLiteDatabase db;

    /**
     * setupContentProvider builds the provider, runs onCreate and registers it, so content
     * resolver calls to the calendar authority reach this instance.
     */
    static SystemCalendar install() {
        return Robolectric.setupContentProvider(SystemCalendar.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database, so each installed provider starts with no
        // events or reminders.
        db = SQLiteDatabase.create(null);
        // The column names match CalendarContract's column constants, so ContentValues the app
        // keys by those constants insert without mapping.
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, hasAlarm INTEGER)");
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        // The single seeded calendar gets _id 1, giving any query of Calendars one row to attach
        // events to.
        db.execSQL("INSERT INTO Calendars (calendar_displayName) VALUES ('本机日历')");
        return true;
    }

    /**
     * Capitalizes the first path segment: ".../events/7" gives "Events", ".../reminders" gives
     * "Reminders".
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0).substring(0, 1).toUpperCase() + uri.getPathSegments().get(0).substring(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id to the URI it was given: a third event inserted at ".../events"
        // returns ".../events/3".
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // A URI with an id segment deletes just that row and ignores the selection: ".../events/3"
        // removes row 3.
        if (uri.getPathSegments().size() > 1) {
            return db.delete(table(uri), "_id=?", new String[]{uri.getLastPathSegment()});
        }
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only the selection and its arguments narrow the rows; the URI is read just for the table
        // name.
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** "title@dtstart" of every event, in the order written. */
    java.util.List<String> events() {
        // Ordered by _id, so insertion order; an event titled "x" starting at 1000 ms reads
        // "x@1000".
        java.util.List<String> out = new java.util.ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT title, dtstart FROM Events ORDER BY _id", null)) {
            while (c.moveToNext()) out.add(c.getString(0) + "@" + c.getLong(1));
        }
        return out;
    }
}
