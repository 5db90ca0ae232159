package io.left.idatashare.model.task;

import android.content.Context;

import io.base.lib.core.mvp.Presenter;

/**
 * A navigation request a page hands to its host through attachPresenter: output says what to do,
 * data carries the flags the host reads for it.
 */
public final class NavigationRequest extends Presenter<NavigationTask, Presenter.Input, NavigationTaskType> {
    public Context context;
}
