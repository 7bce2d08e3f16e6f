/*
 * Reads a delimited text source line by line and turns two regex-separated fields of each kept
 * line into a map, with column numbers counted from 1. Two getHashMap overloads keep one value per
 * key, reading either a file path or an Android raw resource opened through the shared application
 * context. getHashOneKeyToManyMap keeps every value per key instead. Each method skips the first
 * skiplines lines, closes its streams in finally, and on an IOException logs the source and
 * returns the entries read before the failure.
 */
package com.tallato.ipv6lib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

///*****************Static Class for Regular Expression Parsing Handling***************************************
public class fileParseUtils {

    /**
     * Captured once when the class is first loaded, so the resource overload works only if
     * ipv6App.onCreate had already stored a context by then.
     */
    static Context c = ipv6App.getContext();

    /**
     * Field index2 becomes the key and field index3 the value, and a later line with the same key
     * replaces the earlier value. Example: regex "\\s+", index2 1, index3 3 and the line "eth0 up
     * 10" store "eth0" -> "10".
     */
    public static HashMap<String, String> getHashMap(String filename, int index1, int index2, int index3, String regex, int skiplines) throws Exception {

        Pattern p = Pattern.compile(regex);
        String line;
        HashMap<String, String> ResponseHashMap = new HashMap<>();


        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        int linenum = 1;
        try {

            fstream = new FileInputStream(filename);
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));

            while ((line = br.readLine()) != null) {
                // linenum starts at 1, so skiplines 0 keeps every line and skiplines 1 drops only
                // the first, header line.
                if (linenum > skiplines) {
                    // A line that starts with the delimiter yields an empty first field, which
                    // shifts every column by one. A line with too few fields throws
                    // ArrayIndexOutOfBoundsException, which leaves this overload because only
                    // IOException is caught here.
                    String[] parts = p.split(line);
                    ResponseHashMap.put(parts[(index2 - 1)], parts[(index3 - 1)]);
                }
                linenum = linenum + 1;
            }
            fstream.close();
            in.close();
            br.close();


        } catch (IOException e) {
            // The partial map is still returned, so the caller cannot tell a read failure from a
            // short source.
            Log.d("IPv6", "Exception Reading File " + filename);
        } finally {
            if (fstream != null) {
                fstream.close();
            }
            if (in != null) {
                in.close();
            }
            if (br != null) {
                br.close();

            }

        }
        return ResponseHashMap;
    }


    /**
     * filename is a raw resource id opened through c, and unlike the path overload, a line with
     * too few fields is absorbed by the Throwable handler rather than thrown to the caller.
     */
    public static HashMap<String, String> getHashMap(int filename, int index1, int index2, int index3, String regex, int skiplines) throws Exception {

        Pattern p = Pattern.compile(regex);
        String line;
        HashMap<String, String> ResponseHashMap = new HashMap<>();

        InputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        int linenum = 1;
        try {
            // An unknown id throws Resources.NotFoundException, a runtime exception, so it reaches
            // the Throwable handler and the method returns an empty map.
            fstream = c.getResources().openRawResource(filename);
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));

            while ((line = br.readLine()) != null) {
                if (linenum > skiplines) {
                    String[] parts = p.split(line);
                    ResponseHashMap.put(parts[(index2 - 1)], parts[(index3 - 1)]);
                }
                linenum = linenum + 1;
            }
            fstream.close();
            in.close();
            br.close();


        } catch (IOException e) {
            Log.d("IPv6", "Exception Reading File " + filename);
        } catch (Throwable e) {
            // Any other failure still yields the entries read so far
        } finally {
            if (fstream != null) {
                fstream.close();
            }
            if (in != null) {
                in.close();
            }
            if (br != null) {
                br.close();

            }

        }
        return ResponseHashMap;
    }

    /**
     * Values are appended to each key's list in file order, and repeated values are kept. Example:
     * lines "a x" and "a y" with index2 1 and index3 2 give "a" -> [x, y].
     */
    public static HashMap<String, List<String>> getHashOneKeyToManyMap(String filename, int index1, int index2, int index3, String regex, int skiplines) throws Exception {

        Pattern p = Pattern.compile(regex);
        String line;
        HashMap<String, List<String>> ResponseHashMap = new HashMap<>();


        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        int linenum = 1;
        try {

            fstream = new FileInputStream(filename);
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));

            while ((line = br.readLine()) != null) {
                if (linenum > skiplines) {
                    String[] parts = p.split(line);
                    if (ResponseHashMap.containsKey(parts[(index2 - 1)])) {
                        ResponseHashMap.get(parts[(index2 - 1)]).add(parts[(index3 - 1)]);
                    } else {
                        List<String> m = new ArrayList<>();
                        m.add(parts[(index3 - 1)]);
                        ResponseHashMap.put(parts[(index2 - 1)], m);
                    }
                }
                linenum = linenum + 1;
            }
            fstream.close();
            in.close();
            br.close();


        } catch (IOException e) {
            Log.d("IPv6", "Exception Reading File " + filename);
        } catch (Throwable e) {
            // Any other failure still yields the entries read so far
        } finally {
            if (fstream != null) {
                fstream.close();
            }
            if (in != null) {
                in.close();
            }
            if (br != null) {
                br.close();
            }
        }
        return ResponseHashMap;
    }


}
