/*
 * Answers order, signing and cancellation queries synchronously by asking the AndgameBilling
 * singleton and passing its boolean on as a purchase result code; no method returns anything to
 * its caller.
 */
package com.sdk.andgame;

import com.andgame.billing.AndgameBilling;
import com.dalnelia.tplatform.TPlatformUtils;

/**
 * Static-only bridge between the andgame billing SDK and the native game layer. Each answer is
 * reported like a purchase, through TPlatformUtils.buyRespondse: 0 for yes, 1 for no.
 */
public class IAPAndgameHelper {

    public static void CheckOnceOrder(String order_id) {
        TPlatformUtils.buyRespondse(AndgameBilling.getInstance().isOrderPaid(order_id) ? 0 : 1);
    }

    public static void CheckSignStatus(int identifier, String USER_ID) {
        // isSigned takes the user id first and the identifier second, the reverse of this method's
        // parameter order.
        TPlatformUtils.buyRespondse(AndgameBilling.getInstance().isSigned(USER_ID, identifier) ? 0 : 1);
    }

    public static void CancelSign(String externer_agreement_no) {
        TPlatformUtils.buyRespondse(AndgameBilling.getInstance().cancelSign(externer_agreement_no) ? 0 : 1);
    }
}
