/*
 * Collects a gender, a birth date and a business role during sign-up and hands them to the host
 * activity through OnDOBSubmitted, which the host must implement. Two image buttons choose the
 * gender with cross-fading backgrounds, three wheels choose day, month and year, and a radio group
 * chooses the role. Fragment arguments prefill an earlier birthday and gender, and the current
 * choices are reported to the host on every pause as well as on submit. A subscribed login
 * progress event swaps the hint text for a loading bar and re-evaluates whether submit is allowed.
 */
package com.syromex.bigdl.view.login;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

@EFragment(R.layout.fragment_login_gender)
@GoogleAnalyticsScreen(R.string.analytics_screen_join_set_profile)
public class GenderFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * These strings are matched against previousGender; any other value leaves the gender
     * unselected.
     */
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    @ViewById(R.id.genderFemale)
    ImageButton genderFemale;
    @ViewById(R.id.genderMale)
    ImageButton genderMale;
    @ViewById(R.id.infoText)
    TextView infoText;
    @ViewById(R.id.loadingBar)
    ProgressBar loadingBar;
    @ViewById(R.id.submitButton)
    Button submitButton;
    @ViewById(R.id.wheel_day)
    WheelVerticalView days;
    @ViewById(R.id.wheel_month)
    WheelVerticalView months;
    @ViewById(R.id.wheel_year)
    WheelVerticalView years;
    @ViewById(R.id.radio_who_are_you)
    RadioGroup radioWho;
    @ViewById(R.id.submitButtonDisabled)
    Button submitButtonDisabled;
    @Bean
    AnalyticsData analyticsData;
    @FragmentArg
    DateTime previousBirthday;
    @FragmentArg
    String previousGender;
    @FragmentArg
    Integer previousRole;
    private Gender selectedGender = Gender.UNSELECTED;
    private DateTime today = new DateTime();
    /**
     * Default birthday shown on the wheels when no previousBirthday argument is given.
     */
    private DateTime selected = new DateTime(1985, 7, 2, 0, 0);
    private OnDOBSubmitted listener;
    /**
     * Row count of the day wheel, reset after each scroll to the length of the chosen month.
     */
    public int max_days = 31;
    /**
     * Holds the checked radio button's view id rather than an index, and stays 0 until a role is
     * checked.
     */
    private int selectedRole;

    public GenderFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity is the only receiver of results, so a host that does not implement
            // the interface fails right away with a descriptive message.
            listener = (OnDOBSubmitted) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + OnDOBSubmitted.class.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listener != null) {
            // Lets the host keep the current choices even if the user leaves without submitting.
            listener.onPause(selected, selectedGender, selectedRole);
        }
    }

    /**
     * afterViews and initDatePicker read selectedGender and selected, so this prefill must take
     * effect before them.
     */
    @AfterViews
    protected void setPreviousGender() {
        if (previousBirthday != null)
            selected = previousBirthday;

        if (previousGender != null) {
            if (previousGender.equals(MALE))
                selectedGender = Gender.MALE;
            else if (previousGender.equals(FEMALE))
                selectedGender = Gender.FEMALE;
        }
    }

    @AfterViews
    protected void afterViews() {
        infoText.setText(Html.fromHtml(getString(R.string.gender_login_info)));
        genderMale.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // With force false, tapping the already selected button leaves the backgrounds
                // unchanged.
                selectGender(genderMale, false);
            }
        });
        genderFemale.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                selectGender(genderFemale, false);
            }
        });

        // force replays the transition so a restored gender is highlighted, even though
        // selectedGender already matches it.
        if (selectedGender == Gender.MALE)
            selectGender(genderMale, true);
        if (selectedGender == Gender.FEMALE)
            selectGender(genderFemale, true);

        radioWho.setOnCheckedChangeListener(this);
    }

    @Click(R.id.submitButton)
    protected void submitClickButton() {
        // Needs the host listener and either a gender or a role; the button is disabled first so a
        // second tap cannot submit twice.
        if (listener != null && (selectedGender != Gender.UNSELECTED || selectedRole != 0)) {
            submitButton.setEnabled(false);
            listener.onDOBSubmitted(selected, selectedGender, selectedRole);
        }
    }

    @AfterViews
    protected void initDatePicker() {
        AbstractWheelTextAdapter day = new AbstractWheelTextAdapter(getActivity()) {

            @Override
            protected CharSequence getItemText(int index) {
                // Zero-pads one-digit labels: index 0 shows "01", index 8 shows "09" and index 9
                // shows "10".
                if (index < 9)
                    return "0" + String.valueOf(index + 1);
                else
                    return String.valueOf(index + 1);
            }

            @Override
            public int getItemsCount() {
                // The count is read from max_days on each call, so changing it and then
                // invalidating the wheel resizes the day list.
                return max_days;
            }
        };
        AbstractWheelTextAdapter month = new AbstractWheelTextAdapter(getActivity()) {

            @Override
            protected CharSequence getItemText(int index) {
                if (index < 9)
                    return "0" + String.valueOf(index + 1);
                else
                    return String.valueOf(index + 1);
            }

            @Override
            public int getItemsCount() {
                return 12;
            }
        };
        // Years run from 1887 to last year, so a wheel index equals year minus 1887, for example
        // 1985 is index 98.
        NumericWheelAdapter year = new NumericWheelAdapter(getActivity(), 1887, today.getYear() - 1);

        days.setViewAdapter(day);
        months.setViewAdapter(month);
        years.setViewAdapter(year);

        // Wheel indices are zero-based, hence the minus one for day and month.
        days.setCurrentItem(selected.getDayOfMonth() - 1);
        months.setCurrentItem(selected.getMonthOfYear() - 1);
        years.setCurrentItem(selected.getYear() - 1887);

        OnWheelScrollListener listener = new OnWheelScrollListener() {
            int d, m, y;

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
                d = days.getCurrentItem() + 1;
                m = months.getCurrentItem() + 1;
                y = years.getCurrentItem() + 1887;
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                int sd = days.getCurrentItem() + 1;
                int sm = months.getCurrentItem() + 1;
                int sy = years.getCurrentItem() + 1887;

                // The first day of the month is always valid, so it is used to find the month
                // length; for example, 31 chosen and the month moved to February 2001 gives md 28,
                // and the day wheel jumps to index 27.
                int md = new DateTime(sy, sm, 1, 0, 0).dayOfMonth().getMaximumValue();
                if (sd > md) {
                    sd = md;
                    days.setCurrentItem(md - 1);
                }

                selected = new DateTime(sy, sm, sd, 0, 0);
                // max_days is updated after clamping, and the day wheel is redrawn so its row
                // count matches the new month.
                max_days = md;
                days.invalidateItemsLayout(true);
            }
        };

        // One listener serves all three wheels, so a change on any wheel recomputes and clamps the
        // whole date.
        days.addScrollingListener(listener);
        months.addScrollingListener(listener);
        years.addScrollingListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the host reference stops pause and submit callbacks after destroy.
        listener = null;
    }

    @Subscribe
    void onLoginActivityLoginStartProgressEvent(LoginActivity.LoginStartProgressEvent event) {
        // A true state means login is in progress; the visible loading bar then makes
        // updateSubmitButton disable submit.
        if (event.state) {
            infoText.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
        updateSubmitButton();
    }

    private void selectGender(View v, boolean force) {
        int id = v.getId();
        // Both button backgrounds must be TransitionDrawables for the cast and cross-fade to work.
        TransitionDrawable td = (TransitionDrawable) genderMale.getBackground();
        TransitionDrawable td2 = (TransitionDrawable) genderFemale.getBackground();
        td.setCrossFadeEnabled(true);
        td2.setCrossFadeEnabled(true);

        if (id == R.id.genderMale) {
            // Runs the highlight only on a real change or when forced, and reverses the other
            // button only if it was the one selected, so an unselected background is never
            // reversed.
            if (selectedGender != Gender.MALE || force) {
                td.startTransition(500);
                if (selectedGender == Gender.FEMALE)
                    td2.reverseTransition(500);
            }
            selectedGender = Gender.MALE;
        } else {
            if (selectedGender != Gender.FEMALE || force) {
                td2.startTransition(500);
                if (selectedGender == Gender.MALE)
                    td.reverseTransition(500);
            }
            selectedGender = Gender.FEMALE;
        }

        updateSubmitButton();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        selectedRole = checkedId;
        // After the state update, all three role labels are reset to the light colour and only the
        // checked one is tinted with the accent colour.
        updateSubmitButton();
        ((RadioButton) group.findViewById(R.id.radio_retailer)).setTextColor(getResources().getColor(R.color.text_light));
        ((RadioButton) group.findViewById(R.id.radio_wholesaler)).setTextColor(getResources().getColor(R.color.text_light));
        ((RadioButton) group.findViewById(R.id.radio_supplier)).setTextColor(getResources().getColor(R.color.text_light));
        ((RadioButton) group.findViewById(checkedId)).setTextColor(getResources().getColor(R.color.style_color_accent));
    }

    void updateSubmitButton() {
        // Enabled only when no login is in progress and a gender is chosen, so the role is not
        // required here.
        submitButton.setEnabled(loadingBar.getVisibility() == View.GONE && selectedGender != Gender.UNSELECTED);
        // The two buttons swap visibility, so exactly one shows: the working button when enabled,
        // otherwise the disabled one.
        submitButton.setVisibility(submitButton.isEnabled() ? View.VISIBLE : View.GONE);
        submitButtonDisabled.setVisibility(!submitButton.isEnabled() ? View.VISIBLE : View.GONE);
    }


    public enum Gender {MALE, FEMALE, UNSELECTED}

    /**
     * onDOBSubmitted fires on a successful submit tap, while onPause fires on every pause of the
     * fragment.
     */
    public interface OnDOBSubmitted {
        void onDOBSubmitted(DateTime birthday, Gender gender, int role);

        void onPause(DateTime birthday, Gender gender, int role);
    }
}
