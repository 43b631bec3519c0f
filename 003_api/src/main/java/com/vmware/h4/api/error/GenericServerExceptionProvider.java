/*
 * Turns an error code and its string arguments back into a typed exception. The constructor reads
 * classpath properties resources whose keys name exception classes. It indexes each class by its
 * @Fault error code in an unmodifiable map. get looks the class up and calls its constructor
 * reflectively. An unknown code, no constructor of the right arity, or a constructor that throws
 * all yield a plain GenericServerException rather than an error.
 */
package com.vmware.h4.api.error;

import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Maps error codes to fault exception classes and instantiates them.
 */
public class GenericServerExceptionProvider {
        private static final Logger log = LoggerFactory.getLogger(GenericServerExceptionProvider.class);
        private final Map<String, Class<? extends GenericServerException>> typeMap;

        public GenericServerExceptionProvider(final String[] locations) {
            this.typeMap = loadTypes(locations);
        }

        protected Map<String, Class<? extends GenericServerException>> loadTypes(String[] locations) {
            final Map<String, Class<? extends GenericServerException>> typeMap = new HashMap<>();
            // Seeding the base class under its own code means that code resolves even when no
            // resource lists it.
            typeMap.put(FaultUtils.getErrorCode(GenericServerException.class), GenericServerException.class);
            for (String location : locations) {
                Properties faults = new Properties();
                // Class.getResourceAsStream resolves a path without a leading slash relative to
                // this class's package. A missing or unreadable resource is logged and skipped, so
                // the remaining locations still load.
                try (final InputStream is = this.getClass().getResourceAsStream(location)) {
                    if (is == null) {
                        log.error("Fault resource not found: " + location);
                        continue;
                    }
                    faults.load(is);
                } catch (IOException ioe) {
                    log.error("Could not load any fault classes from " + location, ioe);
                    continue;
                }
                // Only the property keys are used, as fully qualified class names; values are
                // ignored. A later class with an already-seen code replaces the earlier entry.
                for (Object clsName : faults.keySet()) {
                    final Class<? extends GenericServerException> cls;
                    try {
                        Class loadedClass = this.getClass().getClassLoader().loadClass(clsName.toString());
                        cls = loadedClass;
                    } catch (ClassNotFoundException cnfe) {
                        log.error("Unable to load class: " + clsName, cnfe);
                        continue;
                    }
                    // Each listed class must carry its own @Fault, since FaultUtils reads it
                    // directly.
                    typeMap.put(FaultUtils.getErrorCode(cls), cls);
                }
                // The count covers every entry in the resource, including classes that failed to
                // load.
                log.debug("Loaded {} faults from {}", faults.size(), location);
            }
            return Collections.unmodifiableMap(typeMap);
        }


        public <T extends GenericServerException> T get(final ApiError error) {
            return get(error.code, error.args);
        }

        /**
         * The result type is inferred from the caller and not checked here, so assigning it to the
         * wrong subclass fails with ClassCastException at the call site.
         */
        public <T extends GenericServerException> T get(final String errorCode, final String[] args) {
            if (!typeMap.containsKey(errorCode)) {
                if (log.isTraceEnabled()) {
                    log.trace(formatExceptionMessage(errorCode, args));
                }
                // The fallback drops args, so its message is the base class's default.
                return (T) new GenericServerException();
            }
            if (log.isTraceEnabled()) {
                log.trace("Converting '{}' with args {}", errorCode, Arrays.toString(args));
            }
            final Class<? extends GenericServerException> cls = typeMap.get(errorCode);
            try {
                // The constructor is found by arity, with one String parameter per argument. For
                // example, two args look up (String, String), as BadUserInput declares. Null args
                // count as none and look up the no-arg constructor.
                final Class<String>[] classes = new Class[args == null ? 0 : args.length];
                for (int i = 0; i < classes.length; ++i) {
                    classes[i] = String.class;
                }
                final Constructor<? extends GenericServerException> ctor =
                        cls.getConstructor(classes);
                return (T) ctor.newInstance((Object[])args);
            } catch (InstantiationException
                    | IllegalAccessException
                    | InvocationTargetException
                    | NoSuchMethodException e) {
                if (log.isTraceEnabled()) {
                    log.trace(formatExceptionMessage(errorCode, args));
                }
                // This also covers a constructor that throws, which arrives as
                // InvocationTargetException. A varargs String... constructor takes one String[]
                // and is never matched by a (String) lookup.
                return (T) new GenericServerException();
            }
        }

    private static String formatExceptionMessage(final String errorCode, final String[] args) {
        return "The server responded with an error, but we're unable to create a proper exception.\n"
                + "Error code: "
                + errorCode
                + "\n"
                + "Arguments: "
                + Arrays.toString(args);
    }


        /**
         * Returns a fresh list, so callers can change it without touching the map.
         */
        public List<Class<? extends GenericServerException>> getAll() {
            return new ArrayList<>(typeMap.values());
        }

}
