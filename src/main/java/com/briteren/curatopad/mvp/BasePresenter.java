package com.briteren.curatopad.mvp;

/**
 * What every presenter is to its view: a presenter hands itself over with setPresenter.
 */
public interface BasePresenter {
}
