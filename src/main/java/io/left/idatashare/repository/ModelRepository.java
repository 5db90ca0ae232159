/*
 * Looks up usage-stats models by IP address, first in the stored records through a UserDao, then
 * among the models registered in UserViewRegistry, and sets the unsent byte count on the one
 * found.
 */
package io.left.idatashare.repository;

import android.content.Context;

import io.left.idatashare.app.database.UserDao;
import io.left.idatashare.app.database.UserViewRegistry;
import io.left.idatashare.model.UsageStats;

import java.util.ArrayList;

public final class ModelRepository {

	private static ModelRepository instance = null;
	private Context context = null;
    public UserDao userDao = null;

	private ModelRepository(Context context) {
		this.context = context;
        this.userDao = new UserDao(context);
	}

	/**
	 * Builds the instance on the first call only; contexts passed on later calls are ignored.
	 */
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

        return this.userDao.findLatestByIp(ip);

    }

    /**
     * Sets the consumer's unsent bytes on its model: the stored one of this ip, else the one the
     * consumer registered with (cr). The caller saves it.
     */
    public UsageStats updateModel(String ip, long bytes) {

        UsageStats model = getModel(ip);
        if (model == null && ip != null) {
            // Loops over a copy of the registry's keys, not the live key set, and stops at the
            // first match.
            for (UsageStats user : new ArrayList<UsageStats>(UserViewRegistry.getInstance().views.keySet())) {
                if (ip.equals(user.ipAddress)) {
                    model = user;
                    break;
                }
            }
        }

        // Replaces the count rather than adding to it. With no match anywhere, the method returns
        // null and changes nothing.
        if (model != null) {
            model.unsentUsedData = bytes;
        }
        return model;
    }


}
