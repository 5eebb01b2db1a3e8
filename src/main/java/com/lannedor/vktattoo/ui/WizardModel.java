/*
 * Defines the master profile wizard as three pages, info, location and details, each titled from a
 * string resource.
 */
package com.lannedor.vktattoo.ui;

import android.content.Context;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.wizard.model.AbstractWizardModel;
import com.lannedor.vktattoo.wizard.model.MasterDetailsPage;
import com.lannedor.vktattoo.wizard.model.MasterInfoPage;
import com.lannedor.vktattoo.wizard.model.MasterLocationPage;
import com.lannedor.vktattoo.wizard.model.PageList;

public class WizardModel extends AbstractWizardModel {
    public WizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList createPageList() {
        // Argument order sets page order, and every page must be completed.
        return new PageList(
                new MasterInfoPage(this, context.getResources().getString(R.string.profile_info))
                        .setRequired(true),
                new MasterLocationPage(this, context.getResources().getString(R.string.profile_location))
                        .setRequired(true),
                new MasterDetailsPage(this, context.getResources().getString(R.string.profile_details))
                        .setRequired(true)
        );
    }
}
