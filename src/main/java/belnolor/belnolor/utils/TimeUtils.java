/*
 * Turns durations, clock times and dates into plain strings and styled spannable text for route,
 * departure, booking, ticket, parking and notification screens, and works out an age and an
 * age-category index from a birth date. Duration helpers take seconds, split them into whole hours
 * and minutes by integer division plus ceil or floor rounding, then pick a pattern by which parts
 * are zero. Date helpers compare a Calendar with the current time by day of month or day of year,
 * choose a SimpleDateFormat pattern, and usually set the formatter's zone to the zone of the date
 * being shown. Departure helpers resolve a RouteDate_DTO to its realtime or scheduled Calendar and
 * hand off to getTimeStringForWaitLegDetails, getTimeStringNormal or getDateFormatForDay. The
 * class keeps no state: every helper is static and reads the clock when it is called.
 */
package belnolor.belnolor.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.routesTime.TimeDialogFragment;
import belnolor.belnolor.routes.dto.RouteDate_DTO;

public class TimeUtils {

    /**
     * Turns a minute count into milliseconds, then takes off days, hours and minutes in turn by
     * dividing and keeping the remainder. It joins the nonzero parts with ", " and uses the
     * singular or plural resource for each. Example: 1505 minutes gives 1 day (1440), then 65
     * minutes left gives 1 hour and 5 minutes, so the text is "1 day, 1 hour, 5 minutes". Zero or
     * negative input appends nothing and returns an empty string.
     */
    public static String getStringForMinutesDiff(int minutes, Context context) {

        // The 60L literal makes the product a long, so a large minute count is not multiplied in
        // int arithmetic.
        long totalMilliSeconds = minutes * 60L * 1000;

        long days = totalMilliSeconds / 86400000L;
        long mod = totalMilliSeconds % 86400000L;

        long hours = mod / 3600000L;
        mod = mod % 3600000L;

        long min = mod / 60000L;
        mod = mod % 60000L;

        long seg = mod / 1000L;

        StringBuilder strBuilder = new StringBuilder();

        if (days > 0) {
            strBuilder.append(String.format(Locale.getDefault(), "%d %s", days, days > 1 ? context.getString(R.string.days) : context.getString(R.string.day)));
        }

        if (hours > 0) {
            // A separator is added only once something is already in the builder, so the text
            // never starts with a comma when the day part is absent.
            if (!strBuilder.toString().equals("")) {
                strBuilder.append(", ");
            }
            strBuilder.append(String.format(Locale.getDefault(), "%d %s", hours, hours > 1 ? context.getString(R.string.hours) : context.getString(R.string.hour)));
        }

        if (min > 0) {
            if (!strBuilder.toString().equals("")) {
                strBuilder.append(", ");
            }
            strBuilder.append(String.format(Locale.getDefault(), "%d %s", min, min > 1 ? context.getString(R.string.minutes) : context.getString(R.string.minute)));
        }

        return strBuilder.toString();
    }

    /**
     * Reads DAY_OF_YEAR and YEAR from each Calendar in that Calendar's own zone, so two instants
     * count as the same day only if they match in both fields as seen locally in each one.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return ((cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) &&
                (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
        );
    }

    /**
     * Picks "HH:mm" when departure and arrival fall on the same calendar day, and "HH:mm EEE"
     * otherwise, so a weekday suffix marks an arrival on another day. isSameDay is evaluated
     * before the null checks. Each anonymous SimpleDateFormat subclass sets the departure's zone
     * in an instance initializer, so the formatter is ready when it is returned.
     */
    public static SimpleDateFormat getDateFormatForDayForRoutesCard(final Calendar departureDate, final Calendar arrivalDate) {
        SimpleDateFormat result;

        if (isSameDay(departureDate, arrivalDate) || departureDate == null || arrivalDate == null) {
            result = new SimpleDateFormat("HH:mm", Locale.getDefault()) {
                {
                    setTimeZone(departureDate.getTimeZone());
                }
            };
        } else {
            result = new SimpleDateFormat("HH:mm EEE", Locale.getDefault()) {
                {
                    setTimeZone(departureDate.getTimeZone());
                }
            };
        }

        return result;
    }

    /**
     * Follows the same same-day rule as the routes-card variant. getTimeStringForRouteDetails,
     * getTimeForNextDepartureList and getTimeStringForWaitLegDetails rely on it to decide whether
     * a clock time needs a weekday.
     */
    public static SimpleDateFormat getDateFormatForDay(final Calendar departureDate, final Calendar arrivalDate) {
        SimpleDateFormat result;

        if (isSameDay(departureDate, arrivalDate) || departureDate == null || arrivalDate == null) {
            result = new SimpleDateFormat("HH:mm", Locale.getDefault()) {
                {
                    setTimeZone(departureDate.getTimeZone());
                }
            };
        } else {
            result = new SimpleDateFormat("HH:mm EEE", Locale.getDefault()) {
                {
                    setTimeZone(departureDate.getTimeZone());
                }
            };
        }

        return result;
    }

