/*
 * Holds one set of service-provider terms, a version and its full text, fixed at construction;
 * neither value is checked, so either may be null.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

/**
 * SPの利用規約(SPToU)。バージョンと本文を持つ。
 */
public class SPToU
{
    private final String version;
    private final String text;

    public SPToU(String version, String text) {
	this.version = version;
	this.text = text;
    }

    public String getVersion() {
	return version;
    }

    public String getText() {
	return text;
    }

    @Override
    public String toString() {
	return "SPToU [version=" + version + ", text=" + text + "]";
    }
}
