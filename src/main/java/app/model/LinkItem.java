package app.model;

/**
 * A link of a guide (table links of the guide database): a title and the card it opens.
 */
public class LinkItem {
    private final String title;
    private final String cardName;
    private final int cardIndex;

    public LinkItem(String title, String cardName, int cardIndex) {
        this.title = title;
        this.cardName = cardName;
        this.cardIndex = cardIndex;
    }

    public String getTitle() {
        return title;
    }

    public String getCardName() {
        return cardName;
    }

    public int getCardIndex() {
        return cardIndex;
    }
}
