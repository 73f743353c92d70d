/*
 * Takes a single delimited key and splits it into a node path for BasicConfigAccessor, so
 * "db.pool.size" reads size inside pool inside db. The delimiter is a regular expression for
 * String.split, so a literal dot must be escaped, as the default is.
 */
package com.quatelin.config;

public class DelimitedConfigAccessor extends BasicConfigAccessor{
    private String delimiter = "\\.";
    
    public DelimitedConfigAccessor(AbstractImmutableConfig config) {
        super(config);
    }

    public DelimitedConfigAccessor(AbstractImmutableConfig config, String delimiter){
        this(config);
        setDelimiter(delimiter);
    }
    
    public void setDelimiter(String delimiter){
        this.delimiter = delimiter;
    }
    
    public String getDelimited(){
        return this.delimiter;
    }
    
    public Object get(String key){
        return super.get(key.split(this.delimiter));
    }
    
    public String getString(String key){
        return super.getString(key.split(this.delimiter));
    }
    
    public int getInt(String key) throws Exception{
        return super.getInt(key.split(this.delimiter));
    }
}
