/*
 * Stores the list of known devices in a local SQLite table and reads it back as Device objects.
 * setDevices replaces the whole table: it deletes every row, then inserts each device with its
 * list index as the primary key. getAllDevices walks a cursor over all rows and rebuilds devices
 * by column position. The nested SQLiteOpenHelper creates the schema and, on a version change,
 * drops and recreates the table. One writable database is opened in the constructor and kept for
 * the object's lifetime.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.selsator.remotecontrolcollection.device.Device;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {

    private Activity contextActivity;
    private DeviceDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public DatabaseHelper (Context context) {
        // The cast throws ClassCastException unless the context is an Activity; that activity is
        // later handed to every Device built from a row.
        contextActivity = (Activity) context;
        dbHelper = new DeviceDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public void setDevices(List<Device> devices) {
        Log.d("rcc", "Saving devices to DB");
        // Clearing first is required because ids restart at 0 on every save. Without it, inserting
        // id 0 again would collide with the primary key, and devices removed from the list would
        // survive.
        resetDevices();
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            // Each device gets its own try block, so one failing device is logged without stopping
            // the rest. SQLiteDatabase.insert reports a constraint failure by returning -1 rather
            // than throwing.
            try {
                ContentValues values = new ContentValues();
                // The list index becomes device_id, so the third device in the list is stored with
                // id 2.
                values.put(DeviceEntry.COLUMN_NAME_ENTRY_ID, i);
                values.put(DeviceEntry.COLUMN_NAME_DEVICE_NAME, device.getName());
                values.put(DeviceEntry.COLUMN_NAME_DEVICE_IP, device.getIp());
                values.put(DeviceEntry.COLUMN_NAME_DEVICE_PIN, device.getPin());
                values.put(DeviceEntry.COLUMN_NAME_LAST_SSID, device.getLastSSID());
                values.put(DeviceEntry.COLUMN_NAME_LAST_SEEN, device.getLastSeen());
                values.put(DeviceEntry.COLUMN_NAME_LAST_CONNECTED, device.getLastConnected());
                values.put(DeviceEntry.COLUMN_NAME_TYPE, device.getType());
                database.insert(DeviceEntry.TABLE_NAME, null, values);
            } catch(Exception e) {
                Log.e("rcc", "Error while writing device to DB");
                e.printStackTrace();
            }
        }
    }

    public Cursor getDevicesCursor() {
        // A distinct query over all columns with no filter or ordering. moveToFirst puts the
        // cursor on the first row; on an empty table the cursor is already after the last row, so
        // getAllDevices adds nothing.
        Cursor mCursor = database.query(true, DeviceEntry.TABLE_NAME, null,
                null, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public ArrayList<Device> getAllDevices() {
        ArrayList<Device> devices = new ArrayList<Device>();
        Cursor cursor = getDevicesCursor();
        // A row that fails to convert is logged and skipped, and the loop still advances, so one
        // bad row does not end the read.
        while (!cursor.isAfterLast()) {
            try {
                Device device = getDeviceFromCursor(cursor);
                devices.add(device);
            } catch(Exception e) {
                Log.e("rcc", "Error while reading device from DB");
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return devices;
    }

    /**
     * Reads by position, which works only because the query projects all columns in the order of
     * DATABASE_CREATE: index 0 is device_id, and 1 to 7 are name through type. Reordering or
     * inserting columns in the schema means updating these indices. Every loaded device starts
     * with connection status 0.
     */
    private Device getDeviceFromCursor(Cursor cursor) {
        Device device = new Device(contextActivity);
        device.setName(cursor.getString(1));
        device.setIp(cursor.getString(2));
        device.setPin(cursor.getString(3));
        device.setLastSSID(cursor.getString(4));
        device.setLastSeen(cursor.getLong(5));
        device.setLastConnected(cursor.getLong(6));
        device.setType(cursor.getInt(7));
        device.setConnecionStatus(0);
        return device;
    }

    private void resetDevices() {
        database.delete(DeviceEntry.TABLE_NAME, null, null);
    }

    public class DeviceDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes onUpgrade drop the table, deleting every stored device.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "RCCDEVICESDB";
        private static final String DATABASE_CREATE = "create table "
                + DeviceEntry.TABLE_NAME
                + "( " + DeviceEntry.COLUMN_NAME_ENTRY_ID + " integer primary key,"
                + DeviceEntry.COLUMN_NAME_DEVICE_NAME + " text not null, "
                + DeviceEntry.COLUMN_NAME_DEVICE_IP + " text not null, "
                + DeviceEntry.COLUMN_NAME_DEVICE_PIN + " text, "
                + DeviceEntry.COLUMN_NAME_LAST_SSID + " text, "
                + DeviceEntry.COLUMN_NAME_LAST_SEEN + " long, "
                + DeviceEntry.COLUMN_NAME_LAST_CONNECTED + " long, "
                + DeviceEntry.COLUMN_NAME_TYPE + " int"
                + " );";

        public DeviceDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w("rcc", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Drops the table and rebuilds it with the current schema instead of migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + DeviceEntry.TABLE_NAME);
            onCreate(db);
        }
    }

    public static abstract class DeviceEntry implements BaseColumns {
        public static final String TABLE_NAME = "devices";

        public static final String COLUMN_NAME_ENTRY_ID = "device_id";
        public static final String COLUMN_NAME_DEVICE_NAME = "device_name";
        public static final String COLUMN_NAME_DEVICE_IP = "device_ip";
        public static final String COLUMN_NAME_DEVICE_PIN = "device_pin";
        public static final String COLUMN_NAME_LAST_SSID = "last_ssid";
        public static final String COLUMN_NAME_LAST_SEEN = "last_seen";
        public static final String COLUMN_NAME_LAST_CONNECTED = "last_connected";
        public static final String COLUMN_NAME_TYPE = "type";
    }

}
