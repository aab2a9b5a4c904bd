/*
 * Makes a fresh 2048-bit RSA pair, signs sample purchase JSON with SHA1withRSA, and checks that
 * verifyPurchase accepts only that exact data under the matching key. Altered data, another key,
 * empty data and a malformed signature must each give false.
 */
package com.belnenor.rushrun.iabutil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void acceptsOnlyDataSignedForTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // A second, independent pair, so its key cannot verify the first pair's signature.
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"pockettown5.iat.en_1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(Security.verifyPurchase(key, data, signature));
        assertFalse(Security.verifyPurchase(key, data.replace("en_1", "en_2"), signature));
        assertFalse(Security.verifyPurchase(otherKey, data, signature));
        assertFalse(Security.verifyPurchase(key, "", signature));
        // Whether decoding "A" throws or the check fails, verifyPurchase returns false.
        assertFalse(Security.verifyPurchase(key, data, "A"));
    }
}
