// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.serializer;

import com.zenlafen.core.common.interfaces.ISerializer;

import java.io.IOException;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.std.ToStringSerializer;

/**
 * Serializers by mime type; only "application/json" is known.
 */
public class SerializerFactory {

    private static final ISerializer JSON = new JsonSerializer();

    /** Returns null for an unknown mime type. */
    public static ISerializer get(String mimeType) {
        if ("application/json".equalsIgnoreCase(mimeType)) {
            return JSON;
        }
        return null;
    }

    /**
     * JSON through Jackson: beans by their public getters, Maps/Lists by default, typed beans by their setters.
     */
    private static class JsonSerializer implements ISerializer {

        private final ObjectMapper mapper = new ObjectMapper();

        JsonSerializer() {
            // strings that scripts build (Rhino's ConsString) are written as strings, not as beans
            mapper.registerModule(new SimpleModule("CharSequence", Version.unknownVersion()).addSerializer(CharSequence.class, ToStringSerializer.instance));
        }

        @Override
        public String serialize(Object object) {
            try {
                return mapper.writeValueAsString(object);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot serialize to JSON: " + e.getMessage(), e);
            }
        }

        @Override
        public Object deserialize(String data, ClassLoader classLoader) {
            return deserialize(data, Object.class, classLoader);
        }

        @Override
        public Object deserialize(String data, Class<?> classInstance, ClassLoader classLoader) {
            // classes that the bean refers to by name are looked up through the application's class loader
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            if (classLoader != null) {
                thread.setContextClassLoader(classLoader);
            }
            try {
                return mapper.readValue(data, classInstance);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot deserialize JSON to " + classInstance.getName() + ": " + e.getMessage(), e);
            } finally {
                thread.setContextClassLoader(previous);
            }
        }
    }
}