    public static String getTimeString(double seconds) {
        // The cast applies to seconds before the division, so the fraction is dropped first and
        // whole hours come from int division.
        int hours = (int) seconds / 3600;
        // Minutes are rounded up. Example: 3661 s gives hours 1, ceil(61.02) = 62 total minutes,
        // and 62 % 60 = 2, so the text is "01h 02". 90 s gives ceil(1.5) = 2 and "02'".
        double totalMins = Math.ceil(seconds / 60);
        int minutes = (int) Math.ceil(totalMins % 60);

        if (hours > 0) {
            if (minutes > 0)
                return String.format("%02dh %02d", hours, minutes);
            else
                return String.format("%02dh", hours);
        }
        return String.format("%02d'", minutes);
    }

    public static String getTimeStringForCounter(long timeInMs) {
        // The variable named hours holds whole days. Adding days * 24 to the hour-of-day remainder
        // gives the total hours, so the counter keeps counting past 24. Example: 90061000 ms is 1
        // day, 1 h, 1 min, 1 s, which gives 1 + 24 = 25 and "25h : 01m : 01s".
        long hours = TimeUnit.MILLISECONDS.toDays(timeInMs);
        return String.format(
                Locale.getDefault(),
                "%02dh : %02dm : %02ds",
                TimeUnit.MILLISECONDS.toHours(timeInMs) % 24 +
                        hours * 24,
                TimeUnit.MILLISECONDS.toMinutes(timeInMs) % 60,
                TimeUnit.MILLISECONDS.toSeconds(timeInMs) % 60);
    }

    /**
     * Uses the realtime Calendar whenever a realtime value is present, and the scheduled one
     * otherwise. Anything under a minute away, past times included, shows the "now" string. Later
     * times become a relative duration through getTimeStringNormal. Example: 125 s ahead gives
     * floor(2.08) = 2 and "02min".
     */
    public static String getTimeForDepartureTransit(RouteDate_DTO routeDate, Context context) {
        Calendar date = routeDate.getRealtime() != null ? routeDate.getRealtimeCalendar() : routeDate.getCalendar();

        long timeDiff = date.getTimeInMillis() - System.currentTimeMillis();
        // TimeUnit.convert truncates toward zero, so 59999 ms becomes 59 s and still counts as
        // now.
        long seconds = TimeUnit.SECONDS.convert(timeDiff, TimeUnit.MILLISECONDS);

        if (seconds < 60) {
            return context.getString(R.string.now);
        }

        return TimeUtils.getTimeStringNormal(seconds);

    }

    /**
     * Here the caller, not the presence of a realtime value, decides which Calendar is read.
     * Scheduled times show as an HH:mm clock time in the route's own timezone. Realtime ones show
     * as a relative wait measured against the current time in the device's default zone.
     */
    public static String getTimeForNextDepartureStopList(RouteDate_DTO routeDate, Context context, boolean isRealtime) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // The formatter is given the zone whose ID getTimezone returns, so the clock time is shown
        // as local time at the route rather than on the device.
        format.setTimeZone(TimeZone.getTimeZone(routeDate.getTimezone()));

        Calendar date = isRealtime ? routeDate.getRealtimeCalendar() : routeDate.getCalendar();

        long timeDiff = date.getTimeInMillis() - System.currentTimeMillis();
        long seconds = TimeUnit.SECONDS.convert(timeDiff, TimeUnit.MILLISECONDS);

        if (seconds < 60) {
            return context.getString(R.string.now);
        }

