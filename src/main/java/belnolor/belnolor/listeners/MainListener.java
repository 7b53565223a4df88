package belnolor.belnolor.listeners;

import androidx.appcompat.widget.Toolbar;

/**
 * Base host contract giving access to the toolbar, Wi-Fi state and a no-connection dialog.
 */
public interface MainListener {

    Toolbar getToolBar();

    boolean isWifiConnected();

    void showNoConnectionDialog();

}
