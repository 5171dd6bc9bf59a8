/*
 * Holds the fixed user name, endpoint URLs, query commands and timeout for the VAS service, and
 * produces its password by decrypting a stored ciphertext with the key from Jug.getEncryptionKey.
 */
package com.obvoto.magicporting.api;

import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.util.Encryption;

public class SmartVASApi {
    public static final String USERNAME = "vas_user";
    /**
     * Decrypts again on every call; the result is not cached.
     */
    public static String getPA() {

        String ePASSWORD = "dZEOxCv8iN7nw3MUPdyO3/o1nh9p4f7b9v21fPs7GwN=";

        return Encryption.decrypt(Jug.getEncryptionKey(), ePASSWORD);
    }

    public static final String HTTPS_ADDRESS = "https://vas.example:12001/android_45.php";
    public static final String HTTPS_LOG_ADDRESS = "https://vas.example:12001/android_45.php";


    /**
     * Each command starts with ? so it can be appended directly to an address.
     */
    public static final String COMMAND_CHECKVERSION = "?cmd=version";
    public static final String COMMAND_LOGGING = "?cmd=logging";

    public static final int HTTPS_TIMEOUT = 600;
}
