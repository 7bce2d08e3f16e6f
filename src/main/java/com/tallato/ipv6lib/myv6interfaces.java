package com.tallato.ipv6lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class myv6interfaces extends parentActivity {

    static Context c = ipv6App.getContext();
    
    private String interfaceDisplay  = "";
    private String ipDisplay  = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.myv6_view);
      
      displayIFs();
     }

    
    @Override
    public void onResume(){
       super.onResume();
    }

    
   private void enumerateIFs()
   {
      Enumeration<NetworkInterface> ifList = null;
      
      interfaceDisplay = "";

      ifList = networkUtilities.getMyNetworkInterfaces();
      
         try {
            // A NullPointerException from the interface list only shows a toast; the socket-table
            // scan below runs either way.
            populateIFlist(ifList);
         } catch(NullPointerException e) {
            Toast.makeText(myv6interfaces.this, getResources().getString(R.string.nullIFserror), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
         }
      
         populateIPlist();

      
   }
   
   
   private void populateIFlist(Enumeration<NetworkInterface> ifList){
      Enumeration<InetAddress> addrList = null;
      String v6AddrBits = "";        
      String MyAddresses;
      Pattern EmptyPattern = Pattern.compile("\\s+");
      String[] items;
      String[] ifNames = new String[16];
      String[] ifAddresses = new String[16];
      
      int i=0;
      // Each if_inet6 line is whitespace-separated, with the address as 32 hex digits first and
      // the interface name in the sixth column. Any failure here, including more than 16 lines,
      // is swallowed after the file is closed, and the interface list below still runs.
      try (DataInputStream in = new DataInputStream (new FileInputStream ("/proc/net/if_inet6"))) {
         BufferedReader br = new BufferedReader(new InputStreamReader(in));
         String strLine;
         while ((strLine = br.readLine()) != null)   {
            items = EmptyPattern.split(strLine);
            ifNames[i] = items[5];
            ifAddresses[i]=IPAddressUtil.convertFromLongAssNumericStringToColonSeparated(items[0]);
            i++;
         }
      } catch (Exception e) { //Catch exception if any
      }

      
        interfaceDisplay = interfaceDisplay.concat(getString(R.string.activeIFslabel) + "\n");
        
        while (ifList.hasMoreElements()) {
            NetworkInterface ifObject = ifList.nextElement();
            addrList = ifObject.getInetAddresses();
            
            v6AddrBits ="";
            MyAddresses ="";

            while( addrList.hasMoreElements() ) {
               InetAddress ipAddr = addrList.nextElement();
               // Strips a scope suffix, so "fe80::1%rmnet_data0" becomes "fe80::1".
               String currentAddress = ipAddr.getHostAddress().replaceAll("%.*", "");
               MyAddresses = MyAddresses.concat(currentAddress + "\n");
               
               v6AddrBits = v6AddrBits.concat("\tAddress\t\t-\t" + currentAddress + "\n").concat("\t" + extractAddressType(tools.typeOfAddress(tools.validateAddress(ipAddr.getHostAddress()),ipAddr.getHostAddress())) + "\n");
            }
            
            // An interface with no addresses gets no button.
            if(v6AddrBits != ""){
               String HeadLine = ifObject.getDisplayName() + "\n" + MyAddresses;
               addButton(HeadLine, v6AddrBits, findViewById(R.id.foundIFs));
            }
        }
   }
  

   private void populateIPlist(){
   
      String[] otherIPs;

      String[] sources = {"/proc/net/tcp6","/proc/net/udp6","/proc/net/tcp","/proc/net/udp"};

      otherIPs = extractIPsFrmFile(sources);

      
      // At this point we have a unique set of IPs used in the socket tables.
      // Each IP is identified as IPv4, IPv4 compatible IPv6, IPv4 translated IPv6 or plain IPv6,
      // and the appropriate IP string is created for it.
      // It could be 32 hex numbers for an IPv6 address
      // Or 8 hex numbers for an IPv4 address
      
      ipDisplay = "\n" + getString(R.string.otherIPslabel) + "\n";
      
      // The previous IP buttons are cleared below so that a refresh does not add duplicates.
      View mView = findViewById(R.id.foundIPs);

      // the sequence of these 2 lines is useful.
      mView.setContentDescription("IPs Found In The Device Connection Tables");
      ((ViewGroup) mView).removeAllViews();
      
      int i =0;
      // otherIPs is filled from index 0 and unused slots hold "", so the first "" marks the end.
      while (i<otherIPs.length && !otherIPs[i].equals("")){
         // An 8-digit entry holds its bytes reversed, so "0100007F" is read back as 127.0.0.1.
         if (otherIPs[i].length()==8){
            // a 32 bit IPv4 address
            
            // In the /proc/net/tcp and other proc files, IPv4 addresses are stored in little endian format (x86 processors)
            // Which means the little end of the address is being stored first.
            // Since we are on little endian x86, we get it as IP4IP3IP2IP1
            // To convert to big endian, we take it in reverse order and that's how it is implemented below
            
            String bigEndianIP = String.valueOf(Integer.parseInt(otherIPs[i].substring(6, 8),16)) + "." + String.valueOf(Integer.parseInt(otherIPs[i].substring(4, 6),16)) + "." + String.valueOf(Integer.parseInt(otherIPs[i].substring(2, 4),16)) + "." + String.valueOf(Integer.parseInt(otherIPs[i].substring(0, 2),16));
            addButton(bigEndianIP, tools.typeOfAddress(tools.validateAddress(bigEndianIP), bigEndianIP) + tools.getBinaryRep(tools.validateAddress(bigEndianIP), bigEndianIP),findViewById(R.id.foundIPs));
         } else if (otherIPs[i].length() == 32){
            // IPv6 address
            
            String IPv6 = otherIPs[i].substring(0,4) + ":" + otherIPs[i].substring(4,8) + ":" + otherIPs[i].substring(8,12)  + ":" + otherIPs[i].substring(12,16) + ":" + 
                          otherIPs[i].substring(16,20) + ":" + otherIPs[i].substring(20,24) + ":" + otherIPs[i].substring(24,28) + ":" + otherIPs[i].substring(28,32);
            
            // This colon-grouped string keeps the raw /proc byte order. It is used only to
            // classify the address; the displayed text is rebuilt below.
            byte[] IPv6Bytes = IPAddressUtil.textToNumericFormatV6(IPv6);

               // When the parser returns 4 bytes, the entry is handled like the compatible and
               // translated cases: only its last 32 bits are byte-swapped.
               if (IPAddressUtil.textToNumericFormatV6(IPv6).length == 4){
                  String convertedIPv4 = undoUnixIPv4LittleEndianMess(otherIPs[i]);                          
                  addButton(convertedIPv4, tools.typeOfAddress(tools.validateAddress(convertedIPv4), convertedIPv4) + tools.getBinaryRep(tools.validateAddress(convertedIPv4), convertedIPv4),findViewById(R.id.foundIPs));
               } else {
                  if (tools.isIPv4Compatible(IPv6Bytes)){
                     String convertedIPv4 = undoUnixIPv4LittleEndianMess(otherIPs[i]);                          
                     addButton(tools.shortenIPv6(convertedIPv4), tools.typeOfAddress(tools.validateAddress(convertedIPv4), convertedIPv4) + tools.getBinaryRep(tools.validateAddress(convertedIPv4), convertedIPv4),findViewById(R.id.foundIPs));
                  } else if (tools.isIPv4Translated(IPv6Bytes)){
                     String convertedIPv4 = undoUnixIPv4LittleEndianMess(otherIPs[i]);                          
                     addButton(tools.shortenIPv6(convertedIPv4), tools.typeOfAddress(tools.validateAddress(convertedIPv4), convertedIPv4) + tools.getBinaryRep(tools.validateAddress(convertedIPv4), convertedIPv4),findViewById(R.id.foundIPs));
                  } else {
                     String ConvertedIP = convertLittleEndianToNetworkByteOrder(otherIPs[i]);
                     addButton(tools.shortenIPv6(ConvertedIP), tools.typeOfAddress(tools.validateAddress(ConvertedIP), ConvertedIP) + tools.getBinaryRep(tools.validateAddress(ConvertedIP), ConvertedIP),findViewById(R.id.foundIPs));
                  } 
               }
   
            
         }
         i=i+1;
      }
      
   }
      
    /**
     * In the /proc/net/tcp, IPv6 addresses are stored in little endian format (x86 processors)
     * Which means the little end of the IPv6 address is being stored first.
     * Since we are on little endian x86, we get it as a 32-bit string in the following order.
     * IP1IP2IP3IP4:IP5IP6IP7IP8:IP9IP10IP11IP12:IP13IP14IP15IP16
     * To convert to big endian, we take it in reverse order which is what's implemented below. 
     * 
     * @param littleEndianAddr
     * @return proper IPv6 address (big endian)
     */
   private static String convertLittleEndianToNetworkByteOrder(String littleEndianAddr){
      
      // Reverses the bytes inside each 32-bit word, not across the whole address, and needs
      // exactly 32 hex digits. For example, "00000000000000000000000001000000" becomes
      // "0000:0000:0000:0000:0000:0000:0000:0001", which is ::1.
      return littleEndianAddr.substring(6,8)  + littleEndianAddr.substring(4,6)  
                + ":" + littleEndianAddr.substring(2,4)  + littleEndianAddr.substring(0,2)  
                + ":" + littleEndianAddr.substring(14,16) + littleEndianAddr.substring(12,14)
                + ":" + littleEndianAddr.substring(10,12) + littleEndianAddr.substring(8,10)
                + ":" + littleEndianAddr.substring(22,24) + littleEndianAddr.substring(20,22)
                + ":" + littleEndianAddr.substring(18,20) + littleEndianAddr.substring(16,18) 
                + ":" + littleEndianAddr.substring(30,32) + littleEndianAddr.substring(28,30)
                + ":" + littleEndianAddr.substring(26,28) + littleEndianAddr.substring(24,26);

   }
   
   
   /**
    * Only the last 8 hex digits are byte-reversed, so a tail of "0100007F" becomes "7F00:0001".
    * The first 24 digits are grouped by four unchanged. The input needs 32 hex digits.
    */
   private static String undoUnixIPv4LittleEndianMess(String littleEndianIPv6String){
       // In the /proc/net/tcp and other proc files, IPv4 addresses are stored in little endian format (x86 processors)
       // Which means the little end of the IPv4 address is being stored first.
       // Since we are on little endian x86, we get it as IP4IP3IP2IP1
       // To convert to big endian, we must swap IPv4 part.

      return littleEndianIPv6String.substring(0,4) + ":" + littleEndianIPv6String.substring(4,8) 
                + ":" + littleEndianIPv6String.substring(8,12) + ":" + littleEndianIPv6String.substring(12,16) 
                + ":" + littleEndianIPv6String.substring(16,20)  + ":" + littleEndianIPv6String.substring(20,24) 
                + ":" + littleEndianIPv6String.substring(30,32) + littleEndianIPv6String.substring(28,30) 
                + ":" + littleEndianIPv6String.substring(26,28) + littleEndianIPv6String.substring(24,26);

    }
   
   
   /**
    * Returns 20 slots, used from index 0, with "" in the rest.
    */
   private String[] extractIPsFrmFile(String[] sources){

      Pattern EmptyPattern = Pattern.compile("\\s+");
      Pattern ColonPattern = Pattern.compile(":");
      String[] items;
      String IPString;
      boolean showLine = false;
      String[] otherIPs = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

      int i, j , k;
      i=0;
      // we lazily assume the other IPs found in the tables will be fewer than 20 addresses
      
      // there can be 4 different /proc sources for IP.
      for (j=0; j<sources.length;j++){
         // A missing or unreadable file only skips that source; the remaining files are still
         // read.
         try (DataInputStream in = new DataInputStream (new FileInputStream (sources[j]))) {

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            // /proc socket lines start with spaces, so the split gives an empty items[0] and
            // items[2] is the local ADDRESS:PORT column. The header row fails the ADDRESS:PORT
            // match and is skipped.
            while ((strLine = br.readLine()) != null)   {
                                
               // Here we start by parsing the line
                items = EmptyPattern.split(strLine);

                // local address column in the ADDRESS:PORT form
                if (items[2].matches("\\S+:\\S+")){
                   // Keeps the hex address and drops the port, so "0100007F:0035" gives
                   // "0100007F".
                   IPString = ColonPattern.split(items[2])[0];
                   
                   // The point of the following loop is to make sure the IP address is not already repeated in the array of IPs
                   for (k=0;k<otherIPs.length;k++){
                      // showLine ends true unless some slot already holds this address.
                      if (IPString.equals(otherIPs[k]) && !otherIPs[k].equals("")){
                        showLine = false;
                        break;
                      } else {
                         showLine = true;
                         continue;
                      }
                   }

                   if (showLine == true && !IPString.equals(null)){
                      // i is shared by all four files, so the 20 slots hold the unique addresses
                      // of all tables together. A 21st address throws inside the try, and the rest
                      // of that file is skipped; the file is still closed.
                      otherIPs[i] = IPString;
                      i = i + 1;
                   }
                 }
               }
              
         } catch (Exception e) {
            // when the file is not accessible or the socket table cannot be parsed, an exception is thrown.
            // This goes silently accepted.
         }
     
       }  
      return otherIPs;
   }
   
    public void displayIFs()
    {
        TextView tb1 = (TextView) findViewById(R.id.infospace);
        tb1.setText(interfaceDisplay);
        ( (ViewGroup) findViewById(R.id.foundIFs)).removeAllViews();
        // Old buttons are removed before this call so a refresh does not stack duplicates.
        // interfaceDisplay is only complete after it returns, which is why setText is called a
        // second time.
        enumerateIFs();

        tb1.setText(interfaceDisplay);
        tb1 = (TextView) findViewById(R.id.infospace2);
        tb1.setText(ipDisplay);

        
    }

    /**
     * The View parameter lets this serve as a layout onClick handler.
     */
    public void refreshIFs(View v)
    {
      displayIFs();
    }
    

    private String extractAddressType(String inputStr){
       
       String desiredString ;
       // "." does not match a newline, so this takes the text from the first "Type" to the end of
       // that line only.
       Pattern CutThemBits = Pattern.compile("Type.*");
       Matcher aMatch = CutThemBits.matcher(inputStr);

       if (aMatch.find()){
          desiredString = aMatch.group();
       } else {
          desiredString = "Type\t-\tCould Not Determine\n";
       }
       return desiredString;
    }

    
    private void addButton(String headLine,String fillInfo , View view){
      
      LinearLayout ll = (LinearLayout)view;     
      // Only the first line of the headline goes into the dialog title. The button text and tag
      // keep the whole headline.
      String[] Array = headLine.split(System.getProperty("line.separator"));
                  
      Button myButton = new Button(myv6interfaces.this);
      myButton.setText(headLine);
      myButton.setTag(headLine);
      final String displayTitle = "About " + Array[0];
      final String displayInfo = fillInfo;
      myButton.setOnClickListener(new View.OnClickListener()   
    {
        @Override
        public void onClick(View v)
        {
           displayInfo(v, displayTitle, displayInfo);
        }
   });
      ll.addView(myButton);
    } 
      
    
    /**
     * This always returns null; the dialog is shown as a side effect.
     */
    public View.OnClickListener displayInfo(View v, String title, String message){
      
        AlertDialog alert = new AlertDialog.Builder(myv6interfaces.this).create();
        alert.setTitle(title);
        alert.setCanceledOnTouchOutside(true);
        alert.setCancelable(true);
        alert.setMessage(message);
        alert.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();
        
     return null;
      
   }
   
   
   public View.OnClickListener displayIPInfo(View v) {
   	  AlertDialog alert = new AlertDialog.Builder(myv6interfaces.this).create();
   	  String str = (String) v.getTag();
      alert.setTitle("About " + str);
      alert.setCanceledOnTouchOutside(true);
      alert.setCancelable(true);
      alert.setMessage(tools.typeOfAddress(tools.validateAddress(str), str) + tools.getBinaryRep(tools.validateAddress(str), str));
      alert.setButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
      });
      alert.show();
	      
   	  return null;
   }
    

   public void generateULAddressActivity(View view){
      Intent i = new Intent(c, addressgenerator.class);

        // Start the second activity
        startActivity(i);
   }
   

}
