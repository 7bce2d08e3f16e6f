package com.tallato.ipv6lib;

import com.google.common.net.InetAddresses;

/**
 * Text checks and conversions for address literals. Nothing here looks a name up. The int forms
 * are those of WifiInfo.getIpAddress() and DhcpInfo: the first byte of the address is the lowest
 * byte of the int.
 */
public class IPAddressUtil {

    /**
     * An IPv6 literal, optionally followed by a "%scope" suffix as in "fe80::1%wlan0".
     */
    public static boolean isIPv6LiteralAddress(String addr) {
        String bare = withoutScope(addr);
        return bare.contains(":") && InetAddresses.isInetAddress(bare);
    }

    public static boolean isIPv4LiteralAddress(String addr) {
        return !addr.contains(":") && InetAddresses.isInetAddress(addr);
    }

    /**
     * 16 bytes, or 4 bytes for an IPv4-mapped address such as ::ffff:192.0.2.1. Null when the
     * text is not an IPv6 literal.
     */
    public static byte[] textToNumericFormatV6(String addr) {
        if (!isIPv6LiteralAddress(addr)) return null;
        return InetAddresses.forString(withoutScope(addr)).getAddress();
    }

    /**
     * 4 bytes, or null when the text is not an IPv4 literal.
     */
    public static byte[] textToNumericFormatV4(String addr) {
        if (!isIPv4LiteralAddress(addr)) return null;
        return InetAddresses.forString(addr).getAddress();
    }

    /**
     * 32 hex digits, as in /proc/net/if_inet6 and ipv6_route, to eight colon-separated groups of
     * four digits.
     */
    public static String convertFromLongAssNumericStringToColonSeparated(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i += 4) {
            if (i > 0) sb.append(':');
            sb.append(hex, i, i + 4);
        }
        return sb.toString();
    }

    public static byte[] intToByteArrayV4(int addr) {
        return new byte[]{(byte) addr, (byte) (addr >> 8), (byte) (addr >> 16), (byte) (addr >> 24)};
    }

    public static String toString(int addr) {
        byte[] b = intToByteArrayV4(addr);
        return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
    }

    /**
     * The netmask of a prefix length in the same int form, so 24 gives 0x00ffffff.
     */
    public static int convertMaskToInt(short prefixLength) {
        int mask = prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
        return Integer.reverseBytes(mask);
    }

    /**
     * The MAC address inside an EUI-64 interface id (ff:fe in its middle, universal/local bit
     * flipped), as "aa:bb:cc:dd:ee:ff". "" for any other address.
     */
    public static String getMacFromLinkLocalAddress(String addr) {
        byte[] b = textToNumericFormatV6(addr);
        if (b == null || b.length != 16 || b[11] != (byte) 0xff || b[12] != (byte) 0xfe) return "";
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", (b[8] ^ 0x02) & 0xff, b[9], b[10], b[13], b[14], b[15]);
    }

    private static String withoutScope(String addr) {
        int scope = addr.indexOf('%');
        return scope < 0 ? addr : addr.substring(0, scope);
    }
}
