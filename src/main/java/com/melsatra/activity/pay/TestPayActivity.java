/*
 * Drives a screen of test buttons that exercise card payment calls: binding a card by turning
 * fixed card details into a Stripe token and sending it to the backend, unbinding it, listing
 * bound cards, and creating transactions. onClick sets the shared fields sendTokenToServer and
 * type on the UI thread before starting a task, and MakeTransactionTask reads them on NVApp's task
 * pool, so each transaction button fixes both settings for the run it starts. Every backend call
 * through NVRestFactory runs inside an AsyncTask subclass; results reach the UI only through the
 * Stripe callback and GetCardListTask.onPostExecute.
 */
package com.melsatra.activity.pay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.transaction.SERVICE_PERIOD;
import com.belvenix.transaction.USAGE;
import com.melsatra.activity.config.BaseConfigActivity;
import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateBankCardRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateTransactionRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteBankCardRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetBankCardsResponse;
import com.melsatra.common.webapi.pojo.device.BankCardInfo;
import com.qkeeper.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

public class TestPayActivity extends BaseConfigActivity implements View.OnClickListener {
    Button        bindCard;
    Button        unBindCard;
    Button        getCardList;
    Button        makeTransactionWithToken;
    Button        makeTransactionWithTokenYear;
    Button        makeTransactionWithoutToken;
    Button        makeTransactionWithoutTokenYear;
    TextView      requestText;
    TextView      resultText;
    TextView      cardListText;
    TextView      transactionText;
    /**
     * Billing period for the next transaction; makeTransaction also derives the amount from it.
     */
    SERVICE_PERIOD type = SERVICE_PERIOD.MONTHLY;
    /**
     * Set by onClick and read by MakeTransactionTask on a pool thread to decide whether
     * makeTransaction asks bindCard for a token.
     */
    boolean       sendTokenToServer = false;

