package io.base.lib.core.mvp;

import android.os.Parcelable;

/**
 * Carries an item (data) and what is asked of its view (output) to a View through
 * attachPresenter.
 */
public class Presenter<I extends Item, T extends Presenter.Input, X extends Presenter.Output> {

    public I data;
    public X output;

    public interface Input extends Parcelable {
    }

    public interface Output extends Parcelable {
    }

    public interface View {
        <I extends Item, T extends Presenter.Input, X extends Presenter.Output> void attachPresenter(Presenter<I, T, X> presenter);
    }
}
