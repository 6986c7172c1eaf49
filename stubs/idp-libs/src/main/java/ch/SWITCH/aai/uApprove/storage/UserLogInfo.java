/* Stand-in for the consent library, which no registry serves: one user's consent records. */
package ch.SWITCH.aai.uApprove.storage;

import ch.SWITCH.aai.uApprove.components.ConsentMode;

import java.util.HashMap;
import java.util.Map;

public class UserLogInfo {

    private final Map<String, ConsentMode> consentModes = new HashMap<String, ConsentMode>();

    private final Map<String, String> approvedAttributes = new HashMap<String, String>();

    void addRecord(String providerId, ConsentMode consentMode, String attributes) {
        consentModes.put(providerId, consentMode);
        approvedAttributes.put(providerId, attributes);
    }

    /** @return the consent mode for the provider; CHECK_ALWAYS where the user gave none */
    ConsentMode getConsentMode(String providerId) {
        ConsentMode consentMode = consentModes.get(providerId);
        return consentMode != null ? consentMode : ConsentMode.CHECK_ALWAYS;
    }

    /** @return the approved attributes in serialized form, or null */
    public String getAttributesForProviderId(String providerId) {
        return approvedAttributes.get(providerId);
    }
}
