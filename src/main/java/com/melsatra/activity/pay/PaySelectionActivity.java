/*
 * Takes a plan choice and card details and turns the card into a Stripe token. Then, off the main
 * thread, it registers the card and makes the payment through the cloud REST client. Input
 * problems and Stripe errors are written to the result text at once. The outcome of the cloud
 * calls is written there when the background task finishes. The device charged is whichever one
 * NVPayManager holds when the task runs.
 */
package com.melsatra.activity.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvenix.transaction.SERVICE_PERIOD;
import com.belvenix.transaction.USAGE;
import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateBankCardRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateTransactionRequest;
import com.melsatra.manager.NVPayManager;
import com.qkeeper.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

/** buys cloud recording for the current device: a monthly or yearly plan, paid with a card through Stripe and the cloud */
public class PaySelectionActivity extends Activity {
    public static final String PUBLISHABLE_KEY = "pk_test_YOUR_PUBLISHABLE_KEY";
    RadioGroup                 plans;
    EditText                   number, month, year, cvc;
    TextView                   result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_selection_layout);
        ((TextView)findViewById(R.id.navbar_label_tv)).setText(R.string.scr_plan);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        plans = (RadioGroup)findViewById(R.id.scr_plan_rg);
        number = (EditText)findViewById(R.id.scr_card_number_et);
        month = (EditText)findViewById(R.id.scr_card_month_et);
        year = (EditText)findViewById(R.id.scr_card_year_et);
        cvc = (EditText)findViewById(R.id.scr_card_cvc_et);
        result = (TextView)findViewById(R.id.scr_pay_result_tv);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.scr_pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    public SERVICE_PERIOD getPeriod() {
        // Any selection other than the yearly button, including no selection, counts as monthly.
        return plans.getCheckedRadioButtonId() == R.id.scr_plan_yearly_rb ? SERVICE_PERIOD.YEARLY : SERVICE_PERIOD.MONTHLY;
    }

    /** the card gets a Stripe token; with it the card is bound and the plan paid in the cloud */
    void pay() {
        final String cardNumber = number.getText().toString().trim();
        Card card;
        // Month and year must be whole numbers. Anything else, including an empty field, shows the
        // invalid-card message without contacting Stripe.
        try {
            card = new Card(cardNumber, Integer.parseInt(month.getText().toString().trim()), Integer.parseInt(year.getText().toString()
                .trim()), cvc.getText().toString().trim());
        } catch (NumberFormatException e) {
            result.setText(R.string.scr_card_invalid);
            return;
        }
        // validateCard runs Stripe's local checks on number, expiry and CVC before any network
        // request is made.
        if (!card.validateCard()) {
            result.setText(R.string.scr_card_invalid);
            return;
        }
        try {
            // The Stripe constructor can reject the key with AuthenticationException, which is
            // shown the same way as a token error.
            new Stripe(PUBLISHABLE_KEY).createToken(card, new TokenCallback() {
                public void onSuccess(Token token) {
                    // The plan is read again when the token arrives, so a choice changed while
                    // waiting is the one that gets paid.
                    new PayTask(cardNumber, token.getId(), getPeriod()).executeOnExecutor(NVApp.getTaskThreadPool());
                }

                public void onError(Exception error) {
                    result.setText(getString(R.string.scr_pay_unpaid, error.getMessage()));
                }
            });
        } catch (AuthenticationException e) {
            result.setText(getString(R.string.scr_pay_unpaid, e.getMessage()));
        }
    }

    /**
     * Returns the exception instead of throwing it, so onPostExecute on the main thread can report
     * success (null) or the error code.
     */
    class PayTask extends AsyncTask<Void, Void, NVAPIException> {
        String         cardNumber, token;
        SERVICE_PERIOD period;

        PayTask(String cardNumber, String token, SERVICE_PERIOD period) {
            this.cardNumber = cardNumber;
            this.token = token;
            this.period = period;
        }

        @Override
        protected NVAPIException doInBackground(Void... params) {
            NVRestAPICreateTransactionRequest request = new NVRestAPICreateTransactionRequest();
            request.cardNumber = cardNumber;
            request.token = token;
            // The amount sent is 2 for a monthly plan and 20 for any other period.
            request.amount = period == SERVICE_PERIOD.MONTHLY ? 2 : 20;
            request.usage = USAGE.CLOUD_RECORDING;
            request.period = period;
            request.deviceID = NVPayManager.getInstanc().getDeviceID();
            try {
                // The card is bound first, and both calls use the same token. If binding throws,
                // the transaction is not attempted and that error is reported. The card type sent
                // is always "visa".
                NVRestFactory.getRestClient().bindBankCard(new NVRestAPICreateBankCardRequest(cardNumber, token, "visa"));
                NVRestFactory.getRestClient().makeBankCardTransaction(request);
                return null;
            } catch (NVAPIException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(NVAPIException e) {
            // A failure shows the name of the returned error code inside the unpaid message.
            result.setText(e == null ? getString(R.string.scr_pay_done) : getString(R.string.scr_pay_unpaid, e.getReturnErrorCode().name()));
        }
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PaySelectionActivity.class));
    }
}
