package kd.data.idi.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class IDIStringUtils {

    private IDIStringUtils() {
    }

    /** A LocaleString holding every language of the multilingual field value; null for null. */
    public static LocaleString ormLocaleToLocate(OrmLocaleValue value) {
        if (value == null) {
            return null;
        }
        LocaleString localeString = new LocaleString();
        localeString.putAll(value);
        return localeString;
    }

    /** The comma-separated parts of the text, trimmed, without empty ones (',' or '，'). */
    public static List<String> strSplite(String text) {
        List<String> parts = new ArrayList<>();
        if (text != null) {
            for (String part : text.split("[,，]")) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }
}
