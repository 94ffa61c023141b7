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
    private boolean waitingForBind = false;
    private CommTransport transport = null;

    /**
     * Clears old error state, then sends on a worker thread because send() blocks; the response is
     * checked on the main thread.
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
                        Fragment findFragmentByTag = snwCommActivity.this.getFragmentManager().findFragmentByTag("COMM_PROGRESS_DIALOG");
                        if (findFragmentByTag != null && findFragmentByTag.isAdded() && (findFragmentByTag instanceof ProgressDialogFragment)) {
                            ((ProgressDialogFragment) findFragmentByTag).dismiss();
                        }
                    }
                });
                // Cleared here so a later onResume does not reopen the progress dialog.
                snwCommActivity.this.waitingForBind = false;
                if (response == null) {
                    snwCommActivity.this.setResult(RESULT_CANCELED, new Intent());
                    snwCommActivity.this.finish();
                } else {
                    snwCommActivity.this.handler.post(new Runnable() {
                        public final void run() {
                            int i = 0;
                            try {
                                i = snwComm.checkResponse(response.getStatus(), response.getData(), false);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            if (i == 0) {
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
     * Error code 1 offers retry, 2 retry or cancel, 3 OK; any other code shows nothing, leaving
     * the activity open.
     */
    private void showErrorDialog() {
        if (getFragmentManager().findFragmentByTag("COMM_ACTIVITY_DIALOG") == null) {
            CommDialogFragment create = CommDialogFragment.create();
            String message = snwComm.errorMessage;
            create.getArguments().putString("SNWCOMM_DIALOG_MESSAGE", message);
            create.setCancelable(false);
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
            create.setPositiveText(positiveText);
            create.setNegativeText(negativeText);
            create.show(getFragmentManager(), "COMM_ACTIVITY_DIALOG");
        }
    }

    private void dismissErrorDialog() {
        Fragment findFragmentByTag = getFragmentManager().findFragmentByTag("COMM_ACTIVITY_DIALOG");
        if (findFragmentByTag != null && findFragmentByTag.isAdded() && (findFragmentByTag instanceof CommDialogFragment)) {
            ((CommDialogFragment) findFragmentByTag).dismiss();
        }
    }

    private void showProgressDialog() {
        if (getFragmentManager().findFragmentByTag("COMM_PROGRESS_DIALOG") == null) {
            ProgressDialogFragment newInstance = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressStyle.STYLE_CIRCLE);
            newInstance.getArguments().putString("SNWCOMM_PROGRESS_DIALOG_MESSAGE", "通信中...");
            // A fresh fragment has no dialog yet, so this branch only matters if one exists; the
            // message argument already covers the normal case.
            Dialog dialog = newInstance.getDialog();
            if (dialog != null) {
                int i = newInstance.getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_STYLE");
                View findViewById = dialog.findViewById(ProgressDialogFragment.ProgressStyle.values()[i] == ProgressDialogFragment.ProgressStyle.STYLE_CIRCLE ? R.id.text_view_circle : R.id.text_view_bar);
                if (findViewById != null && (findViewById instanceof TextView)) {
                    ((TextView) findViewById).setText("通信中...");
                }
            }
            newInstance.show(getFragmentManager(), "COMM_PROGRESS_DIALOG");
        }
    }

    public final void onConnected() {
        performRequest();
    }

    public final void onPositiveClick(String tag) {
        if (tag.equals("COMM_ACTIVITY_DIALOG")) {
            switch (snwComm.errorCode) {
                case 1:
                case 2:
                    // Retry shows progress again and re-sends on the same bound transport.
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

    public final void onNegativeClick(String tag) {
        if (tag.equals("COMM_ACTIVITY_DIALOG") && snwComm.errorCode == 2) {
            setResult(RESULT_CANCELED, new Intent());
            dismissErrorDialog();
            snwComm.clearError();
            finish();
        }
    }

    /**
     * With no request data the error dialog uses whatever error state already exists.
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

    public void onDestroy() {
        super.onDestroy();
        if (this.transport != null) {
            this.transport.disconnect();
        }
    }

    /**
     * The progress dialog is deferred to onResume so the fragment is shown once the activity is
     * running.
     */
    protected void onResume() {
        super.onResume();
        if (this.waitingForBind) {
            showProgressDialog();
            this.waitingForBind = false;
        }
    }
}
