/*
 * Makes the ids that fill DATA_ID: a random UUID written as 32 hex characters, without dashes.
 */
package com.pelvotor.gfdrtools.utils;

import java.util.UUID;

public class UuidHelper {

    public static String getCleanUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
