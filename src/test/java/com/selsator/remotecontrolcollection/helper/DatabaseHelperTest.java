/*
 * Checks that upgrading the devices database discards stored devices. A device is saved through
 * DatabaseHelper, then the inner DeviceDatabaseHelper's onUpgrade is called directly from version
 * 1 to 2, and the device list must come back empty.
 */
package com.selsator.remotecontrolcollection.helper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.selsator.remotecontrolcollection.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The devices database when the app is updated to a higher database version. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void upgradeRecreatesTheDevicesTable() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        DatabaseHelper database = new DatabaseHelper(activity);
        Device device = new Device(activity);
        device.setName("Office PC");
        device.setIp("127.0.0.1");
        database.setDevices(Arrays.asList(device));

        // DeviceDatabaseHelper is an inner class, so it is created from the outer instance with
        // database.new; onUpgrade needs an open database, which getWritableDatabase supplies.
        DatabaseHelper.DeviceDatabaseHelper helper = database.new DeviceDatabaseHelper(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.onUpgrade(db, 1, 2);
        // The device saved above must be gone, so a size of 0 shows the upgrade dropped existing
        // rows instead of keeping them.
        assertEquals(0, database.getAllDevices().size());
    }
}
