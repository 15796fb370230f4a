/*
 * A list row for one remote. It inflates remote_item into itself, fills in the name, description
 * and icon from the Remote, and, when the remote is locked, shows a lock badge whose container
 * opens the unlock prompt. The lock state is read once at construction, so a row must be rebuilt
 * to reflect an unlock, as FragmentRemotesOverview does in onResume.
 */
package com.selsator.remotecontrolcollection.remote;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

public class RemoteItem extends RelativeLayout {

    private Remote remote;
    private Activity context;

    /**
     * Leaves remote and context null and skips initializeView, so this row stays empty.
     */
    public RemoteItem(Context context) {
        super(context);
    }

    public RemoteItem(Activity context, Remote remote) {
        super(context);
        this.remote = remote;
        this.context = context;

        initializeView();
    }

    private void initializeView() {
        // Each row fills the container's width and takes only the height of its content.
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);

        // With a root given and attachToRoot true, inflate returns the root, which is this view,
        // so the cast holds and the lookups search this row's children.
        RelativeLayout remoteItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.remote_item, this, true);
        TextView name = (TextView) remoteItem.findViewById(R.id.remote_item_name);
        TextView description = (TextView) remoteItem.findViewById(R.id.remote_item_description);
        ImageView icon = (ImageView) remoteItem.findViewById(R.id.remote_item_icon);
        RelativeLayout upgradeContainer = (RelativeLayout) remoteItem.findViewById(R.id.remote_item_upgrade_container);
        ImageView upgradeIcon = (ImageView) remoteItem.findViewById(R.id.remote_item_upgrade);

        name.setText(remote.getName());
        description.setText(remote.getDescription());
        // mutate gives this row its own drawable state, so changes to it do not reach other users
        // of the same icon. A remote without an icon throws here.
        icon.setImageDrawable(remote.getIcon().mutate());

        // A locked row gets the locked image, and only its badge container opens the unlock
        // prompt.
        if (remote.isUnlocked((MobileApp) context.getApplicationContext())) {
            upgradeIcon.setVisibility(GONE);
        } else {
            upgradeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.remote_locked));
            upgradeContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    remote.requestUnlock((MobileApp) context.getApplicationContext());
                }
            });
        }
    }

}
