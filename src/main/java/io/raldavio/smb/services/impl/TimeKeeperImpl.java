/*
 * Gives the current instant as ISO-8601 text in UTC.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.smb.services.TimeKeeper;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * The current time in UTC.
 */
@BambooComponent("timeKeeper")
public class TimeKeeperImpl implements TimeKeeper {

    @Override
    public String iso8601Now() {
        // Truncating to seconds means the text carries no fractional part, since ISO_INSTANT
        // prints whole seconds without one and always ends in Z.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS));
    }
}
