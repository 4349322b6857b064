// Stand-in for the platform's extension-point proxy (kd.bos.extplugin.PluginProxy): no extensions are registered.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>();
    }

    /** One result per registered extension, in order; none are registered, so the list is empty. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }
}
