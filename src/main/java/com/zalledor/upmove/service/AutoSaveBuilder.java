/*
 * Keeps a running copy of a recording in a fixed file on external storage and later turns that
 * file into a regular, not uploaded tour. autoSaveTrack starts an AsyncTask that raises the
 * in-memory busy flag, sets the "com.brisalor.autosave" preference, serializes the AutoSaveTrack
 * and clears the flag when done. saveAutosavedTour reads the same file on a new thread through a
 * class-filtering ObjectInputStream and builds GPX, Track and TrackData from it. It stores them
 * through UpmoveApiGateway and then resets the preference. The busy flag keeps writes from
 * overlapping, while the preference outlives the process and marks that an autosave file is
 * pending.
 */
package com.zalledor.upmove.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.zalledor.upmove.data.AutoSaveTrack;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.GPXUtilities;
import com.zalledor.upmove.utilities.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class AutoSaveBuilder
{
    private static final String TAG = AutoSaveBuilder.class.getSimpleName();
    
    /**
     * Set in onPreExecute and cleared in onPostExecute, so it covers the whole write;
     * autoSaveTrack drops, rather than queues, requests that arrive while it is true.
     */
    private boolean isCurrentlyAutosaving = false;
    
    /**
     * Returns at once and gives no result, because loading and saving run on a new thread.
     */
    public void saveAutosavedTour(final Context _ctx)
    {
        Thread autoSaveThread = new Thread()
        {
            @Override 
            public void run() 
            { 
                AutoSaveTrack autosave = AutoSaveBuilder.this.loadTmpTrack();
                if(autosave == null)
                {
                    Log.e(TAG, "FAILED to load and save autosaved track.");
                }
                else
                {
                    // The name uses the recording start (m_timestamp, in milliseconds) with a
                    // 24-hour clock cut to the minute; java.sql.Date is a java.util.Date, so
                    // SimpleDateFormat accepts it.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                    Date date = new Date(autosave.m_timestamp);

                    String tourname = "Aufzeichnung " + sdf.format(date);

                    saveTrack(autosave, tourname, _ctx);

                    // Reached only after a successful load and whatever saveTrack returned, so a
                    // file that fails to load leaves the preference set to true.
                    SharedPreferences.Editor editor = UpmoveApiGateway.getInstance().getShared().edit();
                    editor.putBoolean("com.brisalor.autosave", false);
                    editor.commit();
                }
            } 
        }; 
        
        autoSaveThread.start();
    }
    
    /**
     * Saves the recorded track as a not uploaded tour with its GPX, POIs, road maps and road types.
     */
    public boolean saveTrack(AutoSaveTrack autosave, String tourname, Context _ctx)
    {
        // All recorded locations go into one segment in their recorded order.
        GPXUtilities.TrkSegment trkSeg = new GPXUtilities.TrkSegment();

        trkSeg.points.addAll(autosave.m_locations);

        GPXUtilities.Track gpxtrack = new GPXUtilities.Track();
        gpxtrack.name = tourname;

        gpxtrack.segments.add(trkSeg);

        GPXUtilities.GPXFile gpx = new GPXUtilities.GPXFile();
        gpx.author = "www.tracks.example";
        // Bounds are copied from the autosave and not recomputed from the points.
        gpx.bounds.maxlat = autosave.m_maxlat;
        gpx.bounds.maxlong = autosave.m_maxlong;
        gpx.bounds.minlat = autosave.m_minlat;
        gpx.bounds.minlong = autosave.m_minlong;
        gpx.tracks.add(gpxtrack);

        String gpxData = GPXUtilities.writeGpxToString(gpx);

        Track track = new Track();
        // One temporary id serves as the track id and as both the id and trackId of its TrackData,
        // which ties the two records together.
        track.setId(UpmoveApiGateway.getInstance().getNewTempId());
        track.setCategoryId(autosave.m_categoryId);
        track.setIsOwn(true);
        track.setName(tourname);
        track.setDescription("");
        track.setElevationDifference(autosave.m_elevationUp);
        // The cast truncates the distance, e.g. 1234.9 becomes 1234.
        track.setLength((int)autosave.m_overallDistance);
        // Milliseconds are turned into whole minutes by integer division, e.g. a difference of
        // 150000 gives 150000/1000/60 = 2.
        track.setDuration((int)((autosave.m_lastLocUpdate - autosave.m_timestamp)/1000/60));
        // Ratings start at zero because a recording has none.
        track.setUphill((float) 0);
        track.setDownhill((float) 0);
        track.setFitness((float) 0);
        track.setTechnique((float) 0);

        TrackData trackData = new TrackData();
        String[] gpxStrings = Util.splitStringToArray(gpxData);
        trackData.setId(track.getId());
        trackData.setTrackId(track.getId());
        trackData.setData(gpxStrings);
        trackData.setFormat(1);
        // A null list leaves the TrackData field unset, while an empty list yields an empty array.
        if(autosave.m_pointOfInterests != null)
            trackData.setPois(autosave.m_pointOfInterests.toArray(new PointOfInterest[0]));
        if(autosave.m_roadMaps != null)
            trackData.setRoadMap(autosave.m_roadMaps.toArray(new RoadMap[0]));
        if(autosave.m_roadTypes != null)
            trackData.setRoadTypes(autosave.m_roadTypes.toArray(new RoadType[0]));

        boolean saved = UpmoveApiGateway.getInstance().saveTourToSd(track, trackData, true, _ctx);
        // The tour cache is reset even when saving failed.
        UpmoveApiGateway.getInstance().resetTourCache();
        return saved;
    }
    
    public AutoSaveTrack loadTmpTrack()
    {
        // The same path that doInBackground writes to.
        String filePath = Environment.getExternalStorageDirectory().toString() + "/upmove/tmp/autosave";
        
        try (FileInputStream fis = new FileInputStream(filePath))
        {
            // resolveClass rejects every class that isAutoSaveClass does not accept, before any
            // object of it is created.
            ObjectInputStream ois = new ObjectInputStream(fis)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if(!isAutoSaveClass(desc.getName()))
                    {
                        // InvalidClassException is an IOException, so a rejected file ends in the
                        // IOException handler and the method returns null.
                        throw new InvalidClassException(desc.getName(), "Unexpected class in autosave file");
                    }
                    return super.resolveClass(desc);
                }
            };
            AutoSaveTrack autoSave = (AutoSaveTrack) ois.readObject();
            ois.close();
            return autoSave;
        } 
        catch (FileNotFoundException e) 
        {
            
            e.printStackTrace();
        }
        catch (OptionalDataException e) 
        {
            
            e.printStackTrace();
        } 
        catch (ClassNotFoundException e) 
        {
            
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            
            e.printStackTrace();
        }
        
        // Any missing file or read failure gives null after its stack trace is printed.
        return null;
    }
    
    /**
     * Takes a serialization class name. Each leading '[' marks one array level and is stripped. A
     * single remaining character is a primitive element type, so "[I" and "[[D" pass. An object
     * array such as "[Ljava.lang.String;" is reduced to "java.lang.String" and then faces the same
     * package check as a plain name. Any other array form is refused.
     */
    private static boolean isAutoSaveClass(String _name)
    {
        String name = _name;
        boolean isArray = false;
        while(name.startsWith("["))
        {
            name = name.substring(1);
            isArray = true;
        }
        if(isArray)
        {
            if(name.length() == 1)
                return true;
            if(name.startsWith("L") && name.endsWith(";"))
                name = name.substring(1, name.length() - 1);
            else
                return false;
        }
        return name.startsWith("com.zalledor.upmove.")
                || name.startsWith("java.lang.")
                || name.startsWith("java.util.");
    }
    
    /**
     * Only MEDIA_MOUNTED counts; a read-only or missing medium gives false.
     */
    boolean checkForExternalStorage()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    public boolean isCurrentlyAutosaving()
    {
        return isCurrentlyAutosaving;
    }

    public void setCurrentlyAutosaving(boolean isCurrentlyAutosaving)
    {
        this.isCurrentlyAutosaving = isCurrentlyAutosaving;
    }
    
    /**
     * Speichert den übergebenen Track zwischen, sofern gerade kein Speichervorgang läuft.
     * @param _autosaveTrack Der zwischenzuspeichernde Track.
     */
    public void autoSaveTrack(AutoSaveTrack _autosaveTrack)
    {
        // The check runs on the calling thread, and the flag is set only when onPreExecute runs.
        if(!isCurrentlyAutosaving)
            new AutoSaveTempTrackToSD(_autosaveTrack).execute();
    }
    
    /**
     * Schreibt den zwischengespeicherten Track im Hintergrund auf die SD-Karte.
     */
    class AutoSaveTempTrackToSD extends AsyncTask<Void, Void, Boolean>
    {
        private AutoSaveTrack m_autoSaveTrack = null;
        
        protected AutoSaveTempTrackToSD(AutoSaveTrack _autosaveTrack)
        {
            m_autoSaveTrack = _autosaveTrack;
        }
        
        /**
         * Runs on the UI thread before doInBackground. The preference is set before the file is
         * written, so it can be true while no complete file exists yet.
         */
        protected void onPreExecute() 
        {
            setCurrentlyAutosaving(true);
            
            SharedPreferences.Editor editor = UpmoveApiGateway.getInstance().getShared().edit();
            editor.putBoolean("com.brisalor.autosave", true);
            editor.commit();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            String tourFileName = "autosave";
            
            if(checkForExternalStorage())
            {
                // mkdir creates just one level, so the base folder must exist before tmp is made.
                // Its result is ignored, and a failure shows up as a FileNotFoundException when
                // the stream is opened.
                String basepath = Environment.getExternalStorageDirectory().toString() + "/upmove/";
                
                File baseFolder = new File(basepath);
                
                if(!baseFolder.exists())
                {
                    baseFolder.mkdir();
                }
                
                basepath = basepath + "tmp/";
                
                File tempFolder = new File(basepath);
                
                if(!tempFolder.exists())
                {
                    tempFolder.mkdir();
                }
                
                // Each run overwrites the previous autosave, so only the newest snapshot survives.
                try (FileOutputStream fos = new FileOutputStream(basepath + tourFileName))
                {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(this.m_autoSaveTrack);
                    oos.close();
                    
                    return true;
                }
                catch(FileNotFoundException fnfe)
                {
                    fnfe.printStackTrace();
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
            
            // Reached when storage is not mounted or the write threw.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean _success)
        {
            // Runs whether or not the write succeeded; the preference stays set until
            // saveAutosavedTour clears it.
            setCurrentlyAutosaving(false);
        }
    }
}
