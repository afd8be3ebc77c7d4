package com.basic;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;

/**
 * Robolectric never loads "javax." classes in its sandbox, so the game's own port layer
 * (javax.microedition.*, an Activity and Views over android.*) would meet the unshadowed Android
 * jar. This runner has the sandbox load the port layer like the rest of the game.
 */
public class GameTestRunner extends RobolectricTestRunner {
    public GameTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new PortLayerConfiguration(super.createClassLoaderConfig(method));
    }

    @SuppressWarnings("unchecked")
    static final class PortLayerConfiguration extends InstrumentationConfiguration {
        PortLayerConfiguration(InstrumentationConfiguration c) {
            super((Map<String, String>) get(c, "classNameTranslations"),
                    (Collection<MethodRef>) get(c, "interceptedMethods"),
                    (Collection<String>) get(c, "instrumentedPackages"),
                    (Collection<String>) get(c, "instrumentedClasses"),
                    (Collection<String>) get(c, "classesToNotAcquire"),
                    (Collection<String>) get(c, "packagesToNotAcquire"),
                    (Collection<String>) get(c, "classesToNotInstrument"),
                    (Collection<String>) get(c, "packagesToNotInstrument"),
                    (String) get(c, "classesToNotInstrumentRegex"));
        }

        @Override
        public boolean shouldAcquire(String name) {
            return (name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos."))
                    || super.shouldAcquire(name);
        }

        private static Object get(InstrumentationConfiguration c, String field) {
            try {
                Field f = InstrumentationConfiguration.class.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(c);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
