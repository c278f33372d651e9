package com.sylevik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylevik.android.R;

/**
 * Displays a dialog with a title, message and two buttons in it. Generally used to either
 * confirm or decline a decision.
 */
public class ChoiceDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = ChoiceDialogFragment.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String EMPTY_STRING = "";
    private static final String ARG_TITLE = "TITLE";

    private static final String ARG_MESSAGE = "MESSAGE";
    private static final String ARG_POSITIVE_CHOICE = "POSITIVE_CHOICE";
    private static final String ARG_NEGATIVE_CHOICE = "NEGATIVE_CHOICE";
    private static final String ARG_TEXT_INPUT_FIELD = "TEXT_INPUT_FIELD";

    // View resources
    private TextInputLayout mTextInputLayout;
    private TextView mTitleText;
    private TextView mMessageText;
    private Button mButtonNegative;
    private Button mButtonPositive;

    // Arguments holders
    private String mTitle;
    private String mMessage;
    private String mPositiveButton;
    private String mNegativeButton;
    private boolean mSetTextInputLayout;
    /**
     * Callback listener
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Framework code recreates the fragment through this no-argument constructor, so all inputs
     * travel in the arguments Bundle set by newInstance rather than constructor parameters.
     */
    public ChoiceDialogFragment() {
        // Required empty public constructor
    }

    /**
     * @param title       Title text to show
     * @param message     Detailed message(description)
     * @param positive    Text to show for Positive action
     * @param negative    Text to show for Negative action
     * @return A new instance of fragment ChoiceDialogFragment.
     */
    public static ChoiceDialogFragment newInstance(String title, String message, String positive, String negative) {
        ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE_CHOICE, positive);
        args.putString(ARG_NEGATIVE_CHOICE, negative);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param title             Title text to show
     * @param message           Detailed message(description)
     * @param positive          Text to show for Positive action
     * @param negative          Text to show for Negative action
     * @param provideTextInputField Indicates whether to show an input Text box or textview instead of messageText
     * @return A new instance of fragment ChoiceDialogFragment.
     */
    public static ChoiceDialogFragment newInstance(String title, String message, String positive, String negative,
                                                   boolean provideTextInputField) {
        ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE_CHOICE, positive);
        args.putString(ARG_NEGATIVE_CHOICE, negative);
        args.putBoolean(ARG_TEXT_INPUT_FIELD, provideTextInputField);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The "" default also replaces a null passed to newInstance. When no arguments were
            // set at all, these fields stay null and onCreateView's equals calls would throw, so
            // create the fragment only through newInstance.
            mTitle = getArguments().getString(ARG_TITLE, EMPTY_STRING);
            mMessage = getArguments().getString(ARG_MESSAGE, EMPTY_STRING);
            mPositiveButton = getArguments().getString(ARG_POSITIVE_CHOICE, EMPTY_STRING);
            mNegativeButton = getArguments().getString(ARG_NEGATIVE_CHOICE, EMPTY_STRING);
            // Defaults to false, so the four-argument newInstance shows a plain message instead of
            // the input box.
            mSetTextInputLayout = getArguments().getBoolean(ARG_TEXT_INPUT_FIELD,false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choice_dialog, container, false);

        mTextInputLayout = (TextInputLayout) root.findViewById(R.id.text_input_user_feedback);

        mTitleText = (TextView) root.findViewById(R.id.text_dialog_title);
        // An empty title keeps whatever text the layout already gives the title view.
        if (!mTitle.equals(EMPTY_STRING))
            mTitleText.setText(mTitle);

        mMessageText = (TextView) root.findViewById(R.id.text_dialog_message);
        // With an empty message, the input layout's visibility is left as the layout inflates it,
        // even when text input was requested.
        if (!mMessage.equals(EMPTY_STRING)) {
            // In input mode the message becomes the input box's hint, and the message view keeps
            // its layout text.
            if (mSetTextInputLayout) { // set the hint text if user is going to enter feedback text
                mTextInputLayout.setVisibility(View.VISIBLE);
                mTextInputLayout.setHint(mMessage);
            } else {
                mTextInputLayout.setVisibility(View.GONE);
                mMessageText.setText(mMessage);
            }
        }

        mButtonPositive = (Button) root.findViewById(R.id.button_dialog_positive);
        // An empty label leaves the button without a click listener, so tapping it does nothing.
        if (!mPositiveButton.equals(EMPTY_STRING)) {
            mButtonPositive.setText(mPositiveButton);
            mButtonPositive.setOnClickListener(this);
        }
        mButtonNegative = (Button) root.findViewById(R.id.button_dialog_negative);
        if (!mNegativeButton.equals(EMPTY_STRING)) {
            mButtonNegative.setText(mNegativeButton);
            mButtonNegative.setOnClickListener(this);
        }
        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check is on the context, but the listener is taken from getActivity(). Throwing here
        // makes a host without the interface fail at attach rather than on the first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getActivity();
        } else { // the containing activity doesn't implement the interface
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep the detached activity reachable.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_dialog_positive:
                // In input mode the positive button hands over the typed text instead of a plain
                // confirmation. This relies on the TextInputLayout wrapping an EditText.
                if (mSetTextInputLayout) {
                    mListener.onDialogSendFeedbackClicked(mTextInputLayout.getEditText().getText().toString());
                } else {
                    mListener.onDialogPositiveClick();
                }
                break;
            case R.id.button_dialog_negative:
                mListener.onDialogNegativeClick();
                break;
        }
    }

    /**
     * The hosting activity must implement this, as enforced in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onDialogPositiveClick();

        void onDialogNegativeClick();

        void onDialogSendFeedbackClicked(String feedback);
    }
}
