/*
 * Base AppCompat activity that builds its window in onCreate. It can set full-screen flags, then
 * loads the subclass layout, then uses a toolbar as the action bar with an up arrow. The
 * constructor leaves both ids at zero, so subclasses must override getLayoutId and getToolbarId,
 * or the layout step is skipped. Pressing the up arrow leads to onBackPressed.
 */
package io.base.lib.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import io.base.lib.core.mvp.Item;
import io.base.lib.core.mvp.Presenter;

import io.base.lib.core.util.ViewUtils;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, Presenter.View {

    protected final String tag = this.getClass().getSimpleName();
    private final int layoutId;
    private final int toolbarId;

    public BaseActivity() {
        layoutId = 0;
        toolbarId = 0;
    }

    @Override
    public <I extends Item, T extends Presenter.Input, X extends Presenter.Output> void attachPresenter(Presenter<I, T, X> presenter) {
    }

    public final void setActionBarTitle(String title) {
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Full-screen must be requested before any content view exists, because Android rejects
     * requestWindowFeature once setContentView has run.
     */
    protected void initLayout(boolean fullScreen) {
        if (fullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Releases before Jelly Bean hide the status bar through the window flag alone. Later
            // ones also hide it through the decor view's system UI visibility.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }

        int layoutId = getLayoutId();
        if (layoutId > 0) {
            setContentView(layoutId);
            // Full-screen windows skip the toolbar step. Otherwise a toolbar found by id becomes
            // the action bar, and the up arrow is shown on whichever action bar exists, including
            // one supplied by the theme.
            if (!fullScreen) {
                Toolbar toolbar = ViewUtils.findToolbar(this, getToolbarId());
                if (toolbar != null) {
                    getDelegate().setSupportActionBar(toolbar);
                }
                ActionBar actionBar = getDelegate().getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    protected int getLayoutId() {
        return this.layoutId;
    }

    protected int getToolbarId() {
        return this.toolbarId;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Returning true marks the up press as handled, so the framework does not pass it
                // on.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!TextUtils.isEmpty(null)) {
            getApplication();
        }
    }

}
