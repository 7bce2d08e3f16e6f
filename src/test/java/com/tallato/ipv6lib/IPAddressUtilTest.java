/*
 * Checks the static conversions in IPAddressUtil without Android or name lookups: telling literals
 * apart, text to byte arrays, int forms of addresses and masks, and MAC recovery from link-local
 * addresses. Each expected value is a worked number that shows the byte order or an edge case.
 */
package com.tallato.ipv6lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The address rules that the scan, My IPv6 and tools jobs rest on. */
public class IPAddressUtilTest {

    @Test
    public void literalsAreToldApartWithoutLookups() {
        assertTrue(IPAddressUtil.isIPv6LiteralAddress("fe80::1%wlan0"));
        assertFalse(IPAddressUtil.isIPv6LiteralAddress("192.0.2.1"));
        assertFalse(IPAddressUtil.isIPv4LiteralAddress("localhost"));
        assertFalse(IPAddressUtil.isIPv4LiteralAddress("192.0.2.256"));
        // An IPv4-mapped address collapses to its 4 IPv4 bytes, while the ::ffff:0: form is not
        // mapped and keeps all 16.
        assertEquals(4, IPAddressUtil.textToNumericFormatV6("::ffff:192.0.2.1").length);
        assertEquals(16, IPAddressUtil.textToNumericFormatV6("::ffff:0:192.0.2.1").length);
        assertNull(IPAddressUtil.textToNumericFormatV4("2001:db8::1"));
    }

    @Test
    public void intFormsHoldTheFirstByteLowest() {
        // Read low byte first, 0x1401a8c0 is c0 a8 01 14, that is 192.168.1.20.
        assertEquals("192.168.1.20", IPAddressUtil.toString(0x1401a8c0));
        assertEquals(0x00ffffff, IPAddressUtil.convertMaskToInt((short) 24));
        assertEquals(0xfcffffff, IPAddressUtil.convertMaskToInt((short) 30));
        assertEquals(0, IPAddressUtil.convertMaskToInt((short) 0));
        assertEquals("ff02:0000:0000:0000:0000:0000:0000:0001",
                IPAddressUtil.convertFromLongAssNumericStringToColonSeparated("ff020000000000000000000000000001"));
    }

    @Test
    public void macComesOnlyFromAnEui64InterfaceId() {
        // The interface id 00fc:00ff:fe00:0001 holds ff:fe in the middle; dropping those bytes and
        // flipping bit 0x02 of the first byte 00 gives 02.
        assertEquals("02:fc:00:00:00:01", IPAddressUtil.getMacFromLinkLocalAddress("fe80::fc:ff:fe00:1%eth0"));
        assertEquals("b8:27:eb:12:34:56", IPAddressUtil.getMacFromLinkLocalAddress("fe80::ba27:ebff:fe12:3456"));
        // Without ff:fe in the interface id, or for an IPv4 address, the result is an empty string
        // rather than null.
        assertEquals("", IPAddressUtil.getMacFromLinkLocalAddress("fd00::2"));
        assertEquals("", IPAddressUtil.getMacFromLinkLocalAddress("127.0.0.1"));
    }
}
