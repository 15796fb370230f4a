/*
 * Sends each command over a fresh TCP connection to PORT on the destination and owns the
 * TCPListener that takes incoming commands on PORT_DATA and passes them to
 * NetworkHelper.processCommand. initialize must run first, since it stores the NetworkHelper used
 * for counting and starts the listener.
 */
package com.selsator.remotecontrolcollection.network;

import android.util.Log;

import com.selsator.remotecontrolcollection.command.Command;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPHelper {

    public static final int PORT = 1925;
    public static final int PORT_DATA = 1927;
    public static final int RECEIVE_TIMEOUT = 2000; // in ms
    public static final int SEND_TIMEOUT = 1000; // in ms

    /**
     * Extra attempts after the first, read by NetworkHelper.sendCommandMethod for priorities 1 and
     * 2.
     */
    public static final int RETRIES_PRIORITY_MEDIUM = 2;
    public static final int RETRIES_PRIORITY_HIGH = 5;

    private TCPListener tcpListener;

    private NetworkHelper network;

    public TCPHelper() {

    }

    public void initialize(NetworkHelper network) {
        Log.d("rcc", "Initializing TCP");
        this.network = network;

        // start TCP listener
        startTCPListener();
    }

    /**
     * The listener is created once and started only if not already listening, so repeated calls
     * start no second loop.
     */
    public void startTCPListener() {
        if (tcpListener == null) {
            tcpListener = new TCPListener(PORT_DATA, network);
        }

        // check if listener has to be started
        if (!tcpListener.isListening()) {
            tcpListener.startListening();
        }
    }

    /**
     * Needs a prior startTCPListener, where tcpListener is created.
     */
    public void stopTCPListener() {
        tcpListener.stopListening();
    }

    public boolean isListeing() {
        return tcpListener.isListening();
    }

    /**
     * Connects within SEND_TIMEOUT of 1000 ms, writes the whole payload and closes; true means the
     * write returned, not that the peer handled it. Only success increments the sent counter.
     */
    public boolean sendCommand(Command command) {
        Boolean sent = false;

        try {
            // get the InetAddress
            InetAddress serverAddr = InetAddress.getByName(command.getDestination());

            // create socket
            Socket socket = new Socket();
            socket.setSendBufferSize(1024);
            socket.connect(new InetSocketAddress(serverAddr, PORT), SEND_TIMEOUT);

            try {
                // send data
                OutputStream out = socket.getOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                dos.write(command.getData());
                sent = true;

            } catch(Exception e) {
                // sending failed
                sent = false;

            } finally {
                // closing socket
                socket.close();
            }

        } catch (Exception e) {
            sent = false;
        }

        if (sent) {
            network.addCommandSent();
        }
        return sent;
    }

}
