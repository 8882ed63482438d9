/*
 * Lets the user set a sleep timer with hour and minute pickers, or shows the time left while one
 * is running. Start stores the duration in the shared config, which keeps the real timer, and also
 * starts a local CountDownTimer that only redraws the label each second. Stop cancels both. When
 * the view is rebuilt while the config still holds a timer, the countdown resumes from the
 * remaining time the config reports.
 */
package com.melnetor.mbe91b66fa;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    View v;
    NumberPicker hours, minutes;
    ConfigSingleton config;
    CountDownTimer countDownTimer;
    TextView sleepTimer, hourText, minuteText;
    Button timerBtn;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);

        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();


        // A timer set from an earlier view is still held by the singleton, so the countdown is
        // shown in place of the pickers.
        if(config.getCountDownTimer() != null){
            hidePickers();

            startTimer(config.getCountDownRemains());
         }else{
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label is the state: hidePickers sets "Stop", and showPickers sets
                // "Start".
                if ("Stop".equals(timerBtn.getText().toString())) {

                    showPickers();

                    config.cancelCountDownTimer();

                    countDownTimer.cancel();
                } else {
                    hidePickers();

                    showMsg();

                    // For example, 1 hour and 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000
                    // ms. With both pickers at 0, the local countdown finishes at once and
                    // onFinish restores the pickers.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());

                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    private void startTimer(long time) {

        countDownTimer = new CountDownTimer(time, 1000) {

            // Minutes and seconds subtract the whole hours and minutes already counted, so
            // 5,400,000 ms shows 01:30:00 and 3,661,000 ms shows 01:01:01.
            public void onTick(long millisUntilFinished) {
                // hms is hours, minutes, seconds
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS
                                .toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS
                                .toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                .toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Cleared so that onDestroyView has nothing left to cancel once the countdown has
                // ended.
                countDownTimer = null;
                showPickers();
            }

        }.start();
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space, so the pickers and the countdown swap
     * places without the layout moving.
     */
    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);

        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);

        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Confirmation only; the OK button just dismisses the dialog.
     */
    public void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown drives this view only. A new view resumes it from the singleton.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
