/*
 * Shows a non-cancelable progress dialog, either as a spinner layout or as a bar layout with
 * current and maximum counts. newInstance stores the style and texts in the argument bundle, and
 * callers may overwrite those keys before showing the dialog. onCreateDialog inflates the matching
 * layout and fills it from the arguments. A host that implements ProgressDialogListener is picked
 * up on attach.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import net.dalrivik.gp.ps005a.R;

public final class ProgressDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public interface ProgressDialogListener {
    }

    /**
     * Holds the style constants. values() hands out a copy, so callers cannot change the shared
     * table that onCreateDialog indexes into.
     */
    public static final class ProgressStyle {
        protected ProgressStyle() {
        }

        public static final int STYLE_CIRCLE = 1;
        public static final int STYLE_BAR = 2;
        private static final int[] STYLES = new int[]{STYLE_CIRCLE, STYLE_BAR};

        public static int[] values() {
            return STYLES.clone();
        }
    }

    private ProgressDialogListener listener = null;

    /**
     * style must be STYLE_CIRCLE or STYLE_BAR; any other value makes onCreateDialog index out of
     * bounds. Default bar range is 0..100 with no cancel button.
     */
    public static ProgressDialogFragment newInstance(int style) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // Stored as a zero-based index into ProgressStyle.values(): STYLE_CIRCLE (1) becomes 0 and
        // STYLE_BAR (2) becomes 1, and onCreateDialog maps the index back to the constant.
        args.putInt("SNWCOMM_PROGRESS_DIALOG_STYLE", style - 1);
        args.putString("SNWCOMM_PROGRESS_DIALOG_TITLE", "");
        args.putString("SNWCOMM_PROGRESS_DIALOG_MESSAGE", "");
        args.putBoolean("SNWCOMM_PROGRESS_DIALOG_CANCEL_BUTTON", false);
        args.putInt("SNWCOMM_PROGRESS_DIALOG_MAX", 100);
        args.putInt("SNWCOMM_PROGRESS_DIALOG_CURRENT", 0);
        progressDialogFragment.setArguments(args);
        return progressDialogFragment;
    }

    /**
     * On API 23 and later the listener is assigned by onAttach(Context). This overload handles
     * older releases, which never call that overload.
     */
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        else if (activity instanceof ProgressDialogListener) listener = (ProgressDialogListener) activity;
    }

    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProgressDialogListener) listener = (ProgressDialogListener) context;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && listener != null &&getTag() != null) {
            getTag();
        }
    }

    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Turns the stored index back into a style; for example, a stored 1 gives values()[1],
        // which is STYLE_BAR.
        int styleIndex = getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_STYLE");
        int style = ProgressStyle.values()[styleIndex];

        View view;
        if (style == ProgressStyle.STYLE_CIRCLE) {
            view = View.inflate(getActivity(), R.layout.progress_circle_dialog, null);
        } else {
            // In the bar layout the bar is widened to 80% of the screen width, for example 864 px
            // on a 1080 px display. The max and current values are written both to the bar and to
            // their text views.
            view = View.inflate(getActivity(), R.layout.progress_bar_dialog, null);
            ProgressBar progressBar = view.findViewById(R.id.progress_bar);
            ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
            layoutParams.width = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.8f);
            progressBar.setLayoutParams(layoutParams);

            int maxProgress = getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_MAX");
            progressBar.setMax(maxProgress);

            View maxView = view.findViewById(R.id.text_view_max_progress);
            // Locale.US keeps the numbers in ASCII digits whatever the device locale is. A label
            // that is missing or is not a TextView is skipped.
            if (maxView != null && maxView instanceof TextView) {
                ((TextView) maxView).setText(String.format(Locale.US, "%d", maxProgress));
            }

            int currentProgress = getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_CURRENT");
            progressBar.setProgress(currentProgress);

            View currentView = view.findViewById(R.id.text_view_cur_progress);
            if (currentView != null && currentView instanceof TextView) {
                ((TextView) currentView).setText(String.format(Locale.US, "%d", currentProgress));
            }
        }
        builder.setView(view);

        String title = getArguments().getString("SNWCOMM_PROGRESS_DIALOG_TITLE");
        if (!"".equals(title)) {
            builder.setTitle(title);
        }

        // The message is written into the layout's own text view rather than set on the builder,
        // and the view id is chosen by style. With an empty message the layout text is left as it
        // is.
        String message = getArguments().getString("SNWCOMM_PROGRESS_DIALOG_MESSAGE");
        if (!"".equals(message)) {
            View messageView = view.findViewById(style == ProgressStyle.STYLE_CIRCLE ? R.id.text_view_circle : R.id.text_view_bar);
            if (messageView != null && messageView instanceof TextView) {
                ((TextView) messageView).setText(message);
            }
        }

        // The cancel-labelled button is added only when requested; newInstance defaults to no
        // button.
        if (getArguments().getBoolean("SNWCOMM_PROGRESS_DIALOG_CANCEL_BUTTON")) {
            builder.setPositiveButton("キャンセル", this);
        }

        // Both the back press and an outside touch are disabled, so neither closes the dialog;
        // snwCommActivity dismisses it by its tag.
        setCancelable(false);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
