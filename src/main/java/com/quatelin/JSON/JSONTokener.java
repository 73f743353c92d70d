package com.quatelin.JSON;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/**
 * The platform's tokener, giving this package's JSONObject and JSONArray for objects and arrays at
 * every depth.
 */
public class JSONTokener extends org.json.JSONTokener {

  public JSONTokener( String text ) {
    super( text );
  }

  /**
   * Reads the whole text first; the reader is not closed.
   */
  public JSONTokener( Reader reader ) throws IOException {
    // The whole reader is read into memory before parsing starts, so memory grows with the input.
    super( read( reader ) );
  }

  @Override
  public Object nextValue() throws org.json.JSONException {
    // The platform parser reads nested values through nextValue, so this conversion applies at
    // every depth.
    return JSONObject.own( super.nextValue() );
  }

  private static String read( Reader reader ) throws IOException {
    StringWriter text = new StringWriter();
    char[] buffer = new char[4096];
    // read returns -1 only at the end. A read of 0 characters writes nothing and the loop
    // continues.
    for( int n; ( n = reader.read( buffer ) ) != -1; )
      text.write( buffer, 0, n );
    return text.toString();
  }
}
