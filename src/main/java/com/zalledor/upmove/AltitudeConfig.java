/*
 * Holds the tuning values of an altitude algorithm as public mutable fields, starting from
 * built-in defaults. The no-argument update reloads them from the shared preferences supplied by
 * UpmoveApiGateway. The container overload applies server-sent values, writes them to the same
 * preference keys and commits them. A container update on one instance is therefore seen by
 * another instance only after that instance calls the no-argument reload.
 */
package com.zalledor.upmove;

import android.content.SharedPreferences;
import android.util.Log;

import com.zalledor.upmove.data.api.ConfigurationParam;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class AltitudeConfig {

	private static final String TAG = AltitudeConfig.class.getSimpleName();

	/**
	 * Static, so one value is shared by every instance; only the container overload sets it, and
	 * it also stores it under its own preference key.
	 */
	public static int ID=0;
	/**
	 * Each initializer equals the fallback used in the reload below.
	 */
	public int MAXELEVATIONVALUES = 13;
	public int OUTLIER_GRAD_UP = 20;
	public int OUTLIER_GRAD_DOWN = 20;
	public int TENDENCY_UP_INEQUALITY = 2;
	public int TENDENCY_DOWN_INEQUALITY = 2;
	public int NUMBER_VALUES_CALIBRATON = 100;
	public int TIME_FOR_CALIBRATION = 600;
	public float TENDENCY_CHECK_VALUE = 6.0f;

	//Class Constructor
	public AltitudeConfig() {

	}

	/**
	 * Keys never written fall back to the same defaults as the field initializers, so on a fresh
	 * install this call leaves every value as it was.
	 */
	public void updateAltitudeAlgorithmConfigParameter() {
		final SharedPreferences c_shared = UpmoveApiGateway.getInstance().getShared();
		MAXELEVATIONVALUES= 		c_shared.getInt("upmove.altalgo.maxelevation",13);
		OUTLIER_GRAD_UP= 		c_shared.getInt("upmove.altalgo.outliergradup",20);
		OUTLIER_GRAD_DOWN= 		c_shared.getInt("upmove.altalgo.outliergraddown",20);
		TENDENCY_UP_INEQUALITY= 		c_shared.getInt("upmove.altalgo.tendencyup",2);
		TENDENCY_DOWN_INEQUALITY= 		c_shared.getInt("upmove.altalgo.tendencydown",2);
		NUMBER_VALUES_CALIBRATON= 		c_shared.getInt("upmove.altalgo.numbercalibration",100);
		TIME_FOR_CALIBRATION= 		c_shared.getInt("upmove.altalgo.timecalibration",600);
		TENDENCY_CHECK_VALUE= 		c_shared.getFloat("upmove.altalgo.tendencycheck",6.0f);
	}

	public void updateAltitudeAlgorithmConfigParameter(final ConfigurationParamContainer _cpc) 
	{
		final SharedPreferences.Editor c_shared = UpmoveApiGateway.getInstance().getShared().edit();
		ID = _cpc.getId();
		c_shared.putInt("upmove.altalgo.id", ID);
		// Walking from the last element to the first means that when two params share an id, the
		// one at the lower index is applied last and wins.
		final ConfigurationParam[] cp=_cpc.getParams();
		// server values are transmitted scaled by 1e6
		for(int i=cp.length-1;i>=0;i--)
		{
			// Ids other than 1 to 8 are ignored, leaving both the field and its stored value
			// unchanged.
			switch(cp[i].getId())
			{
			case 1:
				// The int cast truncates toward zero, so a value of 13999999 gives 13.999999 and
				// then 13.
				MAXELEVATIONVALUES = (int)((double)cp[i].getValue()/1000000.0d);
				c_shared.putInt("upmove.altalgo.maxelevation",MAXELEVATIONVALUES);
				break;
			case 2:
				OUTLIER_GRAD_UP = (int)((double)cp[i].getValue()/1000000.0d);		
				c_shared.putInt("upmove.altalgo.outliergradup",OUTLIER_GRAD_UP);
				break;
			case 3:
				OUTLIER_GRAD_DOWN = (int)((double)cp[i].getValue()/1000000.0d);
				c_shared.putInt("upmove.altalgo.outliergraddown",OUTLIER_GRAD_DOWN);
				break;
			case 4:
				TENDENCY_UP_INEQUALITY = (int)((double)cp[i].getValue()/1000000.0d);
				c_shared.putInt("upmove.altalgo.tendencyup",TENDENCY_UP_INEQUALITY);
				break;
			case 5:
				TENDENCY_DOWN_INEQUALITY = (int)((double)cp[i].getValue()/1000000.0d);
				c_shared.putInt("upmove.altalgo.tendencydown",TENDENCY_DOWN_INEQUALITY);
				break;
			case 6:
				NUMBER_VALUES_CALIBRATON = (int)((double)cp[i].getValue()/1000000.0d);
				c_shared.putInt("upmove.altalgo.numbercalibration",NUMBER_VALUES_CALIBRATON);
				break;
			case 7:
				TIME_FOR_CALIBRATION = (int)((double)cp[i].getValue()/1000000.0d);
				c_shared.putInt("upmove.altalgo.timecalibration",TIME_FOR_CALIBRATION);
				break;
			case 8:
				// Unlike the integer cases, this keeps the fraction, so 6500000 gives 6.5.
				TENDENCY_CHECK_VALUE = (float)((double)cp[i].getValue()/1000000.0d);
				c_shared.putFloat("upmove.altalgo.tendencycheck",TENDENCY_CHECK_VALUE);
				break;
			}
		}
		// commit writes synchronously and reports success, but the fields above are already
		// changed in memory either way.
		if (c_shared.commit() == true)
			Log.i(TAG, "saved hm config");
		else
			Log.w(TAG, "couldnt save hm config");
	}
}
