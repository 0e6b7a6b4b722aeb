/*
 * Checks the format of user input: each method matches one precompiled pattern through matches(),
 * except isUrl, which parses the text as a URI. No state is kept between calls.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.smb.services.Validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * The format checks of user input; each answers false for null.
 */
@BambooComponent("validator")
public class ValidatorImpl implements Validator {

    /**
     * Five hyphen-separated hex groups of 8, 4, 4, 4 and 12 digits in either case, with no braces.
     */
    private static final Pattern GUID = Pattern.compile("^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$");
    private static final Pattern ALPHANUM_DASH = Pattern.compile("^[A-Za-z0-9-]+$");
    /**
     * The name has 3 to 24 characters. It starts with a letter, ends with a letter or digit, and
     * has only letters, digits and dashes between. The lookahead rejects any "--", so "a--b1"
     * fails and "ab" is too short.
     */
    private static final Pattern AKV_VAULT = Pattern.compile("^(?!.*--)[A-Za-z][A-Za-z0-9-]{1,22}[A-Za-z0-9]$");
    /**
     * One or more segments of letters, digits, underscores and dashes joined by single slashes; a
     * leading or trailing slash or an empty segment fails.
     */
    private static final Pattern NAMESPACE = Pattern.compile("^[A-Za-z0-9_-]+(/[A-Za-z0-9_-]+)*$");
    /**
     * Like NAMESPACE, but dots are also allowed in a segment.
     */
    private static final Pattern SECRET_PATH = Pattern.compile("^[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*$");
    /**
     * There is an optional leading backslash, then backslash-separated segments of word
     * characters, dots and dashes. Spaces may separate words inside a segment, but not start or
     * end one. For example, \folder\my secret passes.
     */
    private static final Pattern SECRET_PATH_V2 = Pattern.compile("^\\\\?[\\w.-]+( +[\\w.-]+)*(\\\\[\\w.-]+( +[\\w.-]+)*)*$");
    /**
     * Sixteen two-digit hex pairs joined by colons.
     */
    private static final Pattern MD5 = Pattern.compile("^[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){15}$");

    @Override
    public boolean isGuid(String value) {
        return matches(GUID, value);
    }

    @Override
    public boolean isUrl(String value) {
        if (value == null) {
            return false;
        }
        try {
            final URI uri = new URI(value);
            final String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    @Override
    public boolean isAlphanumWithDash(String value) {
        return matches(ALPHANUM_DASH, value);
    }

    @Override
    public boolean isValidAkvVaultName(String value) {
        return matches(AKV_VAULT, value);
    }

    @Override
    public boolean isValidNamespace(String value) {
        return matches(NAMESPACE, value);
    }

    @Override
    public boolean isValidSecretPath(String value) {
        return matches(SECRET_PATH, value);
    }

    @Override
    public boolean isValidSecretPathV2(String value) {
        return matches(SECRET_PATH_V2, value);
    }

    @Override
    public boolean isMD5(String value) {
        return matches(MD5, value);
    }

    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }
}
