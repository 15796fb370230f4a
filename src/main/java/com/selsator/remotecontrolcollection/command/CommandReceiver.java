/*
 * Callback pair for incoming commands and for the outcome of sent commands.
 */
package com.selsator.remotecontrolcollection.command;

public interface CommandReceiver {

    public boolean onCommandReceived(Command command);

    public void onCommandSent(Command command, Boolean success);

}
