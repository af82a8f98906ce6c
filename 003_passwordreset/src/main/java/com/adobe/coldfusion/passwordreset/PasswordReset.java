/*
 * Resets one of two sets of stored passwords from the command line, chosen by a menu: either the
 * admin and RDS passwords in the properties file at PASSWORD_FILE_PATH, or the component password
 * in the security properties file under JETTY_PATH. Both paths read the new password twice through
 * readPassword, load the whole properties file, replace the relevant keys and rewrite the file in
 * place. The component password is stored as hex of SHA-256 applied twice, through hash and
 * stringify, while the admin and RDS values are written as entered. All console input shares the
 * single SCANNER.
 */
package com.adobe.coldfusion.passwordreset;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Scanner;

//password reset utility. This utility resets the admin, rds and Admin Componet passwords from the command line. It assumes that
//the password file is present in the expected location. We don't require a prompt for the old password.
public class PasswordReset {

    /**
     * This path is relative to the working directory, so the tool only finds the file when started
     * from a directory beside lib.
     */
    private static String PASSWORD_FILE_PATH = "../lib/password.properties";
    private static final String ENCRYPTED = "encrypted";
    private static final String PASSWORD = "password";
    private static final String RDSPASSWORD = "rdspassword";
    private static final String ALGORITHM = "SHA-256";
    /**
     * Not final, because resetAdminComponentPassword overwrites it, first with a directory the
     * user types and then with the full security file path.
     */
    private static String JETTY_PATH = "../jetty";
    private static final String JETTY_SECURITY_FILE = "/etc/security.properties";
    /**
     * A single Scanner over System.in serves every prompt, since separate Scanners could each
     * buffer input and swallow lines meant for the other.
     */
    private static final Scanner SCANNER = new Scanner(System.in);

    public static void main(String args[]) {
            //refuse to run when loaded by the ColdFusion bootstrap class loader
            String clName = PasswordReset.class.getClassLoader().getClass().getCanonicalName();
            // getCanonicalName can return null for local or anonymous loader classes, hence the
            // null check before comparing.
            if(clName != null && clName.equalsIgnoreCase("coldfusion.bootstrap.BootstrapClassLoader")) {
				    System.err.println("Unexpected behavior. Please see documentation for correct usage.");
                    System.exit(-1);
            }
            Scanner scan = SCANNER;
            String index = "";
            // Loops until the line read is exactly 1 or 2; other text, including spaces around a
            // digit, since the line is not trimmed, prompts again.
            while(true)
            {
                System.out.println("Enter 1 for changing Admin Password and 2 for changing Admin Component(jetty) password : ");
                try {
                    index = scan.nextLine();
                    if(!("1".equals(index) || "2".equals(index)) )
                    {
                     System.out.println("Invalid Input");
                     continue;
                    }
                }catch(Exception e)
                {
                  // Reached when nextLine throws, for example once input has ended; the loop then
                  // prompts again.
                  System.out.println("Invalid Input");
                  continue;
                }
                break;
            }
            if("1".equals(index))
            {
                resetAdminPassword();
            }else
            {
                resetAdminComponentPassword();
            }

    }

