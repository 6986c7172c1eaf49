/*
 * Central service used by both the filter and the servlet, joining the configured
 * relying-party-to-SPToU mapping with the acceptance storage. Both collaborators are injected
 * through setters and must be set before use. isAccepted reads the stored record and compares it
 * with the current SPToU. accept writes a record, updating in place when one already exists.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * フィルター、サーブレットから利用
 */
public class SPToUManager
{
    private final Logger logger = LoggerFactory.getLogger(SPToUManager.class);

    private SPToUAcceptanceTable spToUAcceptanceTable;
    private SPToUMapping spTouMapping;

    public SPToUManager() {
    }

    public void setSpToUAcceptanceTable(SPToUAcceptanceTable storage) {
	this.spToUAcceptanceTable = storage;
    }

    public void setSpToUMapping(SPToUMapping spTouMapping) {
	this.spTouMapping = spTouMapping;
    }

    /**
     * RelyingParty(SP)のSPToUを取得する。
     * 
     * @param relyingPartyId 対象となるRelyingParty(SP)のentityID。
     * @return SPToU 対象となるRelyingParty(SP)のSPToU。
     */
    public SPToU getSPToU(String relyingPartyId)
    {
	// Returns null for a relying party with no mapping entry.
	return spTouMapping.getSpToU(relyingPartyId);
    }


    public boolean hasSPToU(String relyingPartyId)
    {
	return spTouMapping.hasEntry(relyingPartyId);
    }

    /**
     * 同意情報をテーブルに記録する。
     * 
     * @param principalName ユーザのprincipal name。
     * @param relyingPartyId 対象となるRelyingPartyのentityID。
     */
    public void accept(String principalName, String relyingPartyId)
    {
	// The relying party is expected to have a mapping entry, since storage reads version and text
	// from this object.
	SPToU spToU = spTouMapping.getSpToU(relyingPartyId);
	// Checking first keeps one row per principal and relying party. A user who re-accepts after
	// the version changed has the existing row updated rather than a second one inserted.
	if (spToUAcceptanceTable.contains(principalName, relyingPartyId)){
	    logger.debug("update Acceptance");
	    spToUAcceptanceTable.updateEntry(principalName, relyingPartyId, spToU);
	}
	else {
	    logger.debug("new Acceptance.");
	    spToUAcceptanceTable.addEntry(principalName, relyingPartyId, spToU);
	}
    }

    /**
     * ユーザが対象となるSPのSPToUに同意済みかどうかを判定する。
     * 同意情報テーブルに同意の記録があり、その記録が当該SPのSPToUのバージョンと一致する場合のみtrue。
     * 
     * @param principalName ユーザのprincipal name。
     * @param relyingPartyId 対象となるRelyingPartyのentityID。
     * @return ユーザがSPToUに同意済みの場合はtrue、そうでない場合はfalse。
     */
    public boolean isAccepted(String principalName, String relyingPartyId)
    {
	logger.info("Confirm whether {} has accepted the terms of use of {}.",
		principalName, relyingPartyId);
	SPToUAcceptance acceptance = spToUAcceptanceTable.getAcceptance(principalName, relyingPartyId);
	if (acceptance == null) {
	    logger.debug("{} has not accepted {} ToU yet.", principalName, relyingPartyId);
	    return false;
	}
	logger.trace(acceptance.toString());

	// At this point a record exists, and it is compared with the SPToU now configured. For
	// example, a record for version 2 checked against a mapping at version 3 returns false, and
	// the filter asks again.
	SPToU spToU = spTouMapping.getSpToU(relyingPartyId);
	// debug
	logger.trace(spToU.toString());

	if (acceptance.accepted(spToU)) {
	    logger.debug("{} has already accepted.", principalName);
	    return true;
	}

	logger.debug("{} has not accepted this version ToU yet.", principalName);
	return false;
    }

}
