/*
 * Fills the about screen's two text views once the host activity is ready: a version string built
 * from a fixed version literal, and a release-date string built by formatting a fixed
 * epoch-millisecond timestamp.
 */
package io.left.idatashare.activity;

import android.widget.TextView;

import io.base.lib.ui.fragment.BaseFragment;
import io.left.idatashare.R;

import java.text.SimpleDateFormat;

public class AboutFragment extends BaseFragment
{
    @Override protected int getLayoutId()
    {
        return R.layout.fragment_about;
    }

    @Override protected void onActivityReady()
    {
        super.onActivityReady();

        String versionText = String.format(getString(R.string.app_version), "0.1.6");
        ((TextView)getView().findViewById(R.id.version_text_view)).setText(versionText);
        // The pattern uses the device's default locale, so day and month names follow the system
        // language.
        SimpleDateFormat s = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
        String lastUpdateText = String.format(getString(R.string.app_release_date), s.format(1517835900681L));
        ((TextView)getView().findViewById(R.id.last_update_text_view)).setText(lastUpdateText);
    }

}
