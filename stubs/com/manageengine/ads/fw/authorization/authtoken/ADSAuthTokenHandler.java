// Stand-in for the host server's auth token handler: drops the tokens kept for a product in ADSAuthTokens.
package com.manageengine.ads.fw.authorization.authtoken;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSAuthTokenHandler {

    private static final Logger logger = Logger.getLogger("ADSLogger");

    /** Removes the product's tokens (only the user's when userId is not null). */
    public static void removeAllTokens(Long productId, Long userId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthTokens", "PRODUCT_ID"), productId, 0);
        if (userId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokens", "USER_ID"), userId, 0));
        }
        try {
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in removing the tokens of product " + productId, e);
        }
    }
}
