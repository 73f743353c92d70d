package com.quatelin.geolocation;

import com.quatelin.net.WirelessNetwork;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * A class that represents a data point on a map.
 */
public class LocationPoint implements Serializable, Cloneable {

    /**
     * Serial version id
     */
    private static final long serialVersionUID = 2659175545863033863L;

    /**
     * the provider
     */
    private String provider = null;

    /**
     * the date
     */
    private Date date = new Date();

    /**
     * the latitude
     */
    private BigDecimal latitude = null;

    /**
     * the longitude
     */
    private BigDecimal longitude = null;

    /**
     * the altitude
     */
    private BigDecimal altitude = null;

    /**
     * the accuracy
     */
    private BigDecimal accuracy = null;

    /**
     * the altitudeAccuracy
     */
    private BigDecimal altitudeAccuracy = null;

    /**
     * the address
     */
    private LocationAddress address = new LocationAddress();

    /**
     * the granularity
     */
    private LocationRequest.Granularity granularity = LocationRequest.Granularity.COARSE;

    /**
     * the wireless network list
     */
    private Vector<WirelessNetwork> networks = new Vector<>();

    /**
     * Use address over coordinates
     */
    private boolean useAddress = false;

    /**
     * Extra information map
     */
    private HashMap<String, Object> extras = new HashMap<String, Object>();

    /**
     * The accuracy returned by an alternate provider source
     */
    private BigDecimal alternateProviderAccuracy = new BigDecimal(-1);

    /**
     * The total time required to return this location point.
     */
    private long resultTime = -1;

    /**
     * The total time the alternate provider required to return a point
     */
    private long alternateResultTime = -1;

    /**
     * Creates a new empty LocationPoint
     */
    public LocationPoint() {

    }

    /**
     * Creates a new LocationPoint with the specified latitude and longitide. This
     * is a 2-d point representation
     *
     * @param Latitude  The latitude
     * @param Longitude The Longitude
     */
    public LocationPoint(BigDecimal Latitude, BigDecimal Longitude) {
        super();
        setLat(Latitude);
        setLon(Longitude);
    }

    /**
     * Creates a new LocationPoint with the specified latitude and longitide. This
     * is a 2-d point representation
     *
     * @param Latitude  The latitude
     * @param Longitude The Longitude
     */
    public LocationPoint(double Latitude, double Longitude) {
        // new BigDecimal(double) keeps the binary value exactly, so 0.1 becomes a long expansion
        // rather than 0.1.
        this(new BigDecimal(Latitude), new BigDecimal(Longitude));
    }

    /**
     * Returns a map containing all the 'extra', non-default data/infomation
     *
     * @return the map containing the non-default values
     */
    public HashMap<String, Object> getExtras() {
        // Returns the live map, so changes made by callers affect this point directly.
        return extras;
    }

    /**
     * Sets the map containing all the 'extra', non-default data/infomation
     *
     * @param extras The extra data to set
     */
    public void setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * @return the provider
     */
    public String getProvider() {
        return this.provider;
    }

