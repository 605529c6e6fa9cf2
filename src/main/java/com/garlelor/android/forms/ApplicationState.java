/*
 * Enumerates the assignment states; they are stored by constant name, so a renamed constant later
 * reads back as NO_STATE.
 */
package com.garlelor.android.forms;

/**
 * Where the device stands with its organization on the server. FormsApplication persists it by
 * name; NO_STATE is what a first run, with nothing stored, reads back.
 */
public enum ApplicationState {
    NO_STATE,
    NOT_ASSIGNED,
    SIGNING_UP,
    REQUEST_ASSIGNMENT,
    ASSIGNMENT_PENDING,
    ASSIGNED,
    CANCEL_ASSIGMENT,
    CONFLICT
}
