package com.selsator.remotecontrolcollection.network;

import android.util.Log;

import com.selsator.remotecontrolcollection.helper.DataHelper;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * Accepts one client at a time on port. It opens a fresh ServerSocket for every accept.
 */
public class TCPListener {

    private int port;
    private int timeout = 1500; //milliseconds

    private volatile boolean isListening = false;
    private volatile boolean shouldListen = true;

    private NetworkHelper network;

    public TCPListener(int port, NetworkHelper network) {
        this.port = port;
        this.network = network;
    }

    /**
     * shouldListen is set first, so a pending stop is cancelled even if the thread has not exited
     * yet.
     */
    public void startListening() {
        shouldListen = true;

        // check if it is listening
        if (!isListening) {
            // set before the thread runs, so a second call starts no second thread
            isListening = true;
            // start listen thread
            listenThread();
        }
    }

    public void stopListening() {
        // Takes effect only when the loop next checks the flag: after the current accept times out
        // (up to timeout ms) or the current client is handled.
        shouldListen = false;
    }

    /**
     * listen() returns only once shouldListen is false. The outer loop re-enters it after the 1 s
     * pause only if listening was requested again meanwhile.
     */
    private void listenThread() {
        new Thread(){
            @Override
            public void run() {
                try {
                    do {
                        // start listening
                        listen();

                        // sleep thread before next try.
                        try {
                            sleep(1000);
                        } catch (Exception e) {
                            // error while sleep Thread
                        }
                    } while (shouldListen);
                } catch (Exception e) {
                    // Exception while running Thread
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void listen() {
        // set that the TCP listener is listening
        isListening = true;

        // TCP listener has been started
        Log.d("rcc", "TCP listener has been started at port "+port);

        // loop that runs as long as the listener should listen
        do {
            try {
                // create TCP socket
                ServerSocket serverSocket = new ServerSocket(port);
                Socket clientSocket = null;

                try {
                    // set timeout to avoid unlimited waiting in serverSocket.accept()
                    serverSocket.setSoTimeout(timeout);

                    // set a new Socket for client-server connection
                    clientSocket = serverSocket.accept();
                    // a client that neither sends nor closes must not hold the listener
                    clientSocket.setSoTimeout(TCPHelper.RECEIVE_TIMEOUT);

                    // get the client IP from incoming connection
                    String remoteIP = clientSocket.getInetAddress().toString().replace("/", "");

                    // create needed item for receiving the data
                    InputStream l_in = clientSocket.getInputStream();

                    // get the timestamp that the connection was accepted
                    Long timeStart = new Date().getTime();

                    // receive data
                    byte[] receivedData = DataHelper.inputStreamToByte(l_in);

                    // get the timestamp that the data was received
                    Long timeEnd = new Date().getTime();

                    // try to close the connection to the client
                    try {
                        clientSocket.close();
                    } catch (Exception e) {
                        // close was not successful.
                    }

                    // calculate the delay of the connection
                    Long timeDelay = (timeEnd - timeStart);

                    // Runs on the listener thread after the client is closed. No new connection is
                    // accepted until all receivers return.
                    network.processCommand(receivedData, remoteIP);

                } catch (SocketTimeoutException e) {
                    // accept or receiving timed out, try again
                } catch (Exception e) {
                    // receiving or processing failed, try again
                    Log.e("rcc", "TCP listener can't handle a command: " + e.getMessage());
                }

                // try to close the listening of the TCP socket and a client left open by a failure
                try {
                    serverSocket.close();
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                } catch (Exception e) {
                    // close was not successful
                }

                // set that TCP listener is listening
                isListening = true;

            } catch (Exception e) {
                // exception while listening
                Log.e("rcc", "TCP listener exception: " + e.getMessage());
            }

            // repeat if allowed

        } while (shouldListen);

        // exited TCP listener loop
        Log.e("rcc", "TCP listener at port " + port + " has stopped listening");

        // set that the TCP listener is no longer listening
        isListening = false;
    }

    public int getPort() {
        return port;
    }

    /**
     * Used when the next ServerSocket is created, so a change applies from the next loop
     * iteration.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Read on every accept, so a change applies from the next loop iteration.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isListening() {
        return isListening;
    }

    public void setListening(boolean isListening) {
        this.isListening = isListening;
    }

    public boolean getShouldListen() {
        return shouldListen;
    }

    public void setShouldListen(boolean shouldListen) {
        this.shouldListen = shouldListen;
    }

}
