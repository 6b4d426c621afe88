/*
 * Shows a dialog asking for a name, creates a collection with that name through
 * CollectionApiManager, and reports success or failure to the fragment that opened it. The result
 * goes to the target fragment, which is cast to CollectionCreatedListener in onCreate. The create
 * button is enabled only while the text field is non-empty, and the dialog closes itself only when
 * the request finishes. Pending requests are held in a CompositeDisposable that is disposed when
 * the view is destroyed.
 */
package com.syvalio.discovery.activity.collections;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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

import com.syvalio.discovery.R;
import com.syvalio.discovery.api.CollectionApiManager;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Collection;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class CreateCollectionDialogFragment extends DialogFragment {

    /**
     * The target is optional; without one, listener stays null. The locationInfo string is only
     * echoed into the analytics event.
     */
    public static CreateCollectionDialogFragment newInstance(Fragment target, String locationInfo) {
       final CreateCollectionDialogFragment cf = new CreateCollectionDialogFragment();
       if (target != null) {
           cf.setTargetFragment(target, 0);
       }

        Bundle args = new Bundle();
        args.putString("locationInfo", locationInfo);
        cf.setArguments(args);
       return cf;
    }

    String locationInfo;
    CollectionCreatedListener listener;
    protected CompositeDisposable disposables;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.edit) EditText edit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target fragment must implement CollectionCreatedListener, or this cast throws.
        this.listener = (CollectionCreatedListener) getTargetFragment();
        this.disposables = new CompositeDisposable();
        this.locationInfo = getArguments().getString("locationInfo");
    }

    @Override
    public void onDestroyView() {
        // Disposing cancels a request still in flight, so its callbacks cannot touch the dialog
        // after it is gone.
        if (this.disposables != null) disposables.dispose();
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View content = View.inflate(getActivity(), R.layout.dialog_create_collection, null);
        ButterKnife.bind(this, content);

        title.setText(R.string.create_collection_title);

        builder
                .setView(content)
                .setPositiveButton(R.string.create_collection_button, null)
                .setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface d) {
                // Buttons exist only once the dialog is shown, so the initial enabled state and
                // the click handler are set here.
                final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setEnabled(edit.getText().length() > 0);
                b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                submitCollection();
                            }
                });
            }
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // On each edit, the button is looked up through getDialog and stays enabled only for
            // non-empty text.
            @Override
            public void afterTextChanged(Editable s) {
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(s.length() > 0);
            }
        });
        // Opens the keyboard as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    /**
     * Sends the current text, which is non-empty when reached through the enabled button. The
     * dialog closes when the request ends, whether it succeeds or fails.
     */
    final void submitCollection() {
        //Create a collection and dismiss dialog
        final String name = edit.getText().toString();

        // The request runs on AsyncTask's shared pool, and its callbacks come back on the main
        // thread.
        disposables.add(
                CollectionApiManager.getInstance().createCollection(name)
                        .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<Collection>() {
                            @Override
                            public void onNext(Collection collection) {
                                listener.onCreationResult(true);
                                // The event detail is a JSON object holding the new collection's
                                // id and the location string.
                                UserAnalytics . getInstance ().sendEvent(
                                        UserAction.COLLECTION_CREATED,
                                        String.format("{\"collectionId\":\"%s\",\"locationInfo\":\"%s\"}", collection.getId(), locationInfo));
                                dismiss();
                           }
                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e, "Error creating collection");
                                // Failures are logged and reported as false before the dialog
                                // closes.
                                listener.onCreationResult(false);
                                dismiss();
                            }
                            @Override
                            public void onComplete() {
                            }
                        })
        );
    }

    /**
     * Implemented by the target fragment. It receives true after a collection is created and false
     * after an error.
     */
    public interface CollectionCreatedListener {
        void onCreationResult(boolean success);
    }
}
