/*
 * Defines the guide wizard as a root list of four branch pages in the order given, each built from
 * a title string, a description string and a drawable.
 */
package com.selsator.remotecontrolcollection;

import android.content.Context;

import com.selsator.remotecontrolcollection.wizard.model.AbstractWizardModel;
import com.selsator.remotecontrolcollection.wizard.model.BranchPage;
import com.selsator.remotecontrolcollection.wizard.model.PageList;

public class GuideModel extends AbstractWizardModel {

    public GuideModel(Context context, GlobalClass global) {
        super(context, global);
    }

    @Override
    protected PageList onNewRootPageList() {
        // global is not declared in this class, so it comes from AbstractWizardModel, which also
        // receives it through the constructor; each page gets this model, then its title,
        // description and image resource.
        return new PageList(
                new BranchPage(this, global.getString(R.string.guide_1_title), global.getString(R.string.guide_1_description), R.drawable.icon),
                new BranchPage(this, global.getString(R.string.guide_2_title), global.getString(R.string.guide_2_description), R.drawable.guide_download),
                new BranchPage(this, global.getString(R.string.guide_3_title), global.getString(R.string.guide_3_description), R.drawable.guide_server),
                new BranchPage(this, global.getString(R.string.guide_4_title), global.getString(R.string.guide_4_description), R.drawable.guide_ip)
        );
    }
}
