// Stand-in for the platform (kd.bos): user texts; this stand-in has one language.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String id, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
