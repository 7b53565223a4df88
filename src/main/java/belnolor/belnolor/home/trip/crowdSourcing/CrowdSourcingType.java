package belnolor.belnolor.home.trip.crowdSourcing;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import belnolor.belnolor.R;

/**
 * The kinds of crowd-sourced trip reports and the answers each report offers. The constant
 * names are sent to the platform as they are (toString), and the option enums are in the order
 * of the radio buttons and check boxes of their screens.
 */
public class CrowdSourcingType {

    /**
     * Where the user is when reporting: on board the vehicle, or at a station.
     */
    public enum MainType {
        ONBOARD,
        STATION;

        /**
         * The report kinds offered in this place, in grid order. OCCUPANCY has no report screen
         * and is not offered.
         */
        public List<Type> getTypes() {
            if (this == ONBOARD) {
                return Arrays.asList(Type.TEMPERATURE, Type.DRIVER, Type.SKIPPED_STOP,
                        Type.ACCESSIBILITY, Type.SIGNAGE, Type.INCIDENT, Type.MAINTENANCE);
            }
            return Arrays.asList(Type.TEMPERATURE, Type.ACCESSIBILITY, Type.SIGNAGE, Type.INCIDENT, Type.MAINTENANCE);
        }
    }

    public enum Type {
        OCCUPANCY(R.string.crowd_type_occupancy),
        TEMPERATURE(R.string.crowd_type_temperature),
        DRIVER(R.string.crowd_type_driver),
        SKIPPED_STOP(R.string.crowd_type_skipped_stop),
        ACCESSIBILITY(R.string.crowd_type_accessibility),
        SIGNAGE(R.string.crowd_type_signage),
        INCIDENT(R.string.crowd_type_incident),
        MAINTENANCE(R.string.crowd_type_maintenance);

        private final int textId;

        Type(int textId) {
            this.textId = textId;
        }

        public String getText(Context context) {
            return context.getString(textId);
        }
    }

    public enum AccessibilityOnBoardOptions {
        RAMP(R.string.crowd_accessibility_ramp),
        RESERVED_SEATS(R.string.crowd_accessibility_reserved_seats),
        WHEELCHAIR_SPACE(R.string.crowd_accessibility_wheelchair_space),
        AUDIO_ANNOUNCEMENTS(R.string.crowd_accessibility_audio);

        private final int textId;

        AccessibilityOnBoardOptions(int textId) {
            this.textId = textId;
        }

        public String getText(Context context) {
            return context.getString(textId);
        }
    }

    public enum AccessibilityStationOptions {
        ELEVATOR(R.string.crowd_accessibility_elevator),
        ESCALATOR(R.string.crowd_accessibility_escalator),
        RAMP(R.string.crowd_accessibility_ramp),
        TACTILE_PAVING(R.string.crowd_accessibility_tactile_paving);

        private final int textId;

        AccessibilityStationOptions(int textId) {
            this.textId = textId;
        }

        public String getText(Context context) {
            return context.getString(textId);
        }
    }

    /**
     * In the order of securityRB, crashRB and medicalRB.
     */
    public enum IncidentOptions {
        SECURITY(R.string.crowd_incident_security),
        CRASH(R.string.crowd_incident_crash),
        MEDICAL(R.string.crowd_incident_medical);

        private final int textId;

        IncidentOptions(int textId) {
            this.textId = textId;
        }

        public String getText(Context context) {
            return context.getString(textId);
        }
    }

    /**
     * In the order of emptyRB, availableRB, seatingNotRB and fullRB.
     */
    public enum MaintenanceOptions {
        EMPTY(R.string.crowd_maintenance_empty),
        SEATS_AVAILABLE(R.string.crowd_maintenance_seats_available),
        NO_SEATS(R.string.crowd_maintenance_no_seats),
        FULL(R.string.crowd_maintenance_full);

        private final int textId;

        MaintenanceOptions(int textId) {
            this.textId = textId;
        }

        public String getText(Context context) {
            return context.getString(textId);
        }
    }

    /**
     * In the order of noInfoRB, enoughRB and tooMuchRB.
     */
    public enum SignageOptions {
        NO_INFO(R.string.crowd_signage_no_info),
        ENOUGH(R.string.crowd_signage_enough),
        TOO_MUCH(R.string.crowd_signage_too_much);

        private final int textId;

        SignageOptions(int textId) {
            this.textId = textId;
        }

        public String getText(Context context) {
            return context.getString(textId);
        }
    }

    /**
     * In the order of coldRB, goodRB and hotRB.
     */
    public enum TemperatureOptions {
        COLD(R.string.crowd_temperature_cold),
        GOOD(R.string.crowd_temperature_good),
        HOT(R.string.crowd_temperature_hot);

        private final int textId;

        TemperatureOptions(int textId) {
            this.textId = textId;
        }

        public String getText(Context context) {
            return context.getString(textId);
        }
    }
}
