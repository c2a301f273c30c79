/*
 * Subclass of EotLocalOnlyFragment that fills the inherited fields from fragment arguments and the
 * inflated layout, then wires the click handlers. In onCreate, this fragment's notifier is
 * installed around init_, which registers the fragment as a view-change listener and copies the
 * arguments in before the superclass onCreate runs. onCreateView keeps the root view, and
 * onViewCreated fires the notifier. That calls onViewChanged, which looks up widgets, attaches
 * listeners and ends with afterViews. FragmentBuilder_ creates instances and packs the same three
 * keys into the arguments Bundle that init_ later reads back.
 */
package com.syromex.bigdl.view.epoints;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.AppdockResponse;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EotLocalOnlyFragment_
    extends EotLocalOnlyFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by the builder's setters and injectFragmentArguments_, so renaming one
     * without the other silently drops that argument.
     */
    public final static String MATCH_FOUND_ARG = "matchFound";
    public final static String APPDOCK_RESPONSE_ARG = "appdockResponse";
    public final static String APPDOCK_ID_ARG = "appdockID";
    /**
     * Owned by this instance; listeners registered while it is the current notifier are called
     * when the view is created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Null before onCreateView and after onDestroyView, so findViewById returns null in those
     * windows.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps the current notifier so the registration inside init_ lands on
        // this instance's notifier; the previous one is restored afterwards so other components
        // keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the superclass onCreate already sees the injected
        // argument fields.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups go only through the retained root view, so they return null when no view exists.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; otherwise the local-only layout is inflated with
        // attachToRoot false, because the fragment manager adds the view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_epoints_success_localonly, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference keeps a destroyed view from being held and makes later lookups
        // return null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after the superclass step triggers onViewChanged, which binds every widget
        // field.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EotLocalOnlyFragment_.FragmentBuilder_ builder() {
        return new EotLocalOnlyFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the layout lacks that id; a widget of another type makes the
        // cast throw ClassCastException.
        descriptionOne = ((TextView) hasViews.findViewById(R.id.description_1));
        epointsAmount = ((TextView) hasViews.findViewById(R.id.epoints_amount));
        buttonTwo = ((Button) hasViews.findViewById(R.id.button_2));
        descriptionThree = ((TextView) hasViews.findViewById(R.id.description_3));
        buttonThird = ((Button) hasViews.findViewById(R.id.button_3));
        learnMore = ((TextView) hasViews.findViewById(R.id.learn_more));
        causeTextInfo = ((TextView) hasViews.findViewById(R.id.local_cause_text_info));
        epointsText2 = ((TextView) hasViews.findViewById(R.id.epoints_text_2));
        epointsText = ((TextView) hasViews.findViewById(R.id.epoints_text));
        matchTextContainer = hasViews.findViewById(R.id.match_found_text_container);
        secondEpointsText = ((TextView) hasViews.findViewById(R.id.epoints_amount_2));
        keepButton = ((Button) hasViews.findViewById(R.id.keep_button));
        buttonOne = ((Button) hasViews.findViewById(R.id.button_1));
        descriptionTwo = ((TextView) hasViews.findViewById(R.id.description_2));
        // The null checks let a layout omit any of these views without failing.
        if (learnMore!= null) {
            learnMore.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EotLocalOnlyFragment_.this.onLearnMoreClick();
                }

            }
            );
        }
        if (buttonThird!= null) {
            buttonThird.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EotLocalOnlyFragment_.this.onButtonThreeClick();
                }

            }
            );
        }
        if (buttonOne!= null) {
            buttonOne.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EotLocalOnlyFragment_.this.onButtonOneClick();
                }

            }
            );
        }
        if (keepButton!= null) {
            keepButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EotLocalOnlyFragment_.this.onKeepButtonClick();
                }

            }
            );
        }
        if (buttonTwo!= null) {
            buttonTwo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EotLocalOnlyFragment_.this.onButtonTwoClick();
                }

            }
            );
        }
        // Called last, so every field is bound and every listener attached by the time it runs.
        afterViews();
    }

    private void injectFragmentArguments_() {
        // With no arguments at all, the fields keep whatever values they already had.
        Bundle args = getArguments();
        if (args!= null) {
            // Each key is checked separately; for example, a builder that set only appdockID
            // leaves matchFound and appdockResponse untouched.
            if (args.containsKey(MATCH_FOUND_ARG)) {
                matchFound = args.getBoolean(MATCH_FOUND_ARG);
            }
            if (args.containsKey(APPDOCK_RESPONSE_ARG)) {
                appdockResponse = ((AppdockResponse) args.getParcelable(APPDOCK_RESPONSE_ARG));
            }
            if (args.containsKey(APPDOCK_ID_ARG)) {
                appdockID = args.getString(APPDOCK_ID_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EotLocalOnlyFragment_.FragmentBuilder_, EotLocalOnlyFragment>
    {


        @Override
        public EotLocalOnlyFragment build() {
            // Although the declared return type is the parent class, this subclass is created so
            // that the argument and view wiring above runs.
            EotLocalOnlyFragment_ fragment_ = new EotLocalOnlyFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter returns the builder for chaining, e.g.
         * builder().matchFound(true).appdockID(id).build().
         */
        public EotLocalOnlyFragment_.FragmentBuilder_ matchFound(boolean matchFound) {
            args.putBoolean(MATCH_FOUND_ARG, matchFound);
            return this;
        }

        public EotLocalOnlyFragment_.FragmentBuilder_ appdockResponse(AppdockResponse appdockResponse) {
            args.putParcelable(APPDOCK_RESPONSE_ARG, appdockResponse);
            return this;
        }

        public EotLocalOnlyFragment_.FragmentBuilder_ appdockID(String appdockID) {
            args.putString(APPDOCK_ID_ARG, appdockID);
            return this;
        }

    }

}
