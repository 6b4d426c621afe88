/*
 * Shows a dialog for renaming a collection: newInstance packs the collection id, current name and
 * version into arguments, onCreate reads them back, and onCreateDialog builds an alert whose OK
 * button is enabled only while the input is non-empty and differs from the current name. Pressing
 * OK while connected sends the update off the main thread and dismisses the dialog on the first
 * result or on error. Dismissing disposes any request still pending.
 */
package com.syvalio.discovery.activity.library;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.CollectionApiManager;
import com.syvalio.discovery.utils.NetworkStateMonitor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class EditTitleDialog extends DialogFragment {

  @BindView(R.id.title_input)
  EditText edit;
  @BindView(com.appboy.ui.R.id.title)
  TextView title;

  String collectionId;
  String name;
  String version;

  /**
   * Holds the pending update request so onDismiss can dispose it if it has not finished.
   */
  Disposable subscription;

  /**
   * The argument keys here must match the ones read back in onCreate.
   */
  public static EditTitleDialog newInstance(final String collectionId, final String name, final String version) {
    Bundle args = new Bundle();
    args.putString("collectionId", collectionId);
    args.putString("name", name);
    args.putString("version", version);

    EditTitleDialog f = new EditTitleDialog();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    collectionId = getArguments().getString("collectionId");
    name = getArguments().getString("name");
    version = getArguments().getString("version");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View dialogView = View.inflate(getActivity(), R.layout.dialog_edit_title, null);
    ButterKnife.bind(this, dialogView);
    title.setText(R.string.edit_title);
    // OK gets a null listener here; its real click handler is set in onShow, where the button
    // exists, so a click runs that handler instead of simply closing the dialog.
    builder.setView(dialogView).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null);

    final AlertDialog dialog = builder.create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialogInterface) {
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        String input = edit.getText().toString();
        // By the time the dialog shows, edit already holds the current name, so input equals name,
        // or is empty, and OK always starts disabled.
        button.setEnabled(input.length() > 0 && !input.equals(name));

        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // When offline, only a snackbar is shown and the dialog stays open, so the user can
            // try again.
            if (!NetworkStateMonitor.isNetworkConnected()) {
              BaseActivity.showSnackbarFromResource(getActivity(), R.string.error_msg_create_title_not_connected);
            } else {

              // The request runs on AsyncTask's shared thread pool and delivers its results on the
              // main thread, so the snackbar and dismiss calls below touch the UI from the right
              // thread.
              subscription = CollectionApiManager.getInstance().updateCollection(collectionId, version, edit.getText().toString())
                  .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribeWith(new DisposableObserver() {
                    @Override public void onError(Throwable e) {
                      // The snackbar is skipped when the activity is gone or finishing; the dialog
                      // is dismissed either way.
                      if (getActivity() != null && !getActivity().isFinishing()) {
                        BaseActivity.showSnackbarFromResource(getActivity(), R.string.error_msg_create_title);
                      }
                      dismiss();
                    }

                    @Override public void onComplete() {

                    }

                    @Override
                    public void onNext(Object o) {
                      // The first emitted value closes the dialog; onComplete does nothing, so a
                      // request that completes without emitting leaves the dialog open.
                      dismiss();
                    }
                  });
            }
          }
        });
      }
    });

    // The text is set before the watcher is added, so presetting it does not run afterTextChanged.
    edit.setText(name);
    edit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override public void afterTextChanged(Editable editable) {
        String input = editable.toString();
        // Applies the same rule as onShow on each edit: with name "Books", the input "Books" or ""
        // disables OK and "Books 2" enables it.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(editable.length() > 0 && !input.equals(name));
      }
    });

    // Keeps the soft keyboard open when the dialog appears, so the new title can be typed at once.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Disposing here stops onNext or onError from calling dismiss, or showing a snackbar, after
    // the dialog is already gone.
    if (subscription != null && !subscription.isDisposed()) {
      subscription.dispose();
    }
  }
}
