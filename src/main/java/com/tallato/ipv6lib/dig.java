package com.tallato.ipv6lib;

import java.io.IOException;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * A dig-like DNS query.
 */
public class dig {

    /**
     * Takes "[@server] name type" or "[@server] -x address", sends the query to the server, or to
     * the system's resolver when none is given, and returns the reply as text, one line per
     * record under its section heading.
     */
    public static String digger(String[] args) throws IOException {
        int i = 0;
        SimpleResolver resolver;
        if (args[0].startsWith("@")) {
            resolver = new SimpleResolver(args[0].substring(1));
            i = 1;
        } else {
            resolver = new SimpleResolver();
        }
        Name name;
        int type;
        if (args[i].equals("-x")) {
            name = ReverseMap.fromAddress(args[i + 1]);
            type = Type.PTR;
        } else {
            name = Name.fromString(args[i], Name.root);
            type = Type.value(args[i + 1]);
        }
        Message query = Message.newQuery(Record.newRecord(name, type, DClass.IN));
        return resolver.send(query).toString();
    }
}
