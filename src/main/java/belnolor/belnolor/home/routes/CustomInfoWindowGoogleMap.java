/*
 * Builds the body of Google Maps marker info windows. getInfoWindow returns null, so the map keeps
 * its default frame and asks getInfoContents for the contents. getInfoContents inflates a layout
 * and reads the marker's tag as InfoWindowData_DTO. From the tag's parallel lists of schedule
 * strings and realtime statuses, it fills a "now" line for entries of one minute or less and a
 * "next" line, coloured by status, for longer ones. Without a tag or either list, the inflated
 * view is returned unchanged.
 */
package belnolor.belnolor.home.routes;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.common.base.CharMatcher;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.dtos.InfoWindowData_DTO;
import belnolor.belnolor.realtime.RealtimeStatus;

public class CustomInfoWindowGoogleMap implements GoogleMap.InfoWindowAdapter {
    private Context context;

    public CustomInfoWindowGoogleMap(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // The cast requires the context given to the constructor to be an Activity. A new view is
        // inflated, with no parent, on every call.
        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.fragment_custom_info_window_google_map, null);

        TextView imuTv = view.findViewById(R.id.inTimeTV);
        TextView nextTv = view.findViewById(R.id.nextTV1);
        TextView nowTv = view.findViewById(R.id.nowTV);

        // The tag must be an InfoWindowData_DTO or null, or the cast throws ClassCastException.
        InfoWindowData_DTO infoWindowData_dto = (InfoWindowData_DTO) marker.getTag();

        if (infoWindowData_dto != null) {


            ArrayList<String> timeArrayList = new ArrayList<>();
            // Working on copies keeps the removals below from altering the DTO's own lists; the
            // empty list created on the line before is simply replaced.
            timeArrayList = (infoWindowData_dto.getSchedulesDate() != null) ? new ArrayList<>(infoWindowData_dto.getSchedulesDate()) : null;

            ArrayList<RealtimeStatus> realtimeStatusArrayList = new ArrayList<>();
            realtimeStatusArrayList = (infoWindowData_dto.getSchedulesStatus() != null) ? new ArrayList<>(infoWindowData_dto.getSchedulesStatus()) : null;



            if ((timeArrayList != null) && (realtimeStatusArrayList != null)) {

                StringBuilder createTextForNext = new StringBuilder();

                for (int i = 0; i < timeArrayList.size(); i++) {
                    // Keeps only the digits, in order, so "12 min" gives 12. A string with no
                    // digits leaves an empty string, and Integer.valueOf throws
                    // NumberFormatException.
                    int minutes = Integer.valueOf(CharMatcher.inRange('0', '9').retainFrom(timeArrayList.get(i)));
                    // The first pass builds the fixed text of the next line. For ["1 min","5
                    // min","9 min"] it produces "5 min, 9 min".
                    if (minutes > 1) {
                        createTextForNext.append(timeArrayList.get(i));
                        if (i < timeArrayList.size() - 1) createTextForNext.append(", ");
                    }
                }

                SpannableString nextString = new SpannableString(createTextForNext);

                // The start offset in nextString of the next entry to style.
                int currentIndex=0;

                StringBuilder createTextForNow = new StringBuilder();

                // The second pass moves short entries into the now line. Each one is removed from
                // both lists together so time and status stay aligned, and i-- makes the loop
                // re-examine the element that shifted into slot i.
                for (int i = 0; i < timeArrayList.size(); i++) {
                    int minutes = Integer.valueOf(CharMatcher.inRange('0', '9').retainFrom(timeArrayList.get(i)));
                    // While more than one entry remains, "now" is followed by a comma and the
                    // spans stop one character early so the comma stays unstyled. Each such entry
                    // appends another "now," and nowTv is reset to the whole accumulated text.
                    if ( ((minutes <=1 )) && (timeArrayList.size()>1) ) {
                        createTextForNow.append(context.getResources().getString(R.string.now));
                        createTextForNow.append(",");
                        SpannableString nowString = new SpannableString(createTextForNow);

                        nowString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.success_500_default)),  currentIndex,nowString.length()-1,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        nowString.setSpan(new TextAppearanceSpan(context, R.style.text_font_c2_caption),  currentIndex,nowString.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        timeArrayList.remove(i);
                        realtimeStatusArrayList.remove(i);
                        i--;
                        nowTv.setText(nowString);
                        nowTv.setVisibility(View.VISIBLE);
                    }
                    else if ((minutes<=1) && (timeArrayList.size()==1)){
                        createTextForNow.append(context.getResources().getString(R.string.now));
                        SpannableString nowString = new SpannableString(createTextForNow);
                        nowString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.success_500_default)),  currentIndex,nowString.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        nowString.setSpan(new TextAppearanceSpan(context, R.style.text_font_c2_caption),  currentIndex,nowString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        timeArrayList.remove(i);
                        realtimeStatusArrayList.remove(i);
                        i--;
                        nowTv.setText(nowString);
                        nowTv.setVisibility(View.VISIBLE);
                    }

                    if (minutes > 1) {

                        // The entry's full length gets the success colour when its status is
                        // ON_TIME and the danger colour for any other status.
                        nextString.setSpan(new ForegroundColorSpan(context.getResources().getColor((realtimeStatusArrayList.get(i) == RealtimeStatus.ON_TIME) ? R.color.success_500_default : R.color.danger_500_default)), currentIndex, (timeArrayList.get(i).length() + currentIndex), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The first two characters of the entry, for example the "12" of "12 min",
                        // get the c2 caption style. substring throws for an entry shorter than two
                        // characters.
                        nextString.setSpan(new TextAppearanceSpan(context, R.style.text_font_c2_caption), currentIndex, (timeArrayList.get(i).substring(0,2).length()+currentIndex), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        nextString.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), timeArrayList.get(i).substring(3).length(), (timeArrayList.get(i).length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // Moves past this entry plus ", " when entries remain after it. For "5
                        // min, 9 min", the first entry starts at 0 with length 5, so the next
                        // starts at 7.
                        currentIndex = timeArrayList.get(i).length() + currentIndex + ((i < timeArrayList.size() - 1) ? 2 : 0);

                    }
                    nextTv.setVisibility(View.VISIBLE);
                    nextTv.setText(nextString);
                }

                // The heading from R.string.in is set only when both lists are present.
                SpannableString titleString = new SpannableString(context.getResources().getString(R.string.in));
                titleString.setSpan(new ForegroundColorSpan(context.getColor(R.color.basic_800)), 0, titleString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleString.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 0, titleString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                imuTv.setText(titleString);
            }
        }

        return view;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
