package com.tallato.ipv6lib;

/**
 * Reads the answers out of a reply that dig.digger printed.
 */
public class ParseDigResponse {

    /**
     * The data of the reply's records of that type, space-separated; "" when there is none. A
     * record line reads "name ttl class type data".
     */
    public static String extractAnswer(String reply, String type) {
        StringBuilder answer = new StringBuilder();
        for (String line : reply.split("\n")) {
            String[] f = line.trim().split("\\s+", 5);
            if (!line.startsWith(";") && f.length == 5 && f[3].equals(type)) {
                if (answer.length() > 0) answer.append(' ');
                answer.append(f[4]);
            }
        }
        return answer.toString();
    }
}
