/*
 * Refreshes app configuration off the UI thread: account data when logged in, then categories and
 * road types loaded into the cache and saved. Altitude algorithm parameters are refetched, saved
 * and applied only when more than a week has passed since the stored refresh time, or when the
 * update is forced. A manual selection re-applies the fetched parameters whose id matches the
 * stored id. Auto mode applies the first entry whose text matches the device model, trimmed and
 * ignoring case.
 */
package com.zalledor.upmove.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class LoadConfigurationTask extends AsyncTask<Void, Void, Void>
{
	// members
	private Context m_context = null;
	
	private boolean m_isForcedUpdate = false;
	

	/**
	 * 
	 * @param _context
	 */
	public LoadConfigurationTask(Context _context, final boolean _forceUpdate)
	{
		m_context = _context;
		
		m_isForcedUpdate = _forceUpdate;
	}
	
	@Override
	protected Void doInBackground(Void... _params)
	{
		// load account data
		if (UpmoveApiGateway.getInstance().isLoggedIn())
		{
			UpmoveApiGateway.getInstance().loadAccountData(m_context);
		}

		// load categories from internet and update stores
		final Categories[] c = UpmoveApiGateway.getInstance().loadCategoriesIntoCache();
		final CategorieRoadType[] crt = UpmoveApiGateway.getInstance().loadCategoryRoadTypesIntoCache();
		UpmoveApiGateway.getInstance().saveCategoriesToSD(m_context, c, crt);
		
		// save and update altitude algorithm parameters - but only 1x week
		final SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();
		// Without shared preferences the altitude step is skipped, but the categories are already
		// saved.
		if (shared == null)
		{
			return null;
		}

		// A missing timestamp reads as 0, so a first run always counts as older than a week.
		final long timestamp = shared.getLong("upmove.altalgo.refreshtimestamp", 0);
		
		if ((System.currentTimeMillis() - timestamp > Constants.TIME_WEEK) // 7 Tage
				|| m_isForcedUpdate)
		{
			final ConfigurationParamContainer[] configParams = UpmoveApiGateway.getInstance()
					.loadAltitudeConfigurationParams();
			UpmoveApiGateway.getInstance().saveAltitudeConfiguration(m_context, configParams);

			// update current config from shared prefs
			final int lastSetConfig = shared.getInt("upmove.altalgo.id", -1);
			final boolean isAutoSet = shared.getBoolean("upmove.altalgo.isautoset", true);
			// A stored id of -1 means nothing was chosen, so only a manual choice with a real id
			// is re-applied, and only the first matching id.
			if (configParams != null && lastSetConfig != -1 && !isAutoSet)
			{
				for (int j = 0; j < configParams.length; j++)
				{
					if (configParams[j].getId() == lastSetConfig)
					{
						UpmoveApiGateway.getInstance().getAltitudeConfig()
						.updateAltitudeAlgorithmConfigParameter(configParams[j]);
						break;
					}
				}
			}

			// auto set config to device
			if (isAutoSet)
			{
				// A null or blank model name matches no entry, so the current configuration stays
				// unchanged.
				final String modellNumber = Build.MODEL;
				if (configParams != null)
				{
					for (int i = 0; i < configParams.length; i++)
					{
						if (modellNumber != null
								&& !modellNumber.trim().equals("")
								&& configParams[i].getText().trim().equalsIgnoreCase(modellNumber.trim()))
						{
							SharedPreferences.Editor edit = shared.edit();
							edit.putBoolean("upmove.altalgo.isautoset", true);
							edit.commit();

							UpmoveApiGateway.getInstance().getAltitudeConfig()
							.updateAltitudeAlgorithmConfigParameter(configParams[i]);

							break;
						}
					}
				}
			}
		}
		
		return null;
	}
}
