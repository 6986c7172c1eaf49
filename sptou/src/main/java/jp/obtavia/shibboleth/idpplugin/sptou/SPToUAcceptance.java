/*
 * Holds one stored acceptance record, filled from a database row through its setters by the row
 * mapper in JDBCStorage. Its accepted method compares the stored version and text with the SPToU
 * now configured for the relying party. That comparison is how a changed document forces a new
 * consent.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import java.util.Date;

/**
 * 利用者がどのRelyingPartyのどのバージョンのSPToUに
 * いつ同意したかの情報を示すクラス。
 */
public class SPToUAcceptance
{
    private String userId;
    private String relayingPartyId;
    private String version;
    private String text;
    private Date acceptanceDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRelayingPartyId() {
        return relayingPartyId;
    }

    public void setRelayingPartyId(String relayingPartyId) {
        this.relayingPartyId = relayingPartyId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getAcceptanceDate() {
        return acceptanceDate;
    }

    public void setAcceptanceDate(Date acceptanceDate) {
        this.acceptanceDate = acceptanceDate;
    }

    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("SPToUAcceptance [userId=");
	builder.append(userId);
	builder.append(", relayingPartyId=");
	builder.append(relayingPartyId);
	builder.append(", version=");
	builder.append(version);
	builder.append(", text=");
	builder.append(text);
	builder.append(", acceptanceDate=");
	builder.append(acceptanceDate);
	builder.append("]");
	return builder.toString();
    }

    /**
     * acceptされているSPToUが指定されたSPToUと同じバージョン・本文かどうかを判定する．
     * 
     * @param sptou 同意を受けたSPToU
     * @return accepted 同じならtrue，そうでなければfalseを返す．
     */
    public boolean accepted(SPToU sptou) {
	// Both fields must be exactly equal as strings. For example, a record with version 1.0 checked
	// against an SPToU now at 1.1, or the same version with edited text, yields false, and the
	// user is asked again.
	if (sptou.getVersion().equals(this.version) &&
	     sptou.getText().equals(this.text)) {
	    return true;
	}
	return false;
    }

}
