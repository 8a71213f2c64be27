/*
 * Builds a six-digit numeric PIN from six independent SecureRandom draws in the range 0 to 9.
 * Leading zeros are kept, so there are 1,000,000 equally likely codes.
 */
package com.huawei.authagent.service.auth;

import java.security.SecureRandom;

/**
 * tool class of pin code making
 *
 */
public class PinCodeProducer {
    // integral multiple factor of current number
    private static final int MOTHER_NUM_FACTOR = 10;

    // 6 digit pin code
    private static final int DEFAULT_PIN_SIZE = 6;

    private PinCodeProducer() {

    }

    /**
     * pin code produce
     *
     * @return PinCode
     */
    public static String producePinCode() {
        SecureRandom pseudoRandomNumber = new SecureRandom();
        int randomValue1 = pseudoRandomNumber.nextInt(MOTHER_NUM_FACTOR);
        int randomValue2 = pseudoRandomNumber.nextInt(MOTHER_NUM_FACTOR);
        int randomValue3 = pseudoRandomNumber.nextInt(MOTHER_NUM_FACTOR);
        int randomValue4 = pseudoRandomNumber.nextInt(MOTHER_NUM_FACTOR);
        int randomValue5 = pseudoRandomNumber.nextInt(MOTHER_NUM_FACTOR);
        int randomValue6 = pseudoRandomNumber.nextInt(MOTHER_NUM_FACTOR);
        // The capacity of 6 matches six one-digit appends. For example, the draws 0, 7, 3, 0, 9, 1
        // give "073091".
        StringBuilder pinCodeBuilder = new StringBuilder(DEFAULT_PIN_SIZE);
        pinCodeBuilder.append(randomValue1).append(randomValue2)
                .append(randomValue3).append(randomValue4)
                .append(randomValue5).append(randomValue6);
        return pinCodeBuilder.toString();
    }
}
