// Part of the host start (stand-in for the platform calling the project's code): what a run returned.
package host;

public class RunResult {

    /** The entry method's return value (null for void). */
    public final Object result;

    public RunResult(Object result) {
        this.result = result;
    }
}
