/*
 * Checks how LocationService turns location fixes into map calls on the shared web view and into
 * position posts to the server. Each test launches the main screen, which starts the service, then
 * builds that service from the recorded intent. It feeds fixes through the shadow LocationManager
 * while moving the host clock, and reads the web view's last URL and the account on the server.
 */
package com.jaldelia.togetitapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.jaldelia.togetitapp.user.services.LocationService;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * LocationService is instrumented so that its clock is the host's, which the tests move on; as on
 * a device, that clock starts well past the 30 seconds the service waits between posts.
 */
@Config(instrumentedPackages = "com.jaldelia.togetitapp.user.services")
public class LocationServiceTest extends AppTest {

    @Before
    public void clockPast30Seconds() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    private LocationManager manager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the LocationService that the main screen started. */
    private void startLocationService() {
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Both clocks are set from the current time, so the fix reads as fresh.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A new fix one second after the last, the fastest interval the service asks for. */
    private void move(double lat, double lng) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(manager()).simulateLocation(fix(lat, lng));
        idle();
    }

    private String mapCall() {
        // The last URL loaded is the last JavaScript call the app made on the map.
        return shadowOf(VariablesSession.webView).getLastLoadedUrl();
    }

    @Test
    public void fixMovesCarPostsPositionAndMovesTechnician() throws Exception {
        // Estado 5 is an executing service, for which the main screen turns sendPosition on, so
        // even the last known fix is posted at once.
        withService(5);
        launchMain();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(manager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(4.6, -74.08));
        startLocationService();
        assertEquals(4.6, VariablesSession.location.getLatitude(), 0);
        assertEquals(-74.08, server.cuenta(EMAIL).getDouble("longitud"), 0);
        // moveConductor carries the technician's coordinates from withService, not the device fix.
        assertEquals("javascript:moveConductor(4.61,-74.07)", mapCall());
        move(4.62, -74.09);
        // A later fix moves only the user's car marker.
        assertEquals("javascript:moveCar(4.62,-74.09)", mapCall());
    }

    @Test
    public void postsAtMostEvery30SecondsWhileSendPositionIsOn() throws Exception {
        // Estado 4 leaves sendPosition off, so a fix moves the car but posts nothing.
        withService(4);
        launchMain();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startLocationService();
        move(4.6, -74.08);
        assertEquals("javascript:moveCar(4.6,-74.08)", mapCall());
        assertTrue(server.cuenta(EMAIL).isNull("latitud"));

        VariablesSession.sendPosition = true;
        // With sendPosition on, this fix is posted; call its time T.
        move(4.61, -74.08);
        assertEquals(4.61, server.cuenta(EMAIL).getDouble("latitud"), 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(28));
        // 28 seconds plus the one in move puts this fix at T+29: the car moves, but the server
        // keeps 4.61.
        move(4.62, -74.08);
        assertEquals("javascript:moveCar(4.62,-74.08)", mapCall());
        assertEquals(4.61, server.cuenta(EMAIL).getDouble("latitud"), 0);
        // One more second reaches T+30, and this fix is posted.
        move(4.63, -74.08);
        assertEquals(4.63, server.cuenta(EMAIL).getDouble("latitud"), 0);
    }

    @Test
    public void noLocationSourceAsksToTurnItOn() {
        launchMain();
        // With both GPS and network providers off, the service asks the user through a dialog to
        // turn location on.
        shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startLocationService();
        assertEquals("Encienda ubicación por red", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // restarted by the system with no screen alive: nothing to show the dialog over
        ShadowAlertDialog.reset();
        // With no session context, the service starts without opening a dialog.
        VariablesSession.context = null;
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
