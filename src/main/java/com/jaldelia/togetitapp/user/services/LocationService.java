/*
 * Tracks the device position in the background with the Google Play fused location provider and
 * pushes each fix to the shared WebView and, while sending is on, to the server. onStartCommand
 * builds and connects the GoogleApiClient. onConnected forwards the last known location and
 * subscribes to updates. Every fix then goes through handleNewLocation, which stores it in
 * VariablesSession, moves the car marker through JavaScript and, at most every 30 seconds, posts
 * it from MyAsyncTask, whose reply moves a second marker. onTaskRemoved schedules a restart one
 * second after the task is removed, and onDestroy unsubscribes and disconnects.
 */
package com.jaldelia.togetitapp.user.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,LocationListener {
    private static final String TAG = LocationService.class.getSimpleName();

    /**
     * Holds the latest non-null fix. The public sendCoordenates() reads it and does nothing while
     * it is still null.
     */
    private Location mostRecentLocation=null;
    /**
     * Built in onConnected each time the client connects.
     */
    private LocationRequest mLocationRequest;
    /**
     * Created on the first onStartCommand and reused by later starts; onDestroy uses it directly.
     */
    private GoogleApiClient mGoogleApiClient;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        mGoogleApiClient.connect();

        // START_STICKY asks the system to recreate the service after killing it; such a restart
        // comes with a null intent, which this method never reads.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        Log.e("Destroy", "Destroy ======================");
        // Updates can only be removed through a connected client. disconnect() also ends a
        // connection still in progress, so onConnected never subscribes a destroyed service.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Explicit intent for this same service class, limited to this package.
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT, so this pending intent can be sent only once.
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so a sleeping device
        // runs the restart only once it wakes.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000, // milliseconds from now expected to launch
                restartServicePI);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: returning null refuses any bind.
        return null;
    }


    @Override
    public void onLocationChanged(Location location) {
        handleNewLocation(location);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("onConnected", "onConnected ======================");
        // Returns null when no fix is cached yet, hence the check before forwarding it.
        mostRecentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mostRecentLocation != null) {
            handleNewLocation(mostRecentLocation);
        }

        // Balanced power accuracy, a new fix asked for every 60 s, but fixes obtained for other
        // apps accepted as often as every 1 s; the 30 s gate in handleNewLocation still limits
        // server posts.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(60*1000)
                .setFastestInterval(1000);
        //Subscribe to location changes...
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates are requested only if fine or coarse permission is granted; otherwise the
            // client stays connected, receives no updates and no error is raised.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

    }
    /**
     * Suspension is ignored; nothing is re-requested here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The dialog is shown on every failure, whatever the error code, when
        // VariablesSession.context holds a live Activity.
        mostrarAvisoGpsDeshabilitado();
        // Neither branch starts a resolution; both only log.
        if (connectionResult.hasResolution()) {
            Log.e("no funciona", "no funciona");
        } else {
            Log.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
        }

    }
    /**
     * Writes VariablesSession.location before the null check, so a null fix clears the shared
     * value while mostRecentLocation keeps the previous one.
     */
    private void handleNewLocation(Location location) {
        VariablesSession.location=location;

        if (location != null) {
            mostRecentLocation=location;
            if(VariablesSession.webView!=null) {
                // Calls the page's moveCar(lat, lng), for example javascript:moveCar(4.6,-74.08).
                String centerURL = "javascript:moveCar(" + location.getLatitude() + "," + location.getLongitude() + ")";
                VariablesSession.webView.loadUrl(centerURL);
            }
            // While position sending is on, send the position to the server at most every 30 seconds
            if (VariablesSession.sendPosition && System.currentTimeMillis() - lastTime >=30000) {
                // Trace with lastTime at 0: a fix at t=100000 ms posts and sets lastTime to
                // 100000; t=120000 differs by 20000 and is skipped; t=135000 differs by 35000 and
                // posts.
                MyAsyncTask asyncTask = new MyAsyncTask();
                // Reads back VariablesSession.location, which equals location at this point.
                Double[] coordenates = {VariablesSession.location.getLatitude(), VariablesSession.location.getLongitude()};
                asyncTask.execute(coordenates);
                lastTime = System.currentTimeMillis();
            }

        }
    }
    /**
     * Wall-clock time in ms of the last post; starting at 0 makes the first fix while sending is
     * on post at once.
     */
    private long lastTime=0;
    /**
     * Posts one lat/lng pair on a background thread and keeps the parsed reply in jsonObject for
     * onPostExecute on the UI thread. A new instance is made per send, so jsonObject starts null.
     */
    private class MyAsyncTask extends AsyncTask<Double,Double,Double> {
        JSONObject jsonObject;

        @Override
        protected Double doInBackground(Double... params) {
            sendCoordenates(params[0], params[1]);
            // onPostExecute ignores this value and reads jsonObject instead.
            return 1.0;
        }

        public void sendCoordenates(Double latitud,Double longitud){
            // With no stored token nothing is sent, jsonObject stays null and onPostExecute does
            // nothing.
            String sessionToken=StoreageConfigFile.readFile(getApplicationContext(), "key");
            if(sessionToken!=null) {
                try {
                    // Form-encoded POST of latitud, longitud and sessionToken to
                    // ProximityMobile.jsn under the configured server base.
                    HttpPost request = new HttpPost(VariablesSession.server + "ProximityMobile.jsn");
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("latitud", "" + latitud));
                    nameValuePairs.add(new BasicNameValuePair("longitud",  "" + longitud));
                    nameValuePairs.add(new BasicNameValuePair("sessionToken", sessionToken));
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(request);
                    // An empty body parses as an empty object, which later sets both conductor
                    // coordinates to 0.
                    String jsonStringCond = "{}";
                    HttpEntity entityCond = response.getEntity();

                    if (entityCond != null) {
                        jsonStringCond = EntityUtils.toString(entityCond);
                    }
                    httpClient.getConnectionManager().shutdown();
                    jsonObject = new JSONObject(jsonStringCond);

                } catch (UnsupportedEncodingException e) {
                    // Each failure is only printed; jsonObject keeps its prior value, null for
                    // this task.
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        protected void onPostExecute(Double result) {

            try {
                // Runs on the UI thread, so the WebView call below happens on the main thread.
                if(jsonObject!=null) {
                    // A missing key resets that coordinate to 0 instead of keeping the old one.
                    if (jsonObject.has("lat"))
                        VariablesSession.latCond = jsonObject.getDouble("lat");
                    else VariablesSession.latCond = 0;
                    if (jsonObject.has("lng"))
                        VariablesSession.lngCond = jsonObject.getDouble("lng");
                    else VariablesSession.lngCond = 0;

                    // Zero means no position: a reply of {"lat":4.6} leaves lngCond at 0, so the
                    // marker does not move.
                    if (VariablesSession.lngCond != 0 && VariablesSession.latCond != 0) {
                        // Calls the page's moveConductor(lat, lng) with the server's coordinates.
                        String centerURLCond = "javascript:moveConductor(" + VariablesSession.latCond + "," + VariablesSession.lngCond + ")";

                        if (VariablesSession.webView != null) {
                            VariablesSession.webView.loadUrl(centerURLCond);
                        }

                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Shows a Yes/No dialog on the registered Activity; Yes opens the system location source
     * settings and No only closes it.
     */
    public void mostrarAvisoGpsDeshabilitado() {
        // Built on the Activity in VariablesSession.context because a dialog needs an activity
        // window, which a service does not have. A service the system restarted may have none.
        if (VariablesSession.context == null || VariablesSession.context.isFinishing()) {
            return;
        }
        AlertDialog.Builder alertDialog= new AlertDialog.Builder(VariablesSession.context);
        alertDialog.setTitle("Ubicación");
        alertDialog.setMessage("Encienda ubicación por red");
        alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK is needed because startActivity runs on the service context, not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("No", null);
        alertDialog.create().show();
    }


    /**
     * Posts mostRecentLocation synchronously on the calling thread and reads only the status code;
     * Android rejects network calls on the main thread, so callers need a background thread.
     */
    public void sendCoordenates(){
        if(mostRecentLocation!=null) {
            String sessionToken=StoreageConfigFile.readFile(getApplicationContext(), "key");
            // Logs only whether a token exists, never its value.
            Log.e("session on location ","sessionToken location present: "+(sessionToken!=null));
            if(sessionToken!=null) {
                try {
                    HttpPost request = new HttpPost(VariablesSession.server + "ProximityMobile.jsn");
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new BasicNameValuePair("latitud", "" + mostRecentLocation.getLatitude()));
                    nameValuePairs.add(new BasicNameValuePair("longitud",  "" + mostRecentLocation.getLongitude()));
                    nameValuePairs.add(new BasicNameValuePair("sessionToken", sessionToken));
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(request);
                    // The response body is not read or parsed.
                    Log.e("response: ", "status: " + response.getStatusLine().getStatusCode());

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
