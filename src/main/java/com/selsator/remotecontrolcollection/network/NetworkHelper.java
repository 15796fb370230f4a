/*
 * Central network hub that resolves the phone's WiFi address, builds the TCP and UDP helpers,
 * sends commands through them and turns received bytes into Command objects for registered
 * receivers. An outgoing command goes from a public sendCommand overload to the private one, which
 * fills in destination and source and picks a threading mode. That method then calls
 * sendCommandMethod, which chooses UDP or TCP by priority. Incoming bytes reach processCommand,
 * which refreshes the device list before notifying receivers in order. initialize must run before
 * any send, since both helpers and appIP are set there.
 */
package com.selsator.remotecontrolcollection.network;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.device.Device;
import com.selsator.remotecontrolcollection.helper.DataHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkHelper {

    /**
     * Application object supplying system services, the device list and the context activity for
     * newly seen devices.
     */
    private MobileApp app;
    /**
     * Local IPv4 address as dotted text, or null when WiFi is unavailable; it is the default
     * source of outgoing commands and is overwritten by every getCurrentIpAddress call.
     */
    private String appIP;

    /**
     * Counters of successful sends and of processed incoming commands; both stop at Long.MAX_VALUE
     * instead of wrapping to a negative value.
     */
    private long commandsSent = 0;
    private long commandsReceived = 0;

    private TCPHelper tcpHelper;
    private UDPHelper udpHelper;
    /**
     * Kept in notification order; new receivers are inserted at the front, so the most recently
     * added one is asked first.
     */
    private List<CommandReceiver> commandReceivers = new ArrayList<>();

    public final static String BROADCAST_IP = "255.255.255.255";

    public NetworkHelper(MobileApp app) {
        this.app = app;
    }

    /**
     * appIP is resolved first so commands sent right after start have a source; each helper keeps
     * this instance for counting, and the TCP helper starts listening here.
     */
    public void initialize() {
        appIP = getCurrentIpAddress();

        // initialize the TCP and UDP helper
        tcpHelper = new TCPHelper();
        tcpHelper.initialize(this);

        udpHelper = new UDPHelper();
        udpHelper.initialize(this);
    }

    /**
     * Null and already registered receivers are ignored, so a receiver is notified at most once
     * per command.
     */
    public void addCommandReceiver(CommandReceiver commandReceiver) {
        if (commandReceiver != null) {
            if (!commandReceivers.contains(commandReceiver)) {
                Log.d("rcc", "Adding command receiver");
                commandReceivers.add(0, commandReceiver);
            }
        }
    }

    public void removeCommandReceiver(CommandReceiver commandReceiver) {
        Log.d("rcc", "Removing command receiver");
        commandReceivers.remove(commandReceiver);
    }

    public void notifyCommandReceivers(Command command) {
        notifyCommandReceivers(command, false);
    }

    /**
     * With consume false, delivery stops at the first receiver that returns true, so a newer
     * receiver can hide a command from older ones; with consume true every receiver gets it. A
     * receiver that throws is logged and the loop goes on to the next one.
     */
    public void notifyCommandReceivers(Command command, boolean consume) {
        for (CommandReceiver commandReceiver : commandReceivers) {
            try {
                // stop if true is returned
                boolean wasHandled = commandReceiver.onCommandReceived(command);
                if (!consume && wasHandled) {
                    break;
                }
            } catch (Exception e) {
                Log.e("rcc", "Command receiver can't be notified");
            }
        }
    }

    /**
     * Empty payloads are dropped before being counted. For a source accepted by
     * Device.isValidServerIp the device is looked up or created by IP, then stamped with the
     * current SSID and time in milliseconds and has its lost counter reset; a new device is filled
     * in before addDevice, so it enters the list complete. Sources that fail the check are still
     * counted and reach the receivers but leave the device list untouched.
     */
    public void processCommand(byte[] data, String source) {
        // check if data is valid
        if (data.length == 0) {
            return;
        }

        // create command
        Command receivedCommand = new Command(data);
        receivedCommand.setSource(source);

        // check source
        if (Device.isValidServerIp(receivedCommand.getSource())) {
            // get device
            Device device = app.getDevices().getDeviceByIP(receivedCommand.getSource());

            // add device if none was found
            boolean newDevice = false;
            if (device == null) {
                // create new device
                device = new Device(app.getContextActivity());
                device.setIp(receivedCommand.getSource());

                newDevice = true;
            }

            // update device information
            device.setLastSSID(getCurrentSsid(app));
            device.setLastSeen(new Date().getTime());
            device.resetCommandsLost();

            // check if device has to be added to list
            if (newDevice) {
                app.getDevices().addDevice(device);
                app.getDevices().updadeDeviceList();
            }
        }

        // notify command receivers
        addCommandReceived();
        notifyCommandReceivers(receivedCommand);
    }

    public void sendCommand(Command command) {
        sendCommand(command, false, null);
    }

    /**
     * With wait true the caller blocks until sending finishes and gets the real outcome.
     */
    public boolean sendCommand(Command command, Boolean wait) {
        return sendCommand(command, wait, null);
    }

    /**
     * Returns at once; the actual outcome arrives later through onCommandSent on a worker thread.
     */
    public boolean sendCommand(Command command, CommandReceiver commandReceiver) {
        return sendCommand(command, false, commandReceiver);
    }

    /**
     * Picks one of three modes: with a receiver, a new thread sends and reports back; with wait,
     * the caller blocks on a single-thread executor; otherwise a new thread sends with no report.
     * Only the wait mode returns the real result, the others return true once the thread is
     * started. Any exception while resolving the destination yields false.
     */
    private boolean sendCommand(final Command cmd, final Boolean wait, final CommandReceiver commandReceiver) {
        // check data
        if (cmd.getData() == null) {
            return false;
        }

        Boolean wasSent = false;

        try {
            // check destination
            if (cmd.getDestination() == null) {
                // get current device
                Device device = app.getDevices().getCurrentDevice(app);

                // get ip
                String destination = device.getIp();
                if (destination != null) {
                    cmd.setDestination(destination);
                } else {
                    Log.e("rcc", "Can't send command, IP address not set");
                    return false;
                }
            }

            // check source
            if (cmd.getSource() == null) {
                cmd.setSource(appIP);
            }

            // Check if the commandReceiver wants to be notified
            if (commandReceiver != null) {
                // message is sent in separate thread and commandReceiver will be
                // notified when the send process has finished
                new Thread() {
                    @Override
                    public void run() {
                        Boolean sent = sendCommandMethod(cmd);
                        commandReceiver.onCommandSent(cmd, sent);
                    }
                }.start();

                // assume that everything is going to work fine
                wasSent = true;

            } else if (wait) {
                // wait for the result of the send process
                ExecutorService executor = Executors.newFixedThreadPool(1);
                Future<Boolean> send = executor.submit(new CommandSender(cmd));
                try {
                    wasSent = send.get();
                } catch (Exception e) {
                    wasSent = false;
                }
                // Runs after get has returned or failed, because the exception is caught just
                // above, so the executor made for this call is always ended.
                executor.shutdownNow();

            } else {
                // send in separate thread
                new Thread() {
                    @Override
                    public void run() {
                        sendCommandMethod(cmd);
                    }
                }.start();

                // assume that everything is going to work fine
                wasSent = true;
            }

        } catch (Exception e) {
            wasSent = false;
        }

        return wasSent;
    }

    /**
     * Every command goes through the callback mode and so gets its own thread; they may reach the
     * network in any order, and the receiver hears of each result separately.
     */
    public void sendCommands(List<Command> commands, CommandReceiver commandReceiver) {
        // send each command individually
        for (Command command : commands) {
            sendCommand(command, commandReceiver);
        }
    }

    /**
     * Decides upon the priority of the command and the sends the command using TCP or UDP
     * @param command the command to send
     * @return true if the command was sent successfully, false if there was some error
     */
    private boolean sendCommandMethod(Command command) {
        try {
            // send command using specified priority
            switch (command.getPriority()) {
                // Priority 0 sends one UDP datagram; the result only says it was handed off.
                case 0:
                    // send in real time
                    // UDP only, no guarantee
                    return udpHelper.sendCommand(command);

                // The count includes the first try: with RETRIES_PRIORITY_MEDIUM = 2 the loop runs
                // while retries < 3, so at most 3 sends.
                case 1:
                    // TCP only, retry twice
                    int retriesPriorityMedium = 0;
                    boolean priorityMediumSuccess = false;
                    do {
                        priorityMediumSuccess = tcpHelper.sendCommand(command);
                        retriesPriorityMedium++;
                    } while (!priorityMediumSuccess && retriesPriorityMedium < TCPHelper.RETRIES_PRIORITY_MEDIUM + 1);
                    return priorityMediumSuccess;

                // With RETRIES_PRIORITY_HIGH = 5 the condition retries < 6 allows at most 6 sends.
                case 2:
                    // TCP only, retry five times
                    boolean priorityHighSuccess = false;
                    int retriesPriorityHigh = 0;
                    do {
                        priorityHighSuccess = tcpHelper.sendCommand(command);
                        retriesPriorityHigh++;
                    } while (!priorityHighSuccess && retriesPriorityHigh < TCPHelper.RETRIES_PRIORITY_HIGH + 1);
                    return priorityHighSuccess;

                // No attempt limit: this returns only once a send succeeds, or through the catch
                // if tcpHelper throws.
                case 3:
                    // TCP only, retry until the command was sent
                    boolean priorityMaximumSuccess;
                    do {
                        priorityMaximumSuccess = tcpHelper.sendCommand(command);
                    } while (!priorityMaximumSuccess);
                    return priorityMaximumSuccess;

                // Any other priority sends nothing and returns false.
                default:
                    break;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * True only when an active network exists, is connected and is of WiFi type; mobile data or no
     * network gives false.
     */
    public static boolean isConnectedToWiFi(Application application) {
        ConnectivityManager connectivityManagerMobile = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManagerMobile.getActiveNetworkInfo() != null &&
                connectivityManagerMobile.getActiveNetworkInfo().isConnected() &&
                connectivityManagerMobile.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * Returns the SSID without the surrounding quotes WifiInfo puts on named networks, e.g. "Home"
     * becomes Home. When WifiInfo reports <unknown ssid>, the active network's extra info is used
     * instead. Null comes back when a service or the active network is missing, the network is not
     * connected, or no SSID is reported.
     */
    @Deprecated
    public static String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return null;
        }
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return null;
        }
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !connectionInfo.getSSID().isEmpty()) {
                ssid = connectionInfo.getSSID();
                if (ssid == null || ssid.equals("<unknown ssid>"))
                    ssid = networkInfo.getExtraInfo();
                if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")){
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                return ssid;
            }

        }
        return null;
    }

    /**
     * Converts the WiFi-reported integer address to dotted text with Formatter.formatIpAddress; as
     * a side effect appIP is overwritten, and set to null when WiFi is unavailable.
     */
    public String getCurrentIpAddress() {
        // get WiFi status
        ConnectivityManager connManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // get WiFi Info (required to get IP)
        if (mWifi.isAvailable()) {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            appIP = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        } else {
            appIP = null;
        }

        return appIP;
    }

    public static void openWebsite(String websiteURL, Activity activity) {
        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.setData(Uri.parse(websiteURL));
        activity.startActivity(browse);
    }

    /**
     * Blocking GET with a 15 s connect and 10 s read timeout, so it belongs off the main thread.
     * Any failure while connecting or reading is printed and becomes null; only an IOException
     * from closing the stream reaches the caller.
     */
    public static String getWebRequest(String url) throws IOException {
        // create stream and variables
        InputStream stream = null;
        String result = null;

        try {
            // create, open and connect connection
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // read input stream
            stream = conn.getInputStream();
            result = DataHelper.inputStreamToString(stream);

        } catch(Exception e) {
            // printing errors
            e.printStackTrace();
            result = null;

        } finally {
            // close stream
            if (stream != null) {
                stream.close();
            }
        }

        return result;
    }

    public String getAppIP() {
        return appIP;
    }

    public void setAppIP(String appIP) {
        this.appIP = appIP;
    }

    /**
     * Returns the live list, so the caller's changes affect notification directly.
     */
    public List<CommandReceiver> getCommandReceivers() {
        return commandReceivers;
    }

    public void setCommandReceivers(List<CommandReceiver> commandReceivers) {
        this.commandReceivers = commandReceivers;
    }

    public TCPHelper getTcpHelper() {
        return tcpHelper;
    }

    public void setTcpHelper(TCPHelper tcpHelper) {
        this.tcpHelper = tcpHelper;
    }

    public UDPHelper getUdpHelper() {
        return udpHelper;
    }

    public void setUdpHelper(UDPHelper udpHelper) {
        this.udpHelper = udpHelper;
    }

    public void addCommandSent() {
        if (commandsSent < Long.MAX_VALUE) {
            commandsSent++;
        }
    }

    public long getCommandsSent() {
        return commandsSent;
    }

    public void setCommandsSent(long commandsSent) {
        this.commandsSent = commandsSent;
    }

    /**
     * Called by processCommand for every non-empty payload, whatever its source.
     */
    public void addCommandReceived() {
        if (commandsReceived < Long.MAX_VALUE) {
            commandsReceived++;
        }
    }

    public long getCommandsReceived() {
        return commandsReceived;
    }

    public void setCommandsReceived(long commandsReceived) {
        this.commandsReceived = commandsReceived;
    }

    // Callable that sends a command via sendCommandMethod, used to wait for the result
    public class CommandSender implements Callable<Boolean> {

        Command command;

        public CommandSender(Command command) {
            this.command = command;
        }

        /**
         * A null command yields false without touching the network; otherwise this value is what
         * get returns in the wait mode.
         */
        @Override
        public Boolean call() throws Exception {
            if (command != null) {
                return sendCommandMethod(command);
            }
            return false;
        }
    }
}
