/*
 * Looks up the device location behind a progress dialog and, when myLoc holds a location as the
 * task finishes, saves it to preferences and writes it to the Firebase database under the user's
 * id. onPreExecute shows the dialog; doInBackground either skips the lookup or hands
 * locationResult to LocationHelper; onPostExecute stores myLoc and dismisses the dialog. myLoc is
 * the state shared between the callback and onPostExecute.
 */
package com.rallerix.doktergratis.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.rallerix.doktergratis.MainActivity;

import cz.msebera.android.httpclient.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadGpsTask extends AsyncTask<Context, Void, Void> {

	public ProgressDialog dialog = null;
	public Context ctx = null;
    public Location myLoc = null;
    public static List<NameValuePair> nameValuePairs = new ArrayList<>(2);
    MainActivity ma;
    public String responseBody;

    DatabaseReference userLocation;

    /**
     * Keeps a non-null location in myLoc; in both cases it quits the looper of the thread running
     * the callback.
     */
    public LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult(){
        @Override
        public void gotLocation(Location location){
            if(location != null)
            {
                Log.w("GPSGPS", location.toString());
                myLoc = location;
            }
            else
            {
                Log.w("GPSGPS", "COuldnt find location");

            }
            Looper.myLooper().quit();
        }
    };

	/**
	 * con must be the MainActivity with rr.user set, since id_user names the database path
	 * users_location/<id_user>.
	 */
	public ReadGpsTask(Context con)
	{
        ma = (MainActivity) con;

		dialog = new ProgressDialog(con);
		dialog.setMessage("Determining your location...");
		ctx = con;

        userLocation = ma.fireBdd.getReference("users_location/"+ma.rr.user.id_user);
	}
	
	protected void onPreExecute()
	{
			dialog.show();
	}
	
	protected Void doInBackground(Context... arg0) {


        // Example: a stored 1000000 and an H.ts() of 2000000 differ by 1000000, under 3600000, so
        // the lookup is skipped; the value "err" is treated as no earlier update.
        String lastUpdateTs = H.getPref(ctx, "ts_gps_update");

        //skip if the position was updated less than an hour ago
        if (!lastUpdateTs.equals("err") && ((H.ts() - Long.parseLong(lastUpdateTs)) < (3600*1000)))
        {
            myLoc = null;
            return null;
        }


        LocationHelper myLocation = new LocationHelper();
        myLocation.getLocation(ctx, locationResult);

        return null;
	} 
	
	
	protected void onPostExecute(Void v) {

		if (myLoc != null)
		{
            H.setPref(ctx, "ts_gps_update", String.valueOf(H.ts()));
            // Coordinates are stored under keys suffixed with the positionId preference, e.g.
            // "posLat-" followed by its value.
            H.setPref(ctx, "posLat-" + H.getPref(ctx, "positionId"), String.valueOf(myLoc.getLatitude()));
            H.setPref(ctx, "posLong-" + H.getPref(ctx, "positionId"), String.valueOf(myLoc.getLongitude()));

            H.le("ReadGpsTask", new Gson().toJson(myLoc));

            Map<String, Object> map = new HashMap<>();
            map.put("lat", myLoc.getLatitude());
            map.put("long", myLoc.getLongitude());
            map.put("ts", H.ts());

           userLocation.setValue(map);

			if (dialog.isShowing())
				dialog.dismiss();
		}
		else 
			if (dialog.isShowing())
				dialog.dismiss();

	}


}
