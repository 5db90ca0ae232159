package io.left.idatashare.repository;

import android.content.Context;

import io.left.idatashare.app.database.UserDao;
import io.left.idatashare.model.UsageStats;

public final class ModelRepository {

	private static ModelRepository instance = null;
	private Context context = null;
    public UserDao store = null;

	private ModelRepository(Context context) {
		this.context = context;
        this.store = new UserDao(context);
	}

	public static ModelRepository getInstance(Context context) {
		if (instance == null) {
			instance = new ModelRepository(context);
		}
		return instance;
	}

    public UsageStats getModel(String ip) {

        if(ip == null)
        {
            return null;
        }

        UsageStats model = null;
		model = this.store.findLatestByIp(ip);

        if (model != null) {
            return model;
        }
        else {
            return null;
        }

    }


}