    /**
     * Fixed card details used by every request here: bindCard builds the Stripe Card from all
     * four, while the unbind, bind and transaction requests send only cardNumber.
     */
    String cardNumber = "4242424242424242";
    String       CVC = "123";
    int    year = 2017;
    int    month = 12;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.test_pay );

        bindCard = ( Button ) findViewById ( R.id.bind_card );
        unBindCard = ( Button ) findViewById ( R.id.unbind_card );
        getCardList = ( Button ) findViewById ( R.id.get_bank_list );
        makeTransactionWithToken = ( Button ) findViewById ( R.id.make_transaction_with_token );
        makeTransactionWithTokenYear = ( Button ) findViewById ( R.id.make_transaction_with_token_year );
        makeTransactionWithoutToken = ( Button ) findViewById ( R.id.make_transaction_without_token );
        makeTransactionWithoutTokenYear = ( Button ) findViewById ( R.id.make_transaction_without_token_year );
        requestText = ( TextView ) findViewById ( R.id.pay_request );
        resultText = ( TextView ) findViewById ( R.id.pay_result );
        cardListText = ( TextView ) findViewById ( R.id.bank_list );
        transactionText = ( TextView ) findViewById ( R.id.transaction );

        // Every button shares this activity as its listener, so onClick dispatches on the view id.
        bindCard.setOnClickListener ( this );
        unBindCard.setOnClickListener ( this );
        getCardList.setOnClickListener ( this );
        makeTransactionWithTokenYear.setOnClickListener ( this );
        makeTransactionWithToken.setOnClickListener ( this );
        makeTransactionWithoutToken.setOnClickListener ( this );
        makeTransactionWithoutTokenYear.setOnClickListener ( this );
    }

    /**
     * Validates the fixed card, then asks Stripe to create a token asynchronously; the callback
     * shows the token id and, when bindCard is true, hands the card number and token id to
     * SendTokenTask. The one-element array lets the anonymous callback store a copy of the token,
     * and the method returns whatever that slot holds at the moment it returns.
     */
    public Token bindCard (final boolean bindCard) {
        final Token[] tokenRes = new Token[1];
        Card card = new Card ( cardNumber, month, year, CVC );

        // If validation fails no token is requested and the method returns null.
        if ( card.validateCard () ) {
            try {
                Stripe stripe = new Stripe ( "pk_test_YOUR_PUBLISHABLE_KEY" );
                stripe.createToken (
                        card,
                        new TokenCallback () {
                            public void onSuccess ( Token token ) {
                                tokenRes[0] = new Token ( token.getId (), token.getLivemode (), token
                                        .getCreated (), token.getUsed (), token.getCard () );
                                resultText.setText ( "success: cardnumber=" + token.getCard ().getNumber () + ",tokenId=" + token
                                        .getId () );


                                if ( bindCard ) {
                                    // Argument order matters: SendTokenTask reads params[0] as the
                                    // card number and params[1] as the token id.
                                    new SendTokenTask ().executeOnExecutor ( NVApp.getTaskThreadPool (), cardNumber, token.getId () );
                                }
                            }

                            // Stripe failures reach the user only as a long toast with the
                            // exception text.
                            public void onError ( Exception error ) {
                                Toast.makeText ( TestPayActivity.this, error.toString (),
                                                 Toast.LENGTH_LONG
                                ).show ();
                            }
                        }
                                       );
            }
            catch ( AuthenticationException e ) {
                // An AuthenticationException from creating the Stripe client is only logged, and
                // the method returns null.
                e.printStackTrace ();
            }


        }
        return tokenRes[0];
    }

    /**
     * Asks the backend to remove the card identified by cardNumber; errors are only logged. Called
     * from UnbindCardTask, off the UI thread.
     */
    public void unbindCard () {
        try {
            NVRestFactory.getRestClient ().unbindBankCard ( new NVRestAPIDeleteBankCardRequest ( cardNumber ) );
        }
        catch ( NVAPIException e ) {
            e.printStackTrace ();
        }

    }

    /**
     * Builds one line per bound card in the form card:<number> followed by a newline. Returns an
     * empty string when the response is null or holds no cards, and null only when the client
     * throws NVAPIException, which GetCardListTask then shows as the text null.
     */
    public String getList () {
        String cardList = null;

        try {
            NVRestAPIGetBankCardsResponse response = NVRestFactory.getRestClient ().getBankCardList ();

            StringBuilder stringBuilder = new StringBuilder ();
            if ( response != null && response.cards.size () > 0 ) {
                for ( BankCardInfo info : response.cards ) {
                    stringBuilder.append ( "card:" + info.cardNumber + "\n" );
                }
            }

            cardList = stringBuilder.toString ();
        }
        catch ( NVAPIException e ) {
            e.printStackTrace ();
        }
        return cardList;

    }

    /**
     * Fills a transaction request for the fixed card and sends it. With withToken true the token
     * id comes from bindCard(false), which creates a Stripe token without binding it on the
     * backend; otherwise the token is an empty string.
     */
    public void makeTransaction(boolean withToken) {
        NVRestAPICreateTransactionRequest request = new NVRestAPICreateTransactionRequest (  );

        request.cardNumber = cardNumber;
        if(withToken) {
            request.token = bindCard(false).getId();
        }else{
            request.token = "";
        }

        // The amount depends only on the period: MONTHLY gives 2, and any other value, such as
        // YEARLY from the year buttons, gives 20.
        if(type == SERVICE_PERIOD.MONTHLY) {
            request.amount = 2;
        }else{
            request.amount = 20;
        }
        request.usage = USAGE.CLOUD_RECORDING;
        request.period = type;
        request.deviceID= 18173;
        try {
            NVRestFactory.getRestClient().makeBankCardTransaction ( request );
        }
        catch ( NVAPIException e ) {
            e.printStackTrace ();
        }
    }

    @Override
    public void onClick ( View v ) {
        // Every transaction case sets the shared flags before starting its task; the bind case
        // calls bindCard directly on the UI thread, since Stripe reports back through its
        // callback.
        switch ( v.getId () ) {
            case R.id.bind_card: {
                sendTokenToServer = true;
                bindCard(sendTokenToServer);
                break;
            }
            case R.id.unbind_card: {
                new UnbindCardTask ().executeOnExecutor ( NVApp.getTaskThreadPool () );
                break;
            }
            case R.id.get_bank_list: {
                new GetCardListTask ().executeOnExecutor ( NVApp.getTaskThreadPool () );
                break;
            }

            // The four transaction buttons differ only in the two flags: with or without a token,
            // times MONTHLY or YEARLY.
            case R.id.make_transaction_with_token: {

                sendTokenToServer = true;
                type = SERVICE_PERIOD.MONTHLY;
                new MakeTransactionTask ().executeOnExecutor ( NVApp.getTaskThreadPool () );
                break;
            }

            case R.id.make_transaction_without_token: {

                sendTokenToServer = false;
                type = SERVICE_PERIOD.MONTHLY;
                new MakeTransactionTask ().executeOnExecutor ( NVApp.getTaskThreadPool () );
                break;
            }

            case R.id.make_transaction_without_token_year: {

                sendTokenToServer = false;
                type = SERVICE_PERIOD.YEARLY;
                new MakeTransactionTask ().executeOnExecutor ( NVApp.getTaskThreadPool () );
                break;
            }

            case R.id.make_transaction_with_token_year: {

                sendTokenToServer = true;
                type = SERVICE_PERIOD.YEARLY;
                new MakeTransactionTask ().executeOnExecutor ( NVApp.getTaskThreadPool () );
                break;
            }
        }
    }

    /**
     * Reads sendTokenToServer when it runs, not when it is created, so a later click before it
     * starts changes the value it uses.
     */
    class MakeTransactionTask extends AsyncTask <Void, Void, Void> {

        @Override
        protected Void doInBackground ( Void ... params ) {
            makeTransaction(sendTokenToServer);
            return null;
        }

    }

    class GetCardListTask extends AsyncTask <Void, Void, String> {
        @Override
        protected String doInBackground ( Void ... params ) {

            return getList ();
        }

        @Override
        protected void onPostExecute ( String aVoid ) {
            super.onPostExecute ( aVoid );
            if ( aVoid != null ) {
                cardListText.setText ( aVoid );
            }else {
                cardListText.setText ( "null" );
            }
        }
    }

    class UnbindCardTask extends AsyncTask <Void, Void, Void> {
        @Override
        protected Void doInBackground ( Void ... params ) {
            unbindCard ();
            return null;
        }
    }

    /**
     * Expects two string params, card number then token id, and binds them on the backend with the
     * card brand fixed to visa; errors are only logged.
     */
    class SendTokenTask extends AsyncTask <String, Void, Void> {
        @Override
        protected Void doInBackground ( String ... params ) {
            try {
                    NVRestFactory.getRestClient ().bindBankCard ( new NVRestAPICreateBankCardRequest (
                            params[0],
                            params[1],
                            "visa"
                    ) );
            }
            catch ( NVAPIException e ) {
                e.printStackTrace ();
            }
            return null;
        }
    }
}
