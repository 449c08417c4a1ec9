/*
 * Carries an API reply: action name, JSON object and exception text; a null object marks a failed
 * call, with getException explaining why.
 */
package com.selbetor.tv;

import org.json.JSONObject;

abstract class CityCommPlayer_JAPI_Response
{
	String exception = null;
	
	String action;
	JSONObject object;
	
	public CityCommPlayer_JAPI_Response(String _action, JSONObject _object, String _exception) {
		action = _action;
		object = _object;
		exception = _exception;
	}
	public String getAction(){
		return action;
	}
	public JSONObject getObject(){
		return object;
	}
	public String getException(){
		return exception;
	}
	
}
