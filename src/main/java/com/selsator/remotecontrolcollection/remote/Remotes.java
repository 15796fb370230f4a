/*
 * Holds the app's remotes in insertion order and finds them by id, display name or store sku, each
 * with a linear scan that returns the first match or null. getRemotesList returns the live list,
 * so callers share it and can change it, and setRemotesList replaces it. getLockedRemotes builds a
 * new list on each call, judging each remote with isUnlocked against the current app state.
 */
package com.selsator.remotecontrolcollection.remote;

import com.selsator.remotecontrolcollection.MobileApp;

import java.util.ArrayList;

public class Remotes {

    private ArrayList<Remote> remotesList = new ArrayList<Remote>();

    public void addRemote(Remote remote) {
        remotesList.add(remote);
    }

    public ArrayList<Remote> getLockedRemotes(MobileApp app) {
        ArrayList<Remote> lockedRemotes = new ArrayList<Remote>();
        for (Remote remote : remotesList) {
            if (!remote.isUnlocked(app)) {
                lockedRemotes.add(remote);
            }
        }

        return lockedRemotes;
    }

    public Remote getRemoteById(int id) {
        for (Remote remote : remotesList) {
            if (remote.getId() == id) {
                return remote;
            }
        }
        return null;
    }

    public Remote getRemoteByName(String name) {
        for (Remote remote : remotesList) {
            // A remote with a null name throws here, and a null search name finds nothing.
            if (remote.getName().equals(name)) {
                return remote;
            }
        }
        return null;
    }

    public Remote getRemoteBySku(String sku) {
        for (Remote remote : remotesList) {
            // Remotes without a sku are skipped, so a null sku never matches.
            if (remote.getSku() != null && remote.getSku().equals(sku)) {
                return remote;
            }
        }
        return null;
    }

    public ArrayList<Remote> getRemotesList() {
        return remotesList;
    }

    public void setRemotesList(ArrayList<Remote> remotesList) {
        this.remotesList = remotesList;
    }

}
