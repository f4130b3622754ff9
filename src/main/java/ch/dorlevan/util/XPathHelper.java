/*
 * Evaluates XPath queries to integers, giving each thread its own XPath, which is created on first
 * use from one shared factory.
 */
package ch.dorlevan.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * XPaths aren't thread safe. This class manages them on a per thread basis.
 */
public final class XPathHelper {
	private static final XPathFactory xPathFactory = XPathFactory.newInstance();

    private final ThreadLocal<XPath> xPathLocal = new ThreadLocal<XPath>();

    private XPath getXPath() {
    	XPath xPath = this.xPathLocal.get();
		if (xPath == null) {
			// The factory is shared by all threads, so creation is serialized on it.
			synchronized (xPathFactory) {
				xPath = xPathFactory.newXPath();
			}
			this.xPathLocal.set(xPath);
		}
        return xPath;
    }

    @SuppressWarnings("boxing")
	public Integer evaluateInteger(String query, Node node) throws XPathExpressionException {
    	String answer = (String) getXPath().evaluate(query, node, XPathConstants.STRING);
        // An empty result, as for a query matching no node, gives null; "42" gives 42, and
        // non-numeric text makes parseInt throw NumberFormatException.
        return answer.length() == 0 ? null : Integer.parseInt(answer);
    }
}
