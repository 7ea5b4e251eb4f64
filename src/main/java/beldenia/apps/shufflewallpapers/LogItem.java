package beldenia.apps.shufflewallpapers;

/**
 * One row of the log table: the action taken, its description and the date, already formatted for
 * display.
 */
public final class LogItem {

    public final Long id;
    public final String title;
    public final String description;
    public final String date;

    public LogItem(Long id, String title, String description, String date) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.date = date;
    }
}
