/*
 * Runs once when the app process starts and gives the shared API gateway singleton this app's
 * configuration, so later gateway calls see these settings.
 */
package com.brisalor;

import android.app.Application;

import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.brisalor.config.UpmoveActivityLogConfig;

public class UpmoveApp extends Application 
{
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		UpmoveApiGateway api = UpmoveApiGateway.getInstance();
		api.initConfig(new UpmoveActivityLogConfig());
	}
}
