package com.quatelin.antivirus.engine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Live progress and result of one scan, read from other threads while the scan runs.
 */
public class ScanStatus implements Serializable {

  /**
   * Marks a file total that has not been counted yet.
   */
  public static final long COUNT_UNKNOWN = -1;

  public enum Scanning {
    APPS,
    FILES,
    PREPARING,
    NONE
  }

  public enum Status {
    GOOD,
    WARNING,
    BAD
  }

  public enum Type {
    REGULAR,
    SCHEDULED
  }

  private static final long   serialVersionUID   = -2641535952601863628L;

  boolean                     fileCountAccurate  = false;
  public volatile long        DEFAULT_FILE_ESTIMATE = 6000;
  public volatile Scanning    inProgress         = Scanning.NONE;
  public volatile boolean     canceled           = false;
  public volatile boolean     paused             = false;
  public volatile Type        type               = Type.REGULAR;
  public volatile Date        startTime          = null;
  public volatile Date        endTime            = null;
  public volatile long        applicationsAvailable = 0;
  public volatile long        applicationsScanned= 0;
  public volatile long        filesAvailable     = COUNT_UNKNOWN;
  public volatile long        filesScanned       = 0;
  public List< Threat >       threatsFound       = new Vector< Threat >();
  public volatile boolean     appScanEnabled     = true;
  public volatile boolean     deepScanEnabled    = false;
  public volatile boolean     fileScanEnabled    = false;
  public volatile boolean     zipFileScanEnabled = false;
  /**
   * Percentages are rounded to two significant digits, so 0.456 becomes 0.46.
   */
  private MathContext         mathContext        = new MathContext( 2, RoundingMode.HALF_UP );

  ScanStatus() {
  }

  public Status getStatus() {
    Status status = Status.WARNING;

    // Any threat makes the result bad, even for a scan that did not finish.
    if( threatsFound.size() > 0 ) {
      status = Status.BAD;
    } else if( endTime != null && applicationsScanned == applicationsAvailable && filesScanned >= filesAvailable && !canceled ) {
      status = Status.GOOD;
    } else {
      status = Status.WARNING;
    }

    return status;
  }

  public boolean scanInProgress() {
    return this.inProgress != Scanning.NONE;
  }

  public float getCurrentScanPercent() {
    float percent = 0;
    try {
      // Dividing by zero available apps gives NaN or infinity; BigDecimal then throws and the
      // result stays 0.
      if( inProgress == Scanning.APPS )
        percent = new BigDecimal( ( float ) applicationsScanned / applicationsAvailable ).round( mathContext ).floatValue();
      else if( inProgress == Scanning.FILES )
        percent = getFileScanPercent();
    } catch( Exception e ) {
      // ignore
    }
    return percent;
  }

  public float getTotalScanPercent() {
    float percent = 0;
    try {
      if( !this.fileScanEnabled )
        percent = new BigDecimal( ( float ) applicationsScanned / applicationsAvailable ).round( mathContext ).floatValue();
      else if( applicationsAvailable == 0 )
        // With no apps to scan, the files make the whole total.
        percent = getFileScanPercent();
      else {
        // With file scanning on, apps and files each weigh half; 10 of 20 apps and 0.4 of files
        // gives 0.45.
        percent = new BigDecimal( ( float ) applicationsScanned / applicationsAvailable * 0.5 + getFileScanPercent() * 0.5 ).round( mathContext )
            .floatValue();
      }
    } catch( Exception e ) {
      // ignore
    }
    return percent;
  }

  public Map< Threat.Type, List< Threat >> getThreatsByType() {
    Map< Threat.Type, List< Threat >> map = new HashMap< Threat.Type, List< Threat >>();
    for( Threat.Type type : Threat.Type.values() ) {
      map.put( type, new ArrayList< Threat >() );
    }

    // The map always holds an empty list for every type, even with no threats.
    if( threatsFound.size() == 0 )
      return map;

    for( Threat threat : new ArrayList< Threat >( threatsFound ) ) {
      map.get( threat.type ).add( threat );
    }

    return map;
  }

  public List< Threat > getThreatsByType( Threat.Type filter ) {
    List< Threat > list = new ArrayList< Threat >();
    if( threatsFound.size() == 0 )
      return list;

    for( Threat threat : new ArrayList< Threat >( threatsFound ) ) {
      if( threat.type == filter )
        list.add( threat );
    }
    return list;
  }

  private float getFileScanPercent() {
    float percent;
    // A finished, uncancelled scan counts as fully done whatever the counters say.
    if( inProgress == Scanning.NONE && endTime != null && !canceled )
      percent = 1;
    else {
      // With no known count, 6000 files is assumed; 3000 scanned gives 0.5.
      long fileEstimate = this.filesAvailable != COUNT_UNKNOWN && this.filesAvailable != 0 ? this.filesAvailable : DEFAULT_FILE_ESTIMATE;
      percent = new BigDecimal( ( float ) filesScanned / fileEstimate ).round( mathContext ).floatValue();
      // An estimate never shows as complete: it is capped at 0.9 with no count and 0.98 with one.
      if( !this.fileCountAccurate ) {
        if( this.filesAvailable == COUNT_UNKNOWN || this.filesAvailable == 0 ) {
          if( percent > 0.9f )
            percent = 0.9f;
        } else if( percent > 0.98f )
          percent = 0.98f;
      }
    }
    return percent;
  }
}
