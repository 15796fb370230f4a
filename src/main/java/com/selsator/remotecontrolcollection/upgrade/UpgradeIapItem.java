/*
 * Row view for one purchasable Remote, showing its name, description, icon and price. The
 * two-argument constructor stores the remote and builds the row at once. A tap calls the remote's
 * purchase with the application object cast to MobileApp.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.remote.Remote;

public class UpgradeIapItem extends RelativeLayout {

    private Context context;

    private Remote remote;

    /**
     * Stores only the context and inflates nothing. initializeView reads remote for every field,
     * so it needs a non-null remote.
     */
    public UpgradeIapItem(Context context) {
        super(context);
        this.context = context;
    }

    public UpgradeIapItem(Context context, Remote remote) {
        super(context);
        this.context = context;
        this.remote = remote;
        initializeView();
    }

    public void initializeView() {
        LayoutParams itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(itemParams);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true adds the inflated views to this row and returns the row itself, so the
        // cast holds.
        RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.upgrade_iap_item, this, true);

        TextView titleView = (TextView) itemView.findViewById(R.id.upgrade_get_title);
        TextView descriptionView = (TextView) itemView.findViewById(R.id.upgrade_get_description);
        TextView priceView = (TextView) itemView.findViewById(R.id.upgrade_get_price);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.upgrade_get_icon);

        titleView.setText(remote.getName());
        descriptionView.setText(remote.getDescription());
        iconView.setImageDrawable(remote.getIcon());
        // With a null price the price field is set to GONE, so it takes no space instead of
        // showing blank.
        if (remote.getPrice() != null) {
            priceView.setText(remote.getPrice());
        } else {
            priceView.setVisibility(GONE);
        }

        // listen for clicks
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("rcc", "Upgrade: " + remote.getName());

                try {
                    // The application context must be the MobileApp instance for this cast. Any
                    // exception from purchase is printed and swallowed, so a failed purchase
                    // attempt does not crash the tap.
                    remote.purchase((MobileApp) context.getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
