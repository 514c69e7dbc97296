package com.rentemex.wifiphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Generates the dialog to input user's names
 * perform callbacks upon user interaction
 *
 */
public class UserNameDialogFragment extends DialogFragment {

    /**
     * Tag for the EditText field in the dialog
     */
    public final static String edit_text_user_name_tag = "edit_text_user_name";

    /**
     * Interface by which MainActivity can perform callbacks
     */
    public interface UserNameDialogListener {
        /**
         * Performed after user has clicked positive button
         * @param dialog
         * @param editText
         */
        public void onDialogPositiveClick(DialogFragment dialog, EditText editText);

        /**
         * Performed after user has clicked negative button
         * @param dialog
         */
        public void onDialogNegativeClick(DialogFragment dialog);

        /**
         * Performed after user has clicked neutral button
         * @param dialog
         */
        public void onDialogNeutralClick(DialogFragment dialog);
    }

    /**
     * Object which performs the actual callback
     */
    private UserNameDialogListener listener = null;

    /**
     * Reference to EditText field in the dialog
     */
    private EditText editText = null;

    /**
     * Interface by which MainActivity can provide user's name which has been saved.
     * This is used to show the previous user's name in the hint field
     */
    public interface UserNameDialogNameGetter {
        /**
         * Gets the previously saved user's name
         * @return String - the saved user's name String
         */
        public String getSavedUserName();
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        UserNameDialogNameGetter userNameDialogNameGetter = null;

        try {
            userNameDialogNameGetter = (UserNameDialogNameGetter) getActivity();
        }
        catch (ClassCastException classCastException) {
            throw new ClassCastException(
                    getResources().getText(R.string.user_name_dialog_name_getter_exception_text) +
                            getActivity().toString());
        }

        editText = new EditText(getContext());
        editText.setTag(edit_text_user_name_tag);
        String savedName = userNameDialogNameGetter.getSavedUserName();
        editText.setHint(savedName);

        //dialog
        builder.setMessage(R.string.user_name_dialog_text)
                .setView(editText)
                .setPositiveButton(R.string.user_name_dialog_positive_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(UserNameDialogFragment.this, editText);
                    }
                })
                .setNegativeButton(R.string.user_name_dialog_negative_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(UserNameDialogFragment.this);
                    }
                })
                .setNeutralButton(R.string.user_name_dialog_neutral_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNeutralClick(UserNameDialogFragment.this);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Enables the Activity that contains the dialog to perform the responses of the buttons
        try {
            listener = (UserNameDialogListener) activity;
        }
        catch (ClassCastException e) {
            //the activity doesn't implement the interface throw exception
            throw new ClassCastException(
                    this.getResources().getText(R.string.user_name_dialog_listener_exception_text) +
                            activity.toString());
        }
    }
}
