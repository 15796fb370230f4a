package com.selsator.remotecontrolcollection;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.Date;

/**
 * Background service that scans on a timer for remote servers. It shares the app's NetworkHelper
 * while a client is bound and keeps its own while none is bound.
 */
public class ExampleService extends Service {
	
	Handler timerHandler;
	Runnable timerRunnable;
	NetworkHelper network;
	GlobalClass global;

	public static final String TAG = "rcs";
	public static final int BUNDLE_SETTINGS = 0;
	public static final int BUNDLE_SCAN_NOW = 1;

	// Default settngs
	private boolean enableNetworkScan = true;
	private boolean pref_search_saved = true, pref_search_unknown = true;
	/**
	 * Base interval in milliseconds. The adapted interval is derived from it at 1x, 1.5x or 2x.
	 */
	private int networkScanInterval = 20000;
	private int networkScanAdaptedInterval = networkScanInterval;
	private Date lastServerScanSuccess = new Date(), lastServerScanFailed = new Date(), lastServerScan = new Date();
	
	/**
	 * Only written by the use*NetworkHelper methods and never read here.
	 */
	Boolean networkHelperInService = false; // true: service has its own instance, false: using app network helper

	// Binder given to clients
	IBinder mBinder = new ExampleServiceBinder();
	// Allow clients to call onRebind()
	boolean mAllowRebind = true;
	// Indicates how to behave if the service is killed
	int mStartMode;

