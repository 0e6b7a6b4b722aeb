package io.raldavio.smb.utils;

import com.google.common.base.Strings;

import io.raldavio.smb.Constants;

import java.util.UUID;

/**
 * Small static helpers.
 */
public final class Utils {

    private Utils() {
    }

    /** @return True when the host runs with the system property atlassian.dev.mode set to true */
    public static boolean isDevMode() {
        // True only when the property is "true", in any letter case.
        return Boolean.getBoolean("atlassian.dev.mode");
    }

    /** @return A new random GUID */
    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Joins two paths with one delimiter and no trailing delimiter, e.g. ("a/", "/b/") gives "a/b"; an empty or null part is skipped.
     */
    public static String joinPaths(String first, String second) {
        // Both parts lose their trailing delimiters, but with an empty head the tail keeps its
        // leading ones, e.g. (null, "/b/") gives "/b".
        String head = trimEnd(first);
        String tail = trimEnd(second);
        if (head.isEmpty()) {
            return tail;
        }
        // Only the second part's leading delimiters are stripped.
        while (tail.startsWith(Constants.PATH_DELIMITER)) {
            tail = tail.substring(Constants.PATH_DELIMITER.length());
        }
        return tail.isEmpty() ? head : head + Constants.PATH_DELIMITER + tail;
    }

    private static String trimEnd(String path) {
        String result = Strings.nullToEmpty(path);
        while (result.endsWith(Constants.PATH_DELIMITER)) {
            result = result.substring(0, result.length() - Constants.PATH_DELIMITER.length());
        }
        return result;
    }
}
