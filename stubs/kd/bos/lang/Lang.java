// Stand-in of the host platform: languages.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
