/*
 * Shows a non-cancelable progress dialog in one of two layouts, a spinner or a bar. Its style,
 * title, message, maximum, current value and cancel-button flag are kept in the argument bundle.
 * newInstance writes those values, and onCreateDialog reads them once to inflate and fill the
 * chosen layout, so later changes to the bundle appear only if the dialog is created again. On
 * attach, the host is stored as the listener when it implements Listener.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import net.dalrivik.gp.ps005a.R;

public final class ProgressDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Style codes start at 1, while the bundle stores them starting at 0 so they can index
     * values().
     */
    public static final class Style {
        public static final int
                CIRCLE = 1,
                BAR = 2;

        private static final int[] ALL = {
                CIRCLE,
                BAR
        };

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return ALL.clone();
        }

        protected Style() {
        }
    }

    private Listener listener = null;

    public interface Listener {
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onAttach(final Activity ctx) {
        super.onAttach(ctx);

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
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null && getTag() != null) getTag();
                break;
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Turns the stored index back into a code: newInstance(BAR) stores 2 - 1 = 1, and
        // values()[1] is 2. Only styles 1 and 2 map to an entry; any other value throws here.
        final int style = Style.values()[getArguments().getInt("SNW_PROGRESS_DIALOG_STYLE")];
        final View view;

        // Any style other than CIRCLE gets the bar layout.
        if (style == Style.CIRCLE) {
            view = View.inflate(getActivity(), R.layout.progress_circle_dialog, null);
        } else {
            view = View.inflate(getActivity(), R.layout.progress_bar_dialog, null);

            final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
            final ViewGroup.LayoutParams progressLayout = progressBar.getLayoutParams();
            final DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

            // The bar is widened to 80% of the screen width, for example 864 px on a display 1080
            // px wide.
            progressLayout.width = (int) (metrics.widthPixels * 0.8f);
            progressBar.setLayoutParams(progressLayout);

            final int progressMax = getArguments().getInt("SNW_PROGRESS_DIALOG_MAX");

            progressBar.setMax(progressMax);

            final View maxProgressView = view.findViewById(R.id.text_view_max_progress);

            // Numbers are formatted with Locale.US so the digits stay ASCII whatever the device
            // locale.
            if (maxProgressView != null && maxProgressView instanceof TextView) {
                ((TextView) maxProgressView).setText(String.format(Locale.US, "%d", progressMax));
            }

            final int progressCur = getArguments().getInt("SNW_PROGRESS_DIALOG_CURRENT");

            progressBar.setProgress(progressCur);

            final View curProgressView = view.findViewById(R.id.text_view_cur_progress);

            if (curProgressView != null && curProgressView instanceof TextView) {
                ((TextView) curProgressView).setText(String.format(Locale.US, "%d", progressCur));
            }
        }

        dialogBuilder.setView(view);

        final String title = getArguments().getString("SNW_PROGRESS_DIALOG_TITLE");

        if (!"".equals(title)) {
            dialogBuilder.setTitle(title);
        }

        final String message = getArguments().getString("SNW_PROGRESS_DIALOG_MESSAGE");

        if (!"".equals(message)) {
            // The message goes into the layout's own text view, not the builder's message area,
            // and is dropped if that view is missing.
            final View messageView = view.findViewById((style == Style.CIRCLE) ? R.id.text_view_circle : R.id.text_view_bar);

            if (messageView != null && messageView instanceof TextView) {
                ((TextView) messageView).setText(message);
            }
        }

        if (getArguments().getBoolean("SNW_PROGRESS_DIALOG_CANCEL_BUTTON")) {
            // The cancel button is added as the positive button, so a press reaches onClick as
            // BUTTON_POSITIVE.
            dialogBuilder.setPositiveButton("キャンセル", this);
        }

        // Both the fragment and the dialog are made non-cancelable, so back presses and outside
        // taps do nothing; the dialog closes from code or from the optional button, which
        // AlertDialog dismisses when pressed.
        setCancelable(false);

        final Dialog dialog = dialogBuilder.create();

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public static ProgressDialogFragment newInstance(final int style) {
        final ProgressDialogFragment f = new ProgressDialogFragment();
        final Bundle args = new Bundle();

        // Stored as style - 1 so it can index Style.values() directly.
        args.putInt("SNW_PROGRESS_DIALOG_STYLE", style - 1);
        args.putString("SNW_PROGRESS_DIALOG_TITLE", "");
        args.putString("SNW_PROGRESS_DIALOG_MESSAGE", "");
        args.putBoolean("SNW_PROGRESS_DIALOG_CANCEL_BUTTON", false);
        // Defaults are a range of 0 to 100 starting at 0, with no title, no message and no cancel
        // button.
        args.putInt("SNW_PROGRESS_DIALOG_MAX", 100);
        args.putInt("SNW_PROGRESS_DIALOG_CURRENT", 0);
        f.setArguments(args);

        return f;
    }
}
