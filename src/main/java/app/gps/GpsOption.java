package app.gps;

/**
 * One GPS mode offered on the GPS screen (off, real, simulated): its id, title and help text, and
 * whether it is the current one.
 */
public class GpsOption {
    private final int id;
    private final String title;
    private final String help;
    /**
     * Starts false; GpsFragmentBase sets it so that after a choice exactly one option is marked.
     */
    private boolean selected;

    public GpsOption(int id, String title, String help) {
        this.id = id;
        this.title = title;
        this.help = help;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getHelp() {
        return help;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
