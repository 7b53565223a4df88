package belnolor.belnolor;

import android.os.Handler;
import android.os.Looper;

/**
 * This class allows a repetitive update, each time the updateInterval is reached.
 */
public class UIUpdater {
    private Handler mHandler;
    private  int UPDATE_INTERVAL = 2000; //milliseconds
    private Runnable mStatusChecker;


    /**
     * Creates a new instance of UIUpdater.
     * @param uiUpdater The Runnable in charge of updating the UI.
     */
    public UIUpdater(Runnable uiUpdater){
        mHandler = new Handler(Looper.getMainLooper());
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                uiUpdater.run();
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        };
    }

    /**
     * Creates a new instance of UIUpdater.
     * @param uiUpdater The Runnable in charge of updating the UI.
     * @param timer interval for the update to be excecuted
     */
    public UIUpdater(Runnable uiUpdater, int timer){
        this(uiUpdater);
        UPDATE_INTERVAL = timer;
    }
    public void UIUpdaterInterval(int timer){
        UPDATE_INTERVAL = timer;
    }

    /**
     * Calls <code>uiUpdater.run()</code> every UPDATE_INTERVAL interval.
     */
    public synchronized void startUpdates(){
        mStatusChecker.run();
    }

    /**
     * Removes pending updates and calls <code>uiUpdater.run()</code> again.
     */
    public synchronized void restartUpdates(){
        mHandler.removeCallbacks(mStatusChecker);
        mStatusChecker.run();
    }

    /**
     * Stops updates.
     */
    public synchronized void stopUpdates(){
        mHandler.removeCallbacks(mStatusChecker);
    }
}
