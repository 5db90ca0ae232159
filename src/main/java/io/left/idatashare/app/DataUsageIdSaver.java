/*
 * Stores the data share id from an initial_data reply in SettingsStore under "data_usage_id",
 * writing through its static editor and committing at once.
 */
package io.left.idatashare.app;

import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.settings.SettingsStore;

public final class DataUsageIdSaver implements ApiCallbacks.DataShareIdListener {

    final ConsumerListLoader loader;

    public DataUsageIdSaver(final ConsumerListLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onDataShareId(final String id) {
        SettingsStore.editor.putString("data_usage_id", id);
        SettingsStore.editor.commit();
    }
}
