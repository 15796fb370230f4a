/*
 * Sends commands as single UDP datagrams to PORT on the destination, with no acknowledgement or
 * retry; NetworkHelper uses it for priority 0.
 */
package com.selsator.remotecontrolcollection.network;

import android.util.Log;

import com.selsator.remotecontrolcollection.command.Command;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPHelper {

    public static final int PORT = 1926;
    public static final int SEND_TIMEOUT = 500; // in ms

    private NetworkHelper network;

    public UDPHelper() {

    }

    /**
     * Stores the NetworkHelper used for counting, which sendCommand needs.
     */
    public void initialize(NetworkHelper network) {
        Log.d("rcc", "Initializing UDP");
        this.network = network;

        // start UDP listener
        startUDPListener();
    }

    public void startUDPListener() {
        // TODO insert UDP listener
    }

    /**
     * A new socket is opened per datagram and closed in finally; true means send returned without
     * an exception, not that the packet arrived. An unresolvable destination or null data gives
     * false, and only success increments the sent counter.
     */
    public boolean sendCommand(Command command) {
        Boolean sent = false;

        try {
            // get the InetAddress
            InetAddress serverAddr = InetAddress.getByName(command.getDestination());

            // get packet
            DatagramPacket packet = new DatagramPacket(command.getData(), command.getData().length, serverAddr, PORT);

            // set timeout and send packet
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.setSoTimeout(SEND_TIMEOUT);
                socket.send(packet);
                sent = true;
            } finally {
                // closing socket
                socket.close();
            }

        } catch(Exception e) {
            sent = false;
        }

        if (sent) {
            network.addCommandSent();
        }
        return sent;
    }

}
