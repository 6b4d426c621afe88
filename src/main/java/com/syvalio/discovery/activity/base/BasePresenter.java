/*
 * Holds a view and a CompositeDisposable for one attach–detach cycle, registering with Events on
 * attach and unregistering on detach.
 */
package com.syvalio.discovery.activity.base;

import com.syvalio.discovery.event.Events;

import io.reactivex.disposables.CompositeDisposable;

public class BasePresenter<View> {
    protected View view;
    protected CompositeDisposable disposables;

    public void attach(View view) {
        this.view = view;
        createSubscriptions();
        Events.register(this);
    }

    public final void detach() {
        view = null;
        disposeSubscriptions();
        Events.unregister(this);
    }

    /**
     * Does nothing when already disposed, so detach can follow a manual dispose.
     */
    public final void disposeSubscriptions() {
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
    }

    public final void createSubscriptions() {
        disposables = new CompositeDisposable();
    }

    public final View getView() {
        return view;
    }

}
