/*
 * Runs the screen flow for a single request. onCreate creates a PortalTransport, whose binding
 * calls onConnected, which starts performRequest on a worker thread. The result is checked and
 * dialogs are handled on the main thread through handler. Shared state lives in snwComm's static
 * fields: requestData supplies the bytes, skipRequests cuts the flow short, and errorCode and
 * errorMessage select the error dialog and what its buttons do.
 */
package net.dalrivik.snwComm;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import net.dalrivik.gp.ps005a.R;

/**
 * Carries one synchronous request: binds the service, sends requestData, checks the reply and
 * returns RESULT_OK or RESULT_CANCELED.
 */
public class snwCommActivity extends Activity implements CommDialogFragment.CommDialogListener {

    private Handler handler = new Handler();
    /**
     * Set while the service is being bound. onResume uses it to show the progress dialog once, and
     * performRequest clears it, so a request that finishes before onResume shows no spinner.
     */
    private boolean waitingForBind = false;
    private CommTransport transport = null;

    /**
     * clearError runs first so that a retry starts without the previous error. The remote send
     * blocks, so it runs off the main thread.
     */
    private void performRequest() {
        snwComm.clearError();
        new Thread(new Runnable() {
            public final void run() {
                if (snwComm.skipRequests) {
                    snwCommActivity.this.finish();
                    return;
                }
                final CommTransport.Response response = snwCommActivity.this.transport.send();
                // The progress dialog is dismissed on the main thread, before the posted check below.
                snwCommActivity.this.handler.post(new Runnable() {
                    public final void run() {
                        Fragment fragment = snwCommActivity.this.getFragmentManager().findFragmentByTag("COMM_PROGRESS_DIALOG");
                        if (fragment != null && fragment.isAdded() && (fragment instanceof ProgressDialogFragment)) {
                            ((ProgressDialogFragment) fragment).dismiss();
                        }
                    }
                });
                // A null response means the remote call failed, so the activity ends with
                // RESULT_CANCELED and no check is made.
                snwCommActivity.this.waitingForBind = false;
                if (response == null) {
                    snwCommActivity.this.setResult(RESULT_CANCELED, new Intent());
                    snwCommActivity.this.finish();
                } else {
                    snwCommActivity.this.handler.post(new Runnable() {
                        public final void run() {
                            // A nonzero result from snwComm.checkResponse shows the error dialog.
                            // Zero ends the activity, with RESULT_CANCELED if requests were
                            // suspended in the meantime and RESULT_OK otherwise. A RemoteException
                            // leaves result at 0.
                            int result = 0;
                            try {
                                result = snwComm.checkResponse(response.getStatus(), response.getData(), false);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            if (result == 0) {
                                if (snwComm.skipRequests) {
                                    snwCommActivity.this.setResult(RESULT_CANCELED, new Intent());
                                } else {
                                    snwCommActivity.this.setResult(RESULT_OK, new Intent());
                                }
                                snwCommActivity.this.finish();
                                return;
                            }
                            snwCommActivity.this.showErrorDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows at most one error dialog, found by its tag. Codes map to buttons: 1 gives retry only,
     * 2 gives cancel and retry, 3 gives OK, and any other code shows nothing. CommDialogFragment
     * leaves out empty labels, and the dialog cannot be cancelled, so the user has to press a
     * button.
     */
    private void showErrorDialog() {
        if (getFragmentManager().findFragmentByTag("COMM_ACTIVITY_DIALOG") == null) {
            CommDialogFragment dialog = CommDialogFragment.create();
            dialog.getArguments().putString("SNWCOMM_DIALOG_MESSAGE", snwComm.errorMessage);
            dialog.setCancelable(false);
            String negativeText = "";
            String positiveText = "";
            switch (snwComm.errorCode) {
                case 1:
                    positiveText = "リトライ";
                    break;
                case 2:
                    negativeText = "キャンセル";
                    positiveText = "リトライ";
                    break;
                case 3:
                    positiveText = "OK";
                    break;
                default:
                    return;
            }
            dialog.setPositiveText(positiveText);
            dialog.setNegativeText(negativeText);
            dialog.show(getFragmentManager(), "COMM_ACTIVITY_DIALOG");
        }
    }

    private void dismissErrorDialog() {
        Fragment fragment = getFragmentManager().findFragmentByTag("COMM_ACTIVITY_DIALOG");
        if (fragment != null && fragment.isAdded() && (fragment instanceof CommDialogFragment)) {
            ((CommDialogFragment) fragment).dismiss();
        }
    }

    /**
     * Shown at most once, found by its tag. The message goes into the arguments, so onCreateDialog
     * puts it into the spinner layout.
     */
    private void showProgressDialog() {
        if (getFragmentManager().findFragmentByTag("COMM_PROGRESS_DIALOG") == null) {
            ProgressDialogFragment progress = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressStyle.STYLE_CIRCLE);
            progress.getArguments().putString("SNWCOMM_PROGRESS_DIALOG_MESSAGE", "通信中...");
            Dialog dialog = progress.getDialog();
            if (dialog != null) {
                int style = progress.getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_STYLE");
                View view = dialog.findViewById(ProgressDialogFragment.ProgressStyle.values()[style] == ProgressDialogFragment.ProgressStyle.STYLE_CIRCLE ? R.id.text_view_circle : R.id.text_view_bar);
                if (view != null && (view instanceof TextView)) {
                    ((TextView) view).setText("通信中...");
                }
            }
            progress.show(getFragmentManager(), "COMM_PROGRESS_DIALOG");
        }
    }

    public final void onConnected() {
        performRequest();
    }

    /**
     * Retry (codes 1 and 2) shows the spinner and resends before closing the error dialog. OK
     * (code 3) ends the activity with RESULT_OK. Tags other than the error dialog's are ignored.
     */
    public final void onPositiveClick(String tag) {
        if (tag.equals("COMM_ACTIVITY_DIALOG")) {
            switch (snwComm.errorCode) {
                case 1:
                case 2:
                    showProgressDialog();
                    performRequest();
                    dismissErrorDialog();
                    return;
                case 3:
                    setResult(RESULT_OK, new Intent());
                    dismissErrorDialog();
                    finish();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Only code 2 has a cancel button. Pressing it ends the activity with RESULT_CANCELED and
     * clears the error, so snwComm.onActivityResult does not finish the host.
     */
    public final void onNegativeClick(String tag) {
        if (tag.equals("COMM_ACTIVITY_DIALOG") && snwComm.errorCode == 2) {
            setResult(RESULT_CANCELED, new Intent());
            dismissErrorDialog();
            snwComm.clearError();
            finish();
        }
    }

    /**
     * If skipRequests is set, the activity ends at once. If request bytes are present,
     * constructing the transport schedules the bind. If there are none, an error dialog is shown
     * for whatever code snwComm already holds.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (snwComm.skipRequests) {
            finish();
        } else if (snwComm.requestData != null) {
            this.waitingForBind = true;
            this.transport = new PortalTransport(this);
        } else {
            showErrorDialog();
        }
    }

    /**
     * Unbinds from the service when the activity goes away, including after finish().
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.transport != null) {
            this.transport.disconnect();
        }
    }

    protected void onResume() {
        super.onResume();
        if (this.waitingForBind) {
            showProgressDialog();
            this.waitingForBind = false;
        }
    }
}
