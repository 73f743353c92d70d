package com.quatelin.config;

import com.quatelin.JSON.ImmutableJSONConfig;
import com.quatelin.xml.ImmutableSimpleDocumentConfig;

import java.net.URL;

/**
 * <p>
 * A factory class for loading configs.
 * </p>
 */
public class ImmutableConfigFactory {

    /**
     * <p> Loads a config from an URL, where the parsing class is either an
     * ImmutableSimpleDocumentConfig or an ImmutableJSONConfig. </p>
     * 
     * @param url
     *            URL to a config file.
     * @return An instance of an AbstractImmutableConfig.
     * @throws Exception
     */
    public static AbstractImmutableConfig loadConfig(URL url) throws Exception {
        // Tries the JSON parser first, which rejects text that is not a JSON object, and falls
        // back to the simple-document parser, which takes any text; the same URL is opened twice
        // when the first attempt fails.
        AbstractImmutableConfig config = null;
        try {
            config = new ImmutableJSONConfig();
            config.load(url);
        }catch(Exception e){
            try {
                config = new ImmutableSimpleDocumentConfig();
                config.load(url);
            }catch(Exception ee) {
                // The causes from both attempts are dropped and only the URL is reported.
                throw new Exception("Failed to load config " + url);
            }
        }

        return config;
    }
}
