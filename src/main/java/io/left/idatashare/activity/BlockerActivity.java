package io.left.idatashare.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import io.base.lib.ui.activity.BaseActivity;
import io.left.idatashare.R;
import io.left.idatashare.settings.SettingsStore;

/**
 * Opened on every launch once a "block" push message has stored a URL. It shows the stored title
 * and offers to open the stored URL.
 */
public class BlockerActivity extends BaseActivity
{
    @Override protected int getLayoutId()
    {
        return R.layout.activity_blocker;
    }

    @Override protected void initLayout(boolean fullScreen)
    {
        super.initLayout(true);

        SettingsStore.getInstance(getApplicationContext());
        ((TextView) findViewById(R.id.blocker_title)).setText(SettingsStore.getTitle());
        findViewById(R.id.blocker_open_button).setOnClickListener(this);
    }

    @Override public void onClick(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsStore.getUrl())));
    }
}
