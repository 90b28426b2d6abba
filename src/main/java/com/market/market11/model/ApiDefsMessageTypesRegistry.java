package com.market.market11.model;

import com.google.common.io.protocol.ProtoBufType;
import com.market.market11.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * A registry object that allows access to all ProtoBufType objects defined
 * in the ApiDefsMessageTypes class.
 */
public class ApiDefsMessageTypesRegistry {

    // The static class variable collection maps
    private static Map<String, ProtoBufType> sNameToProtoRegistry;
    /**
     * Both maps are built together once and stay inverse of each other.
     */
    private static Map<ProtoBufType, String> sProtoToNameRegistry;
    
    /**
     * Gets the ProtoBufType associated with the given name
     * @param name protocol buffer name
     * @return ProtoBufType instance or <code>null</code> if not found
     */
    public static ProtoBufType getProtoBufType(String name) {
        initializeIfNecessary();
        
        return sNameToProtoRegistry.get(name);
    }
    
    /**
     * Gets the registered name for the given protocol buffer type
     * @param protoBufType protocol buffer type
     * @return Registered name, or <code>null</code> if not found
     */
    public static String getProtoBufName(ProtoBufType protoBufType) {
        initializeIfNecessary();
        
        return sProtoToNameRegistry.get(protoBufType);
    }
    
    /**
     * Synchronized so concurrent first calls build the maps once; later calls only read them.
     */
    private static synchronized void initializeIfNecessary() {
        if (sNameToProtoRegistry == null) {
            sNameToProtoRegistry = new HashMap<String, ProtoBufType>();
            sProtoToNameRegistry = new HashMap<ProtoBufType, String>();

            // Register all of the defined top-level proto bufs that are public final static members
            Field[] fields = ApiDefsMessageTypes.class.getDeclaredFields();
            for (Field field: fields) {
                int modifiers = field.getModifiers();
                if (Modifier.isPublic(modifiers) &&
                        Modifier.isStatic(modifiers) &&
                        Modifier.isFinal(modifiers)) {
                    try {
                        // Reading a static field ignores the receiver, so null is passed; a
                        // non-ProtoBufType public static final field would throw
                        // ClassCastException, which is not caught here.
                        ProtoBufType protoBufType = (ProtoBufType) field.get(null);
                        registerProtoBufType(protoBufType, field.getName());
                        insertEmbeddedTypes(protoBufType);
                    } catch (IllegalArgumentException e) {
                        Log.e("Error accessing the object for field:" + e);
                    } catch (IllegalAccessException e) {
                        Log.e("Error accessing the object for field:" + e);
                    } catch (SecurityException e) {
                        Log.e("Error inserting embedded types:" + e);
                    } catch (NoSuchFieldException e) {
                        Log.e("Error inserting embedded types:" + e);
                    }
                }
            }
        }
    }

    private static void registerProtoBufType(ProtoBufType protoBufType, String name) {
        if (sNameToProtoRegistry.containsKey(name)) {
            // Top-level field names and embedded type names share one namespace; any duplicate
            // aborts initialization.
            throw new RuntimeException("ProtoBufType with name already registered: " + name);
        } else {
            sNameToProtoRegistry.put(name, protoBufType);
            sProtoToNameRegistry.put(protoBufType, name);
        }
    }
    
    private static void insertEmbeddedTypes(ProtoBufType protoBufType) 
            throws IllegalArgumentException, IllegalAccessException, 
            SecurityException, NoSuchFieldException {
        // Tags are scanned from 1 upward until the first missing one, so a gap in tag numbers
        // stops the scan early.
        for (int fieldNum = 1; ; fieldNum++) {
            int fieldType = protoBufType.getType(fieldNum);
            // 16: no field with this tag, the end of the message is reached
            if (fieldType == 16) {
                break;
            }
            // 26: the field is an embedded message
            if (fieldType == 26) {
                // For embedded message fields the type data is itself a ProtoBufType, registered
                // under its toString name and walked recursively.
                ProtoBufType embedded = (ProtoBufType) protoBufType.getData(fieldNum);
                registerProtoBufType(embedded, embedded.toString());
                insertEmbeddedTypes(embedded);
            }
        }
    }
}
