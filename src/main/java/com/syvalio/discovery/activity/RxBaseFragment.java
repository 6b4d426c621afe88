/*
 * Fragment base that owns a CompositeDisposable for subclass subscriptions. It is created in
 * onCreate, disposed and set to null in onDestroyView, and filled through addDisposable.
 */
package com.syvalio.discovery.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class RxBaseFragment extends Fragment {
    protected CompositeDisposable disposables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDisposables();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        disposeAll();

        super.onDestroyView();
    }

    public final void initDisposables() {
        // A disposed CompositeDisposable disposes anything added to it at once, so a fresh one is
        // made instead of reusing it.
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
    }

    public final void disposeAll() {
        if (disposables != null) {
            disposables.dispose();
            // After this, addDisposable throws NullPointerException until initDisposables runs
            // again. A view re-created from the back stack does not pass through onCreate, so it
            // does not reset this on its own.
            disposables = null;
        }
    }

    public final void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }
}
