// Stand-in for the data service client (data service not available here): what to remove of old school years.
package at.letto.data.enums;

public enum REMOVE_MODE {
    All
}
