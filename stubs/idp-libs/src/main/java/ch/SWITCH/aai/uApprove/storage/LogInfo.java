/*
 * Stand-in for the consent library, which no registry serves. The store type "file" reads the
 * consent records from the text file that the parameter "logInfoFile" names, one a line:
 * "principal relyingPartyId consentMode [approved attributes in Attribute's serialized form]".
 */
package ch.SWITCH.aai.uApprove.storage;

import ch.SWITCH.aai.uApprove.components.ConfigurationManager;
import ch.SWITCH.aai.uApprove.components.ConsentMode;
import ch.SWITCH.aai.uApprove.components.UApproveException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class LogInfo {

    private static LogInfo instance;

    private final Map<String, UserLogInfo> users = new HashMap<String, UserLogInfo>();

    public static void initialize(String storeType) throws UApproveException {
        if (!"file".equals(storeType)) {
            throw new UApproveException("Unknown storage type: " + storeType);
        }
        String file = ConfigurationManager.getParam("logInfoFile");
        LogInfo logInfo = new LogInfo();
        try {
            for (String line : Files.readAllLines(new File(String.valueOf(file)).toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split("\\s+", 4);
                if (fields.length < 3 || fields[0].startsWith("#")) {
                    continue;
                }
                if (!logInfo.users.containsKey(fields[0])) {
                    logInfo.users.put(fields[0], new UserLogInfo());
                }
                logInfo.users.get(fields[0]).addRecord(fields[1], ConsentMode.valueOf(fields[2]),
                        fields.length > 3 ? fields[3] : "");
            }
        } catch (IOException e) {
            throw new UApproveException("Cannot read the consent records " + file, e);
        } catch (IllegalArgumentException e) {
            throw new UApproveException("Unknown consent mode in " + file, e);
        }
        instance = logInfo;
    }

    public static LogInfo getInstance() {
        return instance;
    }

    public ConsentMode getConsentMode(String principal, String relyingPartyId) {
        return getData(principal).getConsentMode(relyingPartyId);
    }

    public UserLogInfo getData(String principal) {
        UserLogInfo userLogInfo = users.get(principal);
        return userLogInfo != null ? userLogInfo : new UserLogInfo();
    }
}
