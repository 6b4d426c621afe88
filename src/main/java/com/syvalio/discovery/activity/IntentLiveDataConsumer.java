/*
 * Adapts an RxJava Consumer to a MutableLiveData: each item received is cast to Intent and posted
 * with postValue, so items emitted on any thread reach observers on the main thread.
 */
package com.syvalio.discovery.activity;

import android.arch.lifecycle.MutableLiveData;
import android.content.Intent;

import io.reactivex.functions.Consumer;

public final class IntentLiveDataConsumer implements Consumer {
    private final MutableLiveData liveData;

    private IntentLiveDataConsumer(MutableLiveData liveData) {
        this.liveData = liveData;
    }

    public static Consumer create(MutableLiveData liveData) {
        return new IntentLiveDataConsumer(liveData);
    }

    @Override
    public final void accept(Object o) {
        // A non-Intent item throws ClassCastException here.
        this.liveData.postValue((Intent) o);
    }
}
