package com.syvalio.discovery.presenter;

/**
 * Interface marker for View
 */
public interface MvpView {

}
