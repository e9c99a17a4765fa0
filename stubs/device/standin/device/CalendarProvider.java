/*
 * Stand-in for a phone's calendar provider (com.android.calendar), which Robolectric lacks: calendars (the
 * phone's own local calendar, id 1, to begin with), events and reminders under the CalendarContract column
 * names, and Instances.CONTENT_URI/<begin>/<end> giving the events of visible calendars that overlap that time
 * (each event once: repeat rules are kept, not expanded). Events and instances carry their calendar's columns.
 * An event needs a calendar id, a start, an end or a duration, and a time zone, as on a phone. Reading needs
 * READ_CALENDAR and writing WRITE_CALENDAR.
 */
package standin.device;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

public class CalendarProvider extends DeviceProvider {

    public CalendarProvider() {
        super(CalendarContract.AUTHORITY, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                        + " calendar_access_level INTEGER NOT NULL DEFAULT 700, ownerAccount TEXT,"
                        + " visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 1,"
                        + " calendar_timezone TEXT, isPrimary INTEGER)",
                "INSERT INTO calendars (account_name, account_type, name, calendar_displayName, ownerAccount)"
                        + " VALUES ('Phone', '" + CalendarContract.ACCOUNT_TYPE_LOCAL + "', 'Phone', 'Phone', 'Phone')",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                        + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT,"
                        + " allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT,"
                        + " hasAlarm INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0,"
                        + " accessLevel INTEGER NOT NULL DEFAULT 0, eventStatus INTEGER, organizer TEXT,"
                        + " deleted INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                        + " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)",
                "CREATE TRIGGER event_deleted AFTER DELETE ON events BEGIN"
                        + " DELETE FROM reminders WHERE event_id = old._id; END",
                "CREATE VIEW view_events AS SELECT events.*, account_name, account_type, calendar_displayName,"
                        + " calendar_color, calendar_access_level, visible FROM events"
                        + " JOIN calendars ON calendars._id = events.calendar_id",
                "CREATE VIEW view_instances AS SELECT events._id AS _id, events._id AS event_id,"
                        + " dtstart AS \"begin\", COALESCE(dtend, dtstart) AS \"end\", title, description,"
                        + " eventLocation, allDay, rrule, calendar_id, eventTimezone, hasAlarm, calendar_displayName,"
                        + " visible FROM events JOIN calendars ON calendars._id = events.calendar_id"
                        + " WHERE deleted = 0");
        route("calendars", "calendars", "calendars", null, null);
        route("events", "view_events", "events", null, null);
        route("reminders", "reminders", "reminders", null, null);
        // An event given only a duration ends at its start here, while Android's Instances compute
        // the end from the duration.
        route("instances/when/#/#", "view_instances",
                "\"end\" >= CAST(? AS INTEGER) AND \"begin\" <= CAST(? AS INTEGER)");
    }

    @Override
    void complete(String table, ContentValues row) {
        if (!table.equals("events")) {
            return;
        }
        for (String column : new String[] {Events.CALENDAR_ID, Events.DTSTART, Events.EVENT_TIMEZONE}) {
            if (row.get(column) == null) {
                throw new IllegalArgumentException(column + " is required");
            }
        }
        if (row.get(Events.DTEND) == null && row.get(Events.DURATION) == null) {
            throw new IllegalArgumentException(Events.DTEND + " or " + Events.DURATION + " is required");
        }
    }
}
