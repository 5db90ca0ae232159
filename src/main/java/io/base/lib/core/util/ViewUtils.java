/*
 * View lookups that return null instead of throwing when the host or the id does not fit.
 */
package io.base.lib.core.util;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.left.idatashare.R;

public final class ViewUtils {

    public static View findView(Activity activity, int viewId) {
        View view = null;
        // A null activity, or an id of zero or less, gives null without a lookup.
        if (activity != null && viewId > 0) {
            view = activity.findViewById(viewId);
        }
        return view;
    }

    public static View findView(Fragment fragment, int viewId) {
        View view = null;
        // The fragment itself must not be null, and its root is null until onCreateView has
        // returned.
        View root = fragment.getView();
        if (root != null && viewId > 0) {
            view = root.findViewById(viewId);
        }
        return view;
    }

    public static Button findSettingOkButton(Activity activity) {
        Button button = null;
        if (activity != null) {
            // The cast throws ClassCastException if this id belongs to something other than a
            // Button.
            button = (Button) activity.findViewById(R.id.button_setting_ok);
        }
        return button;
    }

    public static TextView findTextView(Activity activity, int viewId) {
        TextView value = null;
        if (activity != null && viewId > 0) {
            value = (TextView) activity.findViewById(viewId);
        }
        return value;
    }

    public static Toolbar findToolbar(Activity activity, int toolBarId) {
        View view = findView(activity, toolBarId);
        // A missing id or a view that is not a Toolbar gives null, not an exception.
        return Toolbar.class.isInstance(view) ? (Toolbar) view : null;
    }

}
