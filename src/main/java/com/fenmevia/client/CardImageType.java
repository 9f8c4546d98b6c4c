package com.fenmevia.client;

/**
 * Key of the captured card image.
 */
public enum CardImageType {
    CARD("CARD");

    private final String cardImageType;

    CardImageType(String cardImageType) {
        this.cardImageType = cardImageType;
    }

    public String getCardImageType() {
        return cardImageType;
    }
}