        if (!isRealtime) {
            return format.format(date.getTime());
        } else {
            return getTimeStringForWaitLegDetails(date, Calendar.getInstance(TimeZone.getDefault()), context);
        }
    }

    /**
     * The realtime flag comes from whether a realtime value exists. Past times show as HH:mm in
     * the route's zone. Future scheduled times go through getDateFormatForDay against the current
     * time, which adds a weekday when the day differs and uses the date's own zone. Future
     * realtime times become a relative wait.
     */
    public static String getTimeForNextDepartureList(RouteDate_DTO routeDate, Context context) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(TimeZone.getTimeZone(routeDate.getTimezone()));

        boolean isRealtime = routeDate.getRealtime() != null;

        Calendar date = isRealtime ? routeDate.getRealtimeCalendar() : routeDate.getCalendar();

        if (date.getTimeInMillis() < System.currentTimeMillis()) {
            return format.format(date.getTime());
        } else {
            if (!isRealtime) {
                return getDateFormatForDay(date, Calendar.getInstance()).format(date.getTime());
            } else {
                return getTimeStringForWaitLegDetails(date, Calendar.getInstance(TimeZone.getDefault()), context);
            }
        }
    }

    /**
     * Builds an "updated" label and gives it subtitle style and the basic_700 colour from the
     * position where the time text starts to the end. A realtime route uses the fixed "updated
     * now" resource. Otherwise the label carries the date when the departure falls on another day
     * of the month, or the HH:mm time when it is the same day.
     */
    public static SpannableStringBuilder getUpdatedTimeForZapping(boolean isRealtime, RouteDate_DTO routeDate, Context context) {
        SpannableStringBuilder result;
        int stringSplitPosition;

        if (isRealtime) {
            String message = context.getString(R.string.updated_now);
            result = new SpannableStringBuilder(message);
            // The span start is the length of the text before the "now" word: the message is split
            // on the "now" resource and the first piece is measured. String.split reads its
            // argument as a regular expression.
            stringSplitPosition = message.split(context.getString(R.string.now))[0].length();
            result.setSpan(new TextAppearanceSpan(context, R.style.text_font_s2_subtitle), stringSplitPosition, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.basic_700)), stringSplitPosition, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return result;
        }


        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        Calendar departureDate = routeDate.getCalendar();

        String message;

        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        // Only the DAY_OF_MONTH fields are compared, each read in its own Calendar's zone.
        if (departureDate.get(Calendar.DAY_OF_MONTH) != rightNow.get(Calendar.DAY_OF_MONTH)) {
            // The date-only label is formatted in the departure's zone, while the same-day HH:mm
            // branch below switches to the device's default zone.
            format.setTimeZone(departureDate.getTimeZone());
            message = String.format(context.getString(R.string.updated_on), format.format(routeDate.getDateWithTz()));
        } else {
            format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(TimeZone.getDefault());
            message = String.format(context.getString(R.string.updated_at), format.format(routeDate.getDateWithTz()));
        }

        result = new SpannableStringBuilder(message);
        // Formats the same date again with whichever formatter was chosen, to find where that text
        // starts inside the message. The styling then covers everything from that point to the
        // end.
        stringSplitPosition = message.split(format.format(routeDate.getDateWithTz()))[0].length();
        result.setSpan(new TextAppearanceSpan(context, R.style.text_font_s2_subtitle), stringSplitPosition, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.basic_700)), stringSplitPosition, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return result;
    }

    /**
     * Minutes are rounded down, and a positive duration that rounds to zero minutes under an hour
     * is raised to 1. Example: 7250 s gives 2 h and floor(120.8) % 60 = 0, so "2h". 150 s gives
     * "02min", and 30 s gives "01min". Zero or negative input gives " 1min", because %2d pads with
     * a space.
     */
    public static String getLegDurationTimeString(double seconds) {
        String result;

        if (seconds > 0) {
            int minutes;
            int hours = (int) seconds / 3600;
            double totalMins = Math.floor(seconds / 60);
            minutes = (int) Math.floor(totalMins % 60);

            minutes = hours == 0 && minutes == 0 ? 1 : minutes;

            if (hours > 0) {
                if (minutes > 0) {
                    result = String.format("%dh %02dmin", hours, minutes);
                } else {
                    result = String.format("%dh", hours);
                }
            } else {
                result = String.format("%02dmin", minutes);
            }
        } else {
            result = String.format("%2dmin", 1);
        }
        return result;
    }

    /**
     * Rounds minutes up and appends the "left" resource. Example: 5400 s gives hours 1 and
     * ceil(90) % 60 = 30, so "01h 30min" plus the suffix. The spans use fixed offsets that match
     * two-digit hours: 0-2 is the hour digits in headline style, 2-3 is "h" in subtitle, 4-6 is
     * the minute digits in headline, and 6 to the end is "min" and the suffix in subtitle.
     */
    public static SpannableString getLegDurationTimeSpannableString(double seconds, Context context) {
        String resultStr;
        int minutes;
        int hours = (int) seconds / 3600;
        double totalMins = Math.ceil(seconds / 60);
        minutes = (int) Math.ceil(totalMins % 60);

        minutes = hours == 0 && minutes == 0 ? 1 : minutes;

        if (hours > 0) {
            if (minutes > 0) {
                resultStr = String.format("%02dh %02dmin %s", hours, minutes, context.getString(R.string.left_));
            } else {
                resultStr = String.format("%02dh %s", hours, context.getString(R.string.left_));
            }

            SpannableString result = new SpannableString(resultStr);

            if (minutes > 0) {
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_s2_subtitle), 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_s2_subtitle), 6, resultStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_h6_headline), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_h6_headline), 4, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_s2_subtitle), 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_h6_headline), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            return result;

        } else {
            // Under an hour the text is "NN min" plus the suffix. The first two characters are the
            // padded minute digits in H6 style, and the rest uses the subtitle style.
            resultStr = String.format("%02d min %s", minutes, context.getString(R.string.left_));
            SpannableString result = new SpannableString(resultStr);
            result.setSpan(new TextAppearanceSpan(context, R.style.text_font_s2_subtitle), 2, resultStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            result.setSpan(new TextAppearanceSpan(context, R.style.H6_Android), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return result;
        }
    }

    /**
     * Always prints both parts, padded to two digits, as "HHh MMmin", with minutes rounded up.
     * When both parts come out zero, hours is set to 1 instead. Example: 3580 s gives hours 0 and
     * ceil(59.67) = 60, and 60 % 60 = 0, so the text is "01h 00min". Zero or negative input gives
     * " 0h 01min".
     */
    public static String getWalkingTimeString(double seconds) {
        String result;

        if (seconds > 0) {
            int minutes;
            int hours = (int) seconds / 3600;
            double totalMins = Math.ceil(seconds / 60);
            minutes = (int) Math.ceil(totalMins % 60);

            hours = hours == 0 && minutes == 0 ? 1 : hours;

            result = String.format("%02dh %02dmin", hours, minutes);
        } else {
            result = String.format("%2dh %02dmin", 0, 1);
        }
        return result;
    }

    /**
     * Uses a spaced layout, "HH h MM min", with minutes rounded up and raised to 1 when both parts
     * are zero. Example: 3900 s gives hours 1 and ceil(65) % 60 = 5, so "01 h 05 min". The offsets
     * assume two-digit hours: 0-2 and 5-7 are the digits in h5 headline style, and 3-4 ("h") and 7
     * to the end (" min") are caption style.
     */
    public static SpannableString getLeaveInTimeSpannableString(double seconds, Context context) {
        String resultStr;
        int minutes;
        int hours = (int) seconds / 3600;
        double totalMins = Math.ceil(seconds / 60);
        minutes = (int) Math.ceil(totalMins % 60);

        minutes = hours == 0 && minutes == 0 ? 1 : minutes;

        if (hours > 0) {
            if (minutes > 0) {
                resultStr = String.format("%02d h %02d min", hours, minutes);
            } else {
                resultStr = String.format("%02d h", hours);
            }

            SpannableString result = new SpannableString(resultStr);

            if (minutes > 0) {
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 3, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 7, resultStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_h5_headline), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_h5_headline), 5, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 3, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.setSpan(new TextAppearanceSpan(context, R.style.text_font_h5_headline), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            return result;

        } else {
            // Under an hour, "NN min" styles the two minute digits as headline and the rest as
            // caption.
            resultStr = String.format("%02d min", minutes);
            SpannableString result = new SpannableString(resultStr);
            result.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 2, resultStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            result.setSpan(new TextAppearanceSpan(context, R.style.text_font_h5_headline), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return result;
        }
    }

    public static String getTimeStringForAlarm(double seconds) {
        long minutes;
        // TimeUnit conversions truncate, so whole hours and leftover whole minutes come from the
        // seconds with the fraction dropped.
        long hours = TimeUnit.SECONDS.toHours((long) seconds);
        minutes = TimeUnit.SECONDS.toMinutes((long) seconds) % 60;

        // Keeps the text from reading as zero. If the truncated value is under a minute and
        // seconds is at most 60, minutes becomes 1. Example: 45 s gives "01 min", and 7320 s gives
        // 2 h 2 min, so "02 h 02 min".
        if (hours == 0 && minutes == 0) {
            if (seconds > 60) {
                hours++;
            } else {
                minutes = 1;
            }
        }

        if (hours > 0) {
            if (minutes > 0) {
                return String.format("%02d h %02d min", hours, minutes);
            } else {
                return String.format("%02d h", hours);
            }
        }
        return String.format("%02d min", minutes);
    }

    /**
     * Uses the same text and character offsets as getLeaveInTimeSpannableString, but with the
     * Caption_Android and H6_Android styles. Minutes are rounded up and raised to 1 when both
     * parts are zero.
     */
    public static SpannableString getTimeSpannableString(double seconds, Context context) {
        String resultStr;
        int minutes;
        int hours = (int) seconds / 3600;
        double totalMins = Math.ceil(seconds / 60);
        minutes = (int) Math.ceil(totalMins % 60);

        minutes = hours == 0 && minutes == 0 ? 1 : minutes;

        int smallerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        if (hours > 0) {
            if (minutes > 0) {
                resultStr = String.format("%02d h %02d min", hours, minutes);
            } else {
                resultStr = String.format("%02d h", hours);
            }

            SpannableString result = new SpannableString(resultStr);

            if (minutes > 0) {
                result.setSpan(new TextAppearanceSpan(context, R.style.Caption_Android), 3, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.setSpan(new TextAppearanceSpan(context, R.style.Caption_Android), 7, resultStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                result.setSpan(new TextAppearanceSpan(context, R.style.H6_Android), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.setSpan(new TextAppearanceSpan(context, R.style.H6_Android), 5, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                result.setSpan(new TextAppearanceSpan(context, R.style.Caption_Android), 3, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.setSpan(new TextAppearanceSpan(context, R.style.H6_Android), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            return result;

        } else {
            resultStr = String.format("%02d min", minutes);
            SpannableString result = new SpannableString(resultStr);
            result.setSpan(new TextAppearanceSpan(context, R.style.Caption_Android), 2, resultStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            result.setSpan(new TextAppearanceSpan(context, R.style.H6_Android), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return result;
        }
    }

    /**
     * Hours are printed without padding, and both hours branches build the same "%dh %02dmin"
     * text. Only the span offsets change, because the "h" sits at index 2 for two-digit hours and
     * at index 1 for one digit. Example: 5400 s gives "1h 30min", where the "h" at 1-2 gets an
     * absolute size of 16 sp turned into pixels with the display metrics, and the other parts get
     * StyleSpan NORMAL.
     */
    public static SpannableString getTimeDurationSpannableString(double seconds, Context context) {
        String resultStr;
        int minutes;
        int hours = (int) seconds / 3600;
        double totalMins = Math.ceil(seconds / 60);
        minutes = (int) Math.ceil(totalMins % 60);

        minutes = hours == 0 && minutes == 0 ? 1 : minutes;

        int smallerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        if (hours > 0) {
            if (minutes > 0) {
                if (hours > 9) {
                    resultStr = String.format("%dh %02dmin", hours, minutes);
                } else {
                    resultStr = String.format("%dh %02dmin", hours, minutes);
                }
            } else {
                resultStr = String.format("%dh", hours);
            }

            SpannableString result = new SpannableString(resultStr);

            if (minutes > 0) {
                if (hours > 9) {
                    result.setSpan(new StyleSpan(Typeface.NORMAL), 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    result.setSpan(new StyleSpan(Typeface.NORMAL), 6, resultStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    result.setSpan(new StyleSpan(Typeface.NORMAL), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    result.setSpan(new StyleSpan(Typeface.NORMAL), 4, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    result.setSpan(new AbsoluteSizeSpan(smallerSize), 1, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    result.setSpan(new StyleSpan(Typeface.NORMAL), 5, resultStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    result.setSpan(new StyleSpan(Typeface.NORMAL), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    result.setSpan(new StyleSpan(Typeface.NORMAL), 3, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

            } else {
                if (hours > 9) {
                    result.setSpan(new StyleSpan(Typeface.NORMAL), 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    result.setSpan(new StyleSpan(Typeface.NORMAL), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    result.setSpan(new StyleSpan(Typeface.NORMAL), 1, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    result.setSpan(new StyleSpan(Typeface.NORMAL), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            return result;
        } else {
            // Under an hour the text is "NNmin", with the two digits and the unit each given a
            // NORMAL style span.
            resultStr = String.format("%02dmin", minutes);
            SpannableString result = new SpannableString(resultStr);
            result.setSpan(new StyleSpan(Typeface.NORMAL), 2, resultStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            result.setSpan(new StyleSpan(Typeface.NORMAL), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return result;
        }
    }

    /**
     * Joins the two times as "dep - arr". Text after the first five characters of either side,
     * such as the weekday that the "HH:mm EEE" format adds, gets caption style and the hint
     * colour. Example: "10:15" and "01:20 Tue" give "10:15 - 01:20 Tue". The departure length is
     * 5, so the arrival starts at 8, and index + 8 = 13 styles " Tue" up to the end at 17.
     */
    public static SpannableString getRoutesCardDepartureArrivalSpannableString(String departureString, String arrivalString, Context context) {
        SpannableString result = new SpannableString(String.format("%s - %s", departureString, arrivalString));
        if (departureString.length() > 5) {
            // On the departure side the caption span starts at 5, which includes the separating
            // space, while the colour span starts at 6.
            result.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 5, departureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_hint)), 6, departureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int index = departureString.length();
        if (arrivalString.length() > 5) {
            result.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), index + 8, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_hint)), index + 8, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }

    /**
     * If the notification is from another day of the month, it shows "dd MMM" formatted in the
     * default zone, since this formatter gets no zone. Otherwise it shows the "today" resource.
     */
    public static String getDateForNotificationCenter(Calendar notificationCreatedAt, Context context) {
        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        if (notificationCreatedAt.get(Calendar.DAY_OF_MONTH) != rightNow.get(Calendar.DAY_OF_MONTH)) {
            return new SimpleDateFormat("dd MMM", Locale.getDefault()).format(notificationCreatedAt.getTime());
        } else {
            return String.format("%s", context.getString(R.string.today));
        }
    }

    /**
     * For another day of the month it shows the full "dd MMM yyyy, HH:mm". For the same day it
     * shows "<today>, HH:mm". Both are formatted in the date's own zone.
     */
    public static String getDateForServiceAlert(Calendar date, Context context) {
        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        if (date.get(Calendar.DAY_OF_MONTH) != rightNow.get(Calendar.DAY_OF_MONTH)) {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            format.setTimeZone(date.getTimeZone());
            return format.format(date.getTime());
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(date.getTimeZone());
            return String.format("%s, %s", context.getString(R.string.today), format.format(date.getTime()));
        }
    }

    /**
     * Gives the changed_trip_date_format resource two arguments: either "today" or a yyyy-MM-dd
     * date, then an HH:mm time. Both are formatted in the trip's zone, and "today" is chosen by
     * matching the day of month with the current time.
     */
    public static String getDateForTripChangedAlert(Calendar tripDate, Context context) {
        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormat.setTimeZone(tripDate.getTimeZone());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        timeFormat.setTimeZone(tripDate.getTimeZone());

        boolean isTripToday = false;
        if (tripDate.get(Calendar.DAY_OF_MONTH) == rightNow.get(Calendar.DAY_OF_MONTH)) {
            isTripToday = true;
        }

        return String.format(context.getString(R.string.changed_trip_date_format), isTripToday ? context.getString(R.string.today) : dateFormat.format(tripDate.getTime()), timeFormat.format(tripDate.getTime()));
    }

    /**
     * Reads the scheduled Calendar and uses the same other-day and same-day patterns as
     * getDateForServiceAlert, in the route's zone.
     */
    public static String getDateForScheduledRoute(RouteDate_DTO routeDate, Context context) {
        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        Calendar date = routeDate.getCalendar();
        if (date.get(Calendar.DAY_OF_MONTH) != rightNow.get(Calendar.DAY_OF_MONTH)) {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            format.setTimeZone(date.getTimeZone());
            return format.format(date.getTime());
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(date.getTimeZone());
            return String.format("%s, %s", context.getString(R.string.today), format.format(date.getTime()));
        }
    }

    /**
     * The departure is compared with the current time, so it may carry the "today" prefix. The
     * arrival is compared with the departure's day instead, so an arrival on the same day as the
     * departure shows only HH:mm, and one on another day shows the full date. The two are joined
     * with " - ".
     */
    public static String getDateForBookingDetails(RouteDate_DTO departureDate, RouteDate_DTO arrivalDate, Context context) {
        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        String departureDateStr;
        String arrivalDateStr;

        Calendar departureCal = departureDate.getCalendar();
        if (departureCal.get(Calendar.DAY_OF_MONTH) != rightNow.get(Calendar.DAY_OF_MONTH)) {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            format.setTimeZone(departureCal.getTimeZone());
            departureDateStr = format.format(departureCal.getTime());
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(departureCal.getTimeZone());
            departureDateStr = String.format("%s, %s", context.getString(R.string.today), format.format(departureCal.getTime()));
        }

        Calendar arrivalCal = arrivalDate.getCalendar();
        if (arrivalCal.get(Calendar.DAY_OF_MONTH) != departureCal.get(Calendar.DAY_OF_MONTH)) {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            format.setTimeZone(arrivalCal.getTimeZone());
            arrivalDateStr = format.format(arrivalCal.getTime());
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(arrivalCal.getTimeZone());
            arrivalDateStr = format.format(arrivalCal.getTime());
        }

        return String.format("%s - %s", departureDateStr, arrivalDateStr);
    }

    /**
     * Uses a numeric "dd/MM/yyyy, HH:mm" date for another day and "<today>, HH:mm" for the current
     * day of month, both in the departure's zone.
     */
    public static String getDateForUpcomingTrip(RouteDate_DTO departureDate, Context context) {
        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        Calendar date = departureDate.getCalendar();
        if (date.get(Calendar.DAY_OF_MONTH) != rightNow.get(Calendar.DAY_OF_MONTH)) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault());
            format.setTimeZone(date.getTimeZone());
            return format.format(date.getTime());
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(date.getTimeZone());
            return String.format("%s, %s", context.getString(R.string.today), format.format(date.getTime()));
        }
    }

    /**
     * Unlike getDateForBookingDetails, the departure and the arrival are each compared with the
     * current time on their own, so both sides can carry the "today" prefix.
     */
    public static String getDateForScheduledActivity(RouteDate_DTO routeDate, RouteDate_DTO arrivalDate, Context context) {
        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        String departureDateStr;
        String arrivalDateStr;

        Calendar departureCal = routeDate.getCalendar();
        Calendar arrivalCal = arrivalDate.getCalendar();

        if (departureCal.get(Calendar.DAY_OF_MONTH) != rightNow.get(Calendar.DAY_OF_MONTH)) {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            format.setTimeZone(departureCal.getTimeZone());
            departureDateStr = format.format(departureCal.getTime());
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(departureCal.getTimeZone());
            departureDateStr = String.format("%s, %s", context.getString(R.string.today), format.format(departureCal.getTime()));
        }

        if (arrivalCal.get(Calendar.DAY_OF_MONTH) != rightNow.get(Calendar.DAY_OF_MONTH)) {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            format.setTimeZone(arrivalCal.getTimeZone());
            arrivalDateStr = format.format(arrivalCal.getTime());
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(arrivalCal.getTimeZone());
            arrivalDateStr = String.format("%s, %s", context.getString(R.string.today), format.format(arrivalCal.getTime()));
        }

        return String.format("%s - %s", departureDateStr, arrivalDateStr);
    }

    public static String getTicketRecentTimeString(RouteDate_DTO routeDate, Context context) {
        Calendar date = routeDate.getCalendar();
        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        // The full pattern includes the weekday. For the current day of month it is replaced by
        // HH:mm with the "today" prefix, still in the route's zone.
        SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy, HH:mm", Locale.getDefault());
        format.setTimeZone(date.getTimeZone());
        if (date.get(Calendar.DAY_OF_MONTH) != rightNow.get(Calendar.DAY_OF_MONTH)) {
            return format.format(date.getTime());
        } else {
            format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(date.getTimeZone());
            return String.format("%s, %s", context.getString(R.string.today), format.format(date.getTime()));
        }

    }

    /**
     * Only mainTimeStr reaches the result, and the SpannableString is returned without spans. A
     * time at or before the current moment shows the "now" resource. A later time on the same day
     * of month shows HH:mm. Otherwise a day-of-year gap of at most one shows "<tomorrow>, HH:mm",
     * and a larger gap shows "EEE, dd MMM, HH:mm".
     */
    public static SpannableString getRoutesSearchSpannableString(boolean isReturn, TimeDialogFragment.RouteTimeType timeType, long dateTimeInMillis, Context context) {
        String mainTimeStr;

        String departureStr = context.getString(isReturn ? R.string.return_ : R.string.departure);
        long leftNowMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(dateTimeInMillis);
        // Calendar.getInstance() holds the current moment, so despite its name tomorrowCalendar is
        // what the target day is compared against.
        Calendar tomorrowCalendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault());
        if (dateTimeInMillis <= leftNowMillis) {
            String timeTypeLabel = "";
            if (timeType == TimeDialogFragment.RouteTimeType.ARRIVE_AT) {
                timeTypeLabel = context.getString(R.string.arrive).toLowerCase();
            }
            mainTimeStr = context.getString(R.string.now);
        } else {
            if (calendar.get(Calendar.DAY_OF_MONTH) != tomorrowCalendar.get(Calendar.DAY_OF_MONTH)) {
                if (calendar.get(Calendar.DAY_OF_YEAR) - tomorrowCalendar.get(Calendar.DAY_OF_YEAR) <= 1) {
                    SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
                    mainTimeStr = String.format("%s, %s", context.getString(R.string.tomorrow), timeFormatter.format(calendar.getTime()));
                    String timeTypeLabel = "";
                    if (timeType == TimeDialogFragment.RouteTimeType.ARRIVE_AT) {
                        timeTypeLabel = context.getString(R.string.arrive).toLowerCase();
                    }
                } else {
                    Date date = calendar.getTime();
                    formatter.applyPattern("EEE, dd MMM, HH:mm");
                    mainTimeStr = formatter.format(date);
                    String timeTypeLabel = "";
                    if (timeType == TimeDialogFragment.RouteTimeType.ARRIVE_AT) {
                        timeTypeLabel = context.getString(R.string.arrive).toLowerCase();
                    }
                }
            } else {
                mainTimeStr = String.format("%s", new SimpleDateFormat("HH:mm").format(calendar.getTime()));
                String timeTypeLabel = context.getString(timeType == TimeDialogFragment.RouteTimeType.ARRIVE_AT ? R.string.arrive_at : R.string.at).toLowerCase();
            }
        }
        String resultString = String.format("%s", mainTimeStr);
        return new SpannableString(resultString);
    }

    /**
     * The calendar named rightNowCalendar holds the end of the paid period: the route's start time
     * plus paidMinutes, cast to int. If it ends on the same day of month, the result is "today".
     * Otherwise a gap of more than 24 hours shows the end date as dd/MM/yyyy in the route's zone,
     * and a shorter gap shows "tomorrow". Example: starting at 22:00 with 180 minutes ends at
     * 01:00, a gap of 3 h, so "tomorrow".
     */
    public static String getDayForParkingTime(RouteDate_DTO routeDate_dto, long paidMinutes, Context context) {
        Calendar rightNowCalendar = Calendar.getInstance(TimeZone.getDefault());
        rightNowCalendar.setTime(routeDate_dto.getCalendar().getTime());
        rightNowCalendar.add(Calendar.MINUTE, (int) paidMinutes);

        if (rightNowCalendar.get(Calendar.DAY_OF_MONTH) == routeDate_dto.getCalendar().get(Calendar.DAY_OF_MONTH)) {
            return String.format("%s", context.getString(R.string.today));
        } else {
            long diffInMillisec = Math.abs(rightNowCalendar.getTimeInMillis() - routeDate_dto.getCalendar().getTimeInMillis());
            // The gap is the absolute difference of the two instants, truncated to whole hours.
            long hoursDifference = TimeUnit.HOURS.convert(diffInMillisec, TimeUnit.MILLISECONDS);
            if (hoursDifference > 24) {
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                format.setTimeZone(TimeZone.getTimeZone(routeDate_dto.getTimezone()));

                return format.format(rightNowCalendar.getTime());
            } else {
                return String.format("%s", context.getString(R.string.tomorrow));
            }
        }
    }

    /**
     * Multiplies minutes by 60 and uses the round-up split. Example: 90 gives "1h30", 120 gives
     * "2h00" and 45 gives "45 min". When both parts come out zero, hours becomes 1. For example,
     * 59.5 minutes gives ceil(59.5) = 60, and 60 % 60 = 0, so the text is "1h00". Zero or negative
     * input gives " 1 min".
     */
    public static String getTimeForParkIntervals(double minutes) {
        String result;

        double seconds = minutes * 60;

        if (seconds > 0) {
            int hours = (int) seconds / 3600;
            double totalMins = Math.ceil(seconds / 60);
            int remainingMinutes = (int) Math.ceil(totalMins % 60);

            hours = hours == 0 && remainingMinutes == 0 ? 1 : hours;

            if (hours > 0) {
                if (remainingMinutes > 0) {
                    result = String.format("%dh%02d", hours, remainingMinutes);
                } else {
                    String format = "%dh00";
                    result = String.format(format, hours);
                }
            } else {
                result = String.format("%02d min", remainingMinutes);
            }
        } else {
            result = String.format("%2d min", 1);
        }

        return result;
    }

    /**
     * Pairs a formatted time with a type tag, so callers can tell a clock time from other kinds of
     * text. Both fields are public and can be changed.
     */
    public static class TimeStringForRoute_DTO {
        public String text;
        public TimeStringForRouteDetailsType type;

        public TimeStringForRoute_DTO(String text, TimeStringForRouteDetailsType type) {
            this.text = text;
            this.type = type;
        }
    }

    /**
     * Rounds minutes down and never shows zero. Example: 3725 s gives 1 h and floor(62.08) % 60 =
     * 2, so "1h 02min". 7200 s gives "2h", and 59 s gives "01min". Zero or negative input gives "
     * 1min". getTimeForDepartureTransit and getTimeStringForWaitLegDetails use it for relative
     * waits.
     */
    public static String getTimeStringNormal(double seconds) {
        String result;
        if (seconds > 0) {

            int minutes;
            int hours = (int) seconds / 3600;
            double totalMins = Math.floor(seconds / 60);
            minutes = (int) Math.floor(totalMins % 60);

            minutes = hours == 0 && minutes == 0 ? 1 : minutes;

            if (hours > 0) {
                if (minutes > 0) {
                    result = String.format("%dh %02dmin", hours, minutes);
                } else {
                    String format = "%dh";
                    result = String.format(format, hours);
                }
            } else {
                String format = "%02dmin";
                result = String.format(format, minutes);
            }
        } else {
            result = String.format("%2dmin", 1);
        }
        return result;
    }

    /**
     * Formats the leg's time in the leg's zone as HH:mm, adding a weekday when the leg and the
     * route fall on different days, and tags it TIME.
     */
    public static TimeStringForRoute_DTO getTimeStringForRouteDetails(Calendar dateLeg, Calendar dateRoute) {
        SimpleDateFormat format = TimeUtils.getDateFormatForDay(dateLeg, dateRoute);
        return new TimeStringForRoute_DTO(format.format(dateLeg.getTime()), TimeStringForRouteDetailsType.TIME);
    }

    /**
     * Picks a clock time, "now" or a countdown from how far ahead date is. More than an hour ahead
     * shows the clock time, with a weekday if it is not the same day as departureDate. Under 60 s,
     * past times included, shows "now". In between it shows a relative wait. Example: 1800 s ahead
     * gives "30min".
     */
    public static String getTimeStringForWaitLegDetails(Calendar date, Calendar departureDate, Context context) {

        long diffInMillies = date.getTimeInMillis() - System.currentTimeMillis();
        // The cast binds before the division, so the millisecond difference is narrowed to int and
        // then divided into seconds.
        int diffInSeconds = (int) diffInMillies / 1000;

        if (diffInSeconds > 1 * 60 * 60) {
            SimpleDateFormat format = getDateFormatForDay(date, departureDate);
            return format.format(date.getTime());
        } else if (diffInSeconds < 60) {
            return context.getString(R.string.now);
        } else {
            return TimeUtils.getTimeStringNormal(diffInSeconds);
        }
    }

    /**
     * Walks the ages_values integer resource from the last entry down and returns the first index
     * whose threshold the age reaches, which is the highest index with value <= age. Example: with
     * thresholds 0, 12 and 26, age 20 stops at index 1. If the age is below every entry, or the
     * array is empty, the loop ends with position -1.
     */
    public static int getAgeCategoryIndex(Context context, int age) {
        int[] agesArray = context.getResources().getIntArray(R.array.ages_values);
        boolean finish = false;
        int position = agesArray.length - 1;
        while (!finish && position >= 0) {
            if (age >= agesArray[position]) {
                finish = true;
            } else {
                position--;
            }
        }

        return position;
    }

    /**
     * Computes whole years between the birth date and now, reading every field with the default
     * Calendar zone.
     */
    public static int getAge(Date birthDate) {
        Calendar today = Calendar.getInstance();
        Calendar born = Calendar.getInstance();

        born.setTime(birthDate);

        // A birth date after the current moment is rejected with IllegalArgumentException rather
        // than giving a negative age.
        if (born.after(today)) {
            throw new IllegalArgumentException("You don't exist yet");
        }
        int todayYear = today.get(Calendar.YEAR);
        int bornYear = born.get(Calendar.YEAR);
        int todayDayOfYear = today.get(Calendar.DAY_OF_YEAR);
        int bornDayOfYear = born.get(Calendar.DAY_OF_YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int bornMonth = born.get(Calendar.MONTH);
        int todayDayOfMonth = today.get(Calendar.DAY_OF_MONTH);
        int bornDayOfMonth = born.get(Calendar.DAY_OF_MONTH);

        // Starts from the plain difference in years, which the checks below lower by one when this
        // year's birthday is still ahead.
        int age = todayYear - bornYear;

        // One year less while this year's birthday is still ahead
        if (bornDayOfYear - todayDayOfYear > 3 || (bornMonth > todayMonth)) {
            age--;

        } else if ((bornMonth == todayMonth) && (bornDayOfMonth > todayDayOfMonth)) {
            age--;
        }

        return age;
    }

    /**
     * Tags the kind of text held in TimeStringForRoute_DTO. In this file only TIME is assigned, by
     * getTimeStringForRouteDetails.
     */
    public enum TimeStringForRouteDetailsType {
        MIN, TIME
    }

}
