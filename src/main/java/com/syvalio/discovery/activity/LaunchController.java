/*
 * ViewModel that decides where app launch should go and holds the pieces used to deliver it.
 * getLaunchObservable picks the destination: the Intent passed in the "deep_link_intent" extra, or
 * else the Library screen. intentLiveData and disposable are public so the caller can wire that
 * Observable to the LiveData. onCleared disposes the subscription so nothing is posted after the
 * ViewModel is gone.
 */
package com.syvalio.discovery.activity;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import com.syvalio.discovery.Library;
import com.syvalio.discovery.NimApplication;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import timber.log.Timber;

public class LaunchController extends ViewModel {

    public final MutableLiveData<Intent> intentLiveData = new MutableLiveData<>();
    public Disposable disposable;

    @Override
    public final void onCleared() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public static final void logError(Throwable throwable) {
        Timber.d(throwable, "Exploded determining launch behavior");
    }

    public static Observable<Intent> getLaunchObservable(Intent intent) {
        Intent destination;
        Intent parcelableExtra = intent.getParcelableExtra("deep_link_intent");
        if (parcelableExtra == null) {
            destination = buildLaunchIntent(Library.class);
        } else {
            destination = parcelableExtra;
            // setFlags replaces any flags the deep link already carried, so it always starts a new
            // task that clears the old one.
            destination.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // Emits the single destination once and then completes.
        return Observable.just(destination);
    }

    public static Intent buildLaunchIntent(Class activity) {
        // The intent is built on the application context, which is why FLAG_ACTIVITY_NEW_TASK is
        // set alongside clearing the task.
        Intent intent = new Intent(NimApplication.getInstance(), activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

}
