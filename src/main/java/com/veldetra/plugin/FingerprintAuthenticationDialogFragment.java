/*
 * Shows a fingerprint prompt built from SamsungPassPlugin's static title, message and hint, and
 * listens on FingerprintManager only while the fragment is resumed, with a new CancellationSignal
 * each time. Every outcome stops the listening before myPlugin hears of it. mCancellationSignal
 * also serves as the listening flag: once it is null, an error that the cancel itself raises is
 * ignored, so the plugin gets one answer per dialog.
 */
package com.veldetra.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

/**
 * Fingerprint dialog of the Android path. While shown it listens for touches and reports to
 * myPlugin: a match to onAuthenticated, the user's cancel to onCancelled, an authentication error
 * or mMaxAttempts failed touches to onError.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    /**
     * Must be set before the dialog is shown; every callback dereferences it with no null check.
     */
    public SamsungPassPlugin myPlugin;

    private CancellationSignal mCancellationSignal;
    /**
     * Only ever incremented, so failed touches add up across pause and resume of the same
     * fragment.
     */
    private int mFailedAttempts = 0;

    private final FingerprintManager.AuthenticationCallback mAuthenticationCallback =
            new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // finish() runs first, so the signal is already null when the plugin answers
                    // and any error raised by the cancel is dropped.
                    finish();
                    myPlugin.onAuthenticated(false, result);
                }

                @Override
                public void onAuthenticationFailed() {
                    // The pre-increment counts this touch: if mMaxAttempts were 3, the first two
                    // failures are ignored and the third ends the dialog with an error.
                    if (++mFailedAttempts >= SamsungPassPlugin.mMaxAttempts) {
                        finish();
                        myPlugin.onError("Too many failed attempts");
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // An error that follows our own cancel of the listening is not reported.
                    if (mCancellationSignal != null) {
                        finish();
                        myPlugin.onError(errString);
                    }
                }
            };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder message = new StringBuilder();
        // Joins message and hint with a newline, skipping nulls; only a hint gives just the hint,
        // and neither gives no message at all.
        for (String line : new String[]{SamsungPassPlugin.mDialogMessage, SamsungPassPlugin.mDialogHint}) {
            if (line != null) {
                message.append(message.length() > 0 ? "\n" : "").append(line);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(SamsungPassPlugin.mDialogTitle)
                .setMessage(message.length() > 0 ? message : null)
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopListening();
                        myPlugin.onCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled signal stays cancelled, so each resume needs a new one; onPause cancels it,
        // so listening runs only while the dialog is in front.
        mCancellationSignal = new CancellationSignal();
        getActivity().getSystemService(FingerprintManager.class)
                .authenticate(null, mCancellationSignal, 0, mAuthenticationCallback, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        stopListening();
        myPlugin.onCancelled();
    }

    private void finish() {
        stopListening();
        // dismissAllowingStateLoss lets a callback close the dialog even after the activity has
        // saved its state, where dismiss() would throw.
        dismissAllowingStateLoss();
    }

    private void stopListening() {
        if (mCancellationSignal != null) {
            CancellationSignal signal = mCancellationSignal;
            // The field is cleared before cancel(), so the error callback that cancel() may
            // trigger finds null and stays silent.
            mCancellationSignal = null;
            signal.cancel();
        }
    }
}
