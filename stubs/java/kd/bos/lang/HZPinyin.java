// Stand-in for the platform's Chinese to pinyin: this machine has no pinyin dictionary, so
// Chinese characters are kept as they are and other letters pass through.
package kd.bos.lang;

public class HZPinyin {
    public static String getFullSpell(String text) {
        return text;
    }

    public static String getFirstSpell(String text) {
        return text == null || text.isEmpty() ? text : text.substring(0, 1);
    }
}
