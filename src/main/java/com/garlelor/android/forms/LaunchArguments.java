/*
 * Turns a launch URI into a command and its arguments, matching the host without regard to case.
 * It later copies those arguments into an Intent as extras whose names begin with this class's
 * full name. Instances come only from parse, which returns null instead of an OPEN_FORM that has
 * neither an id nor a namespace.
 */
package com.garlelor.android.forms;

import android.content.Intent;
import android.net.Uri;

/**
 * A command from a dmforms:// launch URI:
 * dmforms://request_assignment?operator_name=NAME&org_key=KEY, or
 * dmforms://open_form?form_id=ID or dmforms://open_form?form_namespace=NAMESPACE.
 * addOptionsToIntent writes the extras that UnassignedActivity and FormsListActivity read.
 */
public final class LaunchArguments {
    public enum Command {
        REQUEST_ASSIGNMENT,
        OPEN_FORM
    }

    /**
     * The class-name prefix keeps these extras from clashing with other extras on the same intent.
     */
    private static final String EXTRA_PREFIX = LaunchArguments.class.getName() + ".";

    private final Command command;
    private String operatorName;
    private String orgKey;
    /**
     * -1 means no form id was given or it did not parse.
     */
    private long formId = -1;
    private String formNamespace;

    private LaunchArguments(Command command) {
        this.command = command;
    }

    /** Null, with a warning logged, for an unknown command or one without its arguments. */
    public static LaunchArguments parse(Uri uri) {
        String host = uri.getHost();
        LaunchArguments args = null;

        if ("request_assignment".equalsIgnoreCase(host)) {
            args = new LaunchArguments(Command.REQUEST_ASSIGNMENT);
            // Missing parameters stay null; a request_assignment URI is accepted even without
            // them.
            args.operatorName = uri.getQueryParameter("operator_name");
            args.orgKey = uri.getQueryParameter("org_key");
        } else if ("open_form".equalsIgnoreCase(host)) {
            String formId = uri.getQueryParameter("form_id");
            args = new LaunchArguments(Command.OPEN_FORM);
            args.formNamespace = uri.getQueryParameter("form_namespace");
            try {
                // A form_id of " 12 " is trimmed and parses to 12; "abc" logs a warning and leaves
                // -1, so only the namespace can then make the command valid.
                args.formId = (formId == null ? -1 : Long.parseLong(formId.trim()));
            } catch (NumberFormatException ex) {
                FormsLog.logWarning("LaunchArguments", "parse", "bad form_id in " + uri);
            }
            if (args.formId == -1 && args.formNamespace == null) {
                args = null;
            }
        }

        if (args == null) {
            FormsLog.logWarning("LaunchArguments", "parse", "unrecognized launch URI " + uri);
        }
        return args;
    }

    public Command getCommand() {
        return command;
    }

    public void addOptionsToIntent(Intent intent) {
        if (command == Command.REQUEST_ASSIGNMENT) {
            intent.putExtra(EXTRA_PREFIX + "operatorName", operatorName);
            intent.putExtra(EXTRA_PREFIX + "orgKey", orgKey);
        } else {
            // Only the extras of the parsed command are written; formId is a long extra and is -1
            // when absent.
            intent.putExtra(EXTRA_PREFIX + "formId", formId);
            intent.putExtra(EXTRA_PREFIX + "formNamespace", formNamespace);
        }
    }
}
