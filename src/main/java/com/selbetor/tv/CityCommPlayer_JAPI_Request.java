/*
 * Pairs an API action name with its JSON parameters; callers instantiate it as an empty anonymous
 * subclass.
 */
package com.selbetor.tv;

import org.json.JSONObject;

abstract class CityCommPlayer_JAPI_Request
{
	String action;
	JSONObject object;
	
	public CityCommPlayer_JAPI_Request(String _action, JSONObject _object) {
		action = _action;
		object = _object;
		
	}
	public String getAction(){
		return action;
	}
	public JSONObject getObject(){
		return object;
	}	
}
