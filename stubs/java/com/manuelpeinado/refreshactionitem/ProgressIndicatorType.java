// Stand-in for RefreshActionItem's com.manuelpeinado.refreshactionitem.ProgressIndicatorType (not
// served): how the progress of a refresh is shown.
package com.manuelpeinado.refreshactionitem;

public enum ProgressIndicatorType {
    /** A spinner with no amount of progress. */
    INDETERMINATE
}
