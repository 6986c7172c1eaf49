/*
 * Builds a map from relying party entityID to the SPToU loaded from that party's XML file, using a
 * properties file. setPropertyfile must be called before initialize. initialize scans the keys,
 * pairs each sp.N.entityID with sp.N.ToU and parses that document through SPToUFactory. After
 * that, lookups only read the map.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * SPToUのマッピング情報を持つクラス。
 */
public class SPToUMapping
{
    private final Logger logger = LoggerFactory.getLogger(SPToUMapping.class);

    private Map<String, SPToU> map;
    private Properties properties;

    // Pattern/Matcher （スレッドセーフでない）
    private final static Matcher matcher =
	Pattern.compile("^(sp\\.\\d+)\\.entityID$").matcher(""); 

    /**
     * The constructor is private, so instances come only from reflection or from code in this
     * class.
     */
    private SPToUMapping() {
	map = new HashMap<String, SPToU>();
	properties = new Properties();
    }

    /**
     * load adds to the existing properties, so a second call merges keys, and later values replace
     * earlier ones for the same key.
     */
    public void setPropertyfile(String propertyfile) throws FileNotFoundException, IOException
    {
	try (FileReader reader = new FileReader(propertyfile)) {
	    properties.load(reader);
	}
    }

    /**
     * プロパティの sp.N.entityID と sp.N.ToU の組からマッピングを作成する。
     */
    public void initialize() throws SAXException, IOException
    {
	logger.trace("initialize.");
	// With no properties the map stays empty, and hasEntry is false for every relying party.
	if (this.properties.isEmpty()) {
	    logger.info("Properties of SPToU mapping are not defined.");
	    return;
	}

	SPToUFactory factory = new SPToUFactory();

	// 再利用するためのBuilder
	StringBuilder sb = new StringBuilder();

	for (Object key : this.properties.keySet()) {
	    String spkey = (String)key;
	    // For example, sp.3.entityID matches with group sp.3, giving the path key sp.3.ToU. Keys
	    // such as sp.a.entityID or sp.3.ToU do not match and are skipped.
	    matcher.reset(spkey);
	    if (matcher.matches()) {
		logger.trace("**   match: " + spkey);
		String pref = matcher.group(1);
		logger.trace("**   group: " + pref);

		// touPathのキーを生成する
		sb.setLength(0);    // clear
		sb.append(pref).append(".ToU");
		String pathkey = sb.toString();

		String entityID = this.properties.getProperty(spkey);
		String touPath = this.properties.getProperty(pathkey);

		logger.debug("entityID=" + entityID + " touPath=" + touPath);

		if (entityID != null && touPath != null) {
		    // Properties iterate in hash order, not file order. So when two entries name the same
		    // entityID, which one is kept does not depend on their position in the file.
		    if (this.map.containsKey(entityID)) {
			logger.warn("This entity ID is dupletaced: {}", spkey);
		    } else {
			// The XML is parsed once here; every later lookup for this entityID returns this same
			// object.
			SPToU spToU = factory.createSPToUfromXML(touPath);
			this.map.put(entityID, spToU);
		    }
		} else {
		    logger.warn("Mapping is incomplete. Ignored: {}", spkey);
		}
	    } else {
		logger.trace("** unmatch: " + key);
	    }
	}
    }

    public Set<String> getRelyingPartyIDSet()
    {
	// Returns the map's live key view, not a copy.
	return map.keySet();
    }

    /**
     * RelyingPartyに対するSPToUオブジェクトを返す。
     * 
     * @param relyingPartyID
     * @return SPToUオブジェクト。登録されていなければnull。
     */
    public SPToU getSpToU(String relyingPartyID)
    {
	return map.get(relyingPartyID);
    }

    public boolean hasEntry(String relyingPartyID)
    {
	return map.containsKey(relyingPartyID);
    }
}
