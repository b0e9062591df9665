package eu.pelnemex.conversations.ui.threebytes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.colntok.voicecall.R;

/**
 * Asks the user to accept the terms of use; the full terms open in UserAgreementActivity without
 * closing the dialog. Without a cancel listener there is no decline button and the dialog cannot
 * be dismissed any other way than by accepting.
 */
public class UserAgreementDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    public static UserAgreementDialogFragment newInstance(DialogInterface.OnClickListener confirm,
                                                          DialogInterface.OnClickListener cancel) {
        UserAgreementDialogFragment fragment = new UserAgreementDialogFragment();
        fragment.confirmListener = confirm;
        fragment.cancelListener = cancel;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.agreement_title);
        builder.setMessage(R.string.agreement_message);
        builder.setPositiveButton(R.string.agreement_accept, confirmListener);
        if (cancelListener != null)
            builder.setNegativeButton(R.string.agreement_decline, cancelListener);
        builder.setNeutralButton(R.string.agreement_read_terms, null);
        setCancelable(cancelListener != null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replaces the neutral button's dismissing click, so the user comes back to the dialog.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserAgreementActivity.start(getActivity());
                    }
                });
    }
}
