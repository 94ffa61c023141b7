/*
 * Shows a confirmation dialog whose icon, title, message, button labels and cancelability are kept
 * in the fragment's argument bundle. newInstance gives every key an empty or default value. The
 * setters overwrite those keys, and onCreateDialog reads them back to build an AlertDialog, so the
 * setters must run before the dialog is created. Button presses, cancels and dismissals go to the
 * host when it implements Listener, each labelled with the fragment's tag.
 */
package net.dalrivik.snwbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

public final class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Host callback target, set on attach; it stays null when the host does not implement
     * Listener, and then every event is dropped.
     */
    private Listener listener = null;

    /**
     * Each callback receives the fragment's tag, or an empty string when there is none, so one
     * host can tell several dialogs apart.
     */
    public interface Listener {
        void onCancelled(final String tag);

        void onDismissed(final String tag);

        void onNegative(final String tag);

        void onPositive(final String tag);
    }

    @Override
    public final void onAttach(final Activity ctx) {
        super.onAttach(ctx);

        // On API 23 and later the platform also calls the Context overload, which does the
        // assignment, so this overload returns early; below that only this overload runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;

        if (ctx instanceof Listener) {
            listener = (Listener) ctx;
        }
    }

    @Override
    public final void onAttach(final Context ctx) {
        super.onAttach(ctx);

        if (ctx instanceof Listener) {
            listener = (Listener) ctx;
        }
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null) listener.onCancelled(getTagName());
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Neutral and any other button values reach default and report nothing.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) listener.onNegative(getTagName());
                break;

            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) listener.onPositive(getTagName());
                break;

            default:
                break;
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        final int icon = getArguments().getInt("SNW_DIALOG_ICON");

        // Zero, the default from newInstance, means no icon is set.
        if (icon != 0) {
            dialogBuilder.setIcon(icon);
        }
        final String title = getArguments().getString("SNW_DIALOG_TITLE");

        // An empty string, the default, leaves that part off the dialog; a button whose label is
        // empty is not added at all.
        if (!"".equals(title)) {
            dialogBuilder.setTitle(title);
        }
        final String message = getArguments().getString("SNW_DIALOG_MESSAGE");

        if (!"".equals(message)) {
            dialogBuilder.setMessage(message);
        }

        final String positiveButton = getArguments().getString("SNW_DIALOG_POSITIVE_TEXT");

        if (!"".equals(positiveButton)) {
            dialogBuilder.setPositiveButton(positiveButton, this);
        }

        final String negativeButton = getArguments().getString("SNW_DIALOG_NEGATIVE_TEXT");

        if (!"".equals(negativeButton)) {
            dialogBuilder.setNegativeButton(negativeButton, this);
        }

        // Hands the stored flag to DialogFragment itself, past this class's override, which only
        // writes the bundle.
        super.setCancelable(getArguments().getBoolean("SNW_DIALOG_CANCELABLE"));

        final Dialog dialog = dialogBuilder.create();

        // Touch-outside cancel follows the same flag, so a non-cancelable dialog ignores both back
        // presses and outside taps.
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("SNW_DIALOG_CANCELABLE"));

        return dialog;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) listener.onDismissed(getTagName());
    }

    @Override
    public final void setCancelable(final boolean cancelable) {
        getArguments().putBoolean("SNW_DIALOG_CANCELABLE", cancelable);
    }

    private String getTagName() {
        // Maps a missing tag to an empty string so listeners never receive null.
        return getTag() == null ? "" : getTag();
    }

    public static ConfirmDialogFragment newInstance() {
        final ConfirmDialogFragment f = new ConfirmDialogFragment();
        final Bundle args = new Bundle();

        // Every key that onCreateDialog reads is set here, so a fragment shown without setters
        // gives an untitled, buttonless dialog that can be cancelled.
        args.putInt("SNW_DIALOG_ICON", 0);
        args.putString("SNW_DIALOG_TITLE", "");
        args.putString("SNW_DIALOG_MESSAGE", "");
        args.putString("SNW_DIALOG_POSITIVE_TEXT", "");
        args.putString("SNW_DIALOG_NEGATIVE_TEXT", "");
        args.putBoolean("SNW_DIALOG_CANCELABLE", true);
        f.setArguments(args);

        return f;
    }

    public final void setTitle(final String title) {
        getArguments().putString("SNW_DIALOG_TITLE", title);
    }

    public final void setMessage(final String message) {
        getArguments().putString("SNW_DIALOG_MESSAGE", message);
    }

    public final void setPositiveText(final String positiveText) {
        getArguments().putString("SNW_DIALOG_POSITIVE_TEXT", positiveText);
    }

    public final void setNegativeText(final String negativeText) {
        getArguments().putString("SNW_DIALOG_NEGATIVE_TEXT", negativeText);
    }
}
