/*
 * Saves and restores the map view state: four edge values, route and track ids, editing and
 * distance flags and two coordinate pairs. Data goes through a serialized Hashtable file in a
 * folder named by appName, with keys shared by doLoad and doSave. Booleans are stored as the
 * Integer 1 or 0. One constructor copies values from a MapInfos; the other loads from disk at
 * once.
 */
package it.brinotor.map;

import android.util.Log;

import it.brinotor.ApplicationCommonPaths;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class SavedData implements Serializable
{
	private final String TAG = SavedData.class.getSimpleName();
	
	private static final long serialVersionUID = 1L;
	public int west;
	public int north;
	public int east;
	public int south;
	public int routeID;
	public int trackID;
	/**
	 * Set to true only after every key has been read; stays false if the file is missing or cannot
	 * be read.
	 */
	private boolean readed;
	
	public boolean editing;
	public boolean distEnabled;
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public int safetyD;
	private String appName = "Marine_Europe";
	
	public SavedData (MapInfos ref, int routeID, int trackID, boolean editing, boolean distEnabled, int x1, int y1, int x2, int y2, String name){
		this.east = ref.getEast();
		this.south = ref.getSouth();
		this.north = ref.getNorth();
		this.west = ref.getWest();
		this.routeID = routeID;
		this.trackID = trackID;
		this.editing = editing;
		this.distEnabled = distEnabled;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.appName = name;
	}
	
	/**
	 * If loading fails, fields keep Java defaults, or whatever was assigned before the failure,
	 * and stateReaded returns false.
	 */
	public SavedData(String name)
	{
		this.appName = name;
		readed = false;
		doLoad();
	}
	
	public boolean stateReaded()
	{
		return readed;
	}
	
	private void doLoad()
	{
		File tmp = null;
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try
		{
			// Same path as doSave builds, so the two must change together.
			tmp = new File(ApplicationCommonPaths.rootPath+"/"+appName+"/mapData.ser");
			fileIn = new FileInputStream (tmp);
			in = new ObjectInputStream(fileIn);
			Hashtable<String, Object> stateMap = (Hashtable<String, Object>)in.readObject();
			in.close();
			fileIn.close();
			// Each value is unboxed from the Integer that doSave wrote under the same key name.
			east  = (Integer) stateMap.get("east");
			west  = (Integer)stateMap.get("west");
			north = (Integer)stateMap.get("north");
			south = (Integer)stateMap.get("south");
			routeID = (Integer)stateMap.get("route");
			trackID = (Integer)stateMap.get("track");
			// Only a stored 1 means true; 0 or any other number reads as false.
			editing = ((Integer)stateMap.get("editing")) == 1;
			distEnabled = ((Integer)stateMap.get("distance")) == 1;
			x1 = (Integer)stateMap.get("x1");
			y1 = (Integer)stateMap.get("y1");
			x2 = (Integer)stateMap.get("x2");
			y2 = (Integer)stateMap.get("y2");
			readed = true;
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch( FileNotFoundException e)
		{
			Log.w(TAG, "mapData.ser not found: " + e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// This exception is taken as a corrupt file, so it is deleted and the next load hits
			// FileNotFoundException instead.
			if (tmp != null && tmp.exists())
				tmp.delete();
		}
		finally
		{
			// Closing again after the explicit closes is harmless, and it also covers paths where
			// an exception skipped them.
			closeQuietly(in);
			closeQuietly(fileIn);
		}
		
	}
	
	public void doSave()
	{
		Hashtable<String, Object> stateMap = new Hashtable<String, Object>();
		stateMap.put("east", east);
		stateMap.put("west", west);
		stateMap.put("north", north);
		stateMap.put("south", south);
		stateMap.put("route", routeID);
		stateMap.put("track", trackID);
		
		stateMap.put("x1", x1);
		stateMap.put("y1", y1);
		stateMap.put("x2", x2);
		stateMap.put("y2", y2);
		// Flags are written as 1 or 0 to match the comparison in doLoad.
		if(editing)
			stateMap.put("editing", Integer.valueOf(1));
		else
			stateMap.put("editing", Integer.valueOf(0));
		if(distEnabled)
			stateMap.put("distance", Integer.valueOf(1));
		else
			stateMap.put("distance", Integer.valueOf(0));
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		try
		{
			File tmp = new File(ApplicationCommonPaths.rootPath+"/"+appName+"/mapData.ser");
			// The old file is removed before writing, so a failure after this point leaves no
			// earlier saved state.
			if(tmp.exists())
				tmp.delete();
			Log.i(TAG, "Creating File/" + tmp.getPath());
			tmp.createNewFile();
			fileOut = new FileOutputStream(tmp);
			out = new ObjectOutputStream(fileOut);
			out.writeObject(stateMap);
			out.close();
			fileOut.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeQuietly(out);
			closeQuietly(fileOut);
		}
	}

	/**
	 * Swallows close errors so the finally blocks never throw.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			// ignored
		}
	}

}
