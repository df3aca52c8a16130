package cards;

/**
 * One video of a card (table videos of the guide database), opened through its link.
 */
public class CardSlide {
    private final String url;

    public CardSlide(String url) {
        // The url is kept as read from the row.
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
