/*
 * Builds the popup for a tapped Huawei map marker from the schedule data held in the marker's tag.
 * getInfoWindow copies the entry strings and their realtime statuses. Entries whose digit value is
 * at most 1 become a green "now" label. The rest are listed, comma-separated, in a second text
 * view, green when on time and in the danger color otherwise. Statuses are matched to entries by
 * index, so both lists are always shrunk together.
 */
package belnolor.belnolor.home.routes.routesTime;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.model.Marker;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.dtos.InfoWindowData_DTO;
import belnolor.belnolor.realtime.RealtimeStatus;

public class CustomInfoWindowHuaweiMap implements HuaweiMap.InfoWindowAdapter {

    private Context context;

    public CustomInfoWindowHuaweiMap(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The context must be an Activity, or this cast throws ClassCastException.
        View v = ((Activity) context).getLayoutInflater()
                .inflate(R.layout.fragment_custom_info_window_google_map, null);

        TextView inTimeTV = (TextView) v.findViewById(R.id.inTimeTV);
        TextView nowTV = (TextView) v.findViewById(R.id.nowTV);
        TextView nextTV = (TextView) v.findViewById(R.id.nextTV1);
        // The tag must hold an InfoWindowData_DTO; a null tag fails on the next line.
        InfoWindowData_DTO infoWindowData = (InfoWindowData_DTO) marker.getTag();
        ArrayList<String> scheduleList = new ArrayList<>();
        // Both lists are copied, so the removals below leave the DTO's own lists untouched.
        ArrayList<String> scheduleTime = (infoWindowData.getSchedulesDate() != null) ? new ArrayList<>(infoWindowData.getSchedulesDate()) : null;

        ArrayList<RealtimeStatus> scheduleStatus = new ArrayList<>();
        scheduleStatus = (infoWindowData.getSchedulesStatus() != null) ? new ArrayList<>(infoWindowData.getSchedulesStatus()) : null;

        // If either list is missing, only the inflated layout is returned, with no text set.
        if (scheduleTime != null && scheduleStatus != null) {

            StringBuilder schedules = new StringBuilder();
            for (int i = 0; i < scheduleTime.size(); i++) {
                // Only the digits are kept and parsed, so "12 min" gives 12 and passes the > 1
                // test; "1 min" gives 1 and is left for the "now" label.
                int scheduleInt = Integer.valueOf(CharMatcher.inRange('0', '9').retainFrom(scheduleTime.get(i)));
                if (scheduleInt > 1) {
                    schedules.append(scheduleTime.get(i));
                    if (i < scheduleTime.size() - 1)
                        schedules.append(", ");
                }
            }

            SpannableString sScheduleMins = new SpannableString(schedules);

            StringBuilder stringToNow = new StringBuilder();
            int startOnNextTime = 0;
            for (int i = 0; i < scheduleTime.size(); i++) {
                String schedule = scheduleTime.get(i);
                // This second pass styles the text and pulls out "now" entries; the first pass
                // only chose which entries appear.
                int mins = Integer.valueOf(CharMatcher.inRange('0', '9').retainFrom(schedule));
                // With more entries left, "now" gets a trailing comma, and the color and font
                // spans end one character early so the comma stays unstyled.
                if (mins <= 1 && scheduleTime.size() > 1) {
                    stringToNow.append(context.getResources().getString(R.string.now));
                    stringToNow.append(",");
                    SpannableString sNow = new SpannableString(stringToNow);

                    sNow.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.success_500_default)),
                            startOnNextTime,
                            sNow.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    sNow.setSpan(new TextAppearanceSpan(context, R.style.text_font_c2_caption),
                            startOnNextTime,
                            sNow.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The entry and the status at the same index are removed, and i is stepped
                    // back so the element that shifts into slot i is read next.
                    scheduleTime.remove(schedule);
                    scheduleStatus.remove(i);
                    i--;
                    nowTV.setText(sNow);
                    nowTV.setVisibility(View.VISIBLE);
                } else if (mins <= 1 && scheduleTime.size() == 1) {
                    stringToNow.append(context.getResources().getString(R.string.now));
                    SpannableString sNow = new SpannableString(stringToNow);

                    sNow.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.success_500_default)),
                            startOnNextTime,
                            sNow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    sNow.setSpan(new TextAppearanceSpan(context, R.style.text_font_c2_caption),
                            startOnNextTime,
                            sNow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    scheduleTime.remove(schedule);
                    scheduleStatus.remove(i);
                    i--;
                    nowTV.setText(sNow);
                    nowTV.setVisibility(View.VISIBLE);
                }

                // The mins > 1 guard skips entries handled above, so a removed entry is never
                // indexed here.
                if (mins > 1 && scheduleTime.size() >= 1) {
                    int color;
                    if (scheduleStatus.get(i) == RealtimeStatus.ON_TIME) {
                        color = context.getResources().getColor(R.color.success_500_default);
                    } else {
                        color = context.getResources().getColor(R.color.danger_500_default);
                    }
                    // Colors the whole entry, starting at its running offset in the joined text.
                    sScheduleMins.setSpan(new ForegroundColorSpan(color),
                            startOnNextTime,
                            startOnNextTime + scheduleTime.get(i).length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // substring(0, 2) has length 2, so the caption c2 style covers the first two
                    // characters of the entry, e.g. "12" in "12 min" at offset 0.
                    sScheduleMins.setSpan(new TextAppearanceSpan(context, R.style.text_font_c2_caption),
                            startOnNextTime,
                            startOnNextTime + scheduleTime.get(i).substring(0, 2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The range comes from the entry string alone. For "12 min", substring(3) has
                    // length 3, so characters 3 to 6 of the text get the c1 style.
                    sScheduleMins.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption),
                            scheduleTime.get(i).substring(3).length(), scheduleTime.get(i).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Moves the offset past this entry plus 2 for the ", " separator, except after
                    // the last entry; e.g. "12 min" then "25 min" start at 0 and 8.
                    startOnNextTime += scheduleTime.get(i).length() + (i < scheduleTime.size() - 1 ? 2 : 0);
                }
                // Runs on every pass; the spans are added to the same SpannableString, so the text
                // ends up with all of them.
                nextTV.setVisibility(View.VISIBLE);
                nextTV.setText(sScheduleMins);
            }
            // The "in" label is colored and styled over its whole length.
            SpannableString sIn = new SpannableString(context.getResources().getString(R.string.in));
            sIn.setSpan(new ForegroundColorSpan(context.getColor(R.color.basic_800)), 0, sIn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sIn.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 0, sIn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            inTimeTV.setText(sIn);
        }

        return v;
    }


    /**
     * getInfoWindow always returns a full view, so no separate contents view is built here.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
