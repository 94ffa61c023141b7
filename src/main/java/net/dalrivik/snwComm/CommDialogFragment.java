/*
 * Builds an alert dialog whose icon, title, message, button labels and cancelability are all kept
 * in the fragment's argument bundle, so they survive the fragment being recreated. create() fills
 * every key with an empty or default value, and the setters overwrite keys. onCreateDialog reads
 * the keys back and adds only the parts that are non-empty. Button presses are passed, with the
 * fragment's tag, to a host that implements CommDialogListener; that host is picked up when the
 * fragment attaches.
 */
package net.dalrivik.snwComm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

public final class CommDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Implemented by the host activity. Each callback gets the tag the dialog was shown under, or
     * an empty string, so one host can tell several dialogs apart.
     */
    public interface CommDialogListener {
        void onNegativeClick(String tag);

        void onPositiveClick(String tag);
    }

    /**
     * Stays null when the host does not implement the interface, and then button presses are
     * ignored.
     */
    private CommDialogListener listener = null;

    /**
     * The defaults are no icon (0), empty texts and cancelable. An empty string means "leave this
     * part out", so a dialog built from the defaults alone has no title, message or buttons.
     */
    public static CommDialogFragment create() {
        CommDialogFragment dialogFragment = new CommDialogFragment();
        Bundle args = new Bundle();
        args.putInt("SNWCOMM_DIALOG_ICON", 0);
        args.putString("SNWCOMM_DIALOG_TITLE", "");
        args.putString("SNWCOMM_DIALOG_MESSAGE", "");
        args.putString("SNWCOMM_DIALOG_POSITIVE_TEXT", "");
        args.putString("SNWCOMM_DIALOG_NEGATIVE_TEXT", "");
        args.putBoolean("SNWCOMM_DIALOG_CANCELABLE", true);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Lets listeners compare the tag with equals without first checking for null.
     */
    private String getTagOrEmpty() {
        return (getTag() == null ? "" : getTag());
    }

    /**
     * Like the other setters, this only rewrites the argument. The change shows up once
     * onCreateDialog builds the dialog, and an empty string drops the button.
     */
    public final void setPositiveText(String text) {
        getArguments().putString("SNWCOMM_DIALOG_POSITIVE_TEXT", text);
    }

    public final void setNegativeText(String text) {
        getArguments().putString("SNWCOMM_DIALOG_NEGATIVE_TEXT", text);
    }

    /**
     * On API 23 and later the listener is assigned by onAttach(Context). This overload only
     * assigns it on older releases, which never call that overload.
     */
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        else if (activity instanceof CommDialogListener) listener = (CommDialogListener) activity;
    }

    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  CommDialogListener) listener = (CommDialogListener) context;
    }

    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            getTagOrEmpty();
        }
    }

    /**
     * Negative and positive presses go to the matching listener callback. Any other button value
     * does nothing.
     */
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    listener.onNegativeClick(getTagOrEmpty());
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    listener.onPositiveClick(getTagOrEmpty());
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Each optional part is skipped when its stored value is 0 or an empty string. For example,
     * with positive text "OK" and negative text "" the dialog gets a single positive button, which
     * calls back into onClick.
     */
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int icon = getArguments().getInt("SNWCOMM_DIALOG_ICON");
        if (icon != 0) {
            builder.setIcon(icon);
        }

        String title = getArguments().getString("SNWCOMM_DIALOG_TITLE");
        if (!"".equals(title)) {
            builder.setTitle(title);
        }

        String message = getArguments().getString("SNWCOMM_DIALOG_MESSAGE");
        if (!"".equals(message)) {
            builder.setMessage(message);
        }

        String positiveText = getArguments().getString("SNWCOMM_DIALOG_POSITIVE_TEXT");
        if (!"".equals(positiveText)) {
            builder.setPositiveButton(positiveText, this);
        }

        String negativeText = getArguments().getString("SNWCOMM_DIALOG_NEGATIVE_TEXT");
        if (!"".equals(negativeText)) {
            builder.setNegativeButton(negativeText, this);
        }

        // Cancelability is kept in the arguments (see setCancelable below) and applied here, first
        // to the fragment and then to outside touches on the built dialog. This way a back press
        // and an outside tap follow the same flag.
        super.setCancelable(getArguments().getBoolean("SNWCOMM_DIALOG_CANCELABLE"));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("SNWCOMM_DIALOG_CANCELABLE"));
        return dialog;
    }

    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            getTagOrEmpty();
        }
    }

    /**
     * Overrides DialogFragment.setCancelable so that it stores the flag instead of applying it at
     * once; onCreateDialog applies it. It must be called before the dialog is created to have any
     * effect.
     */
    public final void setCancelable(boolean cancelable) {
        getArguments().putBoolean("SNWCOMM_DIALOG_CANCELABLE", cancelable);
    }
}
