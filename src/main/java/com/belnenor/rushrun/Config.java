/*
 * Holds constants for the billing code: the Base64 public key string that BillingManager passes to
 * Security.verifyPurchase, the array of product ids, and a static map from string ids to those
 * product ids. The static block fills the map once, when the class loads.
 */
package com.belnenor.rushrun;

import java.util.HashMap;
import java.util.Map;

public class Config {
    /**
     * 公钥，使用普通字符串来保存Base64编码的RSA公钥
     * This is the Base64 encoded RSA public key from the Google Play developer console,
     * used to verify the signature of purchase data.
     */
    public static final String BASE_64_ENCODED_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAolX0NuR1JaTOM0KE3rYkb4DE/1cP/N5TraE0DZUS9X/48rMf2lsxtIHz6Nleq7bxhrpwDEIXFYqLe/S4yI4SNyBg8DM9gyeZ3j3z4IJvKVP+VJ4YgzJRjH/w3525+jYIUxiiLMrRNqf47o0WFoEoibeNRs25Cyy4ladO0S+6SVy5QqvxBFQwS4WJS+btup1aMaQHPon5LgDVeAqhccmGOFi1cj9dTlMw0No+i1ucf90AIxPLHZRsQcYDzMYM2zIYD5NcEeLDkfG40pMhgABZ625UfywfuKiF6TJZHoYtJifU0OmNxyB+yd8vhD8R86IAhItvMnYBJ42QS3XKl2WJNwIDAQAB";

    // 库存信息记录The array lists to hold our items
    public static final String[] SKU_ID_All = new String[]{
            "pockettown5.iat.en_1",
            "pockettown5.iat.en_2",
            "pockettown5.iat.en_3",
            "pockettown5.iat.en_4",
            "pockettown5.iat.en_5",
            "pockettown5.iat.en_6",
            "pockettown5.iat.en_7",
            "pockettown5.iat.en_8",
            "pockettown5.iat.en_9",
            "pockettown5.iat.en_10",
            "pockettown5.iat.en_11",
    };

    /**
     * 购买商品对应id记录
     */
    public static final Map<String, String> skuMap = new HashMap<>();

    static {
        // Keys are strings, not numbers; each maps to an entry of SKU_ID_All, for example
        // "10654595" gives "pockettown5.iat.en_1".
        skuMap.put("10654595", "pockettown5.iat.en_1");
        skuMap.put("10654596", "pockettown5.iat.en_2");
        skuMap.put("10654597", "pockettown5.iat.en_3");
        skuMap.put("10654598", "pockettown5.iat.en_4");
        skuMap.put("10654599", "pockettown5.iat.en_5");
        skuMap.put("10654600", "pockettown5.iat.en_6");
        skuMap.put("10654601", "pockettown5.iat.en_7");
        skuMap.put("10654602", "pockettown5.iat.en_8");
        skuMap.put("10654605", "pockettown5.iat.en_9");
        skuMap.put("10654606", "pockettown5.iat.en_10");
        skuMap.put("10654801", "pockettown5.iat.en_11");
        // Two keys lead to "pockettown5.iat.en_11", so looking up a key from a product id is not
        // unique; each of the other ten ids has exactly one key.
        skuMap.put("10654802", "pockettown5.iat.en_11");
    }


}
