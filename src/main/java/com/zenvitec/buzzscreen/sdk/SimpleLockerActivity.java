/*
 * A basic lock screen with a clock, an AM/PM marker, a date line and a two-ended slider. The left
 * end lands on the current campaign and the right end unlocks. The base activity drives it through
 * onCurrentCampaignUpdated, which shows point rewards on the slider ends, and onTimeUpdated, which
 * redraws the clock and date.
 */
package com.zenvitec.buzzscreen.sdk;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.buzzscreen.sdk.widget.Slider;
import com.zenvitec.buzzscreen.sdk.widget.SliderIcon;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SimpleLockerActivity extends BaseLockerActivity {

    TextView timeView;
    TextView amPmView;
    TextView dateView;
    Slider slider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews looks up its views by id.
        setContentView(R.layout.activity_simple_locker);

        initViews();
    }

    private void initViews() {
        timeView = findViewById(R.id.locker_time);
        amPmView = findViewById(R.id.locker_am_pm);
        dateView = findViewById(R.id.locker_date);
        timeView.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        slider = findViewById(R.id.locker_slider);
        slider.setLeftOnSelectListener(new SliderIcon.OnSelectListener() {
            @Override
            public void onSelect() {
                landing();
            }
        });
        slider.setRightOnSelectListener(new SliderIcon.OnSelectListener() {
            @Override
            public void onSelect() {
                unlock();
            }
        });

        // The two arrow views are handed to the base class as page indicators.
        setPageIndicators(
                findViewById(R.id.locker_arrow_top),
                findViewById(R.id.locker_arrow_bottom));

        findViewById(R.id.locker_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLockerContextMenu();
            }
        });
    }

    @Override
    protected void onCurrentCampaignUpdated(Campaign campaign) {
        Log.i("LockerActivity", campaign.toString());

        int landingPoints = campaign.getLandingPoints();
        int unlockPoints = campaign.getUnlockPoints();

        // Zero or negative points leave an end blank; 50 points shows "+ 50".
        if (landingPoints > 0) {
            slider.setLeftText(String.format("+ %d", campaign.getLandingPoints()));
        } else {
            slider.setLeftText("");
        }

        if (unlockPoints > 0) {
            slider.setRightText(String.format("+ %d", campaign.getUnlockPoints()));
        } else {
            slider.setRightText("");
        }
    }

    @Override
    protected void onTimeUpdated(Calendar calendar) {
        Date now = calendar.getTime();

        // "h:mm" is 12-hour with no leading zero, so 14:05 shows as 2:05.
        String format = "h:mm";
        String hourMin = new SimpleDateFormat(format, Locale.getDefault()).format(now);
        timeView.setText(hourMin);

        // The US locale keeps the marker as AM or PM whatever the device language is.
        String amPm = new SimpleDateFormat("aa", Locale.US).format(now);
        amPmView.setText(amPm);

        // From API 18 the platform picks a locale-appropriate order for weekday, day and month.
        // Older versions use fixed patterns for a few locales, with day before month as the
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "E d MMM");
        } else {
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.KOREA)) {
                format = "MMM d\uc77c EEEE";
            } else if (locale.equals(Locale.JAPAN)) {
                format = "MMM d\u65e5 EEEE";
            } else if (locale.equals(Locale.US)) {
                format = "E, MMM d";
            } else {
                format = "E, d MMM";
            }
        }

        // Formatted in the default locale so day and month names follow the device language.
        String date = new SimpleDateFormat(format, Locale.getDefault()).format(now);
        dateView.setText(date);
    }
}
