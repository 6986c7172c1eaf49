package jp.obtavia.shibboleth.idpplugin.sptou;

/**
 * SPToUへの同意情報をテーブルとして扱うためのインターフェース。
 * すなわち、DBを直接扱うためのインターフェースを定める。
 */
public interface SPToUAcceptanceTable
{
    /**
     * 指定されたSPに対する指定されたユーザの同意記録が存在するかどうかを示す
     * 
     * @param principalName principal name
     * @param relyingPartyId The entityID of the SP's relying party.
     * @return true if a record for this user and SP exists.
     */
    public abstract boolean contains(String principalName, String relyingPartyId);
    
    /**
     * Returns null when no record exists for the pair.
     */
    public abstract SPToUAcceptance getAcceptance(String principalName, String relyingPartyId);
    
    /**
     * Called from SPToUManager.accept only when contains is false.
     */
    public abstract void addEntry(String principalName, String relyingPartyId, SPToU sptou);

    /**
     * Called when contains is true; overwrites version, text and acceptance time for the pair.
     */
    public abstract void updateEntry(String principalName, String relyingPartyId, SPToU sptou);
}
