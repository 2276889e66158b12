/*
 * Handles a toolbar tap by going back to the main page, setting the landscape requirement from the
 * screen size, and hiding the toolbar button.
 */
package net.ralrevo.gemecoinstall.listeners;

import android.content.Context;
import android.view.View;

import net.ralrevo.gemecoinstall.MainActivity;
import net.ralrevo.gemecoinstall.utils.SystemUtils;

public class InstallToolbarListener implements View.OnClickListener {
    private Context context;

    public InstallToolbarListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)context).getPageController().openMainPage();
        if(SystemUtils.isTablet(context)){
            ((MainActivity)context).getAppController().requireLandscape(true);
        }else{
            ((MainActivity)context).getAppController().requireLandscape(false);
        }
        ((MainActivity) context).showToolbarBtn(false,null, null);
    }
}
