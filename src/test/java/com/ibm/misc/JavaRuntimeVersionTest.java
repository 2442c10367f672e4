/*
 * Checks that JavaRuntimeVersion.getValue returns this exact string, including its space before
 * the closing parenthesis.
 */
package com.ibm.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaRuntimeVersionTest {

    @Test
    void valueAsGiven() {
        assertEquals("pap32devifx-20141028 (SR16 FP8 )", JavaRuntimeVersion.getValue());
    }
}
