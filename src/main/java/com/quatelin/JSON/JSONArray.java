package com.quatelin.JSON;

import java.util.Collection;

/**
 * The platform's JSON array holding this package's JSONObject and JSONArray for nested values.
 */
public class JSONArray extends org.json.JSONArray {

  /**
   * An empty array. Values added later go through put, which converts nested values.
   */
  public JSONArray() {
    super();
  }

  public JSONArray( Collection< ? > values ) {
    super( values );
  }

  /**
   * @param array a Java array of any component type
   */
  public JSONArray( Object array ) throws org.json.JSONException {
    super( array );
  }

  public JSONArray( String text ) throws org.json.JSONException {
    super( new JSONTokener( text ) );
  }

  /**
   * A copy of a platform array, nested objects and arrays converted to this package's types.
   */
  JSONArray( org.json.JSONArray source ) {
    super();
    for( int i = 0; i < source.length(); i++ )
      put( source.opt( i ) );
  }

  @Override
  public JSONArray put( Object value ) {
    // Wrapping here turns a nested platform object or array into this package's type as it is
    // stored, so later reads give this package's types.
    super.put( JSONObject.own( value ) );
    return this;
  }

  @Override
  public JSONObject getJSONObject( int index ) throws org.json.JSONException {
    // The cast holds because own turns a platform object into this package's JSONObject and
    // returns one of this type unchanged.
    return (JSONObject) JSONObject.own( super.getJSONObject( index ) );
  }
}
