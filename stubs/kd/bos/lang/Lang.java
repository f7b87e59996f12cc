// Stand-in of the platform's kd.bos.lang.Lang.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
