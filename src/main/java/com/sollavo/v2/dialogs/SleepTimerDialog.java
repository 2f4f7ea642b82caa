/*
 * Shows a dialog with an hours picker and a picker of fixed minute steps, and reports the chosen
 * length to a listener in milliseconds. The constructor inflates the layout, localises its texts
 * and fills both pickers. start() then builds and shows the AlertDialog, and it must run before
 * any button click because onClick dismisses that dialog. The minutes picker holds a step index
 * rather than minutes, and parseTime turns the index back into minutes with the same step size
 * used for the labels.
 */
package com.sollavo.v2.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class SleepTimerDialog implements View.OnClickListener {

    /**
     * Default number of minute steps per hour; 6 gives steps of 60/6 = 10 minutes.
     */
    private static final int NUM_MINUTES = 6;
    private static final int MAX_HOURS = 6;

    Context context;
    private View dialogView;
    private OnTimeSelectedListener listener;
    private AlertDialog dialog;
    private TextView dialogTitle;
    private TextView dialogSubtitle;

    private NumberPicker npHours;
    private NumberPicker npMinutes;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Number of steps an hour is split into. The minutes picker holds an index from 0 to
     * minutesDivider-1, and each index is worth 60/minutesDivider minutes, using integer division.
     */
    private int minutesDivider;

    public SleepTimerDialog(Context context, OnTimeSelectedListener listener) {
        this(context, listener, MAX_HOURS, NUM_MINUTES);
    }

    public SleepTimerDialog(Context context, OnTimeSelectedListener listener, int maxHours, int minutesDivider) {
        View view = View.inflate(context, R.layout.dialog_sleep_timer, null);
        this.context = context;
        this.dialogView = view;
        this.minutesDivider = minutesDivider;
        this.listener = listener;
        // dialogView must be set before this call, because initControls finds the buttons through
        // that field rather than through its parameter.
        initControls(dialogView);
        npHours.setMinValue(0);
        npHours.setMaxValue(maxHours);
        String hours[] = new String[maxHours + 1];
        for (int i = 0; i <= maxHours; i++) {
            hours[i] = String.format("%2d", i);
        }
        npHours.setDisplayedValues(hours);
        npHours.setValue(0);
        npMinutes.setMinValue(0);
        npMinutes.setMaxValue(minutesDivider - 1);
        String minutes[] = new String[minutesDivider];
        // Each label shows the minutes of its index, so the default divider 6 gives 0, 10, 20, 30,
        // 40, 50. A divider that does not divide 60 evenly drops the remainder: 7 gives steps of
        // 8.
        for (int i = 0; i < minutesDivider; i++) {
            minutes[i] = String.format("%2d", 60/minutesDivider*i);
        }
        npMinutes.setDisplayedValues(minutes);
        // Starts at index minutesDivider/4, which for the default 6 is index 1, or 10 minutes; any
        // divider below 4 starts at index 0.
        npMinutes.setValue(minutesDivider/4);
        setNumberPickerDividerColour(npHours);
        setNumberPickerDividerColour(npMinutes);
    }

    private void initControls(View view) {
        npHours = view.findViewById(R.id.npHours);
        npMinutes = view.findViewById(R.id.npMinutes);
        positiveButton = dialogView.findViewById(R.id.time_dialog_positive);
        positiveButton.setOnClickListener(this);
        negativeButton = dialogView.findViewById(R.id.time_dialog_negative);
        negativeButton.setOnClickListener(this);
        dialogTitle = view.findViewById(R.id.repeat_dialog_title);
        dialogSubtitle = view.findViewById(R.id.repeat_dialog_subtitle);
        getLocalisation();
    }

    /**
     * Replaces the title, subtitle and button texts from the layout with what LocaleUtils returns
     * for them, so the layout texts act as lookup input; all four views must already be found.
     */
    private void getLocalisation() {
        dialogSubtitle.setText(LocaleUtils.getInstance().getString(dialogSubtitle.getText()));
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
    }

    public void setDialogTitle(String title) {
        dialogTitle.setText(LocaleUtils.getInstance().getString(title));
    }

    public void setDialogTitle(int title_id) {
        dialogTitle.setText(LocaleUtils.getInstance().getString(title_id));
    }

    public void setDialogSubtitle(String title) {
        dialogSubtitle.setText(LocaleUtils.getInstance().getString(title));
    }

    public void setDialogSubtitle(int title_id) {
        dialogSubtitle.setText(LocaleUtils.getInstance().getString(title_id));
    }

    /**
     * Sets the picker's private selection divider to an accent-coloured drawable through
     * reflection, repeating the same work once per child, so a picker with no children is left as
     * is. A missing or inaccessible field only prints the exception.
     */
    private void setNumberPickerDividerColour(NumberPicker numberPicker) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                Field dividerField = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.accent));
                dividerField.set(numberPicker, colorDrawable);
                numberPicker.invalidate();
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Every click reaches dialog.dismiss() below, so start() must already have built the
        // dialog; a click from any other view only dismisses.
        switch (view.getId()) {
            case R.id.time_dialog_positive:
                if (listener != null) {
                    // With the default divider, hours 1 and minutes index 3 give 3,600,000 + 30 ×
                    // 60,000 = 5,400,000 ms.
                    long time = parseTime(npHours.getValue(), npMinutes.getValue());
                    listener.onTimeSelected(time);
                }
                break;
            case R.id.time_dialog_negative:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
        }
        dialog.dismiss();
    }

    /**
     * Takes a picker index, not minutes: with the default divider, 2 selects 20 minutes.
     */
    public void setMinutesValue(int minutes) {
        npMinutes.setValue(minutes);
    }

    public void setHoursValue(int hours) {
        npHours.setValue(hours);
    }

    /**
     * Builds a new AlertDialog around the prepared view on each call. A system cancel, such as
     * back or a tap outside, reaches listener.onCancel through the cancel listener.
     */
    public void start() {
        dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        // For an Activity that is not finishing, the dialog is shown directly; in every other case
        // show() is tried and any exception is printed instead of thrown.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        } else {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reverses the label rule: whole hours plus the index times the step 60/minutesDivider,
     * converted to milliseconds.
     */
    private long parseTime(int hours, int minutes) {
        return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes*(60/minutesDivider));
    }

    /**
     * onTimeSelected receives the chosen length in milliseconds; onCancel covers both the cancel
     * button and a system cancel.
     */
    public interface OnTimeSelectedListener {
        void onCancel();
        void onTimeSelected(long startUpMillis);
    }
}
