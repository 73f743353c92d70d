package com.quatelin.geolocation;

import com.quatelin.log.Log;
import com.quatelin.net.WirelessAdapter;
import com.quatelin.net.WirelessNetwork;
import com.quatelin.os.OS;
import com.quatelin.os.SystemHardware;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * A request for the current user's location
 */
public class LocationRequest implements Serializable {

    /**
     * Serial version id
     */
    private static final long serialVersionUID = -6150214755477147750L;

    /**
     * The requested accuracy
     */
    private Granularity gran = Granularity.FINE;

    /**
     * The desired langauge of the address (if any)
     */
    private String lang = "en";

    /**
     * True if an address should be returned with the location coordinates
     */
    private boolean requestAddress = true;

    /**
     * The date of this request
     */
    private Date requestDate = new Date();

    /**
     * List of available WirelessNetwork hotspots
     */
    private Vector<WirelessNetwork> networksFound = new Vector<WirelessNetwork>();

    /**
     * Constructs a new LocationRequest
     */
    public LocationRequest() {
        // Scans the hardware on every construction, including deserialised copies made through
        // this constructor; any failure is logged and leaves the list empty or partial.
        populateNetworks();
    }

    /**
     * Constructs a LocationRequest with the specified {@link Granularity} and the
     * requestAddress property.
     *
     * @param gran           the {@link Granularity}
     * @param requestAddress true if an address should be returned
     */
    public LocationRequest(Granularity gran, boolean requestAddress) {
        // Runs the network scan first; the granularity and address flag are set afterwards.
        this();
        setGranularity(gran);
        setRequestAddress(requestAddress);
    }

    /**
     * Returns the desired language
     *
     * @return the lang
     */
    public String getLanguage() {
        return this.lang;
    }

    /**
     * Sets the desired langauage
     *
     * @param lang the lang to set
     */
    public void setLanguage(String lang) {
        this.lang = lang;
    }

    /**
     * Returns the date when the request was made
     *
     * @return the requestDate
     */
    public Date getDate() {
        return this.requestDate;
    }

    /**
     * Sets the date of the request
     *
     * @param requestDate the requestDate to set
     */
    public void setDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    /**
     * Returns the requested list of WirelessNetwork objects
     *
     * @return the networksFound
     */
    public Vector<WirelessNetwork> getNetworkList() {
        return this.networksFound;
    }

    /**
     * Sets the requested list of WirelessNetwork objects
     *
     * @param networksFound the networksFound to set
     */
    public void setNetworkList(final Vector<WirelessNetwork> networksFound) {
        this.networksFound = networksFound;
    }

    /**
     * Returns the requested Granularity level
     *
     * @return the gran
     */
    public Granularity getGranularity() {
        return this.gran;
    }

    /**
     * Sets the requested Granularity level
     *
     * @param gran the gran to set
     */
    public void setGranularity(Granularity gran) {
        this.gran = gran;
    }

    /**
     * Returns true if an address should be returned with the location data
     *
     * @return the requestAddress
     */
    public boolean addressRequested() {
        return this.requestAddress;
    }

    /**
     * Sets whether an address should be returned with the location data(if any)
     *
     * @param requestAddress the requestAddress to set
     */
    public void setRequestAddress(boolean requestAddress) {
        this.requestAddress = requestAddress;
    }

    /**
     * Get any available WirelessNetwork hotspots that can be used in determining
     * location coordinates
     */
    private void populateNetworks() {
        try {

            // Collects networks from all wireless adapters, skipping any already present according
            // to WirelessNetwork.equals.
            final SystemHardware hw = OS.getInstance().getSystemHardware();
            Iterator<WirelessNetwork> iter;
            for (WirelessAdapter adapter : hw.getWirelessAdapters()) {
                iter = adapter.getAvailableNetworks().iterator();
                while (iter.hasNext()) {
                    final WirelessNetwork net = iter.next();
                    if (!networksFound.contains(net))
                        networksFound.add(net);
                }
            }

        } catch (Exception e) {
            // A failure stops the scan at that point; networks added before it are kept.
            Log.globalLog(Log.LogLevel.WARNING, e);
        }
    }

    /**
     * Represents the granularity of a location result.
     */
    public enum Granularity {
        /**
         * A request for the best possible accuracy
         */
        FINE,
        /**
         * A request for average accuracy
         */
        COARSE
    }

}
