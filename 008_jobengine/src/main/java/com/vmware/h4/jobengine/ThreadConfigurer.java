package com.vmware.h4.jobengine;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Specifies what thread-local data should be captured when the configurer is created and how it should be
 * applied to and cleared from the thread that runs a workflow.
 *
 * @param <T> type of object that needs to be transported to the child thread via some ThreadLocal
 */
public abstract class ThreadConfigurer<T> {

    /**
     * The field initializer calls the abstract initialize() while the base class is still being
     * constructed. At that point a subclass's own fields are not yet assigned, so its initialize()
     * must not rely on them. The value is captured on the thread that creates the configurer.
     */
    protected final T value = initialize();

    /**
     * @param cls The class of the handler to be initialized.
     * @return The handler that is initialized.
     */
    public static ThreadConfigurer<?> initialize(final Class<? extends ThreadConfigurer<?>> cls){
        try {
            // Every configurer class needs an accessible no-argument constructor.
            return cls.getDeclaredConstructor().newInstance();
        } catch (final InstantiationException | IllegalAccessException
                | NoSuchMethodException | InvocationTargetException e) {
            // Reflection failures, including exceptions thrown by that constructor, are rethrown
            // unchecked with the cause kept.
            throw new RuntimeException(e);
        }
    }
    /**
     * @param initializerClasses Classes of the handlers to be initialized.
     * @return The list of the initialized handlers.
     */
    public static List<ThreadConfigurer<?>> initializeAll(final List<Class<? extends ThreadConfigurer<?>>> initializerClasses) {
        // This creates one new instance per class, in list order.
        return initializerClasses.stream().map(ThreadConfigurer::initialize).collect(Collectors.toList());
    }

    /**
     * @return The value that is going to be set by the handler.
     */
    protected abstract T initialize();

    /**
     * Set the captured values for the running thread.
     */
    public abstract void configure();

    /**
     * Clear the values for the thread that has ended.
     */
    public abstract void clear();
}
