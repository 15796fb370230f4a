/*
 * Row view for one way of getting an unlock code. The caller sets the title, description, days and
 * an optional intent, then must call initializeView. That method inflates the layout into this
 * view, binds the current values once and installs the click listener. Setters called after
 * initializeView do not change the displayed text. A tap starts the stored intent.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.R;

public class UpgradeCodeItem extends RelativeLayout {

    private Context context;

    private String title;
    private String description;
    private int days;
    private Intent intent;

    public UpgradeCodeItem(Context context) {
        super(context);
        this.context = context;
    }

    public void initializeView() {
        // The row fills its parent's width and wraps its height. These params are replaced by the
        // container's own params when the row is added.
        LayoutParams itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(itemParams);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate adds the layout's views to this view and returns this
        // view, which is why the RelativeLayout cast holds.
        RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.upgrade_code_item, this, true);

        TextView titleView = (TextView) itemView.findViewById(R.id.upgrade_get_title);
        TextView descriptionView = (TextView) itemView.findViewById(R.id.upgrade_get_description);
        TextView countView = (TextView) itemView.findViewById(R.id.upgrade_get_count);
        TextView daysView = (TextView) itemView.findViewById(R.id.upgrade_get_days);

        titleView.setText(title);
        descriptionView.setText(description);
        // Counts above 365 show ∞. For example, 999 gives ∞, while 7 gives "7".
        if (days > 365) {
            countView.setText("∞");
        } else {
            countView.setText(String.valueOf(days));
        }
        // The singular unit is used only for exactly 1; 0 and every other value use the plural.
        if (days == 1) {
            daysView.setText(context.getText(R.string.unit_day));
        } else {
            daysView.setText(context.getText(R.string.unit_days));
        }

        // listen for clicks
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("rcc", "Upgrade: " + title);

                // Any exception from startActivity, such as no app able to handle the intent, is
                // printed and swallowed, so the tap does not crash the app.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
