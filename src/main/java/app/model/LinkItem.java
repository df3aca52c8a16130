package app.model;

/**
 * A link of a guide (table links of the guide database): a title and the card it opens.
 */
public class LinkItem {
    private final String title;
    private final String cardName;
    /**
     * The type of the card the link opens, kept as given.
     */
    private final int cardType;

    public LinkItem(String title, String cardName, int cardType) {
        this.title = title;
        this.cardName = cardName;
        this.cardType = cardType;
    }

    public String getTitle() {
        return title;
    }

    public String getCardName() {
        return cardName;
    }

    public int getCardType() {
        return cardType;
    }
}
