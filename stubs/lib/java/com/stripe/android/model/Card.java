// Stand-in for the Stripe Android client (com.stripe.android.model.Card): the card data and its checks
// (Luhn number, expiry date not past, CVC).
package com.stripe.android.model;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    /** a card is valid through the end of its expiry month */
    public boolean validateCard() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        int year = now.get(java.util.Calendar.YEAR), month = now.get(java.util.Calendar.MONTH) + 1;
        return validateNumber() && expMonth != null && expMonth >= 1 && expMonth <= 12 && expYear != null
                && (expYear > year || (expYear == year && expMonth >= month)) && cvc != null && cvc.matches("\\d{3,4}");
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    public String getNumber() {
        return number;
    }
}
