/*
 * Shows one purchase of tickets: origin, destination, purchase date, validity, ticket counts
 * grouped by name, an agency logo and an Aztec code with the ticket details. newInstance stores
 * the parcelable tickets and a ticket id in the arguments, onCreate reads them back, and
 * onCreateView builds the whole screen, taking most values from the first ticket. The Aztec image
 * is drawn only after the signed-in user's record arrives from Firebase_DAL, because it embeds the
 * user's name. A background thread moves the progress bar back and forth while visible is true,
 * and onDestroy clears that flag to end it.
 */
package belnolor.belnolor.home.trip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.TicketListAdapter;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class TicketFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read by onCreate.
     */
    private static String ARG_TICKETS="tickets";
    private static String ARG_TICKETID="ticketId";
    private static final String TAG = "TicketFragment";

    private List<Ticket_DTO> tickets;
    private String ticketId;

    private ImageView qrIV;
    private ImageView agencyIV;

    private TextView fromTV;
    private TextView toTV;
    private RecyclerView recyclerView;
    private TextView validTV;
    private TextView boughtTV;

    /**
     * The background thread changes progressStatus, and runnables posted to handler read it;
     * handler belongs to the looper of the thread that created the fragment, normally the main
     * thread.
     */
    private int progressStatus = 0;
    private Handler handler = new Handler();

    /**
     * True while the ticket list is shown; each arrow click flips it after starting the matching
     * animation.
     */
    private boolean ticketsExpanded=false;

    private boolean visible=true;

    public TicketFragment() {
        // Required empty public constructor
    }

    public static TicketFragment newInstance(final ArrayList<Ticket_DTO> tickets,final String ticketId){
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_TICKETS,tickets);
        args.putString(ARG_TICKETID,ticketId);
        TicketFragment fragment = new TicketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getArguments() is used without a null check, so the fragment needs arguments such as
     * newInstance provides; tickets stays empty only when its key is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tickets=new ArrayList<>();
        if(getArguments().containsKey(ARG_TICKETS))
            tickets=getArguments().getParcelableArrayList(ARG_TICKETS);
        if(getArguments().containsKey(ARG_TICKETID))
            ticketId=getArguments().getString(ARG_TICKETID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_ticket, container, false);

        qrIV = rootView.findViewById(R.id.qrIV);
        agencyIV = rootView.findViewById(R.id.agencyIV);
        fromTV = rootView.findViewById(R.id.fromTV);
        toTV = rootView.findViewById(R.id.toTV);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        validTV = rootView.findViewById(R.id.validTV);
        boughtTV = rootView.findViewById(R.id.boughtTV);
        TextView numTicketsTV = rootView.findViewById(R.id.numTicketsTV);
        TextView ticketDescTV = rootView.findViewById(R.id.ticketDescTV);
        final ImageView arrowIV = rootView.findViewById(R.id.arrowIV);

        arrowIV.setOnClickListener(view -> {
            if(ticketsExpanded){
                hideView(recyclerView);
                arrowIV.setImageResource(R.mipmap.ic_arrow_down_purple);
            }else{
                showView(recyclerView);
                arrowIV.setImageResource(R.mipmap.ic_arrow_up_purple);
            }
            ticketsExpanded=!ticketsExpanded;
        });

        // Counts tickets per name, so names A, A, B give {A=2, B=1}; HashMap order is unspecified,
        // so the order of list rows and which entry comes first below are not fixed.
        final Map<String, Integer> ticketsMap = new HashMap<>();
        for (Ticket_DTO ticket : tickets) {
            if (ticketsMap.containsKey(ticket.getName())) {
                ticketsMap.put(ticket.getName(), ticketsMap.get(ticket.getName())+1);
            } else {
                ticketsMap.put(ticket.getName(), 1);
            }
            ticket.getFare().getValue();
        }
        // From here on the screen reads only the first ticket, so the list must hold at least one.
        final NumberFormat currency = CurrencyUtils.setCurrency(tickets.get(0).getFare().getCurrency());
        fromTV.setText(tickets.get(0).getFrom().getName());
        toTV.setText(tickets.get(0).getTo().getName());
        SimpleDateFormat dateFormat=new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
        boughtTV.setText(dateFormat.format(tickets.get(0).getBought().getDateWithTz()));

        // The validity text is chosen in this order: the fare's valid-to date; else, for a nonzero
        // duration, the last validation plus that duration, or the duration itself when there is
        // no validation; else the destination name.
        if (tickets.get(0).getFare().getValidTo()!= null) {
            dateFormat=new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault());
            validTV.setText(dateFormat.format(tickets.get(0).getFare().getValidTo().getDateWithTz()));
        } else if (tickets.get(0).getFare().getDuration() != 0) {
            dateFormat=new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault());
            if (tickets.get(0).getValidations() != null && !tickets.get(0).getValidations().isEmpty()) {
                // The duration is in seconds and is scaled with 1000L in long arithmetic; a last
                // validation at 08:15 with a duration of 5400 gives 09:45.
                Date validUntil = new Date(tickets.get(0).getValidations().get(tickets.get(0).getValidations().size()-1).
                        getDateWithTz().getTime() + (long) tickets.get(0).getFare().getDuration() * 1000L);

                validTV.setText(dateFormat.format(validUntil));
            } else {
                validTV.setText(TimeUtils.getTimeString(tickets.get(0).getFare().getDuration()));
            }
        } else {
            validTV.setText(tickets.get(0).getTo().getName());
        }

        // Builds one string per distinct name: the count, then an x inside a font tag coloured
        // with the raw int from getColor, then the name.
        final List<String> ticketList=new ArrayList<>();
        for (Map.Entry<String, Integer> pair : ticketsMap.entrySet()) {
            ticketList.add(pair.getValue() + "<font color=" + getContext().getResources().getColor(R.color.greyColor) + "> x </font>" + pair.getKey());
        }

        // With one name, its count and name are shown directly and the arrow is hidden, so nothing
        // can expand; otherwise the number shown counts distinct names ({A=2, B=1} shows 2), and
        // the list is filled for the arrow to reveal.
        if (ticketList.size()==1) {
            Map.Entry<String, Integer> pair = ticketsMap.entrySet().iterator().next();
            numTicketsTV.setText(String.valueOf(pair.getValue()));
            ticketDescTV.setText(pair.getKey());
            arrowIV.setVisibility(View.GONE);
        } else {
            numTicketsTV.setText(String.valueOf(ticketList.size()));
            ticketDescTV.setText(R.string.tickets);

            final TicketListAdapter ticketListAdapter = new TicketListAdapter(ticketList);
            recyclerView.setAdapter(ticketListAdapter);
        }

        // Picks the logo by lower-casing the first agency's name and comparing it with two names;
        // any other name gets the same logo as the first match.
        agencyIV.setImageResource(
                tickets.get(0).getAgencies().get(0).getName().toLowerCase().equals("fertagus") ? R.mipmap.ic_fertagus_alt : tickets.get(0).getAgencies().get(0).getName().toLowerCase().equals("wiener linien") ? R.mipmap.ic_wiener_linien : R.mipmap.ic_fertagus_alt);

        //get logged user to get the name:
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), userMin -> {
            // The lookup above needs a signed-in user, since getCurrentUser() is dereferenced
            // directly; this callback may arrive after detaching, so it goes on only with an
            // existing record and a context.
            if (userMin.exists() && getContext() != null) {
                final User user = userMin.toObject(User.class);

                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                try {
                    JSONObject json = new JSONObject();
                    BitMatrix matrix;
                    try {
                        boolean firstTicket = false;
                        // The loop stops after one entry, so "tickets" holds a single count-x-name
                        // text from whichever entry the HashMap yields first.
                        for (Iterator<Map.Entry<String, Integer>> iterator = ticketsMap.entrySet().iterator(); !firstTicket && iterator.hasNext(); ) {
                            Map.Entry<String, Integer> entry = iterator.next();
                            json.put("tickets", entry.getValue()+" x "+entry.getKey());
                            firstTicket = true;
                        }

                        final Calendar calendar=Calendar.getInstance();
                        calendar.setTime(tickets.get(0).getBought().getDateWithTz());
                        json.put("name", user.getName());
                        // Purchase time in whole seconds since the epoch, with the milliseconds
                        // dropped.
                        json.put("bought", calendar.getTimeInMillis()/1000);
                        json.put("price", currency.format(tickets.get(0).getFare().getValue() / 100));
                        json.put("origin", tickets.get(0).getFrom().getName());
                        json.put("dest", tickets.get(0).getTo().getName());
                        // lastV is the name of the last validation stop, or an empty string;
                        // lastVT is the last validation time in epoch milliseconds, and when there
                        // is none, put receives null, which in org.json leaves the key out.
                        json.put("lastV", tickets.get(0).getValidationStops() != null && !tickets.get(0).getValidationStops().isEmpty() ? tickets.get(0).getValidationStops().get(tickets.get(0).getValidationStops().size() - 1).getName() : "");
                        json.put("lastVT", tickets.get(0).getValidations() != null && !tickets.get(0).getValidations().isEmpty() ? tickets.get(0).getValidations().get(tickets.get(0).getValidations().size() - 1).getDateWithTz().getTime() : null);
                        json.put("ticketId", ticketId);
                        json.put("type", 0);
                        json.put("isValid", true);
                    } catch (JSONException e) {
                        e.printStackTrace(); }
                    // The JSON text becomes a 245 by 245 Aztec matrix, which is copied pixel by
                    // pixel: set bits in the dark primary colour, all others white.
                    matrix = multiFormatWriter.encode(json.toString(), BarcodeFormat.AZTEC, 245, 245);
                    final Bitmap bmp = Bitmap.createBitmap(245, 245, Bitmap.Config.RGB_565);
                    for (int i = 0; i < 245; i++) {
                        for (int j = 0; j < 245; j++) {
                            bmp.setPixel(i, j, matrix.get(i, j) ? getContext().getResources().getColor(R.color.colorPrimaryDark) : Color.WHITE);
                        }
                    }
                    // Set through post so the bitmap is applied on the UI thread, whatever thread
                    // the callback ran on.
                    qrIV.post(()->qrIV.setImageBitmap(bmp));
                } catch (WriterException e) {
                    e.printStackTrace(); }
            }}, error -> { });

        //progress bar bouncing between 0 and 100
        progressStatus=0;
        final ProgressBar pg = rootView.findViewById(R.id.progressBar);
        // Counts from 0 to 100 and back in steps of one every 20 ms, about two seconds each way;
        // addordiff is only a direction flag, 100 for up and 0 for down, and each step posts the
        // value to the main thread.
        new Thread(() -> {
            int addordiff = 100;
            while (visible) {
                // set progressbar status to progress
                if (addordiff == 100) {
                    progressStatus++;
                    if (progressStatus == 100)
                        addordiff = 0;
                } else if (addordiff == 0) {
                    progressStatus--;
                    if (progressStatus == 0)
                        addordiff = 100; }
                try { Thread.sleep(20); } catch (InterruptedException e) {
                    e.printStackTrace(); }
                handler.post(() -> pg.setProgress(progressStatus));
            } }).start();
        return rootView; }

    /**
     * Moves the view back to its rest position at full opacity over 300 ms, and sets VISIBLE only
     * when the animation ends.
     */
    public void showView(final View view) {
        view.animate().translationY(0).alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.VISIBLE); }}); }

    /**
     * Slides the view down by its own height while it fades out, then sets GONE so it no longer
     * takes up layout space.
     */
    public void hideView(final View view) {
        view.animate().translationY(view.getHeight()).alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE); }}); }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the progress thread's loop, which exits after its current 20 ms step.
        visible=false; } }
