// Stand-in of the platform's kd.bos.dataentity.resource.ResManager: the default text is the text;
// loadResFormat fills "%1", "%2"… or, in order, "%s".
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * The key and system arguments are ignored, so the given text is returned (formatted when
     * arguments are passed), where the platform looks up the resource text for the current
     * language.
     */
    public static String loadKDString(String text, String key, String system, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String key, String system, Object... args) {
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        int from = 0;
        for (Object arg : args) {
            int at = result.indexOf("%s", from);
            if (at >= 0) {
                result = result.substring(0, at) + arg + result.substring(at + 2);
                from = at + String.valueOf(arg).length();
            }
        }
        return result;
    }
}
