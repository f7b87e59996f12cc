// Stand-in of the platform's kd.bos.dataentity.resource.ResManager: the default text is the text;
// loadResFormat fills %1, %2, ... and then %s placeholders in order.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String system, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String key, String system, Object... args) {
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        for (int i = 0; i < args.length && result.contains("%s"); i++) {
            result = result.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i])));
        }
        return result;
    }
}
