/*
 * Stores servers and remotes in a local SQLite database with two tables, server and remotes.
 * Servers are saved by wiping the table and inserting each entry again, so their ids are
 * reassigned on every save and written back into the Server objects. Remotes are seeded by
 * resetRemotes with a fixed set of eight names and later updated in place by name. Every insert,
 * update, delete and query method opens the database and, on success, closes it through
 * closeConnection before returning. Errors are printed and swallowed, with -1 or an empty list
 * returned where a value is expected.
 */
package com.selsator.remotecontrolcollection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SqlHelper extends SQLiteOpenHelper {
 
	// database version
    private static final int DATABASE_VERSION = 2;
 
    // database name
    private static final String DATABASE_NAME = "rcc";
    
    // table server
    private static final String TABLE_SERVER = "server";
    /**
     * Column names shared by both tables; the remotes table has no ip column.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_IP = "ip";
    private static final String KEY_NAME = "name";
    private static final String KEY_COUNT = "count";
    private static final String KEY_DATE = "date";
 
    // table remotes
    private static final String TABLE_REMOTES = "remotes";
    
    // constructor
    SqlHelper(Context context) {
        // No cursor factory is passed, so the default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // table creation statements
    private static final String SERVER_TABLE_CREATE =
    	 	"CREATE TABLE " + TABLE_SERVER + "(" +
		 	KEY_ID + " INTEGER PRIMARY KEY," +
		 	KEY_NAME + " TEXT," +
		 	KEY_IP + " TEXT," +
		 	KEY_COUNT + " INTEGER," +
		 	KEY_DATE + " DATETIME" +
		 	")";
    
    /**
     * Remotes are keyed by name in practice: updateRemote matches rows on name, not on id.
     */
    private static final String REMOTES_TABLE_CREATE =
    		"CREATE TABLE " + TABLE_REMOTES + "(" +
			KEY_ID + " INTEGER PRIMARY KEY," +
			KEY_NAME + " TEXT," +
			KEY_COUNT + " INTEGER," +
			KEY_DATE + " DATETIME" +
			")";
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creates the tables
        db.execSQL(SERVER_TABLE_CREATE);
        // Runs only when the database file is first created.
        db.execSQL(REMOTES_TABLE_CREATE);
    }
 
    // upgrade
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    }
    
    /**
     * Deletes every server row before reinserting, so an empty list clears the table, and each
     * Server gets a fresh id from insertServer. Servers are written in list order.
     */
    public void saveServers(ArrayList<Server> servers) {
    	deleteAllServers();
    	for (int i = 0; i < servers.size(); i++) {
    		insertServer(servers.get(i));
    	}
    }
    
    public long insertServer(Server server) {
    	long newId;
    	try {
    		SQLiteDatabase db = this.getWritableDatabase();
	    	 
	        ContentValues values = new ContentValues();
	        values.put(KEY_NAME, server.name);
	        values.put(KEY_IP, server.ip);
	        values.put(KEY_COUNT, server.connections);
	        // The date is stored as epoch milliseconds from getTime and read back with getLong in
	        // getServers.
	        values.put(KEY_DATE, server.lastConnection.getTime());
	 
	        // insert
	        newId = db.insert(TABLE_SERVER, null, values);
	        // The new row id is written back into the object. SQLiteDatabase.insert returns -1
	        // when the insert fails, so server.id can become -1 too.
	        server.id = newId;
	 
	        // close
	        closeConnection();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		newId = -1;
    	}

        return newId;
    }
    
    public void deleteServer(Server server) {
    	try {
    		SQLiteDatabase db = this.getWritableDatabase();
    		// Matches on id, so after saveServers the object must carry the id assigned there.
    		db.delete(TABLE_SERVER, KEY_ID + " = ?",
                    new String[] { String.valueOf(server.id) });
    		closeConnection();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    public void deleteAllServers() {
    	try {
    		SQLiteDatabase db = this.getWritableDatabase();
    		db.delete(TABLE_SERVER, null, null);
    		closeConnection();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Rewrites all columns of the row with server.id; no row changes if that id is not in the
     * table.
     */
    public void updateServer(Server server) {
        try {
        	SQLiteDatabase db = this.getWritableDatabase();
	 
	        ContentValues values = new ContentValues();
	        values.put(KEY_NAME, server.name);
	        values.put(KEY_IP, server.ip);
	        values.put(KEY_COUNT, server.connections);
	        values.put(KEY_DATE, server.lastConnection.getTime());
	 
	        // updating row
	        db.update(TABLE_SERVER, values, KEY_ID + " = ?",
	                new String[] { String.valueOf(server.id) });
	        
	        closeConnection();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    /**
     * Returns an empty list on any error. Values are read by column name, so the column order in
     * the table does not matter.
     */
    public ArrayList<Server> getServers() {
    	ArrayList<Server> list;
    	
    	try {
    		list = new ArrayList<Server>();
            String selectQuery = "SELECT  * FROM " + TABLE_SERVER;
     
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery(selectQuery, null);
     
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                	Server server = new Server();
                	server.id = c.getInt(c.getColumnIndex(KEY_ID));
                	server.name = (c.getString(c.getColumnIndex(KEY_NAME)));
                	server.ip = c.getString(c.getColumnIndex(KEY_IP));
                	server.connections = c.getInt(c.getColumnIndex(KEY_COUNT));
                	server.lastConnection.setTime(c.getLong(c.getColumnIndex(KEY_DATE)));
                 
                    // adding server to list
                	list.add(server);
                } while (c.moveToNext());
            }
            
            c.close();
            closeConnection();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		list = new ArrayList<Server>();
    	}
 
        return list;
    }
    
    /**
     * Only updates existing rows matched by name; a remote with no row from resetRemotes is not
     * inserted.
     */
    public void saveRemotes(ArrayList<Remote> remotes) {
    	for (int i = 0; i < remotes.size(); i++) {
    		updateRemote(remotes.get(i));
    	}
    }
    
    /**
     * Deletes all remote rows, recreating the table if the delete throws. It then inserts the
     * eight default remotes with the count and last-used values of new Remote objects. Returns
     * those objects, or an empty list if anything outside the inner delete fails.
     */
    public ArrayList<Remote> resetRemotes() {
    	ArrayList<Remote> remotes;
    	try {
    		SQLiteDatabase db = this.getWritableDatabase();
    		try{
    			db.delete(TABLE_REMOTES, null, null);
    		} catch (Exception ex) {
    			db.execSQL(REMOTES_TABLE_CREATE);
    		}
    		
    		remotes = new ArrayList<Remote>();
    		
    		Remote tempRemote;
    		tempRemote = new Remote();
    		tempRemote.name = "mouse";
    		remotes.add(tempRemote);
    		tempRemote = new Remote();
    		tempRemote.name = "keyboard";
    		remotes.add(tempRemote);
    		tempRemote = new Remote();
    		tempRemote.name = "live";
    		remotes.add(tempRemote);
    		tempRemote = new Remote();
    		tempRemote.name = "scrolling";
    		remotes.add(tempRemote);
    		tempRemote = new Remote();
    		tempRemote.name = "media";
    		remotes.add(tempRemote);
    		tempRemote = new Remote();
    		tempRemote.name = "slideshow";
    		remotes.add(tempRemote);
    		tempRemote = new Remote();
    		tempRemote.name = "speech";
    		remotes.add(tempRemote);
    		tempRemote = new Remote();
    		tempRemote.name = "shortcuts";
    		remotes.add(tempRemote);
    		
    		Remote remoteToInsert;
	    	for (int i = 0; i < remotes.size(); i++) {
	    		remoteToInsert = remotes.get(i);
	    		ContentValues values = new ContentValues();
	            values.put(KEY_NAME, remoteToInsert.name);
	            values.put(KEY_COUNT, remoteToInsert.count);
	            values.put(KEY_DATE, remoteToInsert.lastUsed.getTime());
	            
	            // insert
	            db.insert(TABLE_REMOTES, null, values);
	    	}
	    	
	    	closeConnection();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		remotes = new ArrayList<Remote>();
    	}
    	return remotes;
    }
    
    /**
     * Mirrors getServers for the remotes table; rows come back without ids, and any error yields
     * an empty list.
     */
    public ArrayList<Remote> getRemotes() {
    	ArrayList<Remote> list;
    	
    	try {
    		list = new ArrayList<Remote>();
            String selectQuery = "SELECT  * FROM " + TABLE_REMOTES;
     
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery(selectQuery, null);
     
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                	Remote remote = new Remote();
                	remote.name = (c.getString(c.getColumnIndex(KEY_NAME)));
                	remote.count = c.getInt(c.getColumnIndex(KEY_COUNT));
                	remote.lastUsed.setTime(c.getLong(c.getColumnIndex(KEY_DATE)));
                 
                    // adding remote to list
                	list.add(remote);
                } while (c.moveToNext());
            }

            c.close();
            closeConnection();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		list = new ArrayList<Remote>();
    	}
 
        return list;
    }
    
    /**
     * Writes the count and last-used time to the row with the same name. When no row has that
     * name, the update changes nothing and no error is raised.
     */
    public void updateRemote(Remote remote) {
        try {
        	SQLiteDatabase db = this.getWritableDatabase();
	 
	        ContentValues values = new ContentValues();
            values.put(KEY_NAME, remote.name);
            values.put(KEY_COUNT, remote.count);
            values.put(KEY_DATE, remote.lastUsed.getTime());
	 
	        // updating row
	        db.update(TABLE_REMOTES, values, KEY_NAME + " = ?",
	                new String[] { String.valueOf(remote.name) });
	        
	        closeConnection();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    /**
     * Gets the shared database object and closes it if open, so the next call to
     * getWritableDatabase or getReadableDatabase reopens the file.
     */
    public void closeConnection() {
    	SQLiteDatabase db = this.getReadableDatabase();
    	if (db != null && db.isOpen()) {
    		db.close();
    	}
    }
}
