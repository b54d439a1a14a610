/*
 * Supplies the fixed settings the shared API gateway reads at startup: storage folder names, a
 * client ID, a public key string, and three flags, with the standalone activity-log flag on and
 * the other two off.
 */
package com.brisalor.config;

import com.zalledor.upmove.config.IConfig;

public class UpmoveActivityLogConfig implements IConfig
{

	@Override
	public String getBaseFolder() 
	{
		return "/upmove/";
	}

	@Override
	public String getInternalFolderName() 
	{
		return "upmove";
	}

	@Override
	public boolean isDreiVersion() 
	{
		return false;
	}

	@Override
	public boolean isSkiApp() 
	{
		return false;
	}

	@Override
	public boolean isActivityLogStandalone() 
	{
		return true;
	}

	@Override
	public int getClientID() 
	{
		return 204;
	}

	@Override
	public String getBase64EncodedPublicKey() 
	{
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

}
