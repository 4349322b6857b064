/*
 * Abstract callback whose executor ThreadPoolsService calls with null; its return value becomes
 * the result of the submitted future.
 */
package kd.taxc.tsate.common.threadpools;

/**
 * A unit of work run by {@link ThreadPoolsService}; the task holds its own input, executor
 * receives null and returns the task's result.
 */
public abstract class Task<T> {

    public abstract T executor(T t);
}
