package com.quatelin.antivirus.engine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.quatelin.antivirus.engine.exceptions.ScanInProgressException;
import com.quatelin.mobile.application.AndroidApplicationInspector;
import com.quatelin.mobile.application.ApplicationDescriptor;
import com.quatelin.mobile.debug.Debug;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

/**
 * A detected threat: an application, a file or a website, with where it was found.
 */
public class Threat implements Serializable {

  public enum Found {
    ManualScan,
    ScheduledScan,
    RealTimeScan,
    PreCheck
  }

  public enum Type {
    File,
    Application,
    Website
  }

  private static final long serialVersionUID = 6936597738867907674L;

  public final Type type;
  public Found      found                    = Found.ManualScan;

  private String                  packageName               = null;
  private File                    file                      = null;
  private URL                     url                        = null;
  /**
   * Transient, so after deserialization it is looked up again from packageName.
   */
  private transient ApplicationInfo appInfo                        = null;
  private ApplicationDescriptor      appDescriptor                 = null;

  /**
   * Keeps the package name so the threat can still be matched after serialization.
   */
  public Threat( ApplicationInfo info ) {
    this.appInfo = info;
    this.packageName = info.packageName;
    this.type = Type.Application;
  }

  public Threat( ApplicationDescriptor app ) {
    this.appDescriptor = app;
    this.packageName = app.packageName;
    this.type = Type.Application;
  }

  public Threat( File file ) {
    this.file = file;
    this.type = Type.File;
  }

  /**
   * Builds a file or website threat from text; a malformed URL throws.
   */
  public Threat( String data, Type type ) throws Exception {
    switch( type ) {
    case File:
      this.file = new File( data );
      this.type = type;
      break;
    case Website:
      this.url = new URL( data );
      this.type = type;
      break;
    default:
      // Applications need a package, so this constructor rejects them.
      throw new Exception( "Threat type not supported with this constructor" );
    }
  }

  public Threat( URL url ) {
    this.url = url;
    this.type = Type.Website;
  }

  /**
   * Builds analytics labels such as "files-manualScan" from type plus how the threat was found.
   */
  protected String getAnalyticsLabel() {
    String label = null;

    switch( type ) {
    case Application:
      label = "apps-";
      break;
    case Website:
      label = "websites-";
      break;
    case File:
      label = "files-";
      break;
    }

    switch( found ) {
    case ManualScan:
      label = label + "manualScan";
      break;
    case ScheduledScan:
      label = label + "scheduledScan";
      break;
    case RealTimeScan:
      label = label + "realTimeScan";
      break;
    case PreCheck:
      label = label + "preCheck";
      break;
    }

    return label;
  }

  public void setFound( Found found ) {
    this.found = found;
  }

  /**
   * Caches the looked-up info; returns null if there is no package name or the lookup fails.
   */
  public ApplicationInfo getApplicationInfo( Context context ) {
    ApplicationInfo info = null;
    if( this.appInfo != null )
      info = this.appInfo;
    else {
      if( packageName != null ) {
        try {
          this.appInfo = context.getPackageManager().getApplicationInfo( packageName, 0 );
          info = this.appInfo;
        } catch( Exception e ) {
          Debug.log( "Problem getting application info", e );
        }
      }
    }
    return info;
  }

  public ApplicationDescriptor getApplicationDescriptor() {
    return appDescriptor;
  }

  public File getFile() {
    return file;
  }

  public URL getUrl() {
    return url;
  }

  @Override
  public boolean equals( Object obj ) {
    boolean result = false;
    // Threats of different types are never equal.
    if( obj instanceof Threat && ( ( Threat ) obj ).type == type ) {
      Threat other = ( Threat ) obj;
      switch( other.type ) {
      case Application:
        // Packages are compared when this threat has one, otherwise descriptors.
        if( packageName != null )
          result = other.packageName.equals( packageName );
        else if( appDescriptor != null )
          result = other.appDescriptor.equals( appDescriptor );
        break;
      case File:
        // File and website equality uses this side's field; a null field on the other side throws.
        result = other.file.equals( file );
        break;
      case Website:
        // URLs are compared as text, which avoids the host resolution URL.equals can trigger.
        result = other.url.toExternalForm().equals( url.toExternalForm() );
        break;
      }
    }
    return result;
  }

  /**
   * Website threats never count as still present.
   */
  public boolean stillExists( Context context ) {
    boolean result = false;
    switch( type ) {
    case Application:
      result = ( packageName != null && AndroidApplicationInspector.isPackageInstalled( packageName, context ) );
      break;
    case File:
      result = file != null && file.exists();
      break;
    case Website:
      result = false;
      break;
    }
    return result;
  }

  public void remove( Activity activity ) throws ScanInProgressException {
    // Delegates to the engine, which may refuse while a scan runs.
    AntivirusEngine.getInstance( activity ).removeThreat( activity, this );
  }
}
