/*
 * Helper routines for the message server: turning a stack trace into text, moving stale message
 * files to the expired directory, classifying phone numbers as national or international, reading
 * XML tag text, making a path relative to a directory, and loading a text file. checkFileExpired
 * takes the expired directory from SendSMS, and main runs it with the startup and run expiry
 * times. All logging goes through one java.util.logging logger.
 */
package com.meltelix.messageserver.util;

import com.meltelix.messageserver.SendSMS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSUtils {
  private static Logger logger = Logger.getLogger(MSUtils.class.getName());
    
  /**
   * Prints the trace into an in-memory writer and returns it as one string.
   */
  public static String getStackTrace( Throwable e) {
    StringWriter writer = new StringWriter(1024);
    e.printStackTrace( new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * Treats expTime as minutes, and a negative value turns the check off. A file last changed
   * before now minus expTime minutes is moved to the expired directory, or deleted if the move
   * fails. Returns true only when that move or delete succeeded.
   */
  public static boolean checkFileExpired(File file, long expTime, boolean bLog) {
    if(expTime<0) return false;  
    long minMod = System.currentTimeMillis();
    // For expTime 30 the cutoff is 30 × 60 × 1000 = 1,800,000 ms before now. With expTime 0, any
    // file changed before this instant counts as expired.
    minMod -= 60*1000*expTime;  
    boolean bMove = false;
    int suffix = 0;
    File expiredFile = null;
    long lastMod = file.lastModified();
    if(lastMod < minMod) {
         expiredFile = new File(SendSMS.getDirExpired()+"/"+file.getName());
         suffix = 0;
         // find a free name in the expired dir by appending a counter
         while(expiredFile.exists()) {
           // Tries a.sms, then a.sms1, a.sms2 and so on until a free name is found, so an earlier
           // expired copy is never overwritten.
           suffix++;
           expiredFile = new File(SendSMS.getDirExpired()+"/"+file.getName()+suffix);
         }
         String sTmp = file.getAbsolutePath();     
         bMove = file.renameTo(expiredFile);
         if(bLog) {
           logger.info("Expired file "+sTmp+" move to :"+expiredFile+" move succ :"+bMove);
         }
         // When the rename fails, the file is deleted instead, and the result of the delete
         // becomes the return value.
         if(!bMove) {
            bMove = file.delete();
            logger.severe("Expired file "+file+" failed move, try del :" +bMove);
         }
         return bMove;
    }
    return false;
  }

  public static void log(String s, Throwable e) {
      // A null throwable logs at fine level; otherwise the message and its trace go out at warning
      // level.
      if(e== null) {
         logger.fine(s);
      } else {
        logger.log(Level.WARNING, s, e); 
      }
  }

  public static void log(String s) {
         logger.fine(s);
  }

  /**
   * Returns five strings: [0] valid flag, [1] the number, [2] national flag, [3] international
   * flag, [4] country code. The first case that applies wins: a non-empty countryCode; too short
   * with no dash; exactly minMobileLen digits with no "+" or dash; a dash separating code and
   * number; and finally a code taken from the extra leading digits. The flags are written as
   * "true" or "false".
   */
  public static String[] getMobileNumberStatus2(String phoneNumber,
        String countryCode,
        int minMobileLen, String nationalCode, boolean checkLen) {

        boolean isNational = false;
        boolean isInterNational = false;
        boolean isValid = false;
        int fromi;
        String[] result = new String[5];

        if (phoneNumber == null) {
            isValid = false;
            result[0] = isValid + "";
            result[1] = phoneNumber;
            result[2] = isNational + "";
            result[3] = isInterNational + "";
            result[4] = "";
            return result;
        }
        phoneNumber = phoneNumber.trim();

        //if country code is valid
        if (countryCode != null && countryCode.length() > 0) {
            // Any non-empty countryCode makes the number valid without checking its digits; it
            // counts as national only when the code equals nationalCode.
            isValid = true;
            if (countryCode.equals(nationalCode)) {
                isInterNational = false;
            } else {
                isInterNational = true;
            }
            isNational = !isInterNational;

            result[0] = isValid + "";
            result[1] = phoneNumber;
            result[2] = isNational + "";
            result[3] = isInterNational + "";
            result[4] = countryCode;
            log("1");
            return result;
        }

        int dashLoc = phoneNumber.indexOf("-");

        // The length test runs before leading zeros are removed. So "0123" with minMobileLen 4
        // passes here, is then stripped to "123", and ends in the too-short branch further down.
        if (phoneNumber.length() < minMobileLen && dashLoc == -1) {
            isValid = false;
            result[0] = isValid + "";
            result[1] = phoneNumber;
            result[2] = isNational + "";
            result[3] = isInterNational + "";
            result[4] = "";
            log("invalid ");
            return result;
        }

        /**Remove the Leading 0 */
        while (phoneNumber.startsWith("0")) {
            phoneNumber = phoneNumber.replaceFirst("0", "");
        }

        //if length is valid for national code
        if (!phoneNumber.startsWith("+") && dashLoc == -1 && phoneNumber.length() == minMobileLen) {
            isNational = true;
            isValid = true;
            result[0] = isValid + "";
            result[1] = phoneNumber;
            result[2] = isNational + "";
            // result[3] is not filled in this branch and stays null.
            result[4] = nationalCode;
            isNational = true;
            log("2");
            return result;
        }

        //if it contains - then the country code is the part before the dash
        if (dashLoc != -1) {
            phoneNumber = phoneNumber.replace("+", "");
            dashLoc = phoneNumber.indexOf("-");
            // For "+44-7700900123" the "+" is dropped, cc is "44" and number is "7700900123". With
            // nationalCode "44" and minMobileLen 10 this is national and valid; with any other
            // code it is international and valid whatever its length.
            String cc = phoneNumber.substring(0, dashLoc);
            result[4] = cc;
            String number = phoneNumber.substring(dashLoc + 1);
            phoneNumber = phoneNumber.replace("-", "");

            //check if nationalCode present
            if (cc.equals(nationalCode)) {
                isNational = true;
                if (number.length() >= minMobileLen) {
                    isValid = true;
                }
            } else {
                isInterNational = true;
                isValid = true;
            }

            result[0] = isValid + "";
            result[1] = number;
            result[2] = isNational + "";
            result[3] = isInterNational + "";
            result[4] = cc;
            log("3");
            return result;
        } else {
            phoneNumber = phoneNumber.replace("+", "");
            if (phoneNumber.length() == minMobileLen) {
                isValid = true;
                result[0] = isValid + "";
                result[1] = phoneNumber;
                result[2] = isNational + "";
                result[3] = isInterNational + "";
                result[4] = nationalCode;
                log("==min", null);
                log("4 ==min");
                return result;
            } else if (phoneNumber.length() < minMobileLen) {
                // Only the code slot is set here; the flag and number slots stay null.
                result[4] = "";
                log("5");
                return result;
            } else {
                log("==other", null);
                //fromi is the position where the number starts after the country code
                fromi = phoneNumber.length() - minMobileLen;

                String cc = phoneNumber.substring(0, fromi);
                String number = phoneNumber.substring(fromi);
                if (cc.equals(nationalCode)) {
                    isNational = true;
                    if (number.length() >= minMobileLen) {
                        isValid = true;
                    }
                } else {
                    if (number.length() > 0) {
                        isValid = true;
                    }
                    isInterNational = true;
                }
                result[0] = isValid + "";
                result[1] = number;
                result[2] = isNational + "";
                result[3] = isInterNational + "";
                result[4] = cc;
                log("6 last");
                return result;
            }
        }
    }
  /**
   * Checks two fixed sample files, one against the startup expiry time and one against the running
   * expiry time, and logs the results.
   */
  public static void main(String[] args) {
    File f = new File("D:\\MySandbox\\MessageServer\\data\\test\\new\\f3851042002229597158@dev-box.sms");
    logger.info("Expired :" + checkFileExpired(f, SendSMS.getExpiredTimeMinsStartup(), true));
    f = new File("D:\\MySandbox\\MessageServer\\data\\test\\new\\78941851042002229597158@dev-box.sms");
    logger.info("Expired :" + checkFileExpired(f, SendSMS.getExpiredTimeMinsRun(), true));

  }


  /**
   * Returns the text of the first child of the first descendant named sTag, for example "123" for
   * <to>123</to>. Returns null when either argument, the tag or its child is missing. If that
   * first child is an element rather than text, its node value is null.
   */
  public static String getXmlTagValue(String sTag, Element eElement) {
    if(sTag==null || eElement==null) return null;
    NodeList tagList = eElement.getElementsByTagName(sTag);
    if(tagList==null || tagList.item(0)==null)  return null;
    NodeList nlList = tagList.item(0).getChildNodes();
    if(nlList==null || nlList.item(0)==null)  return null;
    Node nValue = nlList.item(0);
    return nValue.getNodeValue();
  }

  /**
   * Gives ch's path relative to parent, with '/' separators. For parent /data and child
   * /data/new/a.sms, the result is new/a.sms. Returns null if parent is not an existing directory
   * or the path is not inside it.
   */
  public static File getFilePathWithoutParent(File parent, File ch, Map pp) throws Exception {
    if(parent==null || !parent.exists() || !parent.isDirectory() || ch==null) return null;
    parent = parent.getAbsoluteFile().getCanonicalFile();
    String p = parent.getPath();
    String c =(ch.getAbsoluteFile()).getCanonicalPath();
    // Appending the separator keeps a sibling such as /data2/x from matching parent /data.
    // Canonical paths also resolve "..", so /data/new/../a.sms maps to a.sms.
    int i = c.startsWith(p + File.separator) ? 0 : -1;
    logger.log(Level.FINE, "c :" + c);
    logger.log(Level.FINE, "p :" + p);
    logger.log(Level.FINE, "i " + i);
    // Backslashes become "/" only after the prefix test, so the comparison uses native separators
    // while the result uses forward slashes.
    c = c.replace("\\", "/");
    if(i<0) {
      return null;
    } else {
      String n = parent.getName();
      logger.log(Level.FINE, "parent name :" + n);
      return new File(c.substring(p.length()+1));
    }
  }
  public static String getFileContents(String fileName) {
    StringBuilder contents = new StringBuilder();
    BufferedReader reader = null;
    try {
         File f = new File(fileName);
         // A missing, non-regular or unreadable file gives null, and so does any read error below.
         if(!f.exists() || !(f.isFile() && f.canRead())) {
           logger.log(Level.WARNING, "getFileContents Could not find file :"+fileName+"; exists :" + f.exists()+", isFile :" + f.isFile()+", can read :" + f.canRead());
           return null;
         }

         reader = new BufferedReader(new FileReader(fileName));
         String line = "";

	 while((line=reader.readLine())!=null) {
           // Each line is preceded by a newline, so lines "a" and "b" give newline, "a", newline,
           // "b"; an empty file gives an empty string.
           contents.append("\n"+line);
         }
    } catch(Exception e) {
        logger.log(Level.WARNING, "getFileContents Could not load Template : " + e + ", fileName :"+fileName+";", e);
        return null;  
    } finally {
        if(reader != null) {
           try {
              reader.close();
           } catch (Exception e) {   
               logger.log(Level.WARNING, "Could not close file: "+fileName+", err "+ e);
           }
        }    
    }
    return contents.toString();
  } 
}
