/*
 * Base preference fragment that inflates a subclass layout, optionally themed, and falls back to
 * the preference fragment's own view when no layout id is given. Once the activity exists,
 * onActivityCreated stores the host activity and parent fragment as Presenter.View listeners and
 * then calls onActivityReady. Subclasses can therefore rely on those listeners from that hook
 * onward.
 */
package io.base.lib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import io.base.lib.core.mvp.Item;
import io.base.lib.core.mvp.Presenter;

import io.base.lib.ui.activity.BaseActivity;

public abstract class BaseFragment extends PreferenceFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Presenter.View {

    public Presenter.View activityListener;
    protected Presenter.View parentListener;
    private final int layoutId;
    private final int themeId;

    /**
     * Both ids start at zero, which means no theme wrapper and the inherited view, until a
     * subclass overrides the getters.
     */
    public BaseFragment() {
        layoutId = 0;
        themeId = 0;
    }

    protected int getLayoutId() {
        return this.layoutId;
    }

    @Override
    public final <I extends Item, T extends Presenter.Input, X extends Presenter.Output> void attachPresenter(Presenter<I, T, X> presenter) {
    }

    public final void setActionBarTitle(String title) {
        Activity activity = this.getActivity();
        if (BaseActivity.class.isInstance(activity)) {
            ((BaseActivity) activity).setActionBarTitle(title);
        }
    }

    protected void onActivityReady() {
    }

    protected int getThemeId() {
        return this.themeId;
    }

    @Override
    public Context getContext() {
        Context context = null;
        // Fragment.getContext exists from API 23. Earlier releases fall back to the activity and
        // then to the root view's context, giving null when neither is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = super.getContext();
        } else {
            context = getActivity();
            if (context == null) {
                View view = this.getView();
                if (view != null) {
                    context = view.getContext();
                }
            }
        }
        return context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // Each listener stays null unless the host is a BaseActivity or the parent is a
        // BaseFragment, so users must check for null.
        if (BaseActivity.class.isInstance(activity) && Presenter.View.class.isInstance(activity)) {
            this.activityListener = (Presenter.View) activity;
        }

        Fragment parent = getParentFragment();
        if (BaseFragment.class.isInstance(parent) && Presenter.View.class.isInstance(parent)) {
            this.parentListener = (Presenter.View) parent;
        }

        onActivityReady();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean newValue) {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        int themeId = getThemeId();
        if (themeId > 0) {
            // Cloning the inflater with the themed context applies themeId to every view inflated
            // below it, without changing the activity's theme.
            ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), themeId);
            inflater = inflater.cloneInContext(ctw);
        }
        int layoutId = getLayoutId();
        if (layoutId > 0) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(layoutId, container, false);
        } else {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