    private static void resetAdminComponentPassword() {
        Scanner scan = SCANNER;
        // Keeps asking for a directory until JETTY_PATH plus the security file suffix names an
        // existing file; a valid typed path still goes round once more and leaves through the else
        // branch.
        while(true) {
            File jettyFilePath = new File(JETTY_PATH + JETTY_SECURITY_FILE);
            if(!jettyFilePath.exists()) {
                   System.out.println("Enter path of the Jetty server : ");
                   JETTY_PATH = scan.nextLine();
                   jettyFilePath = new File(JETTY_PATH + JETTY_SECURITY_FILE);
                   if(!jettyFilePath.exists()) {
                       System.out.println("Invalid Path. File " + (JETTY_PATH + JETTY_SECURITY_FILE) + " does not exist");
                   }
                   continue;
           } else {
               break;
           }
        }
        // From here JETTY_PATH holds the security file path itself, not the directory.
        JETTY_PATH = JETTY_PATH + JETTY_SECURITY_FILE;
        String newadminpassword = "";
        while(0 == newadminpassword.length()) {
            System.out.println("Enter new Admin Component(jetty) Password : ");
            newadminpassword = readPassword(scan);
            if(0 == newadminpassword.length()) {
                System.err.println("Admin Component password can not be empty");
            }
        }
        // The stored value is hex of SHA-256 taken over the hex string of SHA-256 of the password,
        // each pass giving 64 uppercase hex characters.
        newadminpassword = hash(hash(newadminpassword, ALGORITHM), ALGORITHM);
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(new File(JETTY_PATH)));
            Properties prop = new Properties();
            // The whole file is read into memory before the writer opens, because FileWriter
            // truncates the file when opened; keys other than password are written back unchanged.
            prop.load(reader);
            prop.put("password", newadminpassword);
            // Closed before the file is reopened for writing; the second close in finally has no
            // effect on a reader that is already closed.
            closeReader(reader);
            writer = new BufferedWriter(new FileWriter(new File(JETTY_PATH)));
            prop.store(writer, "");
        } catch(IOException e) {
            System.err.println(e);
            return;
        } finally {
            closeReader(reader);
            closeWriter(writer);
        }
        System.out.println("Your Admin Component(jetty) password has been reset.");
    }

    private static void resetAdminPassword() {
        Scanner scan = SCANNER;
        String newadminpassword = "";
        String newrdspassword = "";
        // Repeats until a non-empty admin password is confirmed; the RDS password below is asked
        // for once and may be empty.
        while(0 == newadminpassword.length()) {
            System.out.println("Enter new Admin Password : ");
            newadminpassword = readPassword(scan);
            if(0 == newadminpassword.length()) {
                System.err.println("Admin password can not be empty");
            }
            // Each single backslash in the entered value becomes two before it is put into the
            // properties.
            if(newadminpassword.contains("\\")) {
                newadminpassword = newadminpassword.replace("\\", "\\\\");
            }
        }
        System.out.println("Enter new RDS Password : ");
        newrdspassword = readPassword(scan);
        if(newrdspassword.contains("\\")) {
            newrdspassword = newrdspassword.replace("\\", "\\\\");
        }
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(new File(PASSWORD_FILE_PATH)));
            Properties prop = new Properties();
            prop.load(reader);
            prop.put(RDSPASSWORD, newrdspassword);
            prop.put(PASSWORD, newadminpassword);
            // Both passwords are stored as entered rather than hashed, and the encrypted key is
            // set to false.
            prop.put(ENCRYPTED, "false");
            closeReader(reader);
            writer = new BufferedWriter(new FileWriter(new File(PASSWORD_FILE_PATH)));
            prop.store(writer, "");
        } catch(IOException e) {
            System.err.println(e);
            return;
        } finally {
            closeReader(reader);
            closeWriter(writer);
        }
        System.out.println("Your Admin and RDS password has been reset. Re-start the server to reflect the changes.");
    }

    /**
     * Reads a password and its confirmation: masked through the Console when one exists, otherwise
     * as trimmed lines from the shared Scanner. On a mismatch it calls itself again, so only a
     * matching pair returns, and each retry adds a stack frame.
     */
    private static String readPassword(Scanner scan) {
        Console c = System.console();
        String pass = "";
        if(c == null)
            pass = scan.nextLine().trim();//System.console is null when no terminal is attached
        else
            pass = new String(c.readPassword());
        String confirmpassword = "";
        System.out.println("Confirm new Password : ");
        if(c == null)
            confirmpassword = scan.nextLine().trim();//System.console is null when no terminal is attached
        else
            confirmpassword = new String(c.readPassword());
        if(!confirmpassword.equals(pass)) {
                System.err.println("Passwords do not match");
                System.out.println("Re-Enter new Password : ");
                return readPassword(scan);
        }
        return pass;
    }

    private static void closeReader(BufferedReader reader) {
        if(reader != null) {
            try {
                reader.close();
            } catch(IOException e) {
                System.err.println(e);
            }
        }
    }

    private static void closeWriter(BufferedWriter writer) {
        if(writer != null) {
            try {
                    writer.close();
            } catch(IOException e) {
                System.err.println(e);
            }
        }
    }

        //gets the hash the input parameter using the specified algorithm.
    private static String hash(String input, String algorithm) {
            // getBytes uses the platform default charset, so a non-ASCII password can hash
            // differently under different defaults; null is returned only when the algorithm is
            // unavailable.
            byte[] byteinput = null;
            try {
                byteinput = input.getBytes();
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                digest.reset();
                digest.update(byteinput);
                byteinput = digest.digest();
            } catch(NoSuchAlgorithmException e) {
                return null;
            }
            return stringify(byteinput);
        }

        //converts the byte array into a string
    private static String stringify(byte[] buf)
        {
                // Each byte becomes two uppercase hex digits, high nibble first: the byte 0x3C
                // gives '3' then 'C', and -1 gives "FF" because masking with 0xf0 drops the
                // sign-extended bits before the shift.
                StringBuffer sb = new StringBuffer(2 * buf.length);
                for (int i = 0; i < buf.length; i++)
                {
                        // Top 4 bits
                        int h = ((buf[i] & 0xf0) >> 4);
                        // Lower 4 bits
                        int l = (buf[i] & 0x0f);
                        // Nibble values 10 to 15 map to 'A' to 'F' by offset from 'A', and 0 to 9
                        // map to '0' to '9' by offset from '0'.
                        sb.append((char) (h > 9 ? ('A' + (h - 10)) : ('0' + h)));
                        sb.append((char) (l > 9 ? ('A' + (l - 10)) : ('0' + l)));
                }
                return sb.toString();
        }
}
