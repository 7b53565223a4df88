/*
 * Opens a GenericInfo screen in a container of the given activity, passing its texts to it as
 * fragment arguments.
 */
package belnolor.belnolor.utils;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import belnolor.belnolor.home.navigation.GenericInfo;

public class UtilsGenericLayouts {

    /**
     * Empty strings are left out of the arguments, so GenericInfo sees those keys as absent. Every
     * string must be non-null, because isEmpty is called on each. isModal true adds IS_MOBI, while
     * false adds nothing, and toolBar also names the back-stack entry.
     */
    public static void GenericInfo(FragmentActivity context, int frameId, String toolBar, String title, String message, String button, boolean isModal) {
        FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
        GenericInfo marketingFragment = new GenericInfo();
        Bundle bundle = new Bundle();
        if (!title.isEmpty()) {
            bundle.putString(GenericInfo.TITLE, title);
        }
        if (!message.isEmpty()) {
            bundle.putString(GenericInfo.MESSAGE, message);
        }
        if (!button.isEmpty()) {
            bundle.putString(GenericInfo.BUTTON, button);
        }

        if (!toolBar.isEmpty()) {
            bundle.putString(GenericInfo.TOOL_BAR, toolBar);
        }

        if (isModal) {
            bundle.putBoolean(GenericInfo.IS_MOBI, true);
        }
        marketingFragment.setArguments(bundle);
        fragmentTransaction.replace(frameId, marketingFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(toolBar);
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        // Committing after state is saved throws IllegalStateException. In that case, or when the
        // manager is destroyed, the transaction is dropped and no screen is shown.
        if (!fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
            fragmentTransaction.commit();
        }
    }
}
