package io.left.idatashare.app;

import android.content.Context;

import io.left.idatashare.model.UsageStats;
import io.left.idatashare.settings.SettingsStore;

import java.util.ArrayList;

public final class ConsumerListLoader {

    private SettingsStore dataStore;
    public ConsumerListListener listener;
    public Context context;

    public ConsumerListLoader(Context context) {
        this.context = context;
        dataStore = SettingsStore.getInstance(context);
    }

    public interface ConsumerListListener {
        void onConsumersLoaded(ArrayList<UsageStats> usages);
    }

}
