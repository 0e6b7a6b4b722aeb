/*
 * Recognizes a value that is, as a whole, a secret reference and splits it into source, key and
 * optional discriminator. isSecretValue is true exactly when parse returns a variable.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.base.Strings;

import io.raldavio.smb.Constants;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.services.VariableParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads secret references: a whole value of the form %source:key% or %source:key:discriminator%.
 */
@BambooComponent("variableParser")
public class VariableParserImpl implements VariableParser {

    /**
     * One part is one or more characters other than the decorator and separator characters, so a
     * part can contain neither.
     */
    private static final String PART = "([^" + Constants.SECRET_DECORATOR + Constants.SECRET_SEPARATOR + "]+)";
    /**
     * The reference is the decorator, two separator-joined parts, an optional third part, then the
     * decorator again.
     */
    private static final Pattern REFERENCE = Pattern.compile(Pattern.quote(Constants.SECRET_DECORATOR) + PART
            + Constants.SECRET_SEPARATOR + PART + "(?:" + Constants.SECRET_SEPARATOR + PART + ")?"
            + Pattern.quote(Constants.SECRET_DECORATOR));

    @Override
    public boolean isSecretValue(String value) {
        return parse(value) != null;
    }

    @Override
    public SecretVariable parse(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(value);
        // matches() needs the whole string to fit, so text before or after a reference makes the
        // value not a secret.
        if (!matcher.matches()) {
            return null;
        }
        // Group 3 is null when no discriminator is given. With the form in the class comment,
        // %src:db% gives source src, key db and no discriminator.
        return new SecretVariable(matcher.group(1), matcher.group(2), matcher.group(3));
    }
}
