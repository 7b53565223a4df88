/*
 * Shows a booked sightseeing ticket taken from the shared ScheduledActivityViewModel. onCreate
 * fills in the view in order: it sets the promo logo, groups the fares into a passenger summary,
 * shows the validity dates, sums the total price and shows the optional ticket info. It then
 * renders the first fare's barcode asynchronously. validateTicket then switches to the validated
 * look and starts a countdown when the first fare has validations. Tapping the barcode opens a
 * dialog with a larger code plus the booking, ticket and trip numbers. Most fields, including the
 * validity, the barcode and the validation state, are read from the first fare only.
 */
package belnolor.belnolor.explore;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.ScheduledActivityFare_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.explore.dtos.TicketsDescDTO;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.QRCodeImageTask;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

/**
 * UI for the sightseeing tickets
 */
public class TicketsActivity extends PickActivity {

    // Sightseeing tour selected by the user and booked
    private ScheduledActivity_DTO activity;

    // Promo view
    private ImageView promoIV;

    // Layout for the promo for the organisation offering the tour
    private LinearLayout agencyLayout;

    // Ticket layout
    private ConstraintLayout mainLayout;

    // Counter view
    private TextView counterTV;

    // QR code image of the ticket
    private ImageView qrCodeIV;

    private TextView validThroughTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sightseeing_tickets);

        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.background));
        // The light status bar flag draws dark status icons, so they stay readable on the
        // background colour set just above.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_purple);

        SingletonScheduledActivityViewModelFactory factory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
        // Every later step in this class reads this shared activity, so it must be set before
        // anything below runs.
        activity = new ViewModelProvider(this, factory).get(ScheduledActivityViewModel.class).getActivity();

        TextView passengerTV = findViewById(R.id.passengerTV);
        TextView ticketNameTV = findViewById(R.id.ticketNameTV);
        TextView validTV = findViewById(R.id.validTV);
        TextView scheduleTV = findViewById(R.id.scheduleTV);

        agencyLayout = findViewById(R.id.agencyLayout);
        mainLayout = findViewById(R.id.mainLayout);
        TextView priceTV = findViewById(R.id.priceTV);
        promoIV = findViewById(R.id.promoIV);
        // Rounds only the top corners of the promo image, with a 2 dp radius converted to pixels.
        Utils.clipToOutLineTopCorners(promoIV, (int) Utils.convertDpToPixel(2));
        LinearLayout ticketInfoLayout = findViewById(R.id.ticketInfoLayout);
        TextView ticketInfoTV = findViewById(R.id.ticketInfoTV);
        qrCodeIV = findViewById(R.id.qrCodeIV);
        qrCodeIV.setOnClickListener(listener -> {
            showQRDialog();
        });

        // Two specific activity names get a logo. Any other name makes the view INVISIBLE, so it
        // still takes up its space in the layout.
        if (activity.getName().equals("Sightseeing Scotturb")) {
            promoIV.setImageResource(R.mipmap.logo_scotturb);
            promoIV.setVisibility(View.VISIBLE);
        } else if (activity.getName().equals("Cityrama Lisboa")) {
            promoIV.setImageResource(R.mipmap.logo_cityrama);
            promoIV.setVisibility(View.VISIBLE);
        } else
            promoIV.setVisibility(View.INVISIBLE);

        validThroughTV = findViewById(R.id.validThroughTV);

        // Get passengers
        List<TicketsDescDTO> passengers = new ArrayList<>();

        // Fares are grouped by their lowercased singular passenger type, then the plural type if
        // there is no singular, then the empty string. Two fares with singular "Adult" and plural
        // "Adults" give one entry: the first adds (1, "adult", "adult"), and the second finds it,
        // raises the count to 2 and sets the description to "adults".
        for (ScheduledActivityFare_DTO fare : activity.getFares()) {
            String key = fare.getSingularPassengerType() != null ? fare.getSingularPassengerType().toLowerCase()
                    : fare.getPassengerType() != null ? fare.getPassengerType().toLowerCase() : "";
            boolean found = false;
            for (int i = 0; !found && i < passengers.size(); i++) {
                // The price field of TicketsDescDTO holds the grouping key here, not an amount, as
                // the constructor call below shows.
                if (passengers.get(i).getPrice().equals(key)) {
                    passengers.get(i).setNum(passengers.get(i).getNum() + 1);
                    if (fare.getPassengerType() != null)
                        passengers.get(i).setDesc(fare.getPassengerType().toLowerCase());
                    found = true;
                }
            }

            if (!found) {
                // The currency used here comes from the fare being added; the total price below
                // uses the first fare's currency.
                CurrencyUtils.setCurrency(fare.getCurrency()).setCurrency(Currency.getInstance(fare.getCurrency()));

                String price = "";
                if (fare.getSingularPassengerType() != null)
                    price = fare.getSingularPassengerType().toLowerCase();
                else if (fare.getPassengerType() != null)
                    price = fare.getPassengerType().toLowerCase();

                String desc = "";
                if (fare.getSingularPassengerType() != null)
                    desc = fare.getSingularPassengerType().toLowerCase();
                else if (fare.getPassengerType() != null)
                    desc = fare.getPassengerType().toLowerCase();

                passengers.add(new TicketsDescDTO(1, price, desc));
            }
        }

        // Append passengers
        StringBuilder passengersTVStr = new StringBuilder();
        // The first group is written without a separator and every later one is prefixed with " |
        // ", which gives, for example, "2 adults | 1 child".
        for (TicketsDescDTO ticketsDescDTO : passengers) {
            String format = " | %d %s";
            if (passengersTVStr.toString().equals(""))
                format = "%d %s";
            passengersTVStr.append(String.format(Locale.getDefault(), format, ticketsDescDTO.getNum(), ticketsDescDTO.getDesc()));
        }
        passengerTV.setText(passengersTVStr);

        ticketNameTV.setText(activity.getOption().getName());

        // After the tour date, a ticket not yet validated shows the date it is valid until
        if (System.currentTimeMillis() > activity.getArrivalTime().getDateWithTz().getTime() &&
                activity.getFares().get(0).getTicketValidations().size() == 0 &&
                activity.getFares().get(0).getValidTo() != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
            // The date is formatted in the time zone stored with validTo, and the label next to it
            // changes to the date caption.
            format.setTimeZone(TimeZone.getTimeZone(activity.getFares().get(0).getValidTo().getTimezone()));
            validTV.setText(String.format(getString(R.string.valid_until_sightseeing), format.format(activity.getFares().get(0).getValidTo().getDateWithTz())));
            validThroughTV.setText(getString(R.string.date));
        } else {
            // Otherwise a range is shown. The departure is printed as day and month in its own
            // time zone, and the arrival as day, month and year in the arrival time zone.
            SimpleDateFormat format = new SimpleDateFormat("dd MMM");
            format.setTimeZone(TimeZone.getTimeZone(activity.getDepartureTime().getTimezone()));
            SimpleDateFormat arrivalFormat = new SimpleDateFormat("dd MMM yyyy");
            arrivalFormat.setTimeZone(TimeZone.getTimeZone(activity.getArrivalTime().getTimezone()));
            validTV.setText(String.format("%s - %s", format.format(activity.getDepartureTime().getDateWithTz()), arrivalFormat.format(activity.getArrivalTime().getDateWithTz())));

            // Both times go through the day-month formatter in the departure zone. When they
            // match, the range collapses to "today" if the arrival's day of year equals the
            // phone's current day of year, otherwise to the arrival date alone. Only the day of
            // year is compared, not the year.
            if (format.format(activity.getDepartureTime().getDateWithTz()).equals(format.format(activity.getArrivalTime().getDateWithTz()))) {
                Calendar ticketCal = activity.getArrivalTime().getCalendar();
                Calendar phoneCal = Calendar.getInstance(TimeZone.getDefault());
                if (ticketCal.get(Calendar.DAY_OF_YEAR) == phoneCal.get(Calendar.DAY_OF_YEAR)) {
                    validTV.setText(getString(R.string.today));
                } else {
                    validTV.setText(arrivalFormat.format(activity.getArrivalTime().getDateWithTz()));
                }

            }
        }

        scheduleTV.setText(activity.getOption().getWorkingHours());

        NumberFormat nF = CurrencyUtils.setCurrency(activity.getFares().get(0).getCurrency());

        // The fare values are summed and then divided by 100, so they are in minor currency units.
        // Fares of 1500 and 1250 give 27.5, formatted in the first fare's currency.
        double price = 0;
        for (ScheduledActivityFare_DTO fare : activity.getFares()) {
            price += fare.getValue();
        }

        priceTV.setText(nF.format(price / 100));

        // Show ticket info
        if (activity.getFares().get(0).getTicketInfo() != null && !activity.getFares().get(0).getTicketInfo().equals("")) {
            ticketInfoTV.setText(activity.getFares().get(0).getTicketInfo());
            ticketInfoLayout.setVisibility(View.VISIBLE);
        }

        counterTV = findViewById(R.id.counterTV);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        // The inline code is 100 dp, converted to pixels for the screen density.
        float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

        BarcodeFormat format = BarcodeFormat.QR_CODE;
        // A format string equal to "aztec", in any letter case, selects Aztec. A null or any other
        // value renders a QR code.
        if (activity.getFares().get(0).getQrCode().getFormat() != null &&
                activity.getFares().get(0).getQrCode().getFormat().equalsIgnoreCase("aztec")) {
            format = BarcodeFormat.AZTEC;
        }

        // Rendering runs in QRCodeImageTask. The callback sets the image only when a bitmap came
        // back, so after a failure the view keeps its previous content.
        QRCodeImageTask qrCodeImageTask = new QRCodeImageTask(0, sizePx, getResources().getColor(R.color.colorPrimaryDark), this,
                (code, bmp) -> {
                    if (bmp != null) {
                        qrCodeIV.setImageBitmap(bmp);
                    }
                });
        qrCodeImageTask.execute(activity.getFares().get(0).getQrCode().getData(), format.toString());

        // This runs last because it relies on counterTV, promoIV, agencyLayout and mainLayout,
        // which are all looked up above.
        validateTicket();
    }

    /**
     * Check if ticket was validated
     */
    private void validateTicket() {
        // Test if ticket has been validated
        if (activity.getFares().get(0).getTicketValidations().size() > 0) {
            // A validated ticket drops the promo logo, clears the agency band and switches to the
            // validated ticket background.
            promoIV.setVisibility(View.GONE);
            agencyLayout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparentColor, null));
            mainLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_ticket_validated_backg, null));

            // Earliest validation date of the ticket. The counter counts from this date on
            long date = System.currentTimeMillis();
            // Validations that have no time are skipped. If none of them has one, the date stays
            // at the current time and the counter runs for the full duration.
            for (TicketValidation_DTO validation : activity.getFares().get(0).getTicketValidations()) {
                if (validation.getTime() != null && validation.getTime().getDateWithTz() != null) {
                    if (validation.getTime().getDateWithTz().getTime() < date)
                        date = validation.getTime().getDateWithTz().getTime();
                }
            }

            // The duration is in seconds. For a ticket validated at time T with a duration of
            // 3600, the ticket expires at T plus 3,600,000 ms. Checked 20 minutes after T, the
            // timer starts at 40 minutes and ticks once a second.
            if (((date + ((int) (activity.getFares().get(0).getDuration() * 1000.0)) - System.currentTimeMillis()) > 0)) // if ticket is still valid
                    // Count down the remaining validity of the ticket
                    new CountDownTimer(date + ((int) (activity.getFares().get(0).getDuration() * 1000.0)) - System.currentTimeMillis(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            counterTV.setText(TimeUtils.getTimeStringForCounter(millisUntilFinished));
                        }

                        // Nothing happens at the end of the countdown, so the counter keeps the
                        // text from its last tick.
                        @Override
                        public void onFinish() {

                        }
                    }.start();
            else {
                // If ticket is no longer valid (duration-wise) display only 00:00:00
                counterTV.setText(TimeUtils.getTimeStringForCounter(0));
                // Red text marks the ticket as expired.
                counterTV.setTextColor(ContextCompat.getColor(this, R.color.informationRed));
            }

        } else {
            // Hide counter
            counterTV.setVisibility(View.GONE);
        }
    }

    /**
     * Displays additional data about the ticket : ticket no., ticket code
     */
    private void showQRDialog() {
        // The translucent theme makes the dialog cover the whole screen. It can be closed with
        // back or by tapping its root layout.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.fragment_qrcode_dialog);

        ConstraintLayout layout = dialog.findViewById(R.id.layout);
        layout.setOnClickListener(listener -> dialog.dismiss());

        ImageView imageIV = dialog.findViewById(R.id.imageIV);

        TextView bookingTV = dialog.findViewById(R.id.reservationTV);
        bookingTV.setText(String.valueOf(activity.getBookingId()));

        TextView ticketNoTV = dialog.findViewById(R.id.ticketTV);
        TextView codeTV = dialog.findViewById(R.id.codeTV);
        ticketNoTV.setText(String.valueOf(activity.getFares().get(0).getQrCode().getTicketNo()));

        TextView codeTitleTV = dialog.findViewById(R.id.codeTitleTV);
        // A trip id of -1 means there is none, and then both the code caption and its value are
        // hidden.
        if (activity.getFares().get(0).getQrCode().getTripId() != -1)
            codeTV.setText(String.valueOf(activity.getFares().get(0).getQrCode().getTripId()));
        else {
            codeTitleTV.setVisibility(View.GONE);
            codeTV.setVisibility(View.GONE);
        }

        // The dialog code is rendered at 175 dp, larger than the 100 dp inline code. It uses the
        // same format rule.
        float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 175, getResources().getDisplayMetrics());

        BarcodeFormat format = BarcodeFormat.QR_CODE;
        if (activity.getFares().get(0).getQrCode().getFormat() != null &&
                activity.getFares().get(0).getQrCode().getFormat().equalsIgnoreCase("aztec")) {
            format = BarcodeFormat.AZTEC;
        }

        QRCodeImageTask qrCodeImageTask = new QRCodeImageTask(0, sizePx, getResources().getColor(R.color.colorPrimaryDark), this,
                (code, bmp) -> {
                    if (bmp != null) {
                        imageIV.setImageBitmap(bmp);
                    }
                });
        qrCodeImageTask.execute(activity.getFares().get(0).getQrCode().getData(), format.toString());

        // The dialog can appear before the bitmap is ready. The image is filled in when the task's
        // callback runs.
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // The up icon only closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
