package com.quatelin.JSON;

import com.quatelin.config.AbstractImmutableConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * JSON-backed configuration whose nested objects are exposed as further configs.
 */
public class ImmutableJSONConfig extends JSONObject implements AbstractImmutableConfig {
  private static final long serialVersionUID = 5877702960947964778L;

  public ImmutableJSONConfig() {
    super();
  }

  public ImmutableJSONConfig( JSONObject obj ) {
    super( obj );
  }

  @Override
  public void load( URL url ) throws Exception {
    InputStream in = null;
    try {
      in = url.openStream();
      // The reader uses the platform default charset, not one declared by the source.
      this.load( new JSONTokener( new InputStreamReader( in ) ) );
    } finally {
      // The stream is closed even when parsing throws, but only if opening succeeded.
      if( in != null )
        in.close();
    }
  }

  @Override
  public AbstractImmutableConfig getElement( String name ) throws Exception {
    return new ImmutableJSONConfig( this.getJSONObject( name ) );
  }

  @Override
  public AbstractImmutableConfig[] getElements( String name ) throws Exception {
    // JSON keys are unique, so this always returns exactly one element for the name.
    return new AbstractImmutableConfig[] { this.getElement( name ) };
  }
}
