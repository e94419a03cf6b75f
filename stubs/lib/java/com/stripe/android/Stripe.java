// Stand-in for the Stripe Android client (com.stripe.android.Stripe), the billing client. No payment service can be
// reached, so it answers unpaid: createToken fails with a declined-card error, on the main thread as Stripe does.
// Only a test's own call to answerPaid(true) makes it hand out a token.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;

import java.util.Date;
import java.util.UUID;

public class Stripe {
    private static volatile boolean paid;

    public static void answerPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new AuthenticationException("Invalid Publishable Key: You must use a valid publishable key to create a token.", null);
        }
        if (publishableKey.startsWith("sk_")) {
            throw new AuthenticationException("Invalid Publishable Key: You are using a secret key to create a token.", null);
        }
    }

    public void createToken(final Card card, final TokenCallback callback) {
        final boolean answer = paid;
        // A null card or callback fails only when the posted task runs, while Stripe throws at the
        // call itself.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!card.validateCard()) {
                    callback.onError(new CardException("Your card's number is invalid.", null, "invalid_number", "number", null, null, null));
                } else if (answer) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24), false,
                            new Date(), false, card));
                } else {
                    callback.onError(new CardException("Your card was declined.", null, "card_declined", null, "generic_decline", null, null));
                }
            }
        });
    }
}
