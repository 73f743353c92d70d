package com.quatelin.JSON;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON text to a writer through builder calls: object, key, value, endObject, array,
 * endArray. The mode is 'i' before anything is written, 'a' inside an array, 'k' where an object
 * expects a key, 'o' where it expects the key's value, and 'd' once the outermost value is closed.
 */
public class JSONWriter {
  protected char mode = 'i';
  protected Writer writer;
  /** Whether the innermost array or object already holds an item. */
  private boolean comma = false;
  /** The mode of each open array ('a') and object ('k'), innermost last. */
  private final StringBuilder stack = new StringBuilder();

  public JSONWriter( Writer writer ) {
    this.writer = writer;
  }

  public JSONWriter array() throws JSONException {
    return open( 'a', "[" );
  }

  public JSONWriter endArray() throws JSONException {
    return close( 'a', "]" );
  }

  public JSONWriter object() throws JSONException {
    return open( 'k', "{" );
  }

  public JSONWriter endObject() throws JSONException {
    return close( 'k', "}" );
  }

  public JSONWriter key( String key ) throws JSONException {
    if( key == null )
      throw new JSONException( "Null key." );
    if( this.mode != 'k' )
      throw new JSONException( "Misplaced key." );
    // Inside an object the comma goes before each key after the first, not before the value.
    write( ( this.comma ? "," : "" ) + org.json.JSONObject.quote( key ) + ":" );
    // Set at the key, and append writes commas only in 'a', so the key's value gets no comma.
    this.comma = true;
    this.mode = 'o';
    return this;
  }

  /**
   * Writes a string, number, boolean, null, JSONString or platform JSON object or array.
   */
  public JSONWriter value( Object value ) throws JSONException {
    String text;
    // A Java null and the platform's NULL both write null.
    if( value == null || value == org.json.JSONObject.NULL )
      text = "null";
    else if( value instanceof JSONString )
      text = ( (JSONString) value ).toJSONString();
    else if( value instanceof Number ) {
      try {
        // numberToString refuses numbers JSON cannot hold, such as NaN or infinity.
        text = org.json.JSONObject.numberToString( (Number) value );
      } catch( org.json.JSONException e ) {
        throw new JSONException( e.getMessage() );
      }
    } else if( value instanceof Boolean || value instanceof org.json.JSONObject || value instanceof org.json.JSONArray )
      text = value.toString();
    else
      text = org.json.JSONObject.quote( value.toString() );
    return append( text );
  }

  private JSONWriter append( String text ) throws JSONException {
    // In 'k' a key must come first. In 'd' the outermost value is already closed, so a second
    // top-level value is refused.
    if( this.mode == 'k' || this.mode == 'd' )
      throw new JSONException( "Value out of sequence." );
    write( ( this.mode == 'a' && this.comma ? "," : "" ) + text );
    this.comma = true;
    // A value written in 'i' is the whole text, so the mode becomes 'd'. After a key's value, the
    // object expects its next key.
    this.mode = this.mode == 'i' ? 'd' : this.mode == 'o' ? 'k' : this.mode;
    return this;
  }

  private JSONWriter open( char mode, String text ) throws JSONException {
    // The bracket goes through append, so it gets the same comma and sequence checks as any value.
    append( text );
    this.stack.append( mode );
    this.mode = mode;
    // The new array or object holds no item yet, so its first item gets no comma.
    this.comma = false;
    return this;
  }

  private JSONWriter close( char mode, String text ) throws JSONException {
    // A close in the wrong place is refused. For example, endObject after a key but before its
    // value finds 'o'.
    if( this.mode != mode )
      throw new JSONException( mode == 'a' ? "Misplaced endArray." : "Misplaced endObject." );
    write( text );
    this.stack.setLength( this.stack.length() - 1 );
    // Back to the enclosing container's mode. An enclosing object goes back to 'k' because the
    // closed container was its value. With nothing left open, the mode is 'd'.
    this.mode = this.stack.length() == 0 ? 'd' : this.stack.charAt( this.stack.length() - 1 );
    // The closed container counts as an item of the enclosing one, so the next item is preceded by
    // a comma.
    this.comma = true;
    return this;
  }

  private void write( String text ) throws JSONException {
    try {
      this.writer.write( text );
    } catch( IOException e ) {
      // Only the message of the IOException is carried over.
      throw new JSONException( e.getMessage() );
    }
  }
}
