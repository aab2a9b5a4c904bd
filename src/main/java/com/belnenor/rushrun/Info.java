package com.belnenor.rushrun;

/**
 * The order description that the game passes as devPayload JSON: payId is the numeric ID the game
 * paid for, one of Config.skuMap's keys.
 */
public class Info {
    private String payId;

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }
}
