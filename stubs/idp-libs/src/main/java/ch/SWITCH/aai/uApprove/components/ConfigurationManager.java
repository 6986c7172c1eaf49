/*
 * Stand-in for the consent library, which no registry serves: its parameters are read from the
 * host's properties file that the system property "uApprove.config" names.
 */
package ch.SWITCH.aai.uApprove.components;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationManager {

    public static final String CONFIG_FILE_PROPERTY = "uApprove.config";

    public static String getParam(String name) throws UApproveException {
        String file = System.getProperty(CONFIG_FILE_PROPERTY);
        Properties params = new Properties();
        try {
            InputStream in = new FileInputStream(String.valueOf(file));
            try {
                params.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new UApproveException("Cannot read the configuration " + file, e);
        }
        return params.getProperty(name);
    }
}
