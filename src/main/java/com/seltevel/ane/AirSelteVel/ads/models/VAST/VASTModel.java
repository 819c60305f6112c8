package com.seltevel.ane.AirSelteVel.ads.models.VAST;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Lookups over a parsed VAST; tags match anywhere in the tree, however deeply nested.
 */
public class VASTModel
{
	private Document document;
	
	public VASTModel(Document _document)
	{
		document = _document;
	}
	
	/*No Ad in the VAST*/
	public boolean failedToFill()
	{
		return document.getElementsByTagName("Ad").getLength() == 0;
	}
	
	/*The VAST as XML text, for the error reports*/
	public String getVastString()
	{
		try
		{
			StringWriter _writer = new StringWriter();
			// A default transformer copies the whole document unchanged.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(_writer));
			return _writer.toString();
		}
		catch(TransformerException e)
		{
			return null;
		}
	}
	
	public NodeList getElements(String _tag)
	{
		// Every depth and every Ad, in document order.
		return document.getElementsByTagName(_tag);
	}
	
	/*The text of the first element with this tag, null when there is none*/
	public String getElementValue(String _tag)
	{
		NodeList _elements = getElements(_tag);
		
		if(_elements.getLength() == 0)
			return null;
		// Trimmed so whitespace around a link in the XML stays out of the URL.
		return _elements.item(0).getTextContent().trim();
	}
}
