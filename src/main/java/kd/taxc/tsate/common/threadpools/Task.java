package kd.taxc.tsate.common.threadpools;

/**
 * A unit of work run by {@link ThreadPoolsService}; executor receives the task's input (null
 * when the task holds its own) and returns its result.
 */
public abstract class Task<T> {

    private T input;

    public T getInput() {
        return input;
    }

    public void setInput(T input) {
        this.input = input;
    }

    public abstract T executor(T t);
}