    /**
     * @param provider the provider to set
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return this.date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the latitude
     */
    public BigDecimal getLat() {
        return this.latitude;
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLat(BigDecimal latitude) {
        this.latitude = latitude;
    }

    /**
     * @return the longitude
     */
    public BigDecimal getLon() {
        return this.longitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLon(BigDecimal longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the altitude
     */
    public BigDecimal getAltitude() {
        return this.altitude;
    }

    /**
     * @param altitude the altitude to set
     */
    public void setAltitude(BigDecimal altitude) {
        this.altitude = altitude;
    }

    /**
     * @return the accuracy
     */
    public BigDecimal getAccuracy() {
        return this.accuracy;
    }

    /**
     * @param accuracy the accuracy to set
     */
    public void setAccuracy(BigDecimal accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * @return the altitudeAccuracy
     */
    public BigDecimal getAltitudeAccuracy() {
        return this.altitudeAccuracy;
    }

    /**
     * @param altitudeAccuracy the altitudeAccuracy to set
     */
    public void setAltitudeAccuracy(BigDecimal altitudeAccuracy) {
        this.altitudeAccuracy = altitudeAccuracy;
    }

    /**
     * @return the address
     */
    public LocationAddress getAddress() {
        return this.address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress(LocationAddress address) {
        this.address = address;
    }

    /**
     * Set the granularity for this LocationPoint
     *
     * @param gran The Granularity
     */
    public void setGranularity(LocationRequest.Granularity gran) {
        this.granularity = gran;
    }

    /**
     * Returns the Granularity
     *
     * @return The Granularity
     */
    public LocationRequest.Granularity getGranularity() {
        return this.granularity;
    }

    /**
     * Returns the accuracy returned by the alternate provider
     *
     * @return the accuracy
     */
    public BigDecimal getAlternateProviderAccuracy() {
        // -1 in this field marks that no alternate accuracy was set.
        return this.alternateProviderAccuracy;
    }

    /**
     * Sets the accuracy returned by an alternate provider source.
     *
     * @param accuracy the accuraccy to set
     */
    public void setAlternateProviderAccuracy(BigDecimal accuracy) {
        this.alternateProviderAccuracy = accuracy;
    }

    /**
     * Returns the total time the alternate provider took to complete
     *
     * @return the total result time
     */
    public long getAlternateProviderResultTime() {
        // -1 means the alternate provider time was never recorded.
        return this.alternateResultTime;
    }

    /**
     * Sets the total time required for the alternate provider to complete
     *
     * @param time the total result time
     */
    public void setAlternateProviderResultTime(long time) {
        this.alternateResultTime = time;
    }

    /**
     * @return the totel result time required to for this LocationPoint to be obtained.
     */
    public long getResultTime() {
        // -1 until LocationProvider records the elapsed milliseconds.
        return this.resultTime;
    }

    /**
     * @param time the total result time required to for this LocationPoint to be obtained.
     */
    public void setResultTime(long time) {
        this.resultTime = time;
    }

    /**
     * Set the initial list of wireless networks
     *
     * @param networks the Vector<WirelessNetwork> to use
     */
    public void setNetworkList(Vector<WirelessNetwork> networks) {
        this.networks = networks;
    }

    /**
     * Returns the list of networks used in determining the address by the default
     * provider.
     *
     * @return the Vector<WirelessNetwork> used in determining the address. If
     * the networkList was not initialized then an 'empty; list is returned
     * @see Vector
     */
    public Vector<WirelessNetwork> getNetworkList() {
        // Returns the live Vector; it is empty unless it was replaced or filled.
        return this.networks;
    }

    /**
     * Set whether the getLocationPoint should return the address, if any, exclusively,
     * in favor of the lat/lon
     *
     * @param useAddress true if only the address should be returned
     */
    public void useAddressOverCoords(boolean useAddress) {
        this.useAddress = useAddress;
    }

    /**
     * @return true if the address should be returned overthe lat/long coordinates
     */
    public boolean useAddressOverCoords() {
        return this.useAddress;
    }

    /**
     * Missing coordinates print as "Uninitialized". Provider and date print "null" when unset, and
     * a null address throws.
     */
    public String toString() {

        String NL = System.getProperty("line.separator");

        String o = "Uninitialized";
        StringBuilder b = new StringBuilder();

        b.append("Provider:     ").append(getProvider()).append(NL);
        b.append("Date:         ").append(getDate()).append(NL);
        b.append("Latitude:     ").append(getLat() == null ? o : getLat()).append(NL);
        b.append("Longitude:    ").append(getLon() == null ? o : getLon()).append(NL);
        b.append("Altitude:     ").append(getAltitude() == null ? o : getAltitude()).append(NL);
        b.append("Alt Accuracy: ").append(getAltitudeAccuracy() == null ? o : getAltitudeAccuracy())
                .append(NL);
        b.append("Accuracy:     ").append(getAccuracy() == null ? o : getAccuracy()).append(NL);
        b.append("Granularity:  ").append(getGranularity()).append(NL);
        b.append("Address:      ").append(NL);
        b.append(getAddress().toString());

        return b.toString();
    }


    /**
     * Shallow copy from pt: the address, date and network list objects end up shared between both
     * points. Extras, result times and alternate-provider values are not copied.
     */
    public void clone(LocationPoint pt) {
        this.setProvider(pt.getProvider());
        this.setAccuracy(pt.getAccuracy());
        this.setAddress(pt.getAddress());
        this.setAltitude(pt.getAltitude());
        this.setAltitudeAccuracy(pt.getAltitudeAccuracy());
        this.setDate(pt.getDate());
        this.setGranularity(pt.getGranularity());
        this.setLat(pt.getLat());
        this.setLon(pt.getLon());
        this.setNetworkList(pt.getNetworkList());
        this.useAddressOverCoords(pt.useAddressOverCoords());

    }

}
