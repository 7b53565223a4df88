/*
 * Builds a trip activity's detail screen as a Fragment. onCreate reads the activity object from
 * the ActivityViewModel. onCreateView inflates the layout and fills it from that object: photo,
 * name, location, durations, circuits, audio-guide languages, wheelchair access, experience and
 * frequency lists, and the duration and headway of option 0, route 0. When the audio-guide
 * language line wraps, it is collapsed to a count, and the guide header then toggles between the
 * count and the full list. assignToRoute lets other code switch the displayed duration and headway
 * once the view exists.
 */
package belnolor.belnolor.explore.details_trip;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.explore.viewModel.ActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonActivityViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class DetailsTripDetailsView extends Fragment {

    private ArrayList<String> experienceList = new ArrayList<>();
    private ArrayList<String> frequencyList = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.LayoutManager frequencyLayoutManager;
    /**
     * Reused for both lists; after onCreateView it holds the frequency adapter, while the
     * experience list keeps its own adapter through recyclerView.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView frequencyRV;
    private Activity_DTO activity;
    private TextView timeTV;
    private TextView headwayTV;
    private TextView audioGuide;
    private TextView moreInfo;
    private TextView unavailableTV;
    private TextView chooseLanguage;



    /**
     * true means the language line shows the collapsed count, which matches the text set first
     * when the line wraps.
     */
    private boolean state = true;
    private boolean img_recebida = false;

    private ImageView imageView;






    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SingletonActivityViewModelFactory factory = new SingletonActivityViewModelFactory(ActivityViewModel.getInstance());
        ActivityViewModel activityViewModel = new ViewModelProvider(this, factory).get(ActivityViewModel.class);
        // Read once here; onCreateView and assignRoute dereference it throughout.
        activity = activityViewModel.getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_details_trip_view, container, false);

        imageView = view.findViewById(R.id.ImageContainer);
        imageView.setClipToOutline(true);

        audioGuide = view.findViewById(R.id.audio_guide);
        moreInfo = view.findViewById(R.id.moreInfoTV);
        unavailableTV = view.findViewById(R.id.unavailableTV);

        // An isActive value of 0 marks the activity as unavailable: the photo is dimmed, since
        // ImageView.setAlpha(int) takes 0–255 and 180 is partly transparent, and the label is
        // shown.
        if(activity.getIsActive() == 0) {
            imageView.setAlpha(180);
            unavailableTV.setVisibility(View.VISIBLE);
        }

        // With no cached URI but an image reference, resolve the URI first and cache it on the
        // activity; in every other case load from the stored URI directly.
        if(activity.getImageUriString() == null && activity.getImage() != null) {
            Utils.getPhotoUri(activity.getImage(), uri -> {
                activity.setImageUriString(uri.toString());
                Utils.downloadPhoto(activity.getImageUriString(), imageView, getContext(),R.mipmap.bg_activity_holder, false);
            });
        } else {
            Utils.downloadPhoto(activity.getImageUriString(), imageView, getContext(),R.mipmap.bg_activity_holder, false);
        }

        TextView nameTV = view.findViewById(R.id.nameTV);
        nameTV.setText(activity.getName());

        TextView subTitleTV= view.findViewById(R.id.subTitleTV);
        subTitleTV.setText(activity.getLocation());


        TextView time_duration= view.findViewById(R.id.time_duration);
        // Joins the durations: the first element replaces the empty builder and each later one is
        // appended after ", ", so ["1h", "2h"] becomes "1h, 2h".
        StringBuilder durations= new StringBuilder();

        for (String s: activity.getDurationString()){
            if (!durations.toString().equals("") ){
                durations.append(String.format(", %s", s));
            }else{
                durations = new StringBuilder(s);
            }

        }

        time_duration.setText(durations);

        TextView circuitTV = view.findViewById(R.id.circuitTV);
        StringBuilder circuits = new StringBuilder();


        // Same comma join as the durations.
        for(String s : activity.getCircuit()) {
            if (!circuits.toString().equals("")) {
                circuits.append(String.format(", %s", s));
            } else {
                circuits = new StringBuilder(s);
            }

        }

        circuitTV.setText(circuits);

        recyclerView =  view.findViewById(R.id.ExperienceRV);
        TextView experienceTV = view.findViewById(R.id.ExperienceTV);


        frequencyRV = view.findViewById(R.id.timeFrequency);
        chooseLanguage = view.findViewById(R.id.choseLanguage);
        StringBuilder audioGuides= new StringBuilder();


        // The audio-guide list may be null; the builder then stays empty.
        if (activity.getAudioGuides() != null) for (String s: activity.getAudioGuides()){
            if (!audioGuides.toString().equals("") ){
                audioGuides.append(String.format(", %s", s));
            }else{
                audioGuides = new StringBuilder(s);
            }

        }

        // audioGuides is reassigned in the loop, so the lambdas below need this effectively final
        // copy to capture it.
        final StringBuilder audioGuidesBuilderRef = audioGuides;

        // The full list is set first so the TextView can lay it out and report how many lines it
        // takes.
        chooseLanguage.setText(audioGuides);

        // Collapse the language list to a summary when it spans more than one line
        chooseLanguage.post(() -> {

            // getLayout is null until the TextView has been laid out; the posted check runs after
            // that, and it does nothing if the layout is still missing.
            Layout layout = chooseLanguage.getLayout();
            if (layout != null) {

                if (layout.getLineCount() > 1) {
                    // A wrapped list is replaced by the formatted message with the language count;
                    // for example, 5 guides pass "5" into the string.
                    chooseLanguage.setText(String.format(getString(R.string.audio_guide_msg_collapsed), String.valueOf(activity.getAudioGuides().size())));

                    audioGuide.setOnClickListener(view1 -> {

                        // Each click flips between the two states: collapsed (state true) expands
                        // to the full list with an up arrow, and expanded collapses back to the
                        // count with a down arrow.
                        if (!state){


                            Drawable arrow = ResourcesCompat.getDrawable(getResources(), R.mipmap.arrow_down_purple ,null);
                            audioGuide.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
                            chooseLanguage.setText(String.format(getString(R.string.audio_guide_msg_collapsed), String.valueOf(activity.getAudioGuides().size())));

                            state = true;
                        }else{


                            Drawable arrow = ResourcesCompat.getDrawable(getResources(), R.mipmap.arrow_up_purple ,null);
                            audioGuide.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
                            chooseLanguage.setText(audioGuidesBuilderRef);

                            state = false;
                        }
                    });
                }else {
                    // A one-line list has nothing to expand, so the arrow is removed and no toggle
                    // is installed.
                    audioGuide.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });

        // The header and the language line are hidden together when there are no audio guides.
        if(activity.getAudioGuides() != null && activity.getAudioGuides().size() > 0) {
            audioGuide.setVisibility(View.VISIBLE);
            chooseLanguage.setVisibility(View.VISIBLE);
        } else {
            audioGuide.setVisibility(View.GONE);
            chooseLanguage.setVisibility(View.GONE);
        }

        final TextView wheelchairTV = view.findViewById(R.id.wheelchair);
        wheelchairTV.setVisibility((activity.isWheelchairAccessible()) ? View.VISIBLE : View.GONE);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        experienceList = new ArrayList<>();
        // Copied into a new list, so the adapter does not hold the activity's own list.
        experienceList.addAll(activity.getExperience());

        mAdapter = new AdapterDetailsTripMap(experienceList);
        recyclerView.setAdapter(mAdapter);

        frequencyRV.setHasFixedSize(true);
        frequencyLayoutManager = new LinearLayoutManager(getActivity());
        frequencyList = new ArrayList<>();
        frequencyRV.setLayoutManager(frequencyLayoutManager);

        frequencyList.addAll(activity.getFrequency());

        mAdapter = new AdapterDetailsTripMap(frequencyList);
        frequencyRV.setAdapter(mAdapter);

        moreInfo.setOnClickListener(v -> {

            // Starts the more-info screen without extras.
            startActivity(new Intent(getContext(), DetailsTripMoreInfo.class));

        });

        // Shown only when the activity has at least one details entry.
        moreInfo.setVisibility((activity.getDetails() != null && activity.getDetails().size() > 0) ? View.VISIBLE : View.GONE);


        timeTV = view.findViewById(R.id.timeTV);
        headwayTV = view.findViewById(R.id.lopp_timeTV);

        // Initially shows option 0, route 0, which requires at least one option with at least one
        // route.
        assignRoute(0, 0);

        return view;
    }

    private void assignRoute(int optionIndex, int routeIndex) {

        // Indexes options first and then that option's routes; an out-of-range index makes
        // List.get throw.
        timeTV.setText(TimeUtils.getTimeSpannableString(activity.getOptions().get(optionIndex).getRoutes().get(routeIndex).getDuration(), getContext()));
        headwayTV.setText(TimeUtils.getTimeSpannableString(activity.getOptions().get(optionIndex).getRoutes().get(routeIndex).getHeadway(), getContext()));

    }

    /**
     * Callable only after onCreateView, because timeTV and headwayTV are assigned there.
     */
    public void assignToRoute(int optionIndex, int routeIndex) {
        assignRoute(optionIndex, routeIndex);
    }

}
