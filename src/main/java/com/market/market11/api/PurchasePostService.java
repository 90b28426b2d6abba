/*
 * Queues a purchase post, choosing between two RequestManager.BatchRequest forms depending on
 * whether the request carries a credit card. With a card, its number and CVC are passed as extra
 * name-value parameters under the keys ccn and cvc, together with a fixed encoded string. Without
 * one, the plain six-argument form is used. The latest PurchasePostResponse is read back by
 * casting mLastResponse.
 */
package com.market.market11.api;

import com.market.market11.model.CreditCard;
import com.market.market11.model.PurchasePostRequest;
import com.market.market11.model.PurchasePostResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PurchasePostService extends BaseService {

    public PurchasePostService(RequestManager requestMgr) {
        super(requestMgr);
    }

    public void purchasePost(PurchasePostRequest postPurchaseRequest) {
        PurchasePostResponse postPurchaseResponse = new PurchasePostResponse();
        RequestManager.BatchRequest br;
        CreditCard creditCard = postPurchaseRequest.getCreditCard();
        // A null card takes the else branch, so no card parameters are attached to the batch
        // entry.
        if (creditCard != null) {
            NameValuePair[] credParams = new NameValuePair[]{
                    new BasicNameValuePair("ccn", creditCard.getNumber()),
                    new BasicNameValuePair("cvc", creditCard.getCVC())
            };
            br = new RequestManager.BatchRequest(this, postPurchaseRequest,
                    postPurchaseResponse, true, false, credParams,
                    "ccn%3an%3bcvc%3an", false);
        } else {
            br = new RequestManager.BatchRequest(this, postPurchaseRequest,
                    postPurchaseResponse, true, false, false);
        }

        addRequest(br);
    }

    public PurchasePostResponse getPurchasePostResponse() {
        return (PurchasePostResponse) mLastResponse;
    }
}
