/*
 * Short codes naming a request's source channel and one security type.
 */
package com.pritedex.sw.core;

public class SwitchConstants {
    public static final Short SOURCE_ID_CMS_CHANNEL = 1;
    public static final Short SOURCE_ID_POS_CHANNEL = 2;

    public static final Short SECURITY_BASED_ON_PIN1 = 1;
}
