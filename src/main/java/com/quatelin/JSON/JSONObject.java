package com.quatelin.JSON;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * The platform's JSON object with the members this library adds: a copy constructor, load, putOnce,
 * getNames, puts for collections and maps, and getters returning this package's types. Every object
 * or array stored in it, parsed or put, is held as this package's type.
 */
public class JSONObject extends org.json.JSONObject {

  public JSONObject() {
    super();
  }

  /**
   * A copy holding the same values; nested platform objects and arrays become this package's types.
   */
  public JSONObject( org.json.JSONObject source ) {
    super();
    try {
      // copy stores through store, so nested platform objects and arrays become this package's
      // types.
      copy( source );
    } catch( JSONException e ) {
      // Values held by a JSON object are valid ones, so copying them cannot fail.
      throw new IllegalArgumentException( e );
    }
  }

  public JSONObject( String text ) throws org.json.JSONException {
    this( new JSONTokener( text ) );
  }

  public JSONObject( JSONTokener tokener ) throws org.json.JSONException {
    super( tokener );
  }

  /**
   * Reads one object from the tokener and puts each of its values into this object.
   */
  public void load( JSONTokener tokener ) throws org.json.JSONException {
    Object value = tokener.nextValue();
    // This package's tokener gives this package's JSONObject for any object text. An array,
    // string, number or literal is refused.
    if( !( value instanceof JSONObject ) )
      throw new JSONException( "A JSONObject text must begin with '{'" );
    // Names read from the text overwrite ones already held. Names missing from the text keep their
    // values.
    copy( (JSONObject) value );
  }

  /**
   * @return the names of the object, or null when it has none
   */
  public static String[] getNames( JSONObject object ) {
    // An empty object gives null, not an empty array, so callers must check for null.
    if( object.length() == 0 )
      return null;
    return object.keySet().toArray( new String[object.length()] );
  }

  @Override
  public JSONObject put( String name, boolean value ) throws JSONException {
    return store( name, value );
  }

  public JSONObject put( String name, Collection< ? > value ) throws JSONException {
    // The collection becomes a platform array, and store then copies it into this package's
    // JSONArray.
    return store( name, new org.json.JSONArray( value ) );
  }

  @Override
  public JSONObject put( String name, double value ) throws JSONException {
    return store( name, value );
  }

  @Override
  public JSONObject put( String name, int value ) throws JSONException {
    return store( name, value );
  }

  @Override
  public JSONObject put( String name, long value ) throws JSONException {
    return store( name, value );
  }

  public JSONObject put( String name, Map< ?, ? > value ) throws JSONException {
    // The map becomes a platform object, and store then copies it into this package's JSONObject.
    return store( name, new org.json.JSONObject( value ) );
  }

  @Override
  public JSONObject put( String name, Object value ) throws JSONException {
    return store( name, value );
  }

  /**
   * Puts a value only under a name not yet used; a null name or value puts nothing.
   */
  public JSONObject putOnce( String name, Object value ) throws JSONException {
    if( name != null && value != null ) {
      // has is true for a name holding any value, so a name may only be put once.
      if( has( name ) )
        throw new JSONException( "Duplicate key \"" + name + "\"" );
      store( name, value );
    }
    return this;
  }

  @Override
  public JSONObject putOpt( String name, Object value ) throws JSONException {
    // A null name or value puts nothing. Unlike putOnce, a name already in use is overwritten.
    return name == null || value == null ? this : store( name, value );
  }

  @Override
  public JSONObject getJSONObject( String name ) throws org.json.JSONException {
    // own turns a platform object into this package's JSONObject, so the cast holds.
    return (JSONObject) own( super.getJSONObject( name ) );
  }

  @Override
  public JSONArray getJSONArray( String name ) throws org.json.JSONException {
    return (JSONArray) own( super.getJSONArray( name ) );
  }

  @Override
  public JSONObject optJSONObject( String name ) {
    // A missing name or a value that is not an object gives null, and own returns null unchanged.
    return (JSONObject) own( super.optJSONObject( name ) );
  }

  private void copy( org.json.JSONObject source ) throws JSONException {
    for( Iterator< String > i = source.keys(); i.hasNext(); ) {
      String name = i.next();
      // opt returns the value as stored. store converts nested platform objects and arrays.
      store( name, source.opt( name ) );
    }
  }

  /**
   * The platform's put, reached by every put of this class without passing through overrides.
   */
  private JSONObject store( String name, Object value ) throws JSONException {
    try {
      // super.put reaches the platform's put directly. Calling put here would re-enter this
      // class's overrides.
      super.put( name, own( value ) );
    } catch( org.json.JSONException e ) {
      // Only the message is kept, so callers of this class always see this package's
      // JSONException.
      throw new JSONException( e.getMessage() );
    }
    return this;
  }

  /**
   * Gives platform objects and arrays as this package's types (copied, nested ones too); other
   * values, this package's objects and arrays included, are returned as they are.
   */
  static Object own( Object value ) {
    // This package's objects and arrays pass through uncopied, so a stored value stays the
    // instance that was put.
    if( value instanceof org.json.JSONObject && !( value instanceof JSONObject ) )
      return new JSONObject( (org.json.JSONObject) value );
    if( value instanceof org.json.JSONArray && !( value instanceof JSONArray ) )
      return new JSONArray( (org.json.JSONArray) value );
    return value;
  }
}
