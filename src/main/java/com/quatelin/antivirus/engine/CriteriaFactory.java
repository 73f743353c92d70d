package com.quatelin.antivirus.engine;

import com.quatelin.JSON.JSONObject;
import com.quatelin.inspector.Criteria;
import com.quatelin.inspector.criteria.NameCriteria;
import com.quatelin.io.inspector.criteria.ContainsBytesCriteria;
import com.quatelin.io.inspector.criteria.FileSizeCriteria;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.net.inspector.criteria.WebsiteUrlCriteria;

import java.util.Iterator;

/**
 * Builds chains of criteria from JSON rule objects, one criterion per recognised key.
 */
class CriteriaFactory {

  public final static String KEY_NAME          = "name";
  public final static String KEY_DATA          = "data";
  public final static String KEY_URL           = "url";
  public final static String KEY_SIZE          = "size";
  public final static String KEY_STARTS_WITH   = "startsWith";
  public final static String KEY_DATA_CONTAINS = "contains";
  public final static String KEY_DATA_POSITION = "position";

  /**
   * These share their key strings with the data keys but are read from the nested name object.
   */
  public final static String KEY_NAME_CONTAINS = "contains";
  public final static String KEY_NAME_POSITION = "position";

  /**
   * Returns the first criterion; each later one is attached to the one before it, in key iteration
   * order.
   */
  protected static Criteria getFileCriteria( JSONObject criteria ) {
    Criteria pre = null;
    Criteria post = null;
    Criteria last = null;
    for( Iterator< String > i = criteria.keys(); i.hasNext(); ) {
      try {
        String key = i.next();
        if( key.equals( KEY_SIZE ) ) {
          String value = criteria.getString( key );
          FileSizeCriteria.Comparator comp = FileSizeCriteria.Comparator.EQUALS;
          long offset = 0;
          // Two-character operators must be tested before "<" and ">" or they would be cut
          // wrongly.
          if( value.startsWith( "<=" ) ) {
            comp = FileSizeCriteria.Comparator.LESS_THAN;
            value = value.substring( 2 );
            // Inclusive bounds become strict ones by shifting the limit; "<=100" becomes less than
            // 101.
            offset = 1;
          } else if( value.startsWith( ">=" ) ) {
            comp = FileSizeCriteria.Comparator.GREATER_THAN;
            value = value.substring( 2 );
            offset = -1;
          } else if( value.startsWith( "<" ) ) {
            comp = FileSizeCriteria.Comparator.LESS_THAN;
            value = value.substring( 1 );
          } else if( value.startsWith( ">" ) ) {
            comp = FileSizeCriteria.Comparator.GREATER_THAN;
            value = value.substring( 1 );
          } else if( value.startsWith( "=" ) ) {
            comp = FileSizeCriteria.Comparator.EQUALS;
            value = value.substring( 1 );
          }
          // A value with no operator compares for equality; a value that is not a number throws
          // and the key is skipped.
          post = new FileSizeCriteria( comp, Long.parseLong( value ) + offset );
        } else if( key.equals( KEY_DATA ) ) {
          JSONObject data = criteria.getJSONObject( key );
          // Position -1 is the default when none is given; the bytes use the platform default
          // charset.
          post = new ContainsBytesCriteria( data.optLong( KEY_DATA_POSITION, -1 ), data.getString( KEY_DATA_CONTAINS ).getBytes() );
        } else if( key.equals( KEY_NAME ) ) {
          JSONObject name = criteria.getJSONObject( key );
          post = new NameCriteria( name.optLong( KEY_NAME_POSITION, -1 ), name.getString( KEY_NAME_CONTAINS ) );
        }
        // An unknown key leaves post unchanged, so the previous criterion is attached to itself
        // again.
        if( pre == null )
          pre = post;
        if( last != null )
          last.attachPostCriteria( post );
        last = post;
      } catch( Exception e ) {
        Debug.log( "Problem parsing file criteria attribute", e );
      }
    }
    // Null when no key produced a criterion.
    return pre;
  }

  protected static Criteria getWebsiteCriteria( JSONObject criteria ) {
    Criteria pre = null;
    Criteria post = null;
    Criteria last = null;
    for( Iterator< String > i = criteria.keys(); i.hasNext(); ) {
      try {
        String key = i.next();
        if( key.equals( KEY_URL ) ) {
          JSONObject data = criteria.getJSONObject( key );
          // startsWith takes priority and fixes the position at 0; contains is used only without
          // it.
          if( data.has( KEY_STARTS_WITH ) )
            post = new WebsiteUrlCriteria( 0, data.getString( KEY_STARTS_WITH ) );
          else if( data.has( KEY_DATA_CONTAINS ) )
            post = new WebsiteUrlCriteria( data.optLong( KEY_DATA_POSITION, -1 ), data.getString( KEY_DATA_CONTAINS ) );
        }
        if( pre == null )
          pre = post;
        if( last != null )
          last.attachPostCriteria( post );
        last = post;
      } catch( Exception e ) {
        Debug.log( "Problem parsing website criteria attribute", e );
      }
    }
    return pre;
  }
}
