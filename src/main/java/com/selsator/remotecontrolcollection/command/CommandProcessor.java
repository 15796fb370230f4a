/*
 * Holds a queue of commands and drains it on a background thread, using two flags shared with
 * callers. processQueue raises both flags before starting the thread. The loop runs until it sees
 * the queue empty, and isProcessingQueue returns to false only after the loop ends or throws.
 */
package com.selsator.remotecontrolcollection.command;

import java.util.ArrayList;
import java.util.List;

public class CommandProcessor {

    public static final int MAX_QUEUE_ITEMS = 25;

    List<Command> commandsQueue = new ArrayList<Command>();
    Boolean shouldProcessQueue = false;
    Boolean isProcessingQueue = false;

    public CommandProcessor() {

    }

    /**
     * Null commands are ignored, and so are commands already queued, judged by equals.
     */
    public void addCommand(Command command) {
        if (command != null && !commandsQueue.contains(command)) {
            commandsQueue.add(command);
        }
    }

    public void removeCommand(Command command) {
        commandsQueue.remove(command);
    }

    public void processQueue() {
        shouldProcessQueue = true;
        isProcessingQueue = true;
        new Thread() {
            @Override
            public void run() {
                processQueueThread();
            }
        }.start();
    }

    private void processQueueThread() {
        try {
            do {
                processNextQueueItem();
            } while (shouldProcessQueue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isProcessingQueue = false;
    }

    private void processNextQueueItem() {
        if (commandsQueue.size() == 0) {
            shouldProcessQueue = false;
            return;
        }


    }

}
