// Stand-in for the platform's resource (translation) manager (kd.bos.dataentity.resource.ResManager): returns the given text.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * resourceId and project are ignored here, so the given text comes back untranslated, whereas
     * the platform looks the text up by them for the user's language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
