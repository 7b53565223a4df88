/*
 * Holds camera-tracking settings as three public fields (a heading mode, a viewing angle and a
 * CameraFocus), plus static factories for preset combinations. Each factory starts from the
 * constructor's defaults (HEADING, angle 0, user-location zoom 17) and overwrites all three
 * fields. The walking presets follow the user at zoom 17 or 18, and each with- and without-heading
 * pair sets identical values. transitDefault uses COURSE with a LEGLINE focus on the given leg and
 * a zoom argument of -1, and transitClose follows the user at zoom 17.5.
 */
package belnolor.belnolor.home.trip;

import java.util.List;

import belnolor.belnolor.routes.dto.Polyline;

public class TrackUserSettings {

    /**
     * Public and mutable, so callers can change a preset after a factory returns it.
     */
    public TrackUserHeadingMode followHeading;
    public double viewingAngle;
    public CameraFocus focus;

    public enum TrackUserHeadingMode{
        HEADING,
        COURSE
    }

    public TrackUserSettings(){
         followHeading= TrackUserHeadingMode.HEADING;
         viewingAngle=0.0d;
         focus=new CameraFocus(CameraFocus.CameraFocusType.USER_LOCATION_ZOOM,17f,null);
    }

    public static TrackUserSettings walkingHomeWithHeading(){
        TrackUserSettings settings = new TrackUserSettings();
        settings.followHeading=TrackUserHeadingMode.HEADING;
        settings.viewingAngle=0d;
        settings.focus=new CameraFocus(CameraFocus.CameraFocusType.USER_LOCATION_ZOOM,17f,null);
        return settings;
    }

    public static TrackUserSettings walkingHomeWithoutHeading(){
        TrackUserSettings settings = new TrackUserSettings();
        settings.followHeading=TrackUserHeadingMode.HEADING;
        settings.viewingAngle=0d;
        settings.focus=new CameraFocus(CameraFocus.CameraFocusType.USER_LOCATION_ZOOM,17f,null);
        return settings;
    }

    public static TrackUserSettings walkingWithHeading(){
        TrackUserSettings settings = new TrackUserSettings();
        settings.followHeading=TrackUserHeadingMode.HEADING;
        settings.viewingAngle=0d;
        settings.focus=new CameraFocus(CameraFocus.CameraFocusType.USER_LOCATION_ZOOM,18f,null);
        return settings;
    }

    public static TrackUserSettings walkingWithoutHeading(){
        TrackUserSettings settings = new TrackUserSettings();
        settings.followHeading=TrackUserHeadingMode.HEADING;
        settings.viewingAngle=0d;
        settings.focus=new CameraFocus(CameraFocus.CameraFocusType.USER_LOCATION_ZOOM,18f,null);
        return settings;
    }

    public static TrackUserSettings transitDefault(final Polyline fullLeg){
        TrackUserSettings settings = new TrackUserSettings();
        settings.followHeading=TrackUserHeadingMode.COURSE;
        settings.viewingAngle=0.d;
        settings.focus=new CameraFocus(CameraFocus.CameraFocusType.LEGLINE,-1f,fullLeg);
        return settings;
    }

    /**
     * Same as the single-polyline overload, but passes the list and an extra true to the
     * four-argument CameraFocus constructor.
     */
    public static TrackUserSettings transitDefault(final List<Polyline> fullLeg){
        TrackUserSettings settings = new TrackUserSettings();
        settings.followHeading=TrackUserHeadingMode.COURSE;
        settings.viewingAngle=0.d;
        settings.focus=new CameraFocus(CameraFocus.CameraFocusType.LEGLINE,-1f,fullLeg,true);
        return settings;
    }

    public static TrackUserSettings transitClose(){
        TrackUserSettings settings = new TrackUserSettings();
        settings.followHeading=TrackUserHeadingMode.HEADING;
        settings.viewingAngle=0.d;
        settings.focus=new CameraFocus(CameraFocus.CameraFocusType.USER_LOCATION_ZOOM,17.5f,null);
        return settings;
    }
}
