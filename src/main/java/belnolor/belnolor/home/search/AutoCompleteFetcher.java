/*
 * Turns typed text into Google Places autocomplete predictions and passes them to an
 * AutoCompleteListener. sourceTextChanged waits until the text has been still for 500 ms, then
 * runs a Filter whose background step blocks on a Places request made by getAutocomplete. The
 * Filter's publish step caches each successful answer under its query text and notifies the
 * listener. The cache and the last-query field are shared between the text callback and the
 * filter, and one request builder carries the location bias and session token set in the
 * constructor.
 */
package belnolor.belnolor.home.search;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import belnolor.belnolor.R;
import belnolor.belnolor.home.search.controllers.AutoCompleteListener;

public class AutoCompleteFetcher implements Filterable {

    private String TAG = "AutoCompleteFetcher";
    /**
     * Cache keyed by the exact query text, with case and spaces kept. It is filled only by
     * successful queries and is never cleared while this object lives.
     */
    private HashMap<String, List<AutocompletePrediction>> previousUpdates = new HashMap<String, List<AutocompletePrediction>>();
    /**
     * The text most recently sent to the filter, set when the timer fires rather than when results
     * arrive. Used to skip a query that only adds one trailing space.
     */
    private String last = "";

    public AutoCompleteListener listener;
    private PlacesClient mGeoDataClient;

    public  Filter filter;
    private CountDownTimer timer;
    /**
     * One builder is reused for every request, and only the query is changed per call. The bias
     * and token set in the constructor therefore apply to every request.
     */
    private FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder();
    private AutocompleteSessionToken token;
    private Context context;

    /**
     * Places.initialize must run before createClient. The map bounds become a RectangularBounds
     * that biases predictions toward that area without limiting them to it.
     */
    public AutoCompleteFetcher(AutoCompleteListener listener, LatLngBounds bounds, Context context) {
        this.listener = listener;
        this.context = context;
        // Construct a PlacesClient.
        Places.initialize(context, context.getResources().getString(R.string.google_api_key));
        mGeoDataClient = Places.createClient(context);

        token = AutocompleteSessionToken.newInstance();
        this.token = AutocompleteSessionToken.newInstance();
        RectangularBounds newbounds = RectangularBounds.newInstance(bounds);
        builder.setLocationBias(newbounds);
        builder.setSessionToken(token);

    }

    /**
     * Called on each text change. Empty text cancels any pending query and sends the listener an
     * empty list, then continues and returns at the length check below.
     */
    public void sourceTextChanged(String text) {
        if (text.equalsIgnoreCase(""))
        {
            if (timer != null)
                timer.cancel();
            if (listener != null) {
                listener.didAutoComplete(new ArrayList<>());
            }
        }

        // A cached query is answered at once, with no timer and no network call.
        if (previousUpdates.containsKey(text)) {
            if (listener != null) {
                listener.didAutoComplete(previousUpdates.get(text));
            }
            return;
        }



        // Example: after "main st" was queried, typing "main st " is ignored, and so is any
        // one-letter text.
        if (text.equalsIgnoreCase(last + " ") || text.length() < 2) return;



        // Cancelling the pending timer means only text left unchanged for 500 ms is queried.
        // Typing "ma", "mai" and "main" quickly sends only "main".
        if (timer != null) timer.cancel();

        // Duration and interval are both 500 ms, so onTick does nothing useful and the work
        // happens in onFinish.
        timer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                last = text;
                // Filter.filter runs performFiltering on a worker thread and publishResults on the
                // UI thread, so the blocking call below stays off the UI thread.
                getFilter().filter(text);
            }
        }.start();
    }

    @Override
    public Filter getFilter() {
        return
                new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults filterResults = new FilterResults();
                        List<AutocompletePrediction> predictions = new ArrayList<>();

                        // A null constraint yields an empty list, not a request.
                        if (constraint != null) {
                            predictions = getAutocomplete(constraint);
                        }

                        filterResults.values = predictions;
                        // getAutocomplete returns null on failure. The count then becomes 0 and
                        // values stays null, which publishResults treats as a failed query.
                        if (predictions != null) {
                            filterResults.count = predictions.size();
                        } else {
                            filterResults.count = 0;
                        }

                        return filterResults;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected void publishResults(CharSequence charSequence, FilterResults filterResults)
                    {
                        // A failed query is not cached, and the listener receives an empty list.
                        if (filterResults != null && filterResults.values != null) {
                            // The key is the same text passed to filter(), so a later
                            // sourceTextChanged with that text is answered from the cache.
                            previousUpdates.put(charSequence.toString(), (List<AutocompletePrediction>) filterResults.values);
                            if (listener != null) {
                                listener.didAutoComplete((List<AutocompletePrediction>) filterResults.values);
                            }
                        }
                        else {
                            if (listener != null) {
                                listener.didAutoComplete(new ArrayList<>());
                            }
                        }
                    }

                    @Override
                    public CharSequence convertResultToString(Object resultValue) {
                        if ((resultValue instanceof AutocompletePrediction)) {
                            // With a null style span, getFullText gives the prediction's full text
                            // as plain characters.
                            return ((AutocompletePrediction) resultValue).getFullText(null);
                        }

                        return super.convertResultToString(resultValue);
                    }
                };
    }

    /**
     * Blocks the calling thread for up to 60 seconds, so it must run only from performFiltering.
     * Returns the predictions, or null when the task failed.
     */
    private List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        Log.i(TAG, "Starting autocomplete query for: " + constraint);
        // The shared builder is changed and then built, so each request carries the current query
        // together with the fixed bias and token.
        builder.setQuery(constraint.toString());
        FindAutocompletePredictionsRequest request = builder.build();
        // Submit the query to the autocomplete API and wait for the Task that will
        // contain the results when the query completes.
        Task<FindAutocompletePredictionsResponse> results = mGeoDataClient.findAutocompletePredictions(request);
        try {
            // Errors from the wait are only printed, and control goes on to read the task's
            // result.
            Tasks.await(results, 60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();

        }
        try {
            FindAutocompletePredictionsResponse autocompletePredictions = results.getResult();
            Log.i(TAG, "Query completed. Received " + autocompletePredictions.getAutocompletePredictions().size() + " predictions.");
            return autocompletePredictions.getAutocompletePredictions();

        } catch (RuntimeExecutionException e) {
            Log.e(TAG, "Error getting autocomplete prediction API call", e);
            return null;
        }

    }
}
