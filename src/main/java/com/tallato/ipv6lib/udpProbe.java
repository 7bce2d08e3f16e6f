/*
 * Declares udpProbe as a public class with no fields or methods.
 */
package com.tallato.ipv6lib;

public class udpProbe {
}
