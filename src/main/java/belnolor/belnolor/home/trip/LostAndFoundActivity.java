/*
 * Shows lost-and-found contacts for the transit legs of a route. The route is either a saved route
 * decoded from a JSON intent extra or the route held by the shared RouteViewModel. assignRoute
 * splits the non-walking legs into operators whose first agency has a support email, which feed
 * the email and phone lists, and other operators, which are offered as support web links. When
 * exactly one emailed leg exists and there are no other operators, the email and phone cards act
 * on that leg directly; otherwise tapping a card expands or collapses its list. Every phone call
 * goes through makeCall, which asks for CALL_PHONE before dialing.
 */
package belnolor.belnolor.home.trip;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.RouteTransport_DTO;
import belnolor.belnolor.home.trip.adapters.EmailLostFoundAdapter;
import belnolor.belnolor.home.trip.adapters.OtherOperatorsAdapter;
import belnolor.belnolor.home.trip.adapters.SupportLostFoundAdapter;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Implements PhoneSupportListener so the phone-number bottom sheet can hand the chosen number back
 * to makeCall.
 */
public class LostAndFoundActivity extends PickActivity implements PhoneSupportBottomSheetDialog.PhoneSupportListener {
    private Route_DTO route;
    private SavedRoute_DTO savedRoute;
    /**
     * First leg whose first agency has a support email; legRoutePhone is always assigned alongside
     * it, so both name the same leg and are used only in single-operator mode.
     */
    private RouteLeg_DTO legRouteEmail;
    private RouteLeg_DTO legRoutePhone;
    /**
     * Operators with a support email, in leg order, with repeats skipped by contains; agencyPhone
     * receives exactly the same entries.
     */
    private List<RouteTransport_DTO> goUsedModes;
    /**
     * Operators of non-walking legs whose first agency lacks customer support or a support email,
     * with repeats skipped.
     */
    private List<RouteTransport_DTO> otherOperators;
    private List<RouteTransport_DTO> agencyPhone;
    private RecyclerView emailRV;
    private CardView containerEmail;
    private CardView containerContactCard;
    private ImageView arrowEmailIV;
    private ImageView arrowContactIV;
    /**
     * Expansion flags for the email and phone lists; they flip on each card tap in list mode.
     */
    private boolean emailExpanded = false;
    private boolean suportExpanded = false;
    private RecyclerView suportRV;
    private RecyclerView otherOperatorsRV;
    private ConstraintLayout otherOperatorsContainer;
    /**
     * Counts every leg with a support email, repeats included, so two legs run by the same
     * operator give 2 and put the card in list mode with a single entry.
     */
    private int emailSupportCont = 0;
    private int phoneSupportCont = 0;
    /**
     * Intent extra key whose value is the saved route as a JSON string; when it is present, it
     * takes priority over the view-model route.
     */
    public static String HISTORY_ROUTE_EXTRA = "historyRoute";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lost_and_found);

        final View view = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, view);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }

        containerEmail = findViewById(R.id.containerEmailCard);
        containerContactCard = findViewById(R.id.containerContactCard);
        arrowEmailIV = findViewById(R.id.arrowEmailIV);
        arrowContactIV = findViewById(R.id.arrowContactIV);
        otherOperatorsContainer = findViewById(R.id.otherOperatorsContainer);
        final LinearLayoutManager llManagerEmails = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        emailRV = findViewById(R.id.emailRV);
        emailRV.setLayoutManager(llManagerEmails);
        emailRV.setHasFixedSize(false);

        final LinearLayoutManager llManagerSuport = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        suportRV = findViewById(R.id.suportRV);
        suportRV.setLayoutManager(llManagerSuport);
        suportRV.setHasFixedSize(false);

        final LinearLayoutManager llManagerOtherOperators = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        otherOperatorsRV = findViewById(R.id.otherOperatorsRV);
        otherOperatorsRV.setLayoutManager(llManagerOtherOperators);
        otherOperatorsRV.setHasFixedSize(false);

        // The anonymous subclass decodes in its initializer, so if the JSON fails to parse, the
        // assignment never happens and savedRoute stays null, which falls through to the
        // view-model route below.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(HISTORY_ROUTE_EXTRA)) {
            try {
                savedRoute = new SavedRoute_DTO() {
                    {
                        decode(new JSONObject(getIntent().getStringExtra(HISTORY_ROUTE_EXTRA)));
                    }
                };
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Without a saved route, the route comes from the singleton RouteViewModel; assignRoute
        // reads its legs, so it must be set here.
        if(savedRoute == null) {
            SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            final RouteViewModel mRouteViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
            this.route = mRouteViewModel.getRoute();
        }

        // Must run after the RecyclerViews and otherOperatorsContainer are looked up, because
        // assignRoute sets their adapters and visibility; the counters checked below are filled by
        // it.
        this.assignRoute();

        // The gray right arrow marks the direct-action case: for example, one bus leg with an
        // email and no other operators means a tap opens the email app instead of a list.
        if(emailSupportCont > 0) {
            if(emailSupportCont == 1 && otherOperators.size() == 0) {
                arrowEmailIV.setImageResource(R.mipmap.arrow_right_dark_gray_eva);
            }

            containerEmail.setVisibility(View.VISIBLE);
        }

        if(phoneSupportCont > 0) {
            if(phoneSupportCont == 1 && otherOperators.size() == 0) {
                arrowContactIV.setImageResource(R.mipmap.arrow_right_dark_gray_eva);
            }

            containerContactCard.setVisibility(View.VISIBLE);
        }

        // Two or more distinct emailed operators also force the email card to show.
        if(goUsedModes != null && goUsedModes.size() > 1) {
            containerEmail.setVisibility(View.VISIBLE);
        }

        if(agencyPhone != null && agencyPhone.size() > 1) {
            containerContactCard.setVisibility(View.VISIBLE);
        }

        // In single mode this builds a mailto: SENDTO intent to the remembered leg's first agency,
        // adding BCC only when one exists, and shows a toast if no email app can handle it; in
        // list mode it toggles the email list and swaps the arrow.
        containerEmail.setOnClickListener(v -> {
            if(emailSupportCont == 1 && otherOperators.size() == 0) {
                String[] addresses = new String[]{legRouteEmail
                    .getRecommendedTransitDetails().getLine().getAgencies().get(0).getCustomerSupport().getEmail()};
                String email = legRouteEmail
                        .getRecommendedTransitDetails().getLine().getAgencies().get(0).getCustomerSupport().getEmailBcc();
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                if(email != null) {
                    intent.putExtra(Intent.EXTRA_BCC, new String[]{email});
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.no_email_client, Toast.LENGTH_SHORT).show();
                }
            } else {
                if(emailExpanded) {
                    emailExpanded = false;
                    emailRV.setVisibility(View.GONE);
                    arrowEmailIV.setImageResource(R.mipmap.arrow_down_eva_purple);
                } else {
                    emailExpanded = true;
                    emailRV.setVisibility(View.VISIBLE);
                    arrowEmailIV.setImageResource(R.mipmap.arrow_up_eva_purple);
                }
            }

        });

        // In single mode, an agency with an empty phone list is called on its phoneSupport number;
        // otherwise a bottom sheet lists the numbers and reports the choice back through makeCall.
        // In list mode, the tap toggles the support list.
        containerContactCard.setOnClickListener(v -> {
            if(phoneSupportCont == 1 && otherOperators.size() == 0) {
                final List<Agency_DTO.Phone_DTO> phoneList = legRoutePhone.getRecommendedTransitDetails().getLine().getAgencies().get(0).getCustomerSupport().getPhone();
                if(phoneList.size() == 0) {
                    makeCall(legRoutePhone.getRecommendedTransitDetails().getLine().getAgencies().get(0).getCustomerSupport().getPhoneSupport());
                } else {
                    final PhoneSupportBottomSheetDialog phoneSupportBottomSheetDialog = PhoneSupportBottomSheetDialog.newInstance(phoneList);
                    phoneSupportBottomSheetDialog.show(getSupportFragmentManager(), "PhoneSupportBottomSheet");
                }
            } else {
                if(suportExpanded) {
                    suportExpanded = false;
                    suportRV.setVisibility(View.GONE);
                    arrowContactIV.setImageResource(R.mipmap.arrow_down_eva_purple);
                } else {
                    suportExpanded = true;
                    suportRV.setVisibility(View.VISIBLE);
                    arrowContactIV.setImageResource(R.mipmap.arrow_up_eva_purple);
                }
            }


        });
    }

    /**
     * Called once from onCreate; it rebuilds the three lists but keeps adding to the counters and
     * to legRouteEmail.
     */
    private void assignRoute() {
        this.goUsedModes = new ArrayList<>();
        this.agencyPhone = new ArrayList<>();
        this.otherOperators = new ArrayList<>();
        List<RouteLeg_DTO> legs;

        if(savedRoute!=null){
            legs = savedRoute.getLegs();
        }else {
            legs = route.getLegs();
        }

        for(RouteLeg_DTO routeLeg : legs) {
            // Walking legs have no operator to contact, so they are excluded from every list and
            // counter.
            if(routeLeg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) continue;
            // Only the first agency of the leg's line is consulted; a missing support block or
            // email sends the leg to otherOperators.
            if(routeLeg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getCustomerSupport() == null
                    || routeLeg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getCustomerSupport().getEmail() == null) {
                // The false flag marks an operator without email support, as opposed to the true
                // flag used below.
                final RouteTransport_DTO otherOperator = new RouteTransport_DTO(routeLeg.getRecommendedTransitDetails().getVehicleType(), routeLeg.getRecommendedTransitDetails().getLine(), false);

                if(!this.otherOperators.contains(otherOperator)) {
                    this.otherOperators.add(otherOperator);
                }
                continue;
            }

            final RouteTransport_DTO operator = new RouteTransport_DTO(routeLeg.getRecommendedTransitDetails().getVehicleType(), routeLeg.getRecommendedTransitDetails().getLine(), true);

            // The operator is added to both lists together, so the email and phone lists stay
            // index-aligned with the same entries.
            if(!this.goUsedModes.contains(operator)) {
                this.goUsedModes.add(operator);
                this.agencyPhone.add(operator);
            }

            this.emailSupportCont++;
            this.phoneSupportCont++;
            // Keeps only the first emailed leg, since single mode applies only when
            // emailSupportCont is 1.
            if(this.legRouteEmail == null) {
                this.legRoutePhone = routeLeg;
                this.legRouteEmail = routeLeg;
            }

        }

        // The container is made visible only when there are other operators; otherwise its layout
        // visibility is left unchanged.
        if(otherOperators != null && otherOperators.size() > 0) {
            otherOperatorsContainer.setVisibility(View.VISIBLE);
        }

        final OtherOperatorsAdapter otherOperatorsAdapter = new OtherOperatorsAdapter(this.otherOperators, position -> {
            if(otherOperators.get(position).getLine().getAgencies().get(0).getCustomerSupport() == null || otherOperators.get(position).getLine().getAgencies().get(0).getCustomerSupport().getUrl() == null) {
                return;
            }

            String customerSuportUrl = otherOperators.get(position).getLine().getAgencies().get(0).getCustomerSupport().getUrl();

            if(!customerSuportUrl.startsWith("http")) {
                customerSuportUrl = "https://" + customerSuportUrl;
            }

            Utils.openUrl(customerSuportUrl, -1, LostAndFoundActivity.this);
        });
        this.otherOperatorsRV.setAdapter(otherOperatorsAdapter);


        // Same mail intent as the single-mode card, but addressed to the tapped operator's first
        // agency.
        final EmailLostFoundAdapter emailLostFoundAdapter = new EmailLostFoundAdapter(this.goUsedModes, position -> {
            String[] addresses = new String[]{goUsedModes.get(position).getLine().getAgencies().get(0).getCustomerSupport().getEmail()};
            String email = goUsedModes.get(position).getLine().getAgencies().get(0).getCustomerSupport().getEmailBcc();
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            if(email != null) {
                intent.putExtra(Intent.EXTRA_BCC, new String[]{email});
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_email_client, Toast.LENGTH_SHORT).show();
            }
        });
        this.emailRV.setAdapter(emailLostFoundAdapter);

        // Same call-or-choose logic as the single-mode phone card, applied to the tapped operator.
        final SupportLostFoundAdapter supportLostFoundAdapter = new SupportLostFoundAdapter(agencyPhone, position -> {
            final List<Agency_DTO.Phone_DTO> phoneList = agencyPhone.get(position).getLine().getAgencies().get(0).getCustomerSupport().getPhone();
            if(phoneList.size() == 0) {
                makeCall(agencyPhone.get(position).getLine().getAgencies().get(0).getCustomerSupport().getPhoneSupport());
            } else {
                final PhoneSupportBottomSheetDialog phoneSupportBottomSheetDialog = PhoneSupportBottomSheetDialog.newInstance(phoneList);
                phoneSupportBottomSheetDialog.show(getSupportFragmentManager(), "PhoneSupportBottomSheet");
            }

        });
        this.suportRV.setAdapter(supportLostFoundAdapter);
        
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar up arrow closes the screen; the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /********************************** PERMISSIONS *******************************/
    /******************************************************************************/

    /**
     * Request code for requesting the call permission.
     */
    private static final int REQUEST = 112;

    /**
     * Method to check permission for some intent app action.
     *
     * @param context
     * @param permissions necessary permissions
     * @return
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        // Returns true when every listed permission is granted, and also when context or
        // permissions is null; it returns false at the first permission that is denied.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Method invoked when the phoneSupportBottomSheetDialog fragment is presented and user chooses phone number to call
     */
    @Override
    public void makeCall(String phone) {
        String[] permissions = {Manifest.permission.CALL_PHONE};
        // When CALL_PHONE is missing, this only requests it under REQUEST and does not dial the
        // number in this call.
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST);
        } else {
            call(phone);
        }
    }

    /**
     * Method used to call some phone number
     *
     * @param phone
     */
    private void call(String phone) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        // ACTION_CALL needs CALL_PHONE, so the permission is checked again and nothing starts
        // without it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent);
        }
    }
}
