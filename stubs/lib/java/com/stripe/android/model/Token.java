// Stand-in for the Stripe Android client (com.stripe.android.model.Token).
package com.stripe.android.model;

import java.util.Date;

public class Token {
    private final String id;
    private final boolean livemode;
    private final Date created;
    private final Boolean used;
    private final Card card;

    public Token(String id, boolean livemode, Date created, Boolean used, Card card) {
        this.id = id;
        this.livemode = livemode;
        this.created = created;
        this.used = used;
        this.card = card;
    }

    public String getId() {
        return id;
    }

    public boolean getLivemode() {
        return livemode;
    }

    public Date getCreated() {
        return created;
    }

    public Boolean getUsed() {
        return used;
    }

    public Card getCard() {
        return card;
    }
}
