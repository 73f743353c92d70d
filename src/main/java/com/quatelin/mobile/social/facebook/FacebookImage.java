package com.quatelin.mobile.social.facebook;

import com.quatelin.JSON.JSONObject;
import com.quatelin.gui.Dimension;

public class FacebookImage extends Dimension{
	private static final long serialVersionUID = 1508953160481422740L;

	/**
	 * jsonObj holds the whole image json object fetched from facebook.
	 */
	public JSONObject jsonObj = null;
	
	/**
	 * Url path source for the image
	 */
	public String path = null;
	
	/**
	 * Create a facebook image from a json object.  
	 * @param jsonImage The json object from the facebook call which represents the image information
	 */
	public FacebookImage(JSONObject jsonImage){
		this.jsonObj = jsonImage;
		// A missing "source" leaves path null, and a missing width or height leaves that side at
		// 0, so callers must handle both.
		this.path = jsonImage.optString("source", null);
		width = jsonImage.optInt("width", 0);
		height= jsonImage.optInt("height", 0);
	}

}
