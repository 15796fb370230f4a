package com.selsator.remotecontrolcollection.command;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;

import java.util.Arrays;

/**
 * One command on the wire: its bytes (group, type, subtype, payload), where it comes from and goes
 * to, and its priority (0 UDP, 1-3 TCP with more retries).
 */
public class Command {

    /**
     * Where reachable checks to the whole network go; a setting, so that runs on one machine can
     * point it at 127.0.0.1.
     */
    public static final String PROPERTY_BROADCAST_IP = "rcc.broadcast.ip";

    private byte[] data;
    private String source;
    private String destination;
    /**
     * The default of 1 means TCP unless a caller lowers it to 0.
     */
    private byte priority = 1;

    public Command() {
    }

    public Command(byte[] data) {
        this.data = data;
    }

    /**
     * The header bytes come first, followed by the payload.
     */
    public Command(byte[] header, byte[] data) {
        this.data = DataHelper.concatenateByteArrays(header, data);
    }

    /**
     * Asks every server in the network to answer with its name.
     */
    public static Command buildReachableCheck(String sourceIp) {
        Command command = new Command(CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_server_name),
                DataHelper.encodeUTF8(sourceIp));
        command.setSource(sourceIp);
        command.setDestination(System.getProperty(PROPERTY_BROADCAST_IP, NetworkHelper.BROADCAST_IP));
        // Priority 0 sends over UDP, since a broadcast cannot go over TCP.
        command.setPriority((byte) 0);
        return command;
    }

    /**
     * Asks one known server to answer with its name; sent over TCP so that its delivery tells
     * whether the server can be reached.
     */
    public static Command buildReachableCheck(String sourceIp, String destinationIp) {
        Command command = buildReachableCheck(sourceIp);
        // The broadcast command is reused and only its address and priority are replaced, so both
        // variants carry the same bytes. Only the broadcast variant reads the system property.
        command.setDestination(destinationIp);
        command.setPriority((byte) 1);
        return command;
    }

    public String getDataAsString() {
        return DataHelper.commandToString(data);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Command)) {
            return false;
        }
        Command command = (Command) other;
        // The source is left out, so the same command from two senders counts as equal.
        return Arrays.equals(data, command.data) && priority == command.priority
                && (destination == null ? command.destination == null : destination.equals(command.destination));
    }

    @Override
    public int hashCode() {
        // Hashing the data alone is consistent with equals, because equal commands always have
        // equal data.
        return Arrays.hashCode(data);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }
}
