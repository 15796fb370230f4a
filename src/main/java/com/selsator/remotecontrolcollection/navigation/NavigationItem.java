/*
 * A drawer row view that inflates the shared row layout into itself and fills in the title, the
 * icon and an optional indicator passed to the four-argument constructor. Each setter updates both
 * its stored field and the matching child view.
 */
package com.selsator.remotecontrolcollection.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.R;

public class NavigationItem extends RelativeLayout {

    private String title;
    private Drawable icon;
    private Drawable indicator;
    private Context context;

    /**
     * Inflates nothing. The setters look up child views, which exist only after the four-argument
     * constructor has run.
     */
    public NavigationItem(Context context){
        super(context);
    }

    public NavigationItem(Context context, String title, Drawable icon, Drawable indicator){
        super(context);

        this.title = title;
        this.icon = icon;
        this.indicator = indicator;
        // Must be assigned before initializeView, which builds its inflater from this context.
        this.context = context;

        initializeView();
    }

    private void initializeView(){
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout navigationItem;
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true, the layout's views are added under this row and the row
        // itself is returned, so the lookups below search its children.
        navigationItem = (RelativeLayout) inflater.inflate(R.layout.navigation_item, this, true);

        TextView text = (TextView) navigationItem.findViewById(R.id.NavigationRowText);
        ImageView iconView = (ImageView) navigationItem.findViewById(R.id.NavigationRowIcon);
        ImageView indicatorView = (ImageView) navigationItem.findViewById(R.id.NavigationRowIndicator);

        text.setText(title);
        iconView.setImageDrawable(icon);
        // A null indicator sets the view to GONE so it takes no space. setIndicator does not
        // change visibility, so such a row stays without a visible indicator.
        if (indicator != null) {
            indicatorView.setImageDrawable(indicator);
        } else {
            indicatorView.setVisibility(GONE);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // Each setter finds its child by id, so the row layout must keep these ids.
        TextView text = (TextView) this.findViewById(R.id.NavigationRowText);
        text.setText(title);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        ImageView iconView = (ImageView) this.findViewById(R.id.NavigationRowIcon);
        iconView.setImageDrawable(icon);
    }

    public Drawable getIndicator() {
        return indicator;
    }

    public void setIndicator(Drawable indicator) {
        this.indicator = indicator;
        ImageView indicatorView = (ImageView) this.findViewById(R.id.NavigationRowIndicator);
        indicatorView.setImageDrawable(indicator);
    }
}
