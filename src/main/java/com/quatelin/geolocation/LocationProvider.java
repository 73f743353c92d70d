package com.quatelin.geolocation;

/**
 * A base class for providing geolocation data
 */
public abstract class LocationProvider {

    /**
     * Returns the {@link LocationPoint} of the user
     *
     * @return the user's location
     * @throws Exception
     */
    public final LocationPoint getLocationPoint(LocationRequest req) throws Exception {

        // Wall-clock elapsed milliseconds around the provider call; clock adjustments can skew the
        // figure.
        long st = System.currentTimeMillis();
        LocationPoint point = obtainLocationPoint(req);
        // A null point from the implementation causes a NullPointerException here.
        point.setResultTime(System.currentTimeMillis() - st);

        return point;
    }

    /**
     * Invoked by {@link com.quatelin.geolocation.LocationProvider implementations}
     * to return a {@link LocationPoint} data points
     *
     * @return the user's location
     * @throws Exception
     */
    protected abstract LocationPoint obtainLocationPoint(LocationRequest req) throws Exception;

    /**
     * Returns the {@link LocationPoint} of the user without a
     * {@link LocationRequest}.
     *
     * @return the user's location
     * @throws Exception
     */
    public final LocationPoint getLocationPoint() throws Exception {
        // Same timing as the request form, using the no-argument provider hook.
        long st = System.currentTimeMillis();
        LocationPoint point = obtainLocationPoint();
        point.setResultTime(System.currentTimeMillis() - st);
        return point;
    }

    /**
     * Invoked by {@link com.quatelin.geolocation.LocationProvider implementations}
     * to return a {@link LocationPoint} data points without a
     * {@link LocationRequest}.
     *
     * @return the user's location
     * @throws Exception
     */
    protected abstract LocationPoint obtainLocationPoint() throws Exception;


}
