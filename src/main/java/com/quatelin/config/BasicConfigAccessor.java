/*
 * Reads values from an immutable config by a path of node names. It descends through getElement
 * for every name but the last and reads the last name from the innermost element. Any exception on
 * the way, including an empty path or a missing node, yields null.
 */
package com.quatelin.config;

public class BasicConfigAccessor {
    private AbstractImmutableConfig config = null;
    
    public BasicConfigAccessor(AbstractImmutableConfig config){
        this.config = config;
    }
    
    public Object get(String... nodes){
        Object o = null;
        try{
            if(nodes.length==1){o = config.get(nodes[0].toString());}else{
                AbstractImmutableConfig cfg = config.getElement(nodes[0].toString());
                int i = 1;
                for(i = 1; i<nodes.length-1; i++){
                    cfg = cfg.getElement(nodes[i].toString());
                }
                o = cfg.get(nodes[i].toString());
            }
        }catch(Exception e){}
        return o;
    }
    
    public AbstractImmutableConfig[] getArray(String... nodes){
        AbstractImmutableConfig[] configs = null;
        try{
            if(nodes.length==1){configs = config.getElements(nodes[0].toString());}else{
                AbstractImmutableConfig cfg = config.getElement(nodes[0].toString());
                int i = 1;
                for(i = 1; i<nodes.length-1; i++){
                    cfg = cfg.getElement(nodes[i].toString());
                }
                configs = cfg.getElements(nodes[i].toString());
            }
        }catch(Exception e){}
        return configs;
    }
    
    public String getString(String... nodes){
        String s = null;
        try{
            s = (String)get(nodes);
        }catch(Exception e){}
        return s;
    }
    
    /**
     * A value stored as an Integer is returned as is; anything else falls back to parsing its
     * string form, so "42" gives 42, while a missing value reaches parseInt as null and throws
     * NumberFormatException.
     */
    public int getInt(String... nodes) throws Exception{
        int i = 0;
        try{
            i = (Integer)get(nodes);
        }catch(Exception e){
            i = Integer.parseInt(getString(nodes));
        }
        return i;
    }
}
