package com.quatelin.JSON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

/** org.json is the platform's, so these run under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class JSONTest {

  @Test
  public void nestedValuesParsedFromTextAreThisPackagesTypesAndLive() throws Exception {
    JSONObject o = new JSONObject( "{\"a\":{\"b\":{\"c\":1}},\"list\":[{\"d\":2}]}" );
    JSONObject b = o.getJSONObject( "a" ).getJSONObject( "b" );
    assertEquals( 1, b.getInt( "c" ) );
    JSONObject d = o.getJSONArray( "list" ).getJSONObject( 0 );
    assertEquals( 2, d.getInt( "d" ) );
    assertTrue( o.optJSONObject( "a" ) instanceof JSONObject );
    // optJSONObject gives null, not an exception, when the value under the key is an array.
    assertNull( o.optJSONObject( "list" ) );
    // the nested object is the one held, so a change to it shows in the whole
    b.put( "c", 5 );
    // Reparsing the text shows the change reached the serialized whole, not just the reference
    // held in b.
    assertEquals( 5, new JSONObject( o.toString() ).getJSONObject( "a" ).getJSONObject( "b" ).getInt( "c" ) );
  }

  @Test
  public void copyHoldsTheValuesAndIsIndependent() throws Exception {
    JSONObject source = new JSONObject( "{\"x\":1,\"n\":{\"y\":2}}" );
    JSONObject copy = new JSONObject( source );
    assertEquals( 2, copy.getJSONObject( "n" ).getInt( "y" ) );
    // Puts on the copy must leave the source's own keys and values as they were.
    copy.put( "x", 9 );
    copy.put( "z", true );
    assertEquals( 1, source.getInt( "x" ) );
    assertFalse( source.has( "z" ) );
    // a platform object is copied with its nested objects as this package's types
    JSONObject fromPlatform = new JSONObject( new org.json.JSONObject( "{\"n\":{\"y\":3}}" ) );
    assertEquals( 3, fromPlatform.getJSONObject( "n" ).getInt( "y" ) );
  }

  @Test
  public void loadFillsThisObjectAndRejectsNonObjects() throws Exception {
    JSONObject o = new JSONObject();
    o.put( "kept", 1 );
    o.load( new JSONTokener( new StringReader( "{\"a\":\"b\",\"n\":{\"m\":[1,2]}}" ) ) );
    // load adds to the keys already present rather than replacing the object.
    assertEquals( 1, o.getInt( "kept" ) );
    assertEquals( "b", o.getString( "a" ) );
    assertEquals( 2, o.getJSONObject( "n" ).getJSONArray( "m" ).length() );
    try {
      // Text whose top level is an array must throw rather than load.
      o.load( new JSONTokener( "[1]" ) );
      fail();
    } catch( JSONException expected ) {
    }
  }

  @Test
  public void getNamesPutOnceAndCollectionPuts() throws Exception {
    // An empty object yields null here, not an empty array.
    assertNull( JSONObject.getNames( new JSONObject() ) );
    JSONObject o = new JSONObject();
    o.putOnce( "a", 1 );
    // putOpt with a null value adds no key, so "skipped" is missing from the names below.
    o.putOpt( "skipped", null );
    o.put( "list", Arrays.asList( 1, 2 ) );
    o.put( "map", Collections.singletonMap( "k", Collections.singletonMap( "j", "v" ) ) );
    // The test expects the names in insertion order.
    assertEquals( Arrays.asList( "a", "list", "map" ), Arrays.asList( JSONObject.getNames( o ) ) );
    assertEquals( 2, o.getJSONArray( "list" ).getInt( 1 ) );
    assertEquals( "v", o.getJSONObject( "map" ).getJSONObject( "k" ).getString( "j" ) );
    try {
      o.putOnce( "a", 2 );
      fail();
    } catch( JSONException expected ) {
      // A refused putOnce leaves the first value in place.
      assertEquals( 1, o.getInt( "a" ) );
    }
  }

  @Test
  public void stringerBuildsTextOnlyOnceClosed() throws Exception {
    JSONStringer s = new JSONStringer();
    s.object().key( "a" ).value( 1 ).key( "b" ).array().value( "x" ).value( null ).object().endObject();
    // Until the outermost object is closed, toString gives null.
    assertNull( s.toString() );
    s.endArray().key( "c" ).value( true ).endObject();
    assertEquals( "{\"a\":1,\"b\":[\"x\",null,{}],\"c\":true}", s.toString() );
    try {
      // Once the top-level value is closed, nothing more may be written.
      s.value( 2 );
      fail();
    } catch( JSONException expected ) {
    }
    try {
      new JSONStringer().object().value( 1 );
      fail( "a value where a key belongs" );
    } catch( JSONException expected ) {
    }
  }
}
