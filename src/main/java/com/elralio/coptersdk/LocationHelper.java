/*
 * Wraps the Android LocationManager to track the phone's position in the static lastLocation,
 * which FollowControl reads. startListening finds the best enabled provider for fine, high-power
 * fixes that report speed, and registers the instance for location and GPS status updates. Each
 * fix overwrites the latitude, longitude and accuracy of lastLocation and is passed to the single
 * callback, while GPS status events refresh its satellite count. release unregisters and drops the
 * manager, so the next startListening builds it again. CopterControl.context must be set before
 * listening starts.
 */
package com.elralio.coptersdk;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elralio.coptersdk.bean.LatLng;

import java.util.Iterator;

/**
 * 手机定位辅助实现
 */
public final class LocationHelper implements GpsStatus.Listener, LocationListener {

    private LocationManager locationManager;

    /**
     * One mutable object written in place by every update and handed to the callback on each fix,
     * so anyone holding it sees later changes.
     */
    public static LatLng lastLocation = new LatLng();

    private String provider;

    private static LocationHelper instance;

    /**
     * Holds one callback only; setListener replaces the previous one.
     */
    private LocationCallback listener;

    private static final String TAG = "LocationHelper";

    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public final void setListener(LocationCallback listener) {
        this.listener = listener;
    }

    /**
     * 初始化手机定位
     */
    private void initLocation() {
        if (locationManager == null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            criteria.setSpeedRequired(true);
            locationManager = (LocationManager) CopterControl.context.getSystemService(Context.LOCATION_SERVICE);
            provider = locationManager.getBestProvider(criteria, true);
        }
    }

    /**
     * 接口回调，返回手机位置
     */
    public interface LocationCallback{
        void onLocate(LatLng location);
    }

    /**
     * getInstance must have run first, because the setup reaches the manager through the static
     * instance field.
     */
    public final void startListening() {
        // 初始化作用于单例实例
        LocationHelper helper = instance;
        if (helper.locationManager == null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            criteria.setSpeedRequired(true);
            helper.locationManager = (LocationManager) CopterControl.context.getSystemService(Context.LOCATION_SERVICE);
            helper.provider = helper.locationManager.getBestProvider(criteria, true);
        }
        // A minimum time of 1 ms and a minimum distance of 0 deliver practically every fix. After
        // release() the manager is null, so the block above builds it again. With location off no
        // provider is enabled, and GPS is asked for, which sends fixes once it is turned on.
        locationManager.requestLocationUpdates(provider != null ? provider : LocationManager.GPS_PROVIDER,
                1, 0, this);
        locationManager.addGpsStatusListener(this);
    }

    /**
     * Unlike release, this keeps the manager, so listening can resume without rebuilding it.
     */
    private void stopListening() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }
    }

    /**
     * 释放资源
     */
    public final void release() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }
        locationManager = null;
        System.gc();
    }

    @Override
    public final void onLocationChanged(Location location) {
        // A null location still calls the callback, passing the previous fix.
        if (location != null) {
            lastLocation.latitude = location.getLatitude();
            lastLocation.longitude = location.getLongitude();

            lastLocation.accuracy = location.getAccuracy();
        }
        if (listener != null) {
            listener.onLocate(lastLocation);
        }
    }

    @Override
    public final void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public final void onProviderEnabled(String s) {
        // Always reads the GPS provider, whatever the argument. It updates the shared fix
        // without calling the listener.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            lastLocation.latitude = location.getLatitude();
            lastLocation.longitude = location.getLongitude();
            lastLocation.accuracy = location.getAccuracy();
        }
    }

    @Override
    public final void onProviderDisabled(String s) {

    }

    @Override
    public final void onGpsStatusChanged(int i) {
        GpsStatus gpsStatus = locationManager.getGpsStatus(null); //取当前状态
        if (gpsStatus != null) {
            Iterator iterator = gpsStatus.getSatellites().iterator();
            int maxSatellites = gpsStatus.getMaxSatellites();

            // 统计卫星数量
            int count = 0;
            // count is checked before each increment, so the loop stops at most at maxSatellites +
            // 1. For example, a maximum of 32 with 40 satellites listed gives 33.
            while (iterator.hasNext() && count <= maxSatellites) {
                iterator.next();
                count++;
            }
            // Counts every satellite the status lists, whether or not it is used in the fix.
            lastLocation.numAvailableSatellites = count;
        }
    }
}
