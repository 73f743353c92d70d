/*
 * Holds a JSON object loaded from a URL and writes it back as UTF-8 JSON text, either to the URL
 * it was loaded from or to one passed to save. Every put variant first hands the key and value to
 * listeners on a separate thread, then stores them through the JSON superclass. Listeners register
 * per key, and a null key receives every change. Constraint descriptions live in the same object
 * under a reserved key and are wrapped as ConfigConstraint objects bound to this config.
 */
package com.quatelin.config;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONException;
import com.quatelin.JSON.JSONObject;
import com.quatelin.JSON.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Config extends JSONObject{
    private static final long serialVersionUID = -6659239450266775828L;
    /**
     * Set only by load; save with a null argument writes here.
     */
    private URL url = null;
    /**
     * Reserved key whose value is an array of constraint objects; it is saved with the ordinary
     * settings because it lives in the same JSON object.
     */
    private static final String CONSTRAINTS = "internalConfigConstraints";
    /**
     * Maps a config key, or null for all keys, to its listeners; it is guarded by synchronizing on
     * the map itself, both when registering and when notifying.
     */
    private HashMap<String, Vector<ConfigListener>> listeners = new HashMap<String, Vector<ConfigListener>>();

    /**
     * The stream is closed in finally even if parsing throws; the reader decodes with the platform
     * default charset.
     */
    public static Config load(URL url) throws Exception{
        Config config = new Config();
        config.setURL(url);
        
        InputStream in = null;
        try{
            in = url.openStream();
            InputStreamReader reader = new InputStreamReader(in);
            config.load(new JSONTokener(reader));
        }finally{
            if(in!=null)in.close();
        }
        return config;
    }
    
    /**
     * A listener added twice to the same key is notified twice per change.
     */
    public void addListener(String key, ConfigListener listener){
        synchronized(listeners){
        if(!listeners.containsKey(key)){listeners.put(key, new Vector<ConfigListener>());}
        listeners.get(key).add(listener);
        }
    }
    
    public void removeListener(String key, ConfigListener listener){
        synchronized(listeners){if(listeners.containsKey(key)){listeners.get(key).remove(listener);}}
    }
    
    /**
     * Returns a fresh vector on each call; a missing or non-array constraints entry yields an
     * empty one, and an entry that is not a JSON object is skipped so later entries are still
     * read.
     */
    public Vector<ConfigConstraint> getConstraints(){
        Vector<ConfigConstraint> constraints = new Vector<ConfigConstraint>();
        try{
            JSONArray array = getJSONArray(CONSTRAINTS);
            for(int i = 0; i<array.length(); i++){
                try{
                    constraints.add(new ConfigConstraint(array.getJSONObject(i),this));
                }catch(Exception e){}
            }
        }catch(Exception e){}
        
        return constraints;
    }
    
    public void save() throws Exception{
        save(null);
    }
    
    public void save(URL url) throws Exception{
        OutputStream out = null;
        // A null argument means the load URL; when neither is set, target is null and the call
        // throws.
        URL target = (url==null)?this.url:url;
        URLConnection con = null;
        try{
            // A file: URL connection refuses output, so a file is written directly; other
            // connections are opened for output.
            if(!target.getProtocol().equals("file")){con = target.openConnection();con.setDoOutput(true);}
            out = (con==null)?new FileOutputStream(new File(target.toURI())):con.getOutputStream();
            out.write(toString().getBytes("UTF-8"));
        }finally{
            if(out!=null){out.flush();out.close();}
        }
        // An HTTP request is only sent when its response is read; an error status throws here.
        if(con instanceof HttpURLConnection){con.getInputStream().close();}
    }
    
    public JSONObject put(String key, boolean val) throws JSONException{
        notifyListeners(key,val);
        return super.put(key, val);
    }

    public JSONObject put(String key, Collection<?> val) throws JSONException{
        notifyListeners(key,val);
        return super.put(key,val);
    }

    public JSONObject put(String key, double val) throws JSONException{
        notifyListeners(key,val);
        return super.put(key,val);
    }

    public JSONObject put(String key, int val) throws JSONException{
        notifyListeners(key,val);
        return super.put(key,val);
    }

    public JSONObject put(String key, long val) throws JSONException{
        notifyListeners(key,val);
        return super.put(key,val);
    }

    public JSONObject put(String key, Map<?,?> val) throws JSONException{
        notifyListeners(key,val);
        return super.put(key,val);
    }

    public JSONObject put(String key, Object val) throws JSONException{
        notifyListeners(key,val);
        return super.put(key,val);
    }

    /**
     * The notification thread is started before the superclass call, so it runs whatever that call
     * then stores or throws.
     */
    public JSONObject putOnce(String key, Object val) throws JSONException{
        notifyListeners(key,val);
        return super.putOnce(key,val);
    }
    
    public JSONObject putOpt(String key, Object val) throws JSONException{
        notifyListeners(key,val);
        return super.putOpt(key,val);
    }

    private void setURL(URL url){
        this.url = url;
    }
    
    /**
     * Listeners run on the new thread while the map lock is held, so registration from other
     * threads waits until they return.
     */
    private void notifyListeners(final String key, final Object value){
        // Each put starts a new thread, so notifications are asynchronous and their order across
        // puts is not guaranteed; the listener map is read under its lock.
        new Thread(){
            public void run(){synchronized(listeners){
                // Listeners registered under null are called before those for the specific key;
                // one listed under both is called twice.
                if(listeners.containsKey(null)){
                    for(ConfigListener listener : listeners.get(null)){
                        listener.notifyChange(key, value);
                    }
                }
                if(listeners.containsKey(key)){
                    for(ConfigListener listener : listeners.get(key)){
                        listener.notifyChange(key, value);
                    }
                }
            }}
        }.start();
    }
    
    
}
