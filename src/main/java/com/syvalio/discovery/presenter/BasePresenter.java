/*
 * Base presenter that holds a public reference to its attached view.
 */
package com.syvalio.discovery.presenter;

public class BasePresenter<T extends MvpView> {
  public T view;
}
