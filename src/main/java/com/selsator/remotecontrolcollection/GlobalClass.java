/*
 * Holds app-wide state for the remote control app: the server and remote lists loaded through
 * SqlHelper, the network helper, the purchase helper, an analytics tracker and a binding to a
 * background service. initApp has to run first, because it creates the network, sql, purchases and
 * tracker objects that most later methods use. initAppAsync then counts starts, shows a changelog
 * or rate prompt, and binds the service, which receives a settings Bundle through a raw Parcel
 * transaction once it connects. Connecting runs from autoConnectServer through the network
 * helper's server search to a Handler message carrying a server index, then connectServer, which
 * updates statistics and opens the remotes screen. Voice input is classified in two passes against
 * comma-separated string resources: the first word of each candidate picks a type, the second word
 * picks a command.
 */
package com.selsator.remotecontrolcollection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.selsator.remotecontrolcollection.helper.Command;
import com.selsator.remotecontrolcollection.helper.Commands;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.PurchaseHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class GlobalClass extends Application{
	
	/**
	 * Log tag used by every Log call in this class.
	 */
	public static String TAG = "rcc";
	public static String analyticsId = "UA-XXXXXXXX-X";
	public static String admobLargeBannerId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	public static String admobSmallBannerId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	public static final boolean isProVersion = false;
	public static final boolean blockAds = false;
	/**
	 * Store identifiers 0 to 5; currentStore is a compile-time constant that picks one of them.
	 */
	public static final int STORE_PLAYSTORE = 0;
	public static final int STORE_BLACKBERRY = 1;
	public static final int STORE_AMAZON = 2;
	public static final int STORE_SAMSUNG = 3;
	public static final int STORE_ANDROIDPIT = 4;
	public static final int STORE_UNKNOWN = 5;
	public static final int currentStore = STORE_PLAYSTORE;
	
	/**
	 * Set only in onServiceConnected and cleared on disconnect or in destroy, so it is null until
	 * the service has connected.
	 */
	public IBinder mExampleServiceBinder;
	/**
	 * Replaced with a new object on each bindBackgroundService call, and null until the first one.
	 */
	public ServiceConnection exampleServiceConnection;
	
	/**
	 * Code outside this list, such as the Handler in autoConnectServer and connectServer(int),
	 * refers to servers by index, so a removal shifts every later index down by one.
	 */
	public ArrayList<Server> servers;
	public ArrayList<Remote> remotes;
	public NetworkHelper network;
	public SqlHelper sql;
	public PurchaseHelper purchases;
	/**
	 * Keeps the most recent dialog from showConnectSearch so that hideConnectSearch can dismiss
	 * it; each show overwrites the reference.
	 */
	public ProgressDialog progressDialog;
	
	//		Google Analytics
	GoogleAnalytics ga;
	Tracker gaTracker;
	
	/**
	 * Becomes true only after every step of initApp has finished without throwing.
	 */
	public boolean isInitialized = false;
	public boolean isMultiPane = false;
	
	/**
	 * Must run before initAppAsync and the connect methods, which dereference the objects created
	 * here.
	 */
	public void initApp(Activity activity){
		Log.d(TAG, "Initializing GlobalClass");
		
		// The network helper is built before loadSettings because loadSettings writes
		// network.commands_sent.
		network = new NetworkHelper();
		network.initialize(this);
		network.app_ip = NetworkHelper.getCurrentIpAddress(this, false);
		
		ga = GoogleAnalytics.getInstance(this);
		gaTracker = ga.getTracker(analyticsId);	
		
		// These empty lists are replaced at once by the database contents in loadSettings.
		servers = new ArrayList<Server>();
		remotes = new ArrayList<Remote>();
		loadSettings();
		
		purchases = new PurchaseHelper();
		purchases.unlockRemotes(activity);
		
		// Starting the service separately from binding it keeps it running when the binding is
		// later released in destroy.
		Intent intent = new Intent(this, ExampleService.class);
		startService(intent);
		
		//	Demo data
		demoData();
		
		isInitialized = true;
	}
	
	/**
	 * Needs initApp to have run, since checkAppVersion reads network.commands_sent.
	 */
	public void initAppAsync(Activity activity){
		checkAppVersion(activity);
		
		bindBackgroundService();
	}
	
	/**
	 * The binder is only stored once onServiceConnected fires, so mExampleServiceBinder stays null
	 * until then and again after a disconnect. An earlier binding is released first, so only one
	 * is kept.
	 */
	public void bindBackgroundService(){
		try {
			// On the first call there is no earlier connection, so this call fails and the empty
			// catch ignores the failure.
			unbindService(exampleServiceConnection);
		} catch (Exception e) {
		}
		
		exampleServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				Log.d(TAG, "Service onServiceConnected");
				mExampleServiceBinder = binder;
				
				// Settings are sent again on every connect, so a recreated service always gets the
				// current preference values.
				transactServiceSettings();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Service onServiceDisconnected");
				mExampleServiceBinder = null;
			}
		};
		
		Intent intent = new Intent(this, ExampleService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(intent, exampleServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * The "id" entry tags the Bundle as settings so the service can tell it apart from other
	 * bundles. One flag comes from getPreference and two from getSetting. The scan interval is
	 * fixed at 20000 rather than read from storage.
	 */
	public void transactServiceSettings(){
		Bundle data = new Bundle();
		data.putInt("id", ExampleService.BUNDLE_SETTINGS);
		data.putBoolean("enableNetworkScan", DataHelper.getPreference("enableNetworkScan", true, this));
	    data.putBoolean("pref_search_saved", DataHelper.getSetting("pref_search_saved", true, this));
	    data.putBoolean("pref_search_unknown", DataHelper.getSetting("pref_search_unknown", true, this));
	    data.putInt("networkScanInterval", 20000);
	    transactServiceBundle(data);
	}
	
	/**
	 * Transaction code 0 and flags 0 are used with no reply parcel. If the service has not
	 * connected yet, the binder is null and this throws a NullPointerException, which the
	 * RemoteException catch does not cover. The parcel goes back to the pool either way.
	 */
	public void transactServiceBundle(Bundle data){
		Parcel sendParcel = Parcel.obtain();
		sendParcel.writeBundle(data);
		try {
			mExampleServiceBinder.transact(0, sendParcel, null, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			sendParcel.recycle();
		}
	}
	
	/**
	 * Opens a new SqlHelper on each call. An empty remotes table is filled again through
	 * resetRemotes, whose return value becomes the list. The command counter is stored as a
	 * string; when it is missing the counter starts at 0, and a stored value that is not a number
	 * makes Integer.valueOf throw out of this method.
	 */
	public void loadSettings(){
		Log.d(TAG, "Loading settings");
		
		sql = new SqlHelper(getApplicationContext());
		servers = sql.getServers();
		remotes = sql.getRemotes();
		if(remotes.size() < 1){
			//	No remotes in Database
			remotes = sql.resetRemotes();
		}
		
		String count = DataHelper.getPreference("commands_sent", this);
		if(count != null){
			network.commands_sent = Integer.valueOf(count);
		}else{
			network.commands_sent = 0;
		}
	}
	
	/**
	 * Writes both whole lists and then closes the database connection, and stores the counter as a
	 * string in the form loadSettings parses.
	 */
	public void saveSettings(){
		
		Log.d(TAG, "Saving settings");
		
		sql.saveServers(servers);
	    sql.saveRemotes(remotes);
	    sql.closeConnection();
	    DataHelper.setPreference("commands_sent", String.valueOf(network.commands_sent), this);
	}
	
	/**
	 * Calls the connection's disconnect callback directly, which clears the stored binder, and
	 * unbinds the service. Any failure, including a null connection, is swallowed.
	 */
	public void destroy(){
		try {
			// Android does not call onServiceDisconnected when a client unbinds, so it is called
			// by hand here to clear the binder. If any step throws, the steps after it are
			// skipped.
			exampleServiceConnection.onServiceDisconnected(new ComponentName(this, MainActivity.class));
			network.tcpHelper.stopTCPListener();
			unbindService(exampleServiceConnection);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The counter is reset only in memory; it reaches storage on the next saveSettings.
	 */
	public void clearStats(){
		sql.resetRemotes();
		remotes = sql.getRemotes();
		network.commands_sent = 0;
	}
	
	public void demoData(){
	}
	
	/**
	 * Missing or unparseable stored values count as 0. On the first start runCount is 0, so no
	 * changelog appears even though the stored version is 0. The rate prompt needs more than 30
	 * starts and more than 1000 sent commands, for example runCount 31 with commands_sent 1001, an
	 * unchanged version and no rate_dialog flag. This method never sets rate_dialog, so the prompt
	 * can come back on later starts while those conditions hold.
	 */
	public void checkAppVersion(Activity activity){
		
		Log.d(TAG, "Checking app version");
		
		int remiewTimeStarts = 30;
		int remiewUsageNeeded = 1000;
		int versionCodeCur = DataHelper.getAppVersionCode(this);
		int versionCodeLast = 0;
		try{
			versionCodeLast = Integer.parseInt(DataHelper.getPreference("versioncode", this));
		}catch(Exception ex){
			versionCodeLast = 0;
		}
		
		//	How many times the app got started?
		int runCount = 0;
		try{
			runCount = Integer.parseInt(DataHelper.getPreference("run_count", this));
			Log.d(TAG, "Current run count: " + String.valueOf(runCount));
		}catch(Exception ex){
			runCount = 0;
		}
		boolean rateDialogSeen = DataHelper.getPreference("rate_dialog", false, this);
		
		// Example: stored version 5, current 6 and runCount 10 show the changelog, and because of
		// the else-if the rate prompt is skipped on that start.
		if(versionCodeCur > versionCodeLast && runCount > 0){
			
			Log.d(TAG, "App version code updated");
			
			try{
		    	
				//	Show change log if version changed
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		    	String message = getString(R.string.changelog);
		        
		        // Setup the dialog
		        builder.setMessage(message).setTitle(getString(R.string.dialog_changelog));

		        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                   dialog.cancel();
		               }
		           });
		        // Show the dialog
		        AlertDialog dialog = builder.create();
		        dialog.show();
		    	
		    }catch(Exception ex){
		    	ex.printStackTrace();
		    }
			
		}else if(runCount > remiewTimeStarts && network.commands_sent > remiewUsageNeeded && !rateDialogSeen){
			
			//	App is getting used very much for a while, we should ask for a
			//	review of the app!
			
			Log.d(TAG, "Rate dialog");
			
			try {
				showRateDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//	Overwrite current version code and counter
		DataHelper.setPreference("versioncode", String.valueOf(versionCodeCur), this);
		// The version and run count are written on every call, so the changelog shows only once
		// per version increase.
		DataHelper.setPreference("run_count", String.valueOf(runCount+1), this);
		
	}
	
	/**
	 * Any failure is swallowed, including a call made before initApp has created gaTracker.
	 */
	public void trackEvent(String category, String action, String label, Long value){
		try{
			
			Map<String, String> data = MapBuilder.createEvent(category, action, label, value).build();
			gaTracker.send(data);
			
		}catch(Exception ex){
			
		}
	}
	
	/**
	 * Inserting first gives the row id, which is copied onto the server before it is appended, so
	 * list order follows insertion order.
	 */
	public void addServer(String ip, String name){
		Server mServer = new Server(ip, name);
		long id = sql.insertServer(mServer);
		mServer.id = id;
		servers.add(mServer);
	}
	
	/**
	 * An index outside the list throws, the catch swallows it and nothing is saved; on success the
	 * whole list is written back.
	 */
	public void deleteServer(int index){
		try{
			servers.remove(index);
			saveSettings();
		}catch(Exception ex){
		}
	}
	
	/**
	 * Matches on both name and IP. When nothing matches, a new copy is inserted and added, and that
	 * stored copy, with its id set, is returned. A null name in the list makes equals throw; the
	 * catch then drops out of the loop and adds a new server.
	 */
	public Server getServer(Server server){
		try{
			for(int i = 0; i < servers.size(); i++){
				Server mServer = servers.get(i);
				if(mServer.getName().equals(server.getName()) && mServer.getIp().equals(server.getIp())){
					return mServer;
				}
			}
		}catch(Exception ex){
		}
		// addServer appends, so the last element is the server just inserted.
		addServer(server.getIp(), server.getName());
		return servers.get(servers.size() - 1);
	}
	
	/**
	 * Needs a context that can host a window, such as an Activity. The cancel listener does
	 * nothing, so cancelling only closes the dialog. Failures are swallowed and leave no dialog
	 * shown.
	 */
	public void showConnectSearch(final Context context){
		try{
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            }
	        };
	        progressDialog = new ProgressDialog(context);
	        progressDialog.setTitle(getString(R.string.connection_search));
	        progressDialog.setMessage(getString(R.string.connection_search_description));
	        progressDialog.setProgress(0);
	        progressDialog.setMax(100);
	        progressDialog.setCancelable(true);
	        progressDialog.setCanceledOnTouchOutside(true);
	        progressDialog.setOnCancelListener(onCancelListener);
	        progressDialog.show();
		}catch(Exception ex){
		}
	}
	
	/**
	 * Dismisses the dialog, so its window does not stay attached. Calling it before any show
	 * throws on the null dialog, and that is swallowed.
	 */
	public void hideConnectSearch(final Context context){
		try{
			progressDialog.setProgress(100);
			progressDialog.dismiss();
		}catch(Exception ex){
		}
	}
	
	/**
	 * Opens the same activity as showConnectError. NEW_TASK is required because an Application
	 * context has no task of its own, and SINGLE_TOP stops a second copy from opening if one is
	 * already on top.
	 */
	public void showNetworkError(){
		Intent myIntent = new Intent(this, DialogConnectError.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}
	
	public void showConnectSuccess(){
		Intent myIntent = new Intent(this, DialogConnectSuccess.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}
	
	public void showConnectError(){
		Intent myIntent = new Intent(this, DialogConnectError.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}
	
	/**
	 * Passes the current command count to the dialog and then records a tracking event with no
	 * value.
	 */
	public void showRateDialog(){
		Intent myIntent = new Intent(this, DialogRate.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra("count", network.commands_sent);
		startActivity(myIntent);
		
		trackEvent("ui_action", "dialog", "rate", null);
	}
	
	public void showSetupGuide(){
		Intent myIntent = new Intent(this, GuideActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}
	
	/**
	 * Progress mode shows an indeterminate bar, from setProgress(0, 0, true). The back stack is
	 * built from MainActivity's declared parents. Posting again with the same id replaces the
	 * earlier notification, and any failure is swallowed.
	 */
	@SuppressLint("NewApi")
	public void showNotification(int id, int drawableID, String title, String text, boolean progress){
		try{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
												.setSmallIcon(drawableID)
												.setContentTitle(title)
												.setContentText(text);
			if(progress){
				//	Show progress bar
				mBuilder.setProgress(0, 0, true);
			}
			
			mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(this, MainActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
										

												
												
			mNotificationManager.notify(id, mBuilder.build());
			
		}catch(Exception ex){
		}
	}
	
	
	/**
	 * Marked ongoing so the user cannot swipe it away; autoConnectServer removes it through
	 * removeNotification when its search callback runs.
	 */
	@SuppressLint("NewApi")
	public void showServerScanNotification(){
		try{
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_notification_server)
			.setContentTitle(getString(R.string.notification_network_scan))
			.setContentText(getString(R.string.notification_network_scan_text));
			mBuilder.setProgress(0, 0, true);
			mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
			mBuilder.setOngoing(true);
			
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(this, MainActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.notify(UiHelper.NOTIFICATION_SERVER_SCAN, mBuilder.build());
					
		}catch(Exception ex){
		}
	}
	
	/**
	 * Builds two bundles with the same server data, action 2 for connect and action 1 for edit;
	 * tapping the notification body uses the connect bundle.
	 */
	@SuppressLint("NewApi")
	public void showServerFoundNotification(Server server){
		try{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_notification_server)
			.setContentTitle(getString(R.string.notification_server_found))
			.setContentText(server.getName() + getString(R.string.notification_server_found_short));
			mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
			mBuilder.setOngoing(true);
			
			// Expanded text with the server name and address
			NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
			bigText.bigText(server.getName() + getString(R.string.notification_server_found_long) + server.getIp());
			mBuilder.setStyle(bigText);
			
			// Create bundle that contains the server data, the bundle can be processed by the UI Helper
			Bundle data_connect = new Bundle();
			data_connect.putString("ip", server.getIp());
			data_connect.putString("name", server.getName());
			data_connect.putInt("action", 2);
			
			Bundle data_edit = new Bundle();
			data_edit.putString("ip", server.getIp());
			data_edit.putString("name", server.getName());
			data_edit.putInt("action", 1);
			
			//	Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(this, MainActivity.class);
			resultIntent.putExtra("data", data_connect);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent piMain = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(piMain);
			
			//	Add Action Buttons
			
			//	Connect
			Intent connectIntent = new Intent(this, MainActivity.class);
			connectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			connectIntent.putExtra("data", data_connect);
			// PendingIntents to the same component are matched without regard to extras, so the
			// two buttons get request codes one apart; with the same code, FLAG_UPDATE_CURRENT
			// would give both buttons the extras of whichever was created last.
			PendingIntent piConnect = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), connectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			//	Edit
			Intent editIntent = new Intent(this, MainActivity.class);
			editIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			editIntent.putExtra("data", data_edit);
			PendingIntent piEdit = PendingIntent.getActivity(this, ((int) System.currentTimeMillis() + 1), editIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			mBuilder.addAction(R.drawable.ic_notification_connect, getString(R.string.server_add_connect), piConnect);
			mBuilder.addAction(R.drawable.ic_notification_edit, getString(R.string.server_add_edit), piEdit);
			
			
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.notify(UiHelper.NOTIFICATION_SERVER_FOUND, mBuilder.build());
					
		}catch(Exception ex){
		}
	}
	
	/**
	 * Cancels the notification with that id; failures are swallowed.
	 */
	public void removeNotification(int notificateionId){
		try{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notificateionId);
		}catch(Exception ex){
			
		}
	}
	
	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
	 * thread with a Looper, such as the main thread. The search reports back through a message
	 * whose "server" entry is an index into servers. A missing entry reads as 0, and an empty list
	 * makes servers.get throw, which shows the dialog asking the user to add a server first. On
	 * every path the wait dialog is hidden and the scan notification is removed.
	 */
	public void autoConnectServer(final Boolean showWait, final Boolean showErrror, final Boolean showRemotes, final String remote, final Context context){
		
		showServerScanNotification();
		
		if(showWait){
			showConnectSearch(context);
		}
		
		Handler callbackHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					//	Get server from the bundle
					Bundle data = msg.getData();
					int server_index = data.getInt("server");

					// The remote name is passed on so a successful connect can open that remote
					// directly.
					connectServer(servers.get(server_index), showErrror, showRemotes, remote);
					
				}catch(Exception ex){
					ex.printStackTrace();
					UiHelper.showDialog(getString(R.string.server_add_first), getString(R.string.server_add_first_description), context);
				}
				
				//	Cancel loading dialog
				hideConnectSearch(context);
				
				//	Cancel notification
				removeNotification(UiHelper.NOTIFICATION_SERVER_SCAN);
			}
		};
		network.findServerAsync(servers, callbackHandler);
	}
	

	
	/**
	 * An invalid index leaves mServer null; the overload then fails on it inside its own try and,
	 * since showError is true, shows the connection error.
	 */
	public void connectServer(int index){
		
		Server mServer = null;
		try{
			mServer = servers.get(index);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	    connectServer(mServer, true, true, null);
	}
	
	/**
	 * server_ip has to be set before sendConnectPackage so the packet goes to this server. On
	 * success the connection count and time are saved through updateServer, the remotes screen
	 * opens if asked, and a toast shows the server name, or its IP when the name is null or empty.
	 */
	public void connectServer(Server mServer, Boolean showError, Boolean showRemotes, String remote){
		try{
			
			Log.i(TAG, "Connecting to " + mServer.name + " (" + mServer.ip + ")");
			
		    network.server_ip = mServer.ip;
		    boolean connected = network.sendConnectPackage();

		    if (connected){
		    	//	Connect was successfule
		    	
		    	//	Update statistics
		        mServer.connections++;
		        mServer.lastConnection = new Date();
		        sql.updateServer(mServer);
		        
		        if(showRemotes){
		        	//	Open remote activity
		        	Intent myIntent = new Intent(this, RemotesActivity.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					//	Try to open a selected remote
					if(remote != null){
						myIntent.putExtra("remote", remote);
			        }
					
					startActivity(myIntent);
		        }
				
				String displayName = mServer.name;
				if(displayName == null || displayName.equals("")){
					displayName = mServer.ip;
				}
				UiHelper.showToast(getString(R.string.connection_success_with)+ " " + displayName, this);

		    }else{
		    	if(showError){
		    		//	Nos successful, something went wrong
			        showConnectError();
		    	}
		    }
		}catch(Exception ex){
			ex.printStackTrace();
			if(showError){
	    		//	Nos successful, something went wrong
		        showConnectError();
	    	}
		}
	}
	
	/**
	 * Failures to reach the server are swallowed and show nothing; only a false return shows the
	 * error.
	 */
	public void reconnectServer(){
		try {
			if(!network.sendReconnectCommand()){
				//	Reconnect failed
				showConnectError();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * No catch here, so exceptions from the network helper reach the caller.
	 */
	public void disconnectServer(){
	    network.sendDisconnectCommand();
	}
	
	/**
	 * Results reach the given handler, not this method. This method never hides the search dialog;
	 * that is done through hideConnectSearch.
	 */
	public void scanNetwork(Boolean showDialog, Context context, Handler handler) {
		try{
			
			Log.d(TAG, "Starting network scan");
			
			if(showDialog){
				showConnectSearch(context);
			}
			
			// The handler is attached before sending, so even a quick reply reaches it.
			network.setCommandProcessingHandler(handler);
			network.sendBroadcast();

		}catch(Exception ex){
			UiHelper.showToast(getString(R.string.connection_search_failed), context);
		}
	}
	
	/**
	 * Linear search that returns the first remote whose name equals the value, or null when none
	 * does.
	 */
	public Remote getRemoteByName(String value){
		for(int i = 0; i < remotes.size(); i++){
			if(remotes.get(i).name.equals(value)){
				return remotes.get(i);
			}
		}
		return null;
	}
	
	public void showRemote(String name, final Context context){	
		showRemote(getRemoteByName(name), context);
	}
	
	/**
	 * A null remote throws and is swallowed here. When not connected, the remote's name goes to
	 * autoConnectServer so the remote can be opened after connecting. The use count goes up only
	 * when the purchase check passes, but the remotes screen opens in either case.
	 */
	public void showRemote(final Remote remote, final Context context){
		try{
			if(!network.isConnected){
				//	Not connected, reconnect please
				autoConnectServer(true, true, true, remote.name, context);	
			}else{
				//	Can user use this remote? Has it been bought?
				if(purchases.canUseRemote(remote)){
					//	Everything is fine, user can use this remote ;)
					remote.count++;
				}
				
				//	Open remote activity
				Intent myIntent = new Intent(this, RemotesActivity.class);
				myIntent.putExtra("remote", remote.name);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true when both a type and a command were recognised. With send set to false, media
	 * and search commands are only recognised and not sent.
	 */
	public boolean readVoiceInput(ArrayList<String> input, Boolean send){
		String type = readVoiceType(input);
		if(type != null){
			String command = readVoiceCommand(input, type, send);
			if(command != null){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Works on a copy, so the caller's list is not changed, and keeps only the first word of each
	 * candidate, for example "play music" becomes "play". Types are tried in the order command,
	 * media, audio, google, and the first match wins.
	 */
	public String readVoiceType(List<String> input_type){
		
		List<String> list_voice_search = new ArrayList<String>(input_type);
		for(int i = 0; i < list_voice_search.size(); i++){
			if(list_voice_search.get(i).contains(" ")){
				list_voice_search.set(i, list_voice_search.get(i).substring(0, list_voice_search.get(i).indexOf(" ")));
			}
		}
		
		String[] temp;
		
		//	Type: Command
		temp = getString(R.string.v_identify_command).split(",");
		if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
			return "command";
		}
		
		//	Type: Media
		temp = getString(R.string.v_identify_media).split(",");
		if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
			return "media";
		}
		
		//	Type: Audio
		temp = getString(R.string.v_identify_audio).split(",");
		if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
			return "audio";
		}
		
		//	Type: Google
		temp = getString(R.string.v_identify_google).split(",");
		if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
			return "google";
		}
		
		return null;
	}
	
	/**
	 * Keeps only the second word of each candidate, for example "media play now" becomes "play
	 * now" and then "play"; a candidate with no space stays whole. Returns a label for the matched
	 * command, or null. Commands are checked in order, so the first list that matches decides the
	 * result.
	 */
	public String readVoiceCommand(ArrayList<String> input_command, String type, Boolean send){
		
		List<String> list_voice_search = new ArrayList<String>(input_command);
		for(int i = 0; i < list_voice_search.size(); i++){
			if(list_voice_search.get(i).contains(" ")){
				list_voice_search.set(i, list_voice_search.get(i).substring(list_voice_search.get(i).indexOf(" ") + 1));
				if(list_voice_search.get(i).contains(" ")){
					list_voice_search.set(i, list_voice_search.get(i).substring(0, list_voice_search.get(i).indexOf(" ")));
				}
			}
		}
		
		String[] temp;
		Command cmd;
		
		if(type.equals("command")){
			
			
		}else if (type.equals("google")){
			//	Google command
			
			//	Get command string
			String googleSearch = input_command.get(0);
			
			//	Remove keyword
			googleSearch = googleSearch.toLowerCase().replace("google ", "");
	
			// The search text comes from the first candidate only, lowercased with "google "
			// removed, so "Google weather" becomes "weather".
			if(send){
				//	Execute command
				cmd = new Command("[cmd_google]" + googleSearch);
				cmd.setPriority((byte) 2);
				network.sendCommand(cmd, false);
			}
			
			return "google";
			
		}else if (type.equals("media") || type.equals("audio")){
			
			//	Media command
			
			//	Type: Play/Pause
			temp = getString(R.string.v_play).split(",");
			if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
				
				if(send){
					//	Execute command
					cmd = new Command(Commands.cmd_media_play);
					cmd.setPriority((byte) 2);
					network.sendCommandWithFeedback(cmd);
				}
				
				return "play";
			}
			
			//	Type: Next
			temp = getString(R.string.v_next).split(",");
			if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
				
				if(send){
					//	Execute command
					cmd = new Command(Commands.cmd_media_next);
					cmd.setPriority((byte) 2);
					network.sendCommandWithFeedback(cmd);
				}
				
				return "next";
				
			}
			
			//	Type: Prev
			temp = getString(R.string.v_prev).split(",");
			if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
				
				if(send){
					//	Execute command
					cmd = new Command(Commands.cmd_media_prev);
					cmd.setPriority((byte) 2);
					network.sendCommandWithFeedback(cmd);
				}
				
				return "prev";
				
			}
			
			//	Type: Mute
			temp = getString(R.string.v_volmute).split(",");
			if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
				
				if(send){
					//	Execute command
					cmd = new Command(Commands.cmd_media_mute);
					cmd.setPriority((byte) 2);
					network.sendCommandWithFeedback(cmd);
				}
				
				return "mute";
			}
			
			//	Type: Volume Down
			temp = getString(R.string.v_voldown).split(",");
			if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
				
				if(send){
					//	Execute command
					cmd = new Command(Commands.cmd_media_voldown);
					cmd.setPriority((byte) 2);
					network.sendCommandWithFeedback(cmd);
					// The priority is lowered before the same Command object is sent twice more,
					// so one spoken volume-down gives three steps in total. Volume up below works
					// the same way.
					cmd.setPriority((byte) 0);
					network.sendCommand(cmd, false);
					network.sendCommand(cmd, false);
				}
				
				return "voldown";
			}
			
			//	Type: Volume Up
			temp = getString(R.string.v_volup).split(",");
			if(DataHelper.listContains(Arrays.asList(temp), list_voice_search) != null){
				
				if(send){
					//	Execute command
					cmd = new Command(Commands.cmd_media_volup);
					cmd.setPriority((byte) 2);
					network.sendCommandWithFeedback(cmd);
					cmd.setPriority((byte) 0);
					network.sendCommand(cmd, false);
					network.sendCommand(cmd, false);
				}
				
				return "volup";
			}
			
		}
		return null;
	}
	

}
