// Stand-in for the host platform: the hints a filter may carry.
package kd.bos.orm.query;

public enum QFilterHint {
    FTLIKE_STARTWITH
}
