/*
 * Pairs one log text with the Date it was made; TrackerService stores these and sends copies to
 * registering clients.
 */
package com.ralrevel.monpilkada.kpu.gps_tracker;

import java.util.Date;

/** One line of TrackerService's log, kept with the time it was written. */
public class LogMessage {

    public final Date date;
    public final String message;

    public LogMessage(Date date, String message) {
        this.date = date;
        this.message = message;
    }
}
