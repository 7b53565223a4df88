/*
 * Builds and shows the app's modal dialogs through static helpers that keep no state between
 * calls. Every helper except the numeric debug input first returns early for a null context or a
 * finishing activity. It then inflates one of several layouts into a platform AlertDialog, fills
 * in the title, message and buttons, shows the dialog and clears the window background. Click
 * handlers are set after show(); a click calls PositiveDialogListener or DefaultDialogListener
 * where one is passed, then dismisses the dialog. Views are found by the shared ids confirmTV,
 * cancelTV, titleTV and msgTV, plus imageIV in image dialogs, so each layout used must define
 * them.
 */
package belnolor.belnolor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;

public class DialogUtils {

    /**
     * Shows a numeric input box. On Continue, the number is converted to hex and logged.
     * Long.parseLong accepts only a signed decimal integer, so empty or non-numeric input is
     * ignored. For example, 255 is logged as "ff".
     */
    public static void showInputDebugDialog(Context context) {
        // Unlike the other helpers, this one uses the AndroidX AlertDialog with its own title and
        // built-in buttons, and it does not check whether the activity is finishing.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText numberEditText = new EditText(context);
        builder.setTitle(" Alert Dialog Title");
        // The later setView(layout) replaces this view, so the EditText is shown inside the
        // vertical LinearLayout rather than on its own.
        builder.setView(numberEditText);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(numberEditText); // displays the user input bar
        builder.setView(layout);

        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                long number;
                try {
                    number = Long.parseLong(numberEditText.getText().toString());
                } catch (NumberFormatException e) {
                    // Returning here skips the logging only; the built-in positive button still
                    // closes the dialog after onClick returns.
                    return;
                }
                belnolor.belnolor.travelCards.controllers.Utils.hexStringToByteArray(Long.toHexString(number));
                // Long.toHexString gives the unsigned two's-complement digits, so an input of -1
                // is logged as "ffffffffffffffff" and 16 as "10".
                Log.d("TAG", " hex: " + Long.toHexString(number));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // cancel() closes the dialog the same way as the back key; no cancel listener is
                // set, so nothing else runs.
                dialogInterface.cancel();
            }
        });

        builder.show();
    }

    /**
     * Shows a two-button confirm dialog in danger styling: the confirm button uses the DANGER type
     * and the cancel button uses BASIC. isVerticalDialog picks the vertical or the horizontal
     * danger layout. leftOption labels the confirm button and rightOption labels the cancel
     * button. Each button calls its own DefaultDialogListener method and then dismisses.
     */
    public static void showDefaultDangerDialog(Context context,
                                               LayoutInflater inflater,
                                               DefaultDialogListener defaultDialogListener,
                                               String title,
                                               String message,
                                               String leftOption,
                                               String rightOption,
                                               boolean cancelable,
                                               boolean isVerticalDialog) {
        // instanceof is false for null, so a null context skips the finishing check below and is
        // caught by the test that follows it. Either way the method returns before inflating
        // anything.
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        // When cancelable is true, the back key or an outside tap closes the dialog without
        // calling either listener method, because only the two buttons have handlers.
        builder.setCancelable(cancelable);
        final View view;
        if (isVerticalDialog) {
            view = inflater.inflate(R.layout.layout_default_danger_vertical_options_dialog, null);
        }
        else {
            view = inflater.inflate(R.layout.layout_default_danger_horizontal_options_dialog, null);
        }

        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);
        positiveIV.setButton(R.string.yes, SolidButton.TextSize.MEDIUM, SolidButton.Type.DANGER);
        final SolidButton negativeIV = view.findViewById(R.id.cancelTV);
        negativeIV.setButton(R.string.no, SolidButton.TextSize.MEDIUM, SolidButton.Type.BASIC);

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);

        titleTV.setText(title);
        contentTV.setText(message);

        // The caller's labels are applied after setButton has styled the buttons; the confirm
        // button takes leftOption and the cancel button takes rightOption.
        positiveIV.setText(leftOption);
        negativeIV.setText(rightOption);

        // This is the same view object that was passed to the builder earlier, so the builder
        // still holds the one inflated layout.
        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        // Clearing the window's own background to transparent leaves only the inflated layout's
        // drawing visible around the content.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The listener runs before dismiss(), so the callback executes while the dialog is still
        // on screen.
        positiveIV.setOnClickListener(view1 -> {
            defaultDialogListener.onPositiveClick();
            dialog.dismiss();
        });

        negativeIV.setOnClickListener(view1 -> {
            defaultDialogListener.onNegativeClick();
            dialog.dismiss();
        });
    }

    /**
     * Shows a one-button dialog with an outline button labelled optionText. If changeColor is
     * true, the button gets the primary fill and a light text color. A null message hides the
     * message view entirely. The button calls onPositiveClick and then dismisses.
     */
    public static void showSecondaryInfoDialog(Context context,
                                               LayoutInflater inflater,
                                               PositiveDialogListener PositiveDialogListener,
                                               String title,
                                               String message,
                                               String optionText,
                                               boolean changeColor,
                                               boolean cancelable) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        final View view = inflater.inflate(R.layout.layout_popup_dialog_ok, null);
        builder.setView(view);

        final OutlineButton positiveIV = view.findViewById(R.id.okTV);
        // The outline button's label size is set with the SolidButton.TextSize enum, which all the
        // button types here share.
        positiveIV.setLabel(SolidButton.TextSize.MEDIUM);
        positiveIV.setText(optionText);

        if (changeColor) {
            // Change color of button
            positiveIV.setCardBackgroundColor(R.color.primary_500);
            positiveIV.setTextColor(R.color.basic_100);
        }

        final TextView titleTV = view.findViewById(R.id.titleTV);
        titleTV.setText(title);

        final TextView contentTV = view.findViewById(R.id.msgTV);

        // Handle message without content
        if (message != null) {
            contentTV.setText(message);
        }
        else {
            // GONE rather than INVISIBLE, so the missing message takes no space in the layout. An
            // empty string is not null and still shows an empty message view.
            contentTV.setVisibility(View.GONE);
        }

        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            // Unlike showDefaultNoInternetErrorsDialog, this calls the listener without a null
            // check.
            PositiveDialogListener.onPositiveClick();
            dialog.dismiss();
        });
    }

    /**
     * Shows a fixed no-connection message from string resources with a single OK button. The
     * listener may be null; in that case OK only closes the dialog.
     */
    public static void showDefaultNoInternetErrorsDialog(Context context,
                                                         LayoutInflater inflater,
                                                         PositiveDialogListener PositiveDialogListener) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        // This dialog is always cancelable, and cancelling by back key or outside tap does not
        // reach the listener.
        builder.setCancelable(true);
        final View view = inflater.inflate(R.layout.layout_default_normal_dialog, null);
        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);
        positiveIV.setButton(SolidButton.TextSize.MEDIUM);
        final GhostButton negativeIV = view.findViewById(R.id.cancelTV);
        negativeIV.setLabel(SolidButton.TextSize.MEDIUM);

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);

        titleTV.setText(R.string.no_internet_connection);
        contentTV.setText(R.string.error_add_google_pay);
        positiveIV.setText(R.string.ok);
        // The ghost cancel button in the shared normal layout is hidden, leaving OK as the only
        // button.
        negativeIV.setVisibility(View.GONE);

        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            // The null check lets callers pass null when they want OK to do nothing except close
            // the dialog.
            if (PositiveDialogListener != null) {
                PositiveDialogListener.onPositiveClick();
            }
            dialog.dismiss();
        });
    }

    /**
     * Shows the generic "something went wrong / please try again" dialog with one OK button that
     * only closes it.
     */
    public static void showDefaultErrorDialog(Context context,
                                              LayoutInflater inflater) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setCancelable(true);
        final View view = inflater.inflate(R.layout.layout_default_normal_dialog, null);
        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);
        positiveIV.setButton(SolidButton.TextSize.MEDIUM);
        final GhostButton negativeIV = view.findViewById(R.id.cancelTV);
        negativeIV.setLabel(SolidButton.TextSize.MEDIUM);

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);

        titleTV.setText(R.string.something_went_wrong);
        contentTV.setText(R.string.please_try_again);
        positiveIV.setText(R.string.ok);
        negativeIV.setVisibility(View.GONE);

        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            dialog.dismiss();
        });
    }

    /**
     * Same generic error dialog as the overload above, but OK calls onPositiveClick before
     * dismissing.
     */
    public static void showDefaultErrorDialog(Context context,
                                              LayoutInflater inflater,
                                              PositiveDialogListener PositiveDialogListener) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setCancelable(true);
        final View view = inflater.inflate(R.layout.layout_default_normal_dialog, null);
        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);
        positiveIV.setButton(SolidButton.TextSize.MEDIUM);
        final GhostButton negativeIV = view.findViewById(R.id.cancelTV);
        negativeIV.setLabel(SolidButton.TextSize.MEDIUM);

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);

        titleTV.setText(R.string.something_went_wrong);
        contentTV.setText(R.string.please_try_again);
        positiveIV.setText(R.string.ok);
        negativeIV.setVisibility(View.GONE);

        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            PositiveDialogListener.onPositiveClick();
            dialog.dismiss();
        });
    }

    /**
     * Shows a one-button info dialog. An empty title or message falls back to the generic error
     * strings. For example, title "" and message "Saved" show the something-went-wrong title above
     * "Saved".
     */
    public static void showDefaultInfoDialog(Context context,
                                             LayoutInflater inflater,
                                             String title,
                                             String message) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setCancelable(true);
        final View view = inflater.inflate(R.layout.layout_default_normal_dialog, null);
        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);
        positiveIV.setButton(SolidButton.TextSize.MEDIUM);
        final GhostButton negativeIV = view.findViewById(R.id.cancelTV);
        negativeIV.setLabel(SolidButton.TextSize.MEDIUM);

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);

        // isEmpty() only matches a zero-length string, so a title of " " is shown as a blank title
        // instead of falling back.
        if (title.isEmpty()) {
            titleTV.setText(R.string.something_went_wrong);
        }
        else {
            titleTV.setText(title);
        }

        if (message.isEmpty()) {
            contentTV.setText(R.string.please_try_again);
        }
        else {
            contentTV.setText(message);
        }
        positiveIV.setText(R.string.ok);
        negativeIV.setVisibility(View.GONE);

        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            dialog.dismiss();
        });
    }

    /**
     * Same as the four-argument overload, with the same empty-string fallbacks, but OK calls
     * onPositiveClick before dismissing.
     */
    public static void showDefaultInfoDialog(Context context,
                                             LayoutInflater inflater,
                                             String title,
                                             String message,
                                             PositiveDialogListener PositiveDialogListener) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setCancelable(true);
        final View view = inflater.inflate(R.layout.layout_default_normal_dialog, null);
        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);
        positiveIV.setButton(SolidButton.TextSize.MEDIUM);
        final GhostButton negativeIV = view.findViewById(R.id.cancelTV);
        negativeIV.setLabel(SolidButton.TextSize.MEDIUM);

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);

        if (title.isEmpty()) {
            titleTV.setText(R.string.something_went_wrong);
        }
        else {
            titleTV.setText(title);
        }

        if (message.isEmpty()) {
            contentTV.setText(R.string.please_try_again);
        }
        else {
            contentTV.setText(message);
        }
        positiveIV.setText(R.string.ok);
        negativeIV.setVisibility(View.GONE);

        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            PositiveDialogListener.onPositiveClick();
            dialog.dismiss();
        });
    }

    /**
     * Shows a two-button info dialog whose message can have chosen words drawn in bold and in the
     * basic_700 color. leftOption labels the solid confirm button. A null or blank rightOption
     * hides the ghost cancel button. isLayoutVertical picks the stacked normal layout or the
     * side-by-side horizontal layout.
     */
    public static void showDefaultInfoDialog(Context context,
                                             LayoutInflater inflater,
                                             DefaultDialogListener defaultDialogListener,
                                             String title,
                                             String message,
                                             @Nullable List<String> highlightedWords,
                                             String leftOption,
                                             String rightOption,
                                             boolean cancelable,
                                             boolean isLayoutVertical) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        final View view;
        // The vertical case reuses the same normal layout as the one-button dialogs above; only
        // the horizontal case has a layout of its own.
        if (isLayoutVertical) {
            view = inflater.inflate(R.layout.layout_default_normal_dialog, null);
        }
        else {
            view = inflater.inflate(R.layout.layout_default_normal_horizontal_options_dialog, null);
        }
        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);
        final GhostButton negativeIV = view.findViewById(R.id.cancelTV);

        if (isLayoutVertical) {
            positiveIV.setButton(SolidButton.TextSize.MEDIUM);
            negativeIV.setLabel(SolidButton.TextSize.MEDIUM);
        }
        else {
            // In the horizontal layout the ghost button gets extra styling: a fill, all-caps text
            // and primary_500 text color. In the vertical layout it keeps the plain label styling.
            positiveIV.setButton(SolidButton.TextSize.MEDIUM);
            negativeIV.setLabel(SolidButton.TextSize.MEDIUM);
            negativeIV.setFillColor();
            negativeIV.setAllCaps(true);
            negativeIV.setTextColor(R.color.primary_500);
        }

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);

        titleTV.setText(title);

        // Handle highlighted words
        if (highlightedWords == null || highlightedWords.size() == 0) {
            // Set the message of the dialog with no highlights
            contentTV.setText(message);
        }
        else {
            // Set the message of the dialog with highlights

            // Get the message into a text span
            SpannableStringBuilder str = new SpannableStringBuilder(message);

            // Highlight each word
            for (String word : highlightedWords) {
                // Get indexes of word
                // indexOf finds the first occurrence as plain text, so only the first occurrence
                // of each word is highlighted. For example, message "Pay 5 EUR now" with word
                // "EUR" gives start 6 and end 9.
                int wordStartIndex = message.indexOf(word);
                // The end index is exclusive. It is computed before the -1 test, but for a missing
                // word it is never used because the loop continues.
                int wordEndIndex = wordStartIndex + word.length();

                // Only mark the word if it is in the message
                if (wordStartIndex < 0) {
                    // A word missing from the message gives -1, and the word is skipped.
                    continue;
                }

                // Both spans cover the same range. If a word appears twice in the list, its range
                // is styled twice with no visible difference. The color is resolved from the
                // resource on each pass through the loop.
                str.setSpan(new StyleSpan(Typeface.BOLD), wordStartIndex, wordEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.basic_700)), wordStartIndex, wordEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // The spannable is passed as the text so the bold and color spans show; the
            // unhighlighted branch above sets the plain string instead.
            contentTV.setText(str);
        }
        positiveIV.setText(leftOption);

        // trim() makes whitespace count as empty. rightOption "  " hides the cancel button, while
        // "Later" shows it with that label.
        if ((rightOption != null) && !rightOption.trim().equalsIgnoreCase("")) {
            negativeIV.setText(rightOption);
            // VISIBLE is set explicitly so the button shows no matter what visibility the inflated
            // layout gives it.
            negativeIV.setVisibility(View.VISIBLE);
        }
        else {
            negativeIV.setVisibility(View.GONE);
        }

        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            // The same interface carries both buttons' callbacks; each callback runs before
            // dismiss().
            defaultDialogListener.onPositiveClick();
            dialog.dismiss();
        });

        negativeIV.setOnClickListener(view1 -> {
            defaultDialogListener.onNegativeClick();
            dialog.dismiss();
        });
    }

    /**
     * Shows a two-button info dialog. The image view is always hidden. The horizontal image layout
     * is used only when isLayoutVertical is false and leftOption is non-empty; every other case
     * uses the stacked image layout. The outline cancel button is always shown with rightOption. A
     * blank leftOption hides the confirm button.
     */
    public static void showDefaultInfoDialogWithOrWithoutImage(Context context,
                                                               LayoutInflater inflater,
                                                               DefaultDialogListener defaultDialogListener,
                                                               int backgroundImage,
                                                               String title,
                                                               String message,
                                                               String leftOption,
                                                               String rightOption,
                                                               boolean cancelable,
                                                               boolean isLayoutVertical) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        final View view;
        // The layout choice uses isEmpty() while the confirm button's visibility uses trim(). For
        // example, leftOption "  " selects the horizontal layout but then hides the confirm
        // button.
        if (!isLayoutVertical && !leftOption.isEmpty()) {
            view = inflater.inflate(R.layout.layout_default_normal_horizontal_options_image_dialog, null);
        } else {
            view = inflater.inflate(R.layout.layout_default_normal_image_dialog, null);
        }

        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);

        positiveIV.setButton(SolidButton.TextSize.MEDIUM);
        final OutlineButton negativeIV = view.findViewById(R.id.cancelTV);

        negativeIV.setLabel(SolidButton.TextSize.MEDIUM);
        // The cancel button is made visible in every case, whatever text rightOption carries.
        negativeIV.setVisibility(View.VISIBLE);
        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);
        final ImageView background = view.findViewById(R.id.imageIV);
        background.setVisibility(View.GONE);

        titleTV.setText(title);
        contentTV.setText(message);
        negativeIV.setText(rightOption);

        // Only a non-null leftOption that is empty after trimming hides the confirm button; any
        // other value becomes its label.
        if ((leftOption != null) && leftOption.trim().equalsIgnoreCase("")) {
            positiveIV.setVisibility(View.GONE);
        }
        else {
            positiveIV.setText(leftOption);
        }

        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            defaultDialogListener.onPositiveClick();
            dialog.dismiss();
        });

        negativeIV.setOnClickListener(view1 -> {
            defaultDialogListener.onNegativeClick();
            dialog.dismiss();
        });
    }

    /**
     * Shows a two-button info dialog with backgroundImage drawn in the image view.
     * isLayoutVertical picks the stacked or the horizontal image layout. A null or blank
     * rightOption hides the outline cancel button.
     */
    public static void showDefaultInfoDialogWithImage(Context context,
                                               LayoutInflater inflater,
                                               DefaultDialogListener defaultDialogListener,
                                               int backgroundImage,
                                               String title,
                                               String message,
                                               String leftOption,
                                               String rightOption,
                                               boolean cancelable,
                                               boolean isLayoutVertical) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        final View view;
        if (isLayoutVertical) {
            view = inflater.inflate(R.layout.layout_default_normal_image_dialog, null);
        }
        else {
            view = inflater.inflate(R.layout.layout_default_normal_horizontal_options_image_dialog, null);
        }
        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);

        positiveIV.setButton(SolidButton.TextSize.MEDIUM);
        final OutlineButton negativeIV = view.findViewById(R.id.cancelTV);

        negativeIV.setLabel(SolidButton.TextSize.MEDIUM);

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);
        final ImageView background = view.findViewById(R.id.imageIV);
        // The drawable is set as the image view's background, not its source, so it is stretched
        // to the view's bounds.
        background.setBackgroundResource(backgroundImage);

        titleTV.setText(title);
        contentTV.setText(message);
        positiveIV.setText(leftOption);

        // Same blank test as the highlighted-message dialog. rightOption null, "" or "   " gives a
        // single-button dialog.
        if ((rightOption != null) && !rightOption.trim().equalsIgnoreCase("")) {
            negativeIV.setText(rightOption);
            negativeIV.setVisibility(View.VISIBLE);
        } else {
            negativeIV.setVisibility(View.GONE);
        }

        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            defaultDialogListener.onPositiveClick();
            dialog.dismiss();
        });

        negativeIV.setOnClickListener(view1 -> {
            defaultDialogListener.onNegativeClick();
            dialog.dismiss();
        });
    }

    /**
     * Shows a one-button dialog with an image. OK calls onPositiveClick and then dismisses.
     */
    public static void showDefaultInfoDialogWithImage(Context context,
                                                      LayoutInflater inflater,
                                                      String title,
                                                      String message,
                                                      int backgroundImage,
                                                      PositiveDialogListener PositiveDialogListener) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        // No setCancelable call is made here, so the builder's default applies and back or an
        // outside tap closes the dialog without calling the listener.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

        final View view = inflater.inflate(R.layout.layout_default_normal_image_dialog, null);
        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);
        positiveIV.setButton(SolidButton.TextSize.MEDIUM);

        final OutlineButton negativeIV = view.findViewById(R.id.cancelTV);
        negativeIV.setLabel(SolidButton.TextSize.MEDIUM);
        // The cancel button is hidden, leaving OK as the only button.
        negativeIV.setVisibility(View.GONE);

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);
        final ImageView background = view.findViewById(R.id.imageIV);
        background.setBackgroundResource(backgroundImage);

        titleTV.setText(title);
        contentTV.setText(message);
        positiveIV.setText(R.string.ok);
        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            PositiveDialogListener.onPositiveClick();
            dialog.dismiss();
        });
    }

    /**
     * Same image dialog as the overload above, but without a listener, so OK only closes it.
     */
    public static void showDefaultInfoDialogWithImage(Context context,
                                                      LayoutInflater inflater,
                                                      String title,
                                                      String message,
                                                      int backgroundImage) {
        boolean shouldShowDialog = true;

        // Check if context is an activity
        if (context instanceof Activity) {
            // Check if it is finishing
            if (((Activity) context).isFinishing()) {
                shouldShowDialog = false;
            }
        }

        // Don't show the dialog without a context or while the activity is finishing
        if (context ==  null || !shouldShowDialog) {
            return;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

        final View view = inflater.inflate(R.layout.layout_default_normal_image_dialog, null);
        builder.setView(view);

        final SolidButton positiveIV = view.findViewById(R.id.confirmTV);
        positiveIV.setButton(SolidButton.TextSize.MEDIUM);

        final OutlineButton negativeIV = view.findViewById(R.id.cancelTV);
        negativeIV.setLabel(SolidButton.TextSize.MEDIUM);
        negativeIV.setVisibility(View.GONE);

        final TextView titleTV = view.findViewById(R.id.titleTV);
        final TextView contentTV = view.findViewById(R.id.msgTV);
        final ImageView background = view.findViewById(R.id.imageIV);
        background.setBackgroundResource(backgroundImage);

        titleTV.setText(title);
        contentTV.setText(message);
        positiveIV.setText(R.string.ok);
        builder.setView(view);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        positiveIV.setOnClickListener(view1 -> {
            dialog.dismiss();
        });
    }

    /**
     * Callback for dialogs with one active button. It is called on the button click just before
     * the dialog is dismissed.
     */
    public interface PositiveDialogListener {
        public void onPositiveClick();
    }

    /**
     * Callback for two-button dialogs. Each method is tied to one button. Neither method is called
     * when the dialog closes by the back key or an outside tap.
     */
    public interface DefaultDialogListener {
        public void onPositiveClick();
        public void onNegativeClick();
    }
}