	public class ExampleServiceBinder extends Binder {
		ExampleService getService() {
			return ExampleService.this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			Bundle bundle = data.readBundle();

			int id = bundle.getInt("id");
			switch (id) {
			case BUNDLE_SETTINGS:
				Log.d(ExampleService.TAG, "Service received settings bundle");
				setEnableNetworkScan(bundle.getBoolean("enableNetworkScan", true));
				pref_search_saved = bundle.getBoolean("pref_search_saved", true);
				pref_search_unknown = bundle.getBoolean("pref_search_unknown", true);
				// When the key is missing this falls back to 10000 ms, not the field default of
				// 20000.
				setNetworkScanInterval(bundle.getInt("networkScanInterval", 10000));
				break;
			case BUNDLE_SCAN_NOW:
				// Scans on the main thread, as the timer ticks do: handlers created during the scan
				// need its Looper, and the scan fields are only touched there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						networkScanTick();
					}
				});
				break;
			default:
				Log.d(ExampleService.TAG, "Service received unknown bundle");
				break;
			}

			// The reply is still filled by the base Binder handling of the code.
			return super.onTransact(code, data, reply, flags);
		}
	}
	
	/*
	 * Service life cycle
	 */

	@Override
	public void onCreate() {
		// The service is being created
		Log.d(TAG, "Service onCreate");
		global = (GlobalClass) getApplication();
		
		// Epoch timestamps make the first success check read as "long ago", so notifications are
		// removed and the interval is decreased.
		lastServerScan.setTime(0);
		lastServerScanSuccess.setTime(0);
		lastServerScanFailed.setTime(0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service onStartCommand");
		startTimer();
		// mStartMode is 0 unless changed elsewhere.
		return mStartMode;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A client binds the service
		Log.d(TAG, "Service onBind");
		// service can use app network listener
		stopCurrentNetworkHelper();
		// While a client is bound, the service and the app share a single NetworkHelper.
		useGlobalNetworkHelper();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients unbound from service
		Log.d(TAG, "Service onUnbind");
		stopCurrentNetworkHelper();
		useServiceNetworkHelper();
		// Returning true means later binds are reported through onRebind instead of onBind.
		return mAllowRebind;
	}

	@Override
	public void onRebind(Intent intent) {
		// service can use app network listener
		stopCurrentNetworkHelper();
		useGlobalNetworkHelper();
		Log.d(TAG, "Service onRebind");
	}

	@Override
	public void onDestroy() {
		// The service is no longer used and is being destroyed
		Log.d(TAG, "Service onDestroy");
		stopTimer();
	}
	
	/*
	 * Timed tasks
	 */
	
	public void startTimer() {
		// A second start drops the earlier runnable, so only one keeps reposting itself.
		stopTimer();
		// The Handler is bound to the main thread here, so all ticks run on it.
		timerHandler = new Handler();
		timerRunnable = new Runnable() {
			@Override
			public void run() {

				try {
					Log.d(ExampleService.TAG, "Service runnable tick");
					autoRemoveNotifications();
					autoAdaptInterval();
					if (networkScanEnabled()) {
						networkScanTick();
					}
				} catch (Exception ex) {
					Log.d(ExampleService.TAG,
							"Service runnable exception: " + ex.getMessage());
				}

				// Removes pending posts so repeated ticks never stack up. The next delay uses the
				// freshly adapted interval.
				timerHandler.removeCallbacks(timerRunnable);
				timerHandler.postDelayed(this, networkScanAdaptedInterval);
			}
		};

		// start network scan after one second
		timerHandler.postDelayed(timerRunnable, 1000);
	}

	public void stopTimer() {
		// the timer only exists if the service was started
		if (timerHandler != null) {
			timerHandler.removeCallbacks(timerRunnable);
		}
	}
	
	/*
	 * Network tasks
	 */

	public boolean isAppRunning() {
		boolean result = false;
		try {
			// Re-reads the application each time. Any failure counts as the app not running.
			global = (GlobalClass) getApplication();
			result = global.isInitialized;
		} catch (Exception ex) {
		}
		return result;
	}

	public void checkNetworkHelper() {
		// An existing helper is only restarted, never swapped, even when the app state has
		// changed.
		if (network != null) {
			if (network.tcpHelper.isListeing() == false) {
				Log.d(ExampleService.TAG, "Restarting current network listener");
				network.tcpHelper.startTCPListener();
			}
		} else {
			if (isAppRunning()) {
				useGlobalNetworkHelper();
			} else {
				useServiceNetworkHelper();
			}
		}
	}

	/**
	 * Only logs; it stops no listener.
	 */
	public void stopCurrentNetworkHelper() {
		Log.d(ExampleService.TAG, "Stopping current network listener");
	}

	public void useGlobalNetworkHelper() {
		Log.d(ExampleService.TAG, "Using global network helper");
		networkHelperInService = false;
		try {
			global = (GlobalClass) getApplication();
			// An existing service helper takes precedence and replaces the app's helper.
			if (network != null) {
				// set networklistener of global
				global.network = network;
			} else {
				// get global network listener
				network = global.network;
			}
		} catch (Exception ex) {
			Log.e(ExampleService.TAG, "Unable to use global network helper: "
					+ ex.getMessage());
		}
	}

	public void useServiceNetworkHelper() {
		Log.d(ExampleService.TAG, "Using service network helper");
		networkHelperInService = true;
		try {
			global = (GlobalClass) getApplication();
			if (network != null) {
				// restart
				if (network.tcpHelper.isListeing() == false) {
					Log.d(ExampleService.TAG, "Restarting service network helper");
					network.tcpHelper.startTCPListener();
				}
			} else {
				// initialize
				Log.d(ExampleService.TAG, "Initializing new network helper");
				network = new NetworkHelper();
				network.initialize(global);
				network.app_ip = NetworkHelper.getCurrentIpAddress(global, false);
			}
			global.network = network;
		} catch (Exception ex) {
			Log.e(ExampleService.TAG, "Unable to use service network helper: "
					+ ex.getMessage());
		}
	}

	/**
	 * Called if the timer is due
	 */
	public void networkScanTick() {
		Log.d(ExampleService.TAG, "Service networkscan tick");
		try {
			// Without WiFi the tick does nothing and lastServerScan stays unchanged.
			if (NetworkHelper.isConnectedToWiFi(global)) {
				// service only uses global network helper while app is running

				checkNetworkHelper();

				if (network != null) {
					// A running app searches saved servers first and falls back to broadcast.
					// Otherwise only broadcast is used.
					if (isAppRunning()) {
						searchSavedServers();
					} else {
						searchUnknownServers();
					}
					// Set right after the searches are launched, so it does not mean they have
					// finished.
					lastServerScan = new Date();
				} else {
					Log.e(ExampleService.TAG, "Service network still null");
				}
			}
		} catch (Exception ex) {
			Log.e(ExampleService.TAG, "Service network scan exception");
			ex.printStackTrace();
		}
	}

	/**
	 * Searches for servers saved in global servers-ArrayList
	 */
	public void searchSavedServers() {
		try {
			if (pref_search_saved == false) {
				// user wants no saved searches
				noSavedServerFound();
			} else {
				Log.d(ExampleService.TAG, "Service searching saved servers");

				Handler callbackHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// A message with what == 0 means no saved server answered. Otherwise the
						// "server" key holds an index into global.servers.
						if (msg.what == 0) {
							noSavedServerFound();
						} else {
							try {
								int server_index = msg.getData().getInt(
										"server");
								Server server = global.servers
										.get(server_index);

								// on server found
								serverFound(server);
							} catch (Exception ex) {
								// on error
								Log.e(ExampleService.TAG,
										"Service find saved server exception: "
												+ ex.getMessage());
								noSavedServerFound();
							}
						}
					}
				};
				// Results arrive asynchronously on callbackHandler, which belongs to the calling
				// thread's Looper.
				network.findServerAsync(global.servers, callbackHandler);
			}
		} catch (Exception ex) {
			Log.e(ExampleService.TAG,
					"Service find saved server exception: " + ex.getMessage());
			noSavedServerFound();
		}
	}

	/**
	 * Searches for unknown servers using broadcast
	 */
	public void searchUnknownServers() {
		try {
			if ((pref_search_unknown == false)) {
				// user wants no unknown searches
				noUnknownServerFound();
			} else {
				Log.d(ExampleService.TAG, "Service searching unknown servers");

				Handler callbackHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// reset CommandProcessingHandler
						network.resetCommandProcessingHandler();
						Boolean success = false;
						Server server = new Server();
						try {
							Bundle data = msg.getData();
							byte[] cmd = data.getByteArray("cmd");
							String name = DataHelper.decodeUTF8(cmd);
							String ip = data.getString("ip");
							// A reply with a bad name is still accepted under "Unknown". Only a
							// valid IP counts as success.
							if (NetworkHelper.isValidServerName(name)) {
								// valid server name
								server.setName(name);
							} else {
								// invalid server name
								server.setName("Unknown");
							}
							if (NetworkHelper.isValidServerIp(ip)) {
								// valid server ip
								server.setIp(ip);
								success = true;
							}
						} catch (Exception ex) {
							success = false;
						}
						if (success == true) {
							serverFound(server);
						} else {
							noUnknownServerFound();
						}
					}
				};

				// The handler is attached before sending, so even a quick reply reaches it.
				if (network.tcpHelper.isListeing() == true) {
					// tcp listener is running and can be used for broadcast
					// listen for respond, use callback
					network.setCommandProcessingHandler(callbackHandler);
					// send broadcast
					network.sendBroadcast();
				} else {
					// listener not running, so no response can be received
					noUnknownServerFound();
				}
			}
		} catch (Exception ex) {
			Log.e(ExampleService.TAG,
					"Service find unknown server exception: "
							+ ex.getMessage());
			noUnknownServerFound();
		}
	}

	/**
	 * Called when a server response was received
	 * @param server the found server
	 */
	public void serverFound(Server server) {
		Log.d(ExampleService.TAG,
				"Service found a server: " + server.getName() + " at "
						+ server.getIp());
		// Renewing this timestamp keeps the notification from being removed and raises the scan
		// interval.
		lastServerScanSuccess = new Date(); 
		
		try{
			global.showServerFoundNotification(server);
		} catch (Exception ex){
			// no notification
		}
	}
	
	/**
	 * A failed saved search falls back to a broadcast search.
	 */
	public void noSavedServerFound() {
		searchUnknownServers();
	}

	/**
	 * Called when no unknown server could be found
	 */
	public void noUnknownServerFound() {
		lastServerScanFailed = new Date();
	}

	public void autoRemoveNotifications() {
		try {
			// A notification is removed when no server has been found within one adapted interval.
			Date compare = new Date(new Date().getTime()
					- networkScanAdaptedInterval);
			if (lastServerScanSuccess.before(compare)) {
				Log.d(ExampleService.TAG, "Service autoremoving notification");
				// older than interval
				global.removeNotification(UiHelper.NOTIFICATION_SERVER_FOUND);
			}
		} catch (Exception ex) {
		}
	}

	public void autoAdaptInterval() {
		try {
			if (network == null) {
				// no network listener
				increaseInterval();
			} else {
				if (NetworkHelper.isConnectedToWiFi(global) == false) {
					// no wifi connection, network will fail in any case
					increaseInterval();
				} else {
					Date compare = new Date(new Date().getTime()
							- networkScanAdaptedInterval);
					// A recent success leads to slower scanning, 2x the base, while no recent
					// success keeps the base rate. For example, with 20000 the interval is 40000
					// after a find and 20000 otherwise.
					if (lastServerScanSuccess.after(compare)) {
						// server success too young
						increaseInterval();
					} else {
						// no server success, reduce interval
						decreaseInterval();
					}
				}
			}
		} catch (Exception ex) {
			Log.d(ExampleService.TAG,
					"Service adabt interval exception: " + ex.getMessage());
			resetInterval();
		}

		Log.d(ExampleService.TAG,
				"Service interval set to "
						+ String.valueOf(networkScanAdaptedInterval / 1000)
						+ " seconds");
	}

	public void increaseInterval() {
		Log.d(ExampleService.TAG, "Service increasing interval");
		networkScanAdaptedInterval = networkScanInterval * 2;
	}

	public void decreaseInterval() {
		Log.d(ExampleService.TAG, "Service decreasing interval");
		networkScanAdaptedInterval = networkScanInterval;
	}

	public void resetInterval() {
		Log.d(ExampleService.TAG, "Service resetting interval");
		// For example, 20000 gives 30000, which lies between the decreased and increased values.
		networkScanAdaptedInterval = (int) Math.round(networkScanInterval * 1.5);
	}

	/*
	 * Getter / setter
	 */

	public boolean networkScanEnabled() {
		return enableNetworkScan;
	}

	public void setEnableNetworkScan(boolean enableNetworkScan) {
		this.enableNetworkScan = enableNetworkScan;
	}

	public void setNetworkScanInterval(int networkScanInterval) {
		this.networkScanInterval = networkScanInterval;
		// Resets the adapted value. It takes effect after the next tick, because the pending post
		// keeps its old delay.
		this.networkScanAdaptedInterval = networkScanInterval;
	}

}
