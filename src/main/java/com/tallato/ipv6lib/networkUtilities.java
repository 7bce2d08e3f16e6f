/*
 * Gathers facts about the device's network state from ConnectivityManager, WifiManager, java.net
 * interfaces and the kernel files under /proc/net, all through static methods. The context and cm
 * fields are read once, when the class is initialized, so ipv6App must already hold a context at
 * that point, and every method shares them. The wifi IPv4 address and netmask ints are combined
 * into network and broadcast addresses. Those are expanded into host lists, and each host is
 * wrapped in a Target whose URI scheme comes from the probe_methods string array. IPv6 data is
 * read from if_inet6 and ipv6_route, and route keys are turned into colon-separated text so they
 * can be looked up. Other helpers parse ping output into Targets, list saved SSIDs, test for a
 * recent connectivity change against stored values, and collect DNS servers.
 */
package com.tallato.ipv6lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.helper.StringUtil;

public class networkUtilities {

    /**
     * Shared cache keyed by interface name, with that interface's raw address strings as values;
     * each successful read in getInterfacesAndAssociatedIPs replaces the whole map.
     */
    public static HashMap<String, List<String>> interfacesAndIps = new HashMap<>();
    /**
     * Stays null until getOUIMap has run.
     */
    public static HashMap<String, String> oui;
    static Context context = ipv6App.getContext();
    private static Pattern p1 = Pattern.compile("bytes from");
    /**
     * Matched with String.contains, so it works as a literal substring and not as a regular
     * expression.
     */
    private static String pingRegex = "bytes from";

