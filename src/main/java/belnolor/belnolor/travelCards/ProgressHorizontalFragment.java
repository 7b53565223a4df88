/*
 * Runs a horizontal progress screen while the travel card passed in the fragment arguments is
 * converted to a digital pass through TravelCards_WS. On view creation it swallows back presses,
 * schedules timed progress steps from 10% at one second up to 80% at ten seconds, and starts the
 * conversion. On success the bar jumps to 100 and, a second later, the host is told true. On a
 * generic error the host is told false at once. The host activity must implement
 * ProgressHorizontalListener, which onAttach enforces by casting.
 */
package belnolor.belnolor.travelCards;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import belnolor.belnolor.R;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;

public class ProgressHorizontalFragment extends Fragment {

    private ProgressBar progressBar;
    private ProgressHorizontalListener mCallBack;

    public ProgressHorizontalFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        /** Getting the layout file */
        View rootView = inflater.inflate(R.layout.progress_horizontal_fragment, container, false);
        progressBar = rootView.findViewById(R.id.progressBar);

        //disable back button
        OnBackPressedCallback callback = new OnBackPressedCallback(true) { // true to enable
            @Override
            public void handleOnBackPressed() {
                // only logs, so the back press is swallowed
                Log.d("BACKBUTTON", "Back button clicks");
            }
        };
        // Tied to the view lifecycle owner, so the back-press block is removed when this
        // fragment's view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        // Each call posts its own delayed update, so delays count from view creation and are not
        // chained: 10% at 1 s, 20% at 2 s, and so on up to 80% at 10 s.
        setProgressBar(10, 1000);
        setProgressBar(20, 2000);
        setProgressBar(30, 3000);
        setProgressBar(40, 4000);
        setProgressBar(50, 5000);
        setProgressBar(60, 6000);
        setProgressBar(65, 7000);
        setProgressBar(70, 8000);
        setProgressBar(75, 9000);
        setProgressBar(80, 10000);

        /* Transfer card to digital pass */
        Bundle arguments = this.getArguments();
        // Without a "travelCard" argument no conversion starts, the bar stops at 80%, and the host
        // is never notified.
        if (arguments != null && arguments.containsKey("travelCard")) {
            Pass_DTO travelCard = arguments.getParcelable("travelCard");
            TravelCards_WS.convertToDigitalPass(travelCard, new TravelCards_WS.ConvertToDigitalPassListener() {

                @Override
                public void onSuccess() {
                    progressBar.setProgress(100);
                    // Short delay so the full bar is shown
                    Handler progressTimer = new Handler();
                    progressTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // mCallBack was set in onAttach, so the host receives the result on
                            // the main thread after the one-second pause.
                            mCallBack.onProgressSuccess(true);
                        }
                    }, 1000);
                }

                @Override
                public void onGenericError() {
                    // There is no delay on error, and the bar is left at whatever step it had
                    // reached.
                    mCallBack.onProgressSuccess(false);
                }
            }, getContext());
        }

        return rootView;
    }


    /**
     * new Handler() binds to the calling thread's looper, which is the main thread when called
     * from onCreateView, so updating the ProgressBar here is allowed.
     */
    private void setProgressBar(int progress_percentage, int timer_millis) {
        Handler progressHandler = new Handler();
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress_percentage);
            }
        }, timer_millis);
    }



    /**
     * Receives true after a successful conversion and false after a generic error.
     */
    public interface ProgressHorizontalListener {
        void onProgressSuccess(boolean result);
    }

    /** Called when the fragment is first attached to its context */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Casting at attach time makes a host without the interface fail immediately instead of
        // when the result arrives.
        try {
            /**
             * If the activity does not implement CallBack Interface
             * the cast will throw a ClassCastException
             */
            mCallBack = (ProgressHorizontalListener) context;

        } catch (ClassCastException e) {
            // The hosting activity does not implement the
            // CallBack interface
            throw new ClassCastException(context.toString() + " must implement MainListener");
        }
    }


}
