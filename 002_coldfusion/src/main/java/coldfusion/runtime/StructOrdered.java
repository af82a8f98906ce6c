package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Struct that retains insertion order. In order for structs to keep insertion
 * ordering, the struct object needs to maintain the LinkedHashMap class
 **/

public class StructOrdered extends Struct {
    
    private static final String INSERTION = "insertion";
    public StructOrdered() {
        super();
        // Replaces the map set up by the superclass with a LinkedHashMap so iteration follows
        // insertion order.
        map = new LinkedHashMap();
    }
    
    public StructOrdered(int capacity) {
        super(capacity);
        map = new LinkedHashMap(capacity);
    }
    
    public StructOrdered(StructWrapper structWrapper){
        // this() runs first so entries from the wrapper land in the LinkedHashMap.
        this();
        initialized=false;
        initFromWrapper(structWrapper);
    }
    
    public Struct getNewStructObject() {
        return new StructOrdered();
    }
    
    public Struct getNewStructObject(int capacity) {
        return new StructOrdered(capacity);
    }
    
    public Map getAdditionalMetadata() {
        Map metadata = new CaseInsensitiveMap();
        metadata.put(ORDERED, INSERTION);
        return metadata;
    }
    
    public Map getNewMapObject(){
        // Keeps insertion order in the serialized key-value map.
        return new LinkedHashMap();
    }
}
