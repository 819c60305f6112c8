package com.seltevel.ane.AirSelteVel.ads.models.VAST;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VASTTracker
{
	/*Event name => tracking link*/
	private HashMap<String, String> event_links = new HashMap<String, String>();
	
	public VASTTracker(VASTModel _vast_model)
	{
		/*Base events*/
		addEventLink("base_ad_impression", _vast_model.getElementValue("Impression"));
		addEventLink("base_ad_click", _vast_model.getElementValue("ClickTracking"));
		// The companion's click tracking counts only when the linear ad has none, since the first
		// link stays.
		addEventLink("base_ad_click", _vast_model.getElementValue("CompanionClickTracking"));
		addEventLink("base_ad_error", _vast_model.getElementValue("Error"));
		
		/*Tracking events by their event attribute*/
		NodeList _tracking = _vast_model.getElements("Tracking");
		for(int i=0; i<_tracking.getLength(); i++)
		{
			Element _event = (Element) _tracking.item(i);
			addEventLink(_event.getAttribute("event"), _event.getTextContent().trim());
		}
	}
	
	/*The first link of each event stays*/
	private void addEventLink(String _name, String _link)
	{
		// Of several links for one event only the first is kept. A null adds nothing, so a later
		// link for the same name can still fill it.
		if(_link != null && !event_links.containsKey(_name))
			event_links.put(_name, _link);
	}
	
	/*The tracking link of the event, null when the VAST has none*/
	public String getEventLink(String _name)
	{
		return event_links.get(_name);
	}
}