    /**
     * Fetched once at class load, and every cm-based method below reads through this same
     * instance.
     */
    static ConnectivityManager cm = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Retries every 3 seconds; exits the program after the third failure
    public static Enumeration<NetworkInterface> getMyNetworkInterfaces() {

        int tries = 0;

        while (true) {
            try {
                return NetworkInterface.getNetworkInterfaces();
            }
            catch (SocketException e) {
                // The count rises before the sleep, so the third failure still waits 3 seconds
                // before the exit check runs.
                tries++;
                e.printStackTrace();

                try {
                    // An interrupt is only printed, and the retry loop goes on.
                    Thread.sleep(3000);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                if (tries == 3) {
                    Log.e("IPV6", "Failed to get interfaces after " + tries + " attempts. Program will now exit.");
                    // System.exit ends the whole process, so callers never get a null or an
                    // exception back from this method.
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Reads the MAC from the current wifi connection info.
     */
    public static String getMyWiFIMacAddress() {
        return getWifiInfoObject().getMacAddress();
    }

    public static HashMap<String, List<String>> getInterfacesAndAssociatedIPs() {

        try {
            // On a parse failure the map from the previous call is returned unchanged (empty before
            // the first successful read).
            interfacesAndIps = fileParseUtils.getHashOneKeyToManyMap("/proc/net/if_inet6", 6, 6, 1, "\\s+", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return interfacesAndIps;
    }

    /**
     * Returns the key of the first map entry, in HashMap iteration order, that holds any address
     * that tools.isUnicastAddress accepts. The interface type is not checked, and the result is ""
     * when no entry matches or the map is empty.
     */
    public static String getActiveMobileInterfaceName () {
        String mobileIntfc = "";

        HashMap<String, List<String>> iifcsAndAddrs = getInterfacesAndAssociatedIPs();

        // Get an iterator
        Iterator<Map.Entry<String, List<String>>> iter = iifcsAndAddrs.entrySet().iterator();
        // iterate through map
        while (iter.hasNext()) {
            Map.Entry<String, List<String>> pairs = iter.next();

            for (String addr : pairs.getValue()) {
                // Each raw address string is reformatted to colon-separated text and then parsed
                // to bytes for the unicast test.
                if (tools.isUnicastAddress(IPAddressUtil.textToNumericFormatV6(IPAddressUtil.convertFromLongAssNumericStringToColonSeparated(addr)))) {
                    mobileIntfc = pairs.getKey();
                    return mobileIntfc;
                }
            }
        }
        return mobileIntfc;
    }

    // Null when no network is active.
    public static NetworkInfo getActiveNetworkInfo() {
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null)
            Log.d("IPv6", info.getExtraInfo() + " " + info.getType() + info.getTypeName() + info.getDetailedState() + info.getState());
        return info;
    }

    // -1 when no network is active.
    public static int getActiveNetworkType() {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    // "" when no network is active.
    public static String getActiveNetworkInfoName() {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }


    /**
     * Rebuilds the map from the raw resource on every call. It then adds the key "UNKNOWN" so that
     * the fallback key from getVendorMacFromMac looks up to "Unknown".
     */
    public static HashMap<String, String> getOUIMap () {

        try {
            oui = fileParseUtils.getHashMap(R.raw.oui, 2, 1, 2, "\\|", 0);
        } catch(Exception e) {
            Log.d("IPv6", "Exception populating OUI map");
            e.printStackTrace();
        }
        oui.put("UNKNOWN","Unknown");
        return oui;
    }

    /**
     * Builds the lookup key from the first three octets, upper-cased. For example,
     * "aa:bb:cc:dd:ee:ff" gives "AABBCC". A null MAC, or any MAC that does not split into exactly
     * six colon-separated parts (such as "aa-bb-cc-dd-ee-ff"), gives "UNKNOWN".
     */
    public static String getVendorMacFromMac(String mac) {
        String m = "UNKNOWN";

        if (mac != null && mac.split(":").length == 6) {
            String[] part = mac.split(":");
            m =   part[0] + part[1] + part[2];
            m = m.toUpperCase();
        }
        return m;
    }

    /**
     * True only for a wifi network that is fully connected and not a failover; a network that is
     * still connecting counts as false.
     */
    public static boolean isWifiConnected() {
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWiFi = activeNetwork != null && activeNetwork.isConnected() && !activeNetwork.isFailover();
        if (isWiFi) {
            Log.d("IPv6", "Active Network is wifi");
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMobileConnected() {
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobile = activeNetwork != null && activeNetwork.isConnected() && !activeNetwork.isFailover();
        if (isMobile) {
            Log.i("IPv6", "Active Network is mobile");
            return true;
        } else {
            return false;
        }
    }

    // methods to get data on the wireless interface ONLY WORKS IF YOU ARE ON WIFI
    private static WifiManager getWifiManagerObject() {  return (WifiManager)context.getSystemService(Context.WIFI_SERVICE); }
    private static WifiInfo getWifiInfoObject() {  return getWifiManagerObject().getConnectionInfo(); }
    private static DhcpInfo getDhcpInfoObject() { return getWifiManagerObject().getDhcpInfo(); }
    /**
     * The int keeps the first octet in its lowest byte, the same order that DhcpInfo uses.
     */
    public static int getMyWifiIPAddress() {
        return getWifiInfoObject().getIpAddress();
    }

    /**
     * When getMyWIFIInterface returns null, getDisplayName throws a NullPointerException here.
     */
    public static String getMyWIFIInterfaceName() throws UnknownHostException, SocketException {   return getMyWIFIInterface().getDisplayName();  }

    /**
     * Turns the wifi IPv4 int into text, resolves that text to an InetAddress, then asks which
     * NetworkInterface holds it.
     */
    public static NetworkInterface getMyWIFIInterface() throws UnknownHostException, SocketException {   return NetworkInterface.getByInetAddress(InetAddress.getByName(IPAddressUtil.toString(getMyWifiIPAddress())));  }// returns null if not on wifi.

    public static int getMyDHCPIPAddress() { return getDhcpInfoObject().ipAddress; }

    public static int getMyDHCPNetmask() { return getDhcpInfoObject().netmask; }

    public static int getMyWifiNetmask() {

        if (getMyDHCPNetmask() != 0) {
            return getMyDHCPNetmask();
        }
        else {

            int ipa = getMyWifiIPAddress();

            try {
                Log.d("IPv6", IPfromIntIP(ipa).toString());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                // Fall back to the prefix length of the wifi interface address
                for (InterfaceAddress ia : getMyWIFIInterface().getInterfaceAddresses()) {

                    if (ia.getAddress().equals(IPfromIntIP(getMyWifiIPAddress()))) {
                        Log.d("IPv6", "MASK " + ia.getNetworkPrefixLength() + "");
                        return IPAddressUtil.convertMaskToInt(ia.getNetworkPrefixLength());
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
                return 0x00ffffff;
            }
            // A 0 mask gives a network address of 0 and a broadcast of all ones.
            return 0;
        }
    }

    public static int getMyWifiNetworkAddress() {
        return (getMyWifiIPAddress() & getMyWifiNetmask());
    }

    public static int getMyDHCPNetworkAddress() {
        return (getMyDHCPIPAddress() & getMyWifiNetmask());
    }

    /**
     * Continuing that example, OR with the inverted mask gives 192.168.1.255.
     */
    public static int getMyWifiBroadcastAddress(){
        return (getMyWifiNetworkAddress() | (~getMyWifiNetmask()));
    }

    /**
     * Takes the DHCP address but the wifi-derived netmask.
     */
    public static long getMyDHCPBroadcastAddress(){
        return (getMyDHCPNetworkAddress() | (~getMyWifiNetmask()));
    }

    public static List<String> getMyEntireNetworkNeighborhood(){
        List<String> fullList = new ArrayList<>();

        // The wifi address ints are byte-reversed, so flip them to count through the host range
        for (int i = Integer.reverseBytes(getMyWifiNetworkAddress()) + 1; i <= Integer.reverseBytes(getMyWifiBroadcastAddress()) - 1; i++) {
            fullList.add(IPAddressUtil.toString(Integer.reverseBytes(i)));
        }

        return fullList;
    }


    public static List<Target> getMyEntireNetworkNeighborhoodAsTargetList(int probeTypeIndx)  {

        List<String> addrs = new ArrayList<>(getMyEntireNetworkNeighborhood());
        List<Target> tList = new ArrayList<>();

        for (int i = 0; i < addrs.size(); i++) {
            Target t = new Target();
            t.setFname(addrs.get(i));
            t.setUri(context.getResources().getStringArray(R.array.probe_methods)[probeTypeIndx] + "://" + t.getFname().split("/")[0]);
            tList.add(t);
        }

        return tList;
    }

    /**
     * The broadcast Target appears at both the head and the tail, so n hosts give n+2 entries.
     */
    public static List<Target> getMyEntireNetworkNeighborhoodPlusBcastAsTargetList(int probeTypeIndx)  {

        List<Target> tList = new ArrayList<>();

        tList.add(getMyBroadcastAddressAsTarget(probeTypeIndx));

        tList.addAll(getMyEntireNetworkNeighborhoodAsTargetList(probeTypeIndx));

        tList.add(getMyBroadcastAddressAsTarget(probeTypeIndx));

        return tList;
    }

    public static String getMyLinkLocalMulticastAddress() {
        // Written in fully expanded form so that it equals the colon-separated keys built in
        // v6InterfaceRouteTable.
        return "ff02:0000:0000:0000:0000:0000:0000:0001";
    }

    /**
     * Reads the route table fresh on each call and re-keys it by colon-separated destination,
     * leaving the values unchanged. A read failure gives an empty map, and rows with the same key
     * keep a single value.
     */
    public static HashMap v6InterfaceRouteTable() {

        HashMap routeTable = new HashMap<>();
        HashMap colonKeyedRouteTable = new HashMap<>();

        try {
            routeTable = fileParseUtils.getHashMap("/proc/net/ipv6_route", 10, 1, 10, "\\s+", 0);
        } catch (Exception e) {
            Log.d("IPv6", "Exception reading ipv6 route table");
            e.printStackTrace();
        }

         Set s = routeTable.keySet();

        for (String key : (Set<String>) s) {
            colonKeyedRouteTable.put(IPAddressUtil.convertFromLongAssNumericStringToColonSeparated(key), routeTable.get(key));
        }
                return colonKeyedRouteTable;
    }

    public static boolean v6MulticastCapable() {
        if (v6InterfaceRouteTable().containsKey(getMyLinkLocalMulticastAddress()))
            return true;

        return false;
    }

    /**
     * Map keys are unique and only one key can equal the multicast address, so the list holds at
     * most one interface. Every v6InterfaceRouteTable call in the loop re-reads the route file.
     */
    public static List<String> v6MulticastCapableInterfaces() {

        List intfcs = new ArrayList<>();

        for (String r : (Set<String>) v6InterfaceRouteTable().keySet()) {
            if (r.equals(getMyLinkLocalMulticastAddress()) && !intfcs.contains(v6InterfaceRouteTable().get(r)))
                intfcs.add(v6InterfaceRouteTable().get(r));
        }

        return intfcs;
    }

    public static Target getMyBroadcastAddressAsTarget(int probeTypeIndx)  {

        Target tb = new Target();

        tb.setFname(IPAddressUtil.toString(getMyWifiBroadcastAddress()));

        tb.setUri(context.getResources().getStringArray(R.array.probe_methods)[probeTypeIndx] + "://" + tb.getFname().split("/")[0]);

        return tb;
    }

    /**
     * Gathers the responder addresses from ping output, with duplicates dropped and first-seen
     * order kept. Each address becomes a Target that uses the fixed scheme probe_methods[3].
     */
    public static ArrayList<Target> cmdlinePingResultParser(String output) {

        ArrayList<Target> targets = new ArrayList<>();
        List<String> addrs = new ArrayList<>();
        String ipstring;

        Scanner s = new Scanner(output);

        while (s.hasNext()) {
            String line = s.nextLine();

            if (line.contains(pingRegex)) {
                // fourth token is the responding address followed by a colon
                ipstring = line.split("\\s")[3];
                ipstring = ipstring.substring(0, ipstring.length() - 1);
                if (!addrs.contains(ipstring))
                    addrs.add(ipstring);
            }
        }

        s.close();

        for (int i = 0; i < addrs.size(); i++) {
            Target t = new Target();
            t.setFname(addrs.get(i));
            t.setUri(context.getResources().getStringArray(R.array.probe_methods)[3] + "://" + t.getFname());
            targets.add(t);
        }

        return targets;
    }

    /**
     * Null when wifi is not connected, when there is no connection info, or when the SSID is
     * blank.
     */
    public static String getActiveSsid() {
        if (isWifiConnected()) {
            WifiInfo info = getWifiInfoObject();
            if (info == null || StringUtil.isBlank(info.getSSID()))
                return null;
            else {
                return info.getSSID();
            }
        } else {
            return null;
        }
    }

    /**
     * Logs the state of every network that ConnectivityManager reports.
     */
    private void enumerateAllNetworks() {

        int numberOfNetworks = cm.getAllNetworkInfo().length;
        NetworkInfo[] info   = cm.getAllNetworkInfo();

        Log.i("IPv6", "Number of Networks:" + Integer.toString(numberOfNetworks));

        for (int i = 0; i < numberOfNetworks; i++)
        {
            Log.i("IPv6", info[i].toString());
            Log.i("IPv6", "Detailed State: " + info[i].getDetailedState().toString());
            Log.i("IPv6", "Available: " + info[i].isAvailable());
            Log.i("IPv6", "Connected or Connecting: " + info[i].isConnectedOrConnecting());

        }
    }

    public static List<String> enumerateWifiSSIDs() throws Exception {

        List<String> configuredNetworks = new ArrayList<>();

        ListIterator<WifiConfiguration> it = getWifiManagerObject().getConfiguredNetworks().listIterator();

        while(it.hasNext()) {
            WifiConfiguration wifiConf = it.next();
            if (wifiConf.SSID.contains("\"")) {

                // strip the surrounding quotes
                String name = wifiConf.SSID.split("\"")[1];
                configuredNetworks.add(name);
            }
            else {
                configuredNetworks.add(wifiConf.SSID);
            }
        }
        // The sort ignores case, so "alpha" comes before "Beta".
        Collections.sort(configuredNetworks, new MyComparator());
        return configuredNetworks;
    }

    static class MyComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            return s1.compareToIgnoreCase(s2);
        }
    }

    public static boolean connChangedRecently () {

        Log.d("IPv6", "connChangeTimestamp retrieved inside connChangedRecently: " + storageUtils.retrieveLong("connChangeTimestamp"));
        // The stored timestamp and the settling buffer must use the same units as
        // timeUtils.currTime.
        long sinceConnChange = timeUtils.currTime() - storageUtils.retrieveLong("connChangeTimestamp");
        Log.d("IPv6", "Time since last connectivity change: " + sinceConnChange);

        // The test is inclusive. For example, a timestamp of 1000, a current time of 1500 and a
        // buffer of 600 give 500 <= 600, which is true.
        if (sinceConnChange <= storageUtils.retrieveLong("postConnChangeSettlingBuffer")) {
            Log.d("IPv6", "Connectivity Changed Recently!");
            return true;
        }
        else {
            Log.d("IPv6", "Connection DID NOT Change Recently!");
            return false;
        }
    }

    public static InetAddress IPfromName(String name) throws UnknownHostException{
        return InetAddress.getByName(name);
    }

    public static InetAddress IPfromIntIP(int ipInt) throws UnknownHostException{
        // getByAddress builds the address from the bytes without any lookup.
        return InetAddress.getByAddress(IPAddressUtil.intToByteArrayV4(ipInt));
    }

    public static String NamefromIP(InetAddress ip) {    return ip.getHostName();   }

    /**
     * If resolution fails, the input string is returned unchanged.
     */
    public static String NamefromIPstring(String ip) {
        try {
            ip = InetAddress.getByName(ip).getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }

    public static Inet6Address IP6fromName(String name) throws UnknownHostException{
        // The cast throws ClassCastException when the name resolves first to an IPv4 address.
        return (Inet6Address) Inet6Address.getByName(name);

    }

    /**
     * Collects the DNS servers of every network in ConnectivityManager.getAllNetworks, and repeats
     * across networks are kept. getAllNetworks and getLinkProperties need API 21, as the
     * annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<InetAddress> getDnsServers() {
        List<InetAddress> servers = new ArrayList<InetAddress>();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = null;

        if (connectivityManager != null) {
            networks = connectivityManager.getAllNetworks();
        }

        if (networks != null) {

            for (int i = 0; i < networks.length; i++) {

                LinkProperties linkProps = connectivityManager.getLinkProperties(networks[i]);

                if (linkProps != null)
                    servers.addAll(linkProps.getDnsServers());
            }
        }

        // servers can only be non-empty if networks was non-null, so networks.length is safe to
        // read here.
        if (servers.size() > 0)
            Log.d("IPv6", "used lollipop variant to discover dns servers in " + networks.length + " networks " + servers);

        return servers;
    }

    public static String readStream(InputStream is) throws IOException {

        StringBuilder sb = new StringBuilder();
        // Reads with a 1000-character buffer and the platform default charset.
        BufferedReader r = new BufferedReader(new InputStreamReader(is), 1000);

        try {
            // Lines are joined with no separator, so "a\nb" comes back as "ab".
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
        } finally {
            // The caller's stream is closed here, also when a read fails.
            is.close();
        }
        return sb.toString();
    }

}
