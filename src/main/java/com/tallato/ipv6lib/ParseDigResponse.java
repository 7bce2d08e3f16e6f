package com.tallato.ipv6lib;

/**
 * Reads the answers out of a reply that dig.digger printed.
 */
public class ParseDigResponse {

    /**
     * The data of the records of that type (of every type for ANY) in the reply's answer section,
     * space-separated; "" when there is none. A record line reads "name ttl class type data".
     */
    public static String extractAnswer(String reply, String type) {
        StringBuilder answer = new StringBuilder();
        boolean inAnswers = false;
        for (String line : reply.split("\n")) {
            String[] f = line.trim().split("\\s+", 5);
            if (line.startsWith(";")) {
                inAnswers = line.startsWith(";; ANSWERS:");
            } else if (inAnswers && f.length == 5 && (f[3].equals(type) || type.equals("ANY"))) {
                if (answer.length() > 0) answer.append(' ');
                answer.append(f[4]);
            }
        }
        return answer.toString();
    }
}
