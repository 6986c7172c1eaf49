/*
 * Parses a terms XML file with the JDK's DOM parser and builds an SPToU from the first version and
 * text elements under the root, both trimmed. A parser setup failure, a file that is not
 * well-formed and a missing element all surface as SAXException, so callers catch one checked type
 * for every content problem and IOException only for unreadable files.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 利用規約のXML文書からSPToUを作成するクラス。
 * 
 * <pre>
 * &lt;ToU&gt;
 *   &lt;version&gt;1.0&lt;/version&gt;
 *   &lt;text&gt;利用規約の本文&lt;/text&gt;
 * &lt;/ToU&gt;
 * </pre>
 */
public class SPToUFactory
{
    public SPToUFactory() {
    }

    /**
     * XML文書を読み、SPToUを作成する。
     * 
     * @param path 利用規約のXML文書のパス。
     * @return 作成したSPToU。
     * @throws SAXException 文書が整形式でない、またはversionかtextがない場合。
     * @throws IOException 文書が読めない場合。
     */
    public SPToU createSPToUfromXML(String path) throws SAXException, IOException
    {
	DocumentBuilder builder;
	try {
	    builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	} catch (ParserConfigurationException e) {
	    throw new SAXException(e);
	}
	Document document = builder.parse(new File(path));
	return new SPToU(getText(document, "version", path), getText(document, "text", path));
    }

    private String getText(Document document, String name, String path) throws SAXException
    {
	// getElementsByTagName matches descendants at any depth in document order, so a nested element
	// of the same name also counts and only the first is used; item(0) gives null when there is no
	// match.
	Node node = document.getDocumentElement().getElementsByTagName(name).item(0);
	if (node == null) {
	    throw new SAXException("No " + name + " in " + path);
	}
	return node.getTextContent().trim();
    }
}
