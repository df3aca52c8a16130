package app.model;

/**
 * The map-reference card of a guide (guide param mapRef): the card that shows the overview map.
 */
public class CardData {
    /**
     * The name used to open the card.
     */
    private final String cardName;

    public CardData(String cardName) {
        this.cardName = cardName;
    }

    public String getCardName() {
        return cardName;
    }
}
