/*
 * Lists the assignment states the server can report; Unknown means no status has been parsed yet.
 */
package com.garlelor.android.forms.net;

enum AssignmentStatus
{
  NotAssigned,
  AssignmentPending,
  Assigned,
  Unknown,
}
