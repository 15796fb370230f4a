package com.selsator.remotecontrolcollection.remote;

import android.content.DialogInterface;

class Remote$1$1 implements DialogInterface.OnClickListener {
    final Remote$1 outer;

    Remote$1$1(final Remote$1 enclosing) {
        outer = enclosing;
    }

    /**
     * The "later" action only closes the remote view.
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
        // user don't want to purchase
        outer.app.showRemote(null);
    }
}
