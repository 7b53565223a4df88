package belnolor.belnolor.home.trip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.NavigationNotification;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TripViewPager;
import belnolor.belnolor.utils.Utils;

public class TripActivity extends PickActivity
    implements TabLayout.OnTabSelectedListener, TripListener, NavigationListener,
    EndTripDialogFragment.EndTripListener,
    DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener,
    DetectScrollView, PickMapListener,
    LocationPermissionDialog.LocationDialogListener{

  private static String TAG = "TripActivity";
  private RelativeLayout tablayoutContainer;
  private TabLayout tabLayout;
  private TripViewPager viewPager;
  private FrameLayout mapContainer;
  private MainPagerAdapter adapter;
  private boolean expanded = false;

  private Map<Integer, Integer> tabsLegMap = new HashMap<>();
  private Map<Integer,List<Integer>> legTabsMap = new HashMap<>();
  private Map<Integer,Boolean> legFragmentsCreated = new HashMap<>();

  private ConstraintLayout mapBtnsLayout;
  private ConstraintLayout container_noInternet;
  private ConstraintLayout container_noGPS;
  private FrameLayout container;
  private LinearLayout containerGate;
  private TripNavigation_DAL navigationDal;
  private AnimationListener mAnimListener;
  PickMapFragment mapFragment;

  private Route_DTO route;
  private MyLocation lastLocation;

  protected enum TrackUserState {
    FOLLOW, FIXEDNORTH, NOTFOLLOWING
  };

  private TrackUserState buttonState = TrackUserState.FOLLOW;
  private Map<TrackUserState,TrackUserSettings> settingsForButtonState = new HashMap<>();
  private int currentLeg = 0;
  private boolean shouldShowTrackingButton = true;
  private List<RouteLeg_DTO> legs = new ArrayList<>();
  private Notifications notifications;
  private int numMessages = 0;
  private boolean arrived = false;

  private boolean hasGateOnDepartureStop(int i){
    // Walking legs short-circuit, so their transit details are never read.
    return legs.get(i).getMode()!=RouteTransitDetails_DTO.TravelMode.WALKING &&
            legs.get(i).getRecommendedTransitDetails().getDepartureStop().isHasGate();
  }


  private void checkScrollingEnabled() {
    // The created-flag lookup comes last, so it is only unboxed once the other checks have passed.
    if (adapter.getItem(tabLayout.getSelectedTabPosition()) instanceof MovingLegFragment &&
        this.navigationDal != null && this.navigationDal.getTripStateDto() != null && legFragmentsCreated.get(tabLayout.getSelectedTabPosition())) {
        ((MovingLegFragment) adapter.getItem(tabLayout.getSelectedTabPosition()))
            .allowScrolling(expanded);
    }
  }

  /**
   * The first argument always goes to FIXEDNORTH and the second to FOLLOW, and the active one is
   * pushed to the map at once unless the user is not being followed.
   */
  private void setTrackUserSettings(TrackUserSettings closeZoomSettings, TrackUserSettings transitClose) {
    settingsForButtonState.put(TrackUserState.FIXEDNORTH,closeZoomSettings);
    settingsForButtonState.put(TrackUserState.FOLLOW, transitClose);
    if (buttonState != TrackUserState.NOTFOLLOWING) {
      TrackUserSettings settings = settingsForButtonState.get(buttonState);
      this.mapFragment.userTrack(settings);
    }
  }

  private void trackUser() {
    shouldShowTrackingButton = true;
    // Must run before setTrackUser, because setButtonLayout reads the settings filled in here.
    setCurrentViewingMode();
    // Walking legs, legs without transit details and an index past the last leg follow the user.
    // An empty leg list falls to the else branch and picks FIXEDNORTH.
    if (!legs.isEmpty() && (currentLeg >= legs.size() || legs.get(currentLeg).getRecommendedTransitDetails() ==
        null || legs.get(currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)) {
      setTrackUser(TrackUserState.FOLLOW);
    }
    else {
      setTrackUser(TrackUserState.FIXEDNORTH);
    }

  }

  private void setCurrentViewingMode() {
    // An empty list or an out-of-range currentLeg is treated like walking, which also keeps
    // legs.get from being called with a bad index.
    if (legs.isEmpty() ||
        (currentLeg >= legs.size() || legs.get(currentLeg).getRecommendedTransitDetails() ==
            null || legs.get(currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)) {
      setTrackUserSettings(TrackUserSettings.walkingWithoutHeading(), TrackUserSettings.transitClose());
    }
    else {
      setTrackUserSettings(TrackUserSettings.transitDefault(legs.get(currentLeg).getPolyline()), TrackUserSettings.walkingWithHeading());
    }

  }

  private void setTrackUser(TrackUserState byUser) {

    buttonState = byUser;

    setButtonLayout();

  }


  private void userLocationButtonAction() {

    // Toggles between FOLLOW and FIXEDNORTH. NOTFOLLOWING also switches to FOLLOW.
    if (buttonState == TrackUserState.FOLLOW) {
      buttonState = TrackUserState.FIXEDNORTH;
      mapFragment.updateState(1);
      mapFragment.updateCamara(0,100,lastLocation);

      animateCompass(0);
    }
    else {

      buttonState = TrackUserState.FOLLOW;
      mapFragment.updateState(0);
      showMyLocation();

    }

    setButtonLayout();
  }

  private void showMyLocation() {
    if (lastLocation != null) {
      mapFragment.animateMarkerTrip(lastLocation,currentLeg,0,null);
    }
    animateCompass(-45);
  }

  private void setButtonLayout() {

    // The compass tilts -45 degrees while following and sits at 0 otherwise, even when
    // NOTFOLLOWING.
    if (buttonState == TrackUserState.FOLLOW) {
      animateCompass(-45);
    }
    else {
      animateCompass(0);
    }

    if (buttonState == TrackUserState.NOTFOLLOWING) {
      return;
    }

    // Both FOLLOW and FIXEDNORTH always have settings here once setCurrentViewingMode has run.
    // Without a known location the camera is left as is, and focus types other than the two below
    // do nothing.
    TrackUserSettings settings = settingsForButtonState.get(buttonState);
    if (this.lastLocation != null) {
      switch (settings.focus.getType()) {

        case USER_LOCATION_ZOOM:
          // Only the magnitude of the heading is passed on.
          float myHeading = Math.abs(lastLocation.getHeading());

          mapFragment.getHeading(myHeading, settings, lastLocation);
          break;
        case LEGLINE:

          mapFragment.animateCameraLiveTrip(settings);
          break;
      }
    }

  }

  public void hideShowView(View v, boolean hide) {
    // The view must be visible before it slides in. It is only set to GONE when the animation
    // ends, so it stays visible while sliding out.
    if(!hide) v.setVisibility(View.VISIBLE);
    v.animate().translationY(hide?v.getHeight():0).alpha(hide ? 0.0f : 1.0f).setDuration(400).setListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            v.setVisibility(hide ? View.GONE : View.VISIBLE);
          }
        });
  }

  public void hideShowLegsContainer(View v, boolean hide, boolean fast) {
    if(!hide) v.setVisibility(View.VISIBLE);
    v.animate().translationY(hide?v.getHeight():0).setDuration(fast?400:1000).setListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            v.setVisibility(hide ? View.GONE : View.VISIBLE);
          }
        });
  }

  public void hideShowViewX(View v, boolean hide) {
    if(!hide) v.setVisibility(View.VISIBLE);
    v.animate().translationX(hide?v.getWidth():0).alpha(hide ? 0.0f : 1.0f).setDuration(1000).setListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            v.setVisibility(hide ? View.GONE : View.VISIBLE);
          }
        });
  }

  interface  MyAnimation{
    Animation animate(View v);
  }

  public Animation expandMapView(final View v, final int startingMargin, final int finalMargin, final boolean minimize) {

    MyAnimation a = (l) -> {

    Animation a1 =
        new Animation() {
          @Override
          protected void applyTransformation(
              float interpolatedTime, Transformation t) {
            RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) v.getLayoutParams();
            // Pins the exact final margin on the last frame so int rounding cannot leave it off by
            // one. With start 300 and final 100, t = 0.5 gives 200.
            lp.bottomMargin = interpolatedTime == 1
                ? finalMargin
                : (int) (startingMargin - ((startingMargin - finalMargin) * interpolatedTime));
            v.setLayoutParams(lp);

            // Resets the gate container's right margin on every frame of the animation.
            if (containerGate.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
              ViewGroup.MarginLayoutParams layout = ((ViewGroup.MarginLayoutParams)containerGate.getLayoutParams());
              layout.setMargins(0, 0, (int) getResources().getDimension(R.dimen.openGateRightMargin), 0);
              containerGate.requestLayout();
            }
          }

          @Override
          public boolean willChangeBounds() {
            return true;
          }
        };
        a1.setDuration(minimize
            ? 1000
            : 400);
        return a1;
    };
    return a.animate(v);
  }

  public void expandMinimizeMap(View map, View layout, int start, int finalPadding, boolean minimize) {
    final Animation a2 = expandMapView(layout, start, finalPadding, minimize);
    layout.startAnimation(a2);

    // Map padding animates from its current value. When minimizing, its duration is 0, so it jumps
    // at once while the button margin takes 1000 ms.
    ValueAnimator anim = ValueAnimator.ofInt(map.getPaddingBottom(), finalPadding);
    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int val = (Integer) valueAnimator.getAnimatedValue();
        map.setPadding(0,0,0,val);
      }
    });
    anim.setDuration(minimize
        ? 0
        : 1000);
    anim.start();
  }

  public void expandLegsContainerChange() {
    // Does nothing once the trip has arrived. Every branch resolves to the minimum leg height.
    if (!arrived) {
      int finalHeight = (int) (container_noInternet.getVisibility() == View.VISIBLE && container_noGPS.getVisibility() == View.GONE ? getResources().getDimension(R.dimen.trip_leg_min_height) :
          container_noGPS.getVisibility() == View.VISIBLE && container_noInternet.getVisibility() == View.GONE ? getResources().getDimension(R.dimen.trip_leg_min_height) :
              container_noInternet.getVisibility() == View.VISIBLE && container_noGPS.getVisibility() == View.VISIBLE ? getResources().getDimension(R.dimen.trip_leg_min_height) :
                  getResources().getDimension(R.dimen.trip_leg_min_height));
      final int startingHeight = 0;
      Animation a = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
          ViewGroup.LayoutParams lp = container.getLayoutParams();
          lp.height = interpolatedTime == 1
              ? finalHeight
              : (int) (finalHeight + ((startingHeight - finalHeight) * interpolatedTime));
          container.requestLayout();

          if (interpolatedTime == 1) {
            // The listener is called once, on the last frame, so mAnimListener must be set before
            // any container animation runs.
            mAnimListener.onComplete();
          }

        }

        @Override
        public boolean willChangeBounds() {
          return true;
        }
      };
      a.setDuration(400);

      container.startAnimation(a);

      expandMinimizeMap(mapContainer, mapBtnsLayout, finalHeight, finalHeight, false);
    }

  }

  public void expandLegsContainer() {
    // Set before animating so that checkScrollingEnabled already sees the expanded state.
    expanded = true;
    int startingHeight = (int) getResources().getDimension(R.dimen.trip_leg_min_height);
    final int finalHeight = (int) getResources().getDimension(R.dimen.trip_leg_max_height);
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        lp.height = interpolatedTime == 1
            ? finalHeight
            : (int) (startingHeight + ((finalHeight - startingHeight) * interpolatedTime));
        container.requestLayout();

        if (interpolatedTime == 1) {
          mAnimListener.onComplete();
        }

      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    a.setDuration(400);

    container.startAnimation(a);

    expandMinimizeMap(mapContainer, mapBtnsLayout, startingHeight, finalHeight, false);
  }

  public void collapseLegsContainer() {
    expanded = false;
    final int startingHeight = (int) getResources().getDimension(R.dimen.trip_leg_max_height);
    final int finalHeight = (int) getResources().getDimension(R.dimen.trip_leg_min_height);
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        lp.height = interpolatedTime == 1
            ? finalHeight
            : (int) (startingHeight - ((startingHeight - finalHeight) * interpolatedTime));
        container.requestLayout();
        if (interpolatedTime == 1) {
          mAnimListener.onComplete();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    // Collapsing runs slower than expanding, and passing true makes the map padding snap to its
    // final value.
    a.setDuration(1000);

    container.startAnimation(a);

    expandMinimizeMap(mapContainer, mapBtnsLayout, startingHeight, finalHeight, true);
  }


  /**
   * Builds one tab per walking leg and two (wait, then moving) per transit leg. For legs WALK,
   * BUS, WALK this gives tabs 0 Moving(leg 0), 1 Wait(leg 1), 2 Moving(leg 1), 3 Moving(leg 2), so
   * tabsLegMap is {0:0, 1:1, 2:1, 3:2} and legTabsMap is {0:[0], 1:[1,2], 2:[3]}.
   */
  private void setupViewPager() {

    adapter = new MainPagerAdapter(getSupportFragmentManager());
    boolean isWaitLegFragmentCreated = false;
    int fragmentNumber = 0;
    for (int i = 0; i < route.getLegs().size(); i++) {
      List<Integer> fragments = new ArrayList<>();
      // Transit legs get a waiting tab before their moving tab
      if (route.getLegs().get(i).getMode() !=
          RouteTransitDetails_DTO.TravelMode.WALKING) {
        adapter.addFrag(WaitLegFragment.newInstance(fragmentNumber,i, i==route.getLegs().size()-1));
        tabsLegMap.put(fragmentNumber,i);
        fragments.add(fragmentNumber);

        // Every tab index gets an entry here, all false at first, so later Boolean lookups by tab
        // index find a value.
        legFragmentsCreated.put(fragmentNumber,isWaitLegFragmentCreated);
        fragmentNumber++;
      }
      adapter.addFrag(MovingLegFragment.newInstance(fragmentNumber,i, i==route.getLegs().size()-1));
      fragments.add(fragmentNumber);
      tabsLegMap.put(fragmentNumber, i);
      legTabsMap.put(i, fragments);
      legFragmentsCreated.put(fragmentNumber,isWaitLegFragmentCreated);

      fragmentNumber++;

    }

    viewPager.setAdapter(adapter);
    // A route of one walking leg yields a single tab, so the tab strip is hidden.
    if (fragmentNumber == 1) {
      tablayoutContainer.setVisibility(View.GONE);
    }
    // Keeps every page alive so leg fragments are not destroyed while swiping.
    viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
  }

  private void setupTabIcons() {
    for(int i = 0; i < adapter.getCount(); i++) {
      tabLayout.getTabAt(i).setIcon(R.drawable.layer_enabled_tab);
    }

    // The first page is selected again after 200 ms in addition to selecting the first tab.
    tabLayout.getTabAt(0).select();
    viewPager.postDelayed(() -> viewPager.setCurrentItem(0), 200);

  }

  @Override
  public void onBackPressed() {
    Log.d(TAG, "backPressed");

  }

  private void showNotification(String msg, int notificationId) {

    // Nothing is shown or vibrated unless travel notifications are enabled.
    if (notifications == null || !notifications.isOnTravel()) {
      return;
    }

    // The counter is pre-incremented, so the first message passes 1.
    NotificationCompat.Builder builder = NotificationsUtils.createNotificationBuilder(getString(R.string.app_name), msg, "", 4, ++numMessages, this);

    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (mNotificationManager != null) {
      // Notifying again with the same id replaces the earlier notification of that kind.
      mNotificationManager.notify(notificationId, builder.build());
    }

    // Vibrates even if the notification manager was unavailable.
    Utils.vibrate(this);

  }

  private void cleanNotifications() {
    NotificationManager manager =
        (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels every navigation notification id, whether or not it was posted.
    for (int i = 0; i < NavigationNotification.values().length; i++) {
      manager.cancel(NavigationNotification.values()[i].getNotificationId());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.d(TAG, "onNewIntent: Contains route? " + (intent.getExtras() != null && intent.getExtras().containsKey("route")));
    super.onNewIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The listener is cleared first so navigation callbacks stop reaching an activity that is
        // finishing. finishAffinity also closes the activities beneath it in the task.
        navigationDal.setListener(null);
        finishAffinity();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
