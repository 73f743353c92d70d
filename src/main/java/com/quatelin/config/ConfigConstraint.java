package com.quatelin.config;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONObject;

import java.util.Vector;

/**
 * <p>Provides methods to handle reading or editing config constraints located in another config.</p>
 * @see Config
 */
public class ConfigConstraint {
    /**
     * Field names inside a constraint's JSON object.
     */
    private static final String NAME = "name";
    private static final String KEY = "key";
    private static final String TYPE = "type";
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String INTERVAL = "interval";
    private static final String LIST = "list";
    private Config config = null;
    /**
     * The JSON object is the constraint's storage; getUnderlyingObject returns this same instance,
     * so edits made through either are shared.
     */
    private JSONObject constraint = new JSONObject();
    
    /**
     * <p>Valid constraint types.</p>
     */
    public enum Type{
        /**
         * <p>A Numeric range with a min, max, and interval.</p> 
         */
        RANGE,
        /**
         * <p>A list of values.</p> 
         */
        LIST
    }
    
    /**
     * <p>Creates a constraint.</p>
     */
    public ConfigConstraint(){
    }
    
    /**
     * <p>Creates a constraint.</p>
     * @param constraint underlying constraint.
     * @param config config the constraint belongs to.
     */
    public ConfigConstraint(JSONObject constraint, Config config){
        // The config is needed by getValue and setValue; with the no-argument constructor it stays
        // null until setConfig.
        setConfig(config);
        this.constraint = constraint;
    }
    
    /**
     * <p>Returns the name of the constraint.</p>
     * @return name of the constraint.
     */
    public String getName(){
        return constraint.optString(NAME);
    }
    
    /**
     * <p>Sets the name of the constraint.</p>
     * @param name name of the constraint.
     * @throws JSONException
     */
    public void setName(String name) throws Exception{
        constraint.put(NAME,name);
    }

    /**
     * <p>Returns the config key the constraint is associated with.</p>
     * @return Config key the constraint is associated with.
     */
    public String getKey(){
        return constraint.optString(KEY);
    }
    
    /**
     * <p>Sets the config key the constraint is associated with.</p>
     * @param key Config key the constraint is associated with.
     * @throws JSONException
     */
    public void setKey(String key) throws Exception{
        constraint.put(KEY, key);
    }
    
    /**
     * <p>Gets the config the constraint is associated with.</p>
     * @return Config the constraint is associated with.
     */
    public Config getConfig(){
        return this.config;
    }
    
    /**
     * <p>Sets the config the constraint is associated with.</p>
     * @param config the config the constraint is associated with.
     */
    public void setConfig(Config config){
        this.config = config;
    }
    
    /**
     * <p>Gets the minimum value associated with a range type.</p>
     * @return minimum value associated with a range type.
     */
    public Object getMin(){
        // Returns the value as a string, or an empty string when it is absent, even though the
        // setter takes any Object.
        return constraint.optString(MIN);
    }
    
    /**
     * <p>Sets the minimum value associated with a range type.</p> 
     * @param min minimum value associated with a range type.
     * @throws JSONException
     */
    public void setMin(Object min) throws Exception{
        constraint.put(MIN, min);
    }
    
    /**
     * <p>Gets the maximum value associated with a range type.</p>
     * @return maximum value associated with a range type.
     */
    public Object getMax(){
        return constraint.optString(MAX);
    }
    
    /**
     * <p>Sets the maximum value associated with a range type.</p>
     * @param max maximum value associated with a range type.
     * @throws JSONException
     */
    public void setMax(Object max) throws Exception{
        constraint.put(MAX, max);
    }
    
    /**
     * <p>Gets the interval associated with a range type.</p>
     * @return interval associated with a range type.
     */
    public Object getInterval(){
        return constraint.optString(INTERVAL);
    }
    
    /**
     * <p>Sets the interval associated with a range type.</p>
     * @param interval interval associated with a range type.
     * @throws JSONException
     */
    public void setInterval(Object interval) throws Exception{
        constraint.put(INTERVAL, interval);
    }
    
    /**
     * <p>Gets the type of constraint.</p>
     * @return type of constraint.
     */
    public Type getType(){
        // An absent or unknown type string makes valueOf throw IllegalArgumentException.
        return Type.valueOf(constraint.optString(TYPE));
    }
    
    /**
     * <p>Sets the type of constraint.</p>
     * @see com.quatelin.config.ConfigConstraint.Type
     * @param type constraint constant.
     * @throws JSONException
     */
    public void setType(Type type) throws Exception{
        constraint.put(TYPE, type);
    }
    
    /**
     * <p>Gets the value associated with the constraint from the Config.</p>
     * @return value associated with the constraint from Config.
     */
    public Object getValue(){
        // Reads the config key this constraint names; a missing key gives an empty name, which is
        // looked up as such.
        return config.opt(constraint.optString(KEY));
    }
    
    /**
     * <p>Sets the value associated with the constraint in the Config.</p>
     * @param value associated with the constraint in the Config.
     * @throws JSONException
     */
    public void setValue(Object value) throws Exception{
        // Goes through Config.put, so config listeners are notified.
        config.put(constraint.optString(KEY), value);
    }
    
    /**
     * <p>Gets the list associated with a list type.</p>
     * @return list associated with a list type.
     */
    public Vector<Object> getList(){
        // A missing or non-array list gives an empty vector, not null.
        Vector<Object> list = new Vector<Object>();
        try{
            JSONArray array = constraint.getJSONArray(LIST);
            for(int i = 0; i<array.length(); i++){
                list.add(array.get(i));
            }
        }catch(Exception e){}
        return list;
    }
    
    /**
     * <p>Sets the list associated with a list type.</p>
     * @param list list associated with a list type.
     * @throws JSONException.
     */
    public void setList(Vector<?> list) throws Exception{
        JSONArray array = new JSONArray();
        for(Object object : list){
            array.put(object);
        }
        constraint.put(LIST, array);
    }
    
    /**
     * <p>Returns the underlying object representing this constraint.</p>
     * @return underlying object representing this constraint.
     */
    public JSONObject getUnderlyingObject(){
        return constraint;
    }
    
    /**
     * Builds a sample config with two constraints and prints its JSON form; the list is attached
     * to the second constraint, the one with the "setting3" key.
     */
    public static void main(String[] args) throws Exception{
        JSONObject sample = new JSONObject();
        sample.put("setting1", 3);
        sample.put("setting2", 5);
        sample.put("setting3", "seven");
        
        JSONObject constraint = new JSONObject();
        constraint.put(NAME, "MyName");
        constraint.put(KEY, "setting2");
        constraint.put(MIN, 0);
        constraint.put(MAX, 5);
        constraint.put(INTERVAL, 0.5);
        JSONObject constraint2 = new JSONObject();
        constraint2.put(NAME, "someName");
        constraint2.put(KEY, "setting3");
        JSONArray list = new JSONArray();
        list.put("one");
        list.put("three");
        list.put("five");
        list.put("seven");
        constraint2.put(LIST, list);
        
        JSONArray constraints = new JSONArray();
        constraints.put(constraint);
        constraints.put(constraint2);
        sample.put("internalConfigConstraints", constraints);
        System.out.println(sample);
    }
}
