/*
 * Turns a stream of location fixes into running trip statistics: current and average speed, total
 * climb and descent, and distance. A caller feeds each fix to addNewLocation, which updates the
 * totals, pushes them to the stats listener through updateStats, and then reports the point to the
 * recording listener. The distance threshold is read from shared preferences at construction, on
 * reset and on config change. reset clears all totals between trips, and setStatsFromAutosave can
 * seed climb, descent, distance and average speed from a saved track.
 */
package com.zalledor.upmove.service;

import android.location.Location;

import com.zalledor.upmove.data.AutoSaveTrack;
import com.zalledor.upmove.data.ElevationDifferenceContainer;
import com.zalledor.upmove.listener.OnConfigChangedListener;
import com.zalledor.upmove.listener.RecordingTrackListener;
import com.zalledor.upmove.listener.StatsListener;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import org.osmdroid.util.GeoPoint;

public class StatsBuilder implements OnConfigChangedListener{
	
	private static final String TAG = StatsBuilder.class.getSimpleName();

	/**
	 * Anchor for distance measurement; it moves only once a fix is farther than
	 * m_recordingDistance from it.
	 */
	private Location m_lastLocation = null;
	private boolean m_isAscentSupport = false;
	private double m_currentSpeed = 0;
	private double m_lastAltitude = 0;
	private double m_altitudeUp = 0, m_altitudeDown = 0;
	private double m_avgSpeed = 0;
	private float m_accuracy = 0;
	private double m_distanceToDisplay = 0;
	private int m_recordingTimeIntervall=5000;
	private int m_recordingDistance=10;
	
	/**
	 * Running sum and count behind m_avgSpeed; only speeds above 0.5 are added.
	 */
	private double m_sumSpeed = 0;
	private double m_sumSpeedCount = 0;
	
	private RecordingTrackListener m_recordingTrackListener = null;
	private StatsListener m_statsListener = null;
	
	public void setRecordingListener(RecordingTrackListener _recordListener){
		m_recordingTrackListener = _recordListener;
	}
	
	public StatsBuilder(){
		if(UpmoveApiGateway.getInstance() != null && UpmoveApiGateway.getInstance().getShared() != null){
			m_recordingDistance = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configdistance", 10);
			m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configintervall",5000);
		}
	}

	public void setStatsListener(StatsListener _statsListener){
		m_statsListener = _statsListener;
	}
	
	public void removeStatsListener(){
		m_statsListener = null;
	}
	
	/**
	 * The first fix after construction or reset only sets the anchor and sends no update.
	 */
	public void addNewLocation(Location _location, double _averageAltitude, ElevationDifferenceContainer _edc, boolean _ignoreNextAltitudeDifference){
		
		m_accuracy = _location.getAccuracy();
		
		if(m_lastLocation != null){
			
			double currentSpeed = _location.getSpeed();
			
			// Readings within 1 of 128 are skipped, so the previous current speed is kept.
			if(!(Math.abs(currentSpeed -128) < 1)){
				if(_location.hasSpeed()){
					m_currentSpeed = currentSpeed;
					
					// For example, speeds of 2.0, 0.3 and 4.0 give an average of 3.0, because 0.3
					// is left out.
					if(m_currentSpeed > 0.5){//avoid 0 in stop situations
						m_sumSpeed += m_currentSpeed;
						m_sumSpeedCount += 1;
						
						m_avgSpeed = m_sumSpeed / m_sumSpeedCount;
					}
				}
			}
			
			// Zero means no altitude is stored yet, so the first sample after a reset is never
			// counted as climb or descent.
			if(m_lastAltitude != 0 && !_ignoreNextAltitudeDifference){
				double deltaAlt = Math.abs(_averageAltitude - m_lastAltitude);
				if(_averageAltitude > m_lastAltitude){
					m_altitudeUp += deltaAlt;
				}else if(_averageAltitude < m_lastAltitude){
					m_altitudeDown += deltaAlt;
				}
			}
			m_lastAltitude = _averageAltitude;
			// A supplied container replaces the climb and descent just computed.
			if(_edc!=null){
				m_altitudeUp=_edc.altitudeUp;
				m_altitudeDown=_edc.altitudeDown;
			}
			// Small moves build up against the fixed anchor. With a threshold of 10 and three 4 m
			// steps in a line, the third fix is 12 m away, so 12 is added and the anchor moves
			// there.
			double distance = m_lastLocation.distanceTo(_location);
			if(distance > m_recordingDistance){
				
				// In ascent mode the anchor still advances, but no distance is added.
				if(!m_isAscentSupport)
					m_distanceToDisplay += distance;
				
				m_lastLocation = _location;
			}
			
			updateStats(m_currentSpeed, _averageAltitude, m_altitudeUp, m_altitudeDown, m_avgSpeed, m_distanceToDisplay,m_accuracy);
			
			if(m_recordingTrackListener != null)
			{
				m_recordingTrackListener.onNewTrackPointUpate(new GeoPoint(_location));
			}
			
		}else{
			m_lastLocation = _location;
		}
	}
	
	/**
	 * Pushes a new altitude with the other stats unchanged and touches no totals.
	 */
	public void showAltitude(double _alt){
		updateStats(m_currentSpeed, _alt, m_altitudeUp, m_altitudeDown, m_avgSpeed, m_distanceToDisplay,m_accuracy);
	}
	
	private void updateStats(Double _speed,Double _altitude,Double _altUp,Double _altDown,Double _avgspeed,Double _distance,Float _accuracy){
		
		if(m_statsListener != null){
			m_statsListener.onStatsUpdate(_speed, _altitude, _altUp, _altDown, _avgspeed, _distance,_accuracy);
		}
	}
	
	public void reset(){
		m_lastLocation = null;
		m_lastAltitude = 0;
		m_recordingDistance = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configdistance", 10);
		m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configintervall", 5000);
		m_currentSpeed = 0;
		m_altitudeUp = 0;
		m_altitudeDown = 0;
		m_avgSpeed = 0;
		m_distanceToDisplay = 0;
		
		m_sumSpeed = 0;
		m_sumSpeedCount = 0;
		
		// Sends zeros so the display clears at once.
		updateStats(0.0, 0.0, 0.0, 0.0, 0.0, 0.0,0f);
	}
	
	public void setIsAscentSupport(boolean _isAscentSupport){
		m_isAscentSupport = _isAscentSupport;
	}
	
	public double getAltUp(){
		return m_altitudeUp;
	}
	
	public double getAltDown(){
		return m_altitudeDown;
	}
	
	public double getOverallDistance(){
		return m_distanceToDisplay;
	}
	
	public double getAvgSpeed(){
		return m_avgSpeed;
	}
	
	/**
	 * m_sumSpeed and m_sumSpeedCount are left as they are, so the next counted speed recomputes
	 * m_avgSpeed from them and replaces the restored value.
	 */
	public void setStatsFromAutosave(AutoSaveTrack _ast){
		if(_ast != null){
			m_altitudeUp = _ast.getAltUp();
			m_altitudeDown = _ast.getAltDown();
			m_distanceToDisplay = _ast.getDisplayedDistance();
			m_avgSpeed = _ast.getAvgSpeed();
		}
	}

	@Override
	public void onConfigChanged() {
		m_recordingDistance = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configdistance", 10);
		m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configintervall", 5000);
		
	}
}
