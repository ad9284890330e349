/*
 * Turns a JSON payload into a UserSunsetMessage holding its message text and dismissible flag, and
 * builds a fixed HTML sample through parseTestMessage.
 */
package com.velrevel.android.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrevel.android.model.UserSunsetMessage;
import com.velrevel.android.utils.Logger;

import java.io.IOException;

public class UserMessageService {

	private ObjectMapper mapper ;
	
	public UserMessageService() {
		mapper = new ObjectMapper();
	}
	
	public UserSunsetMessage parseMessage(String rawJson) {
		try {
			JsonNode rootNode = mapper.readTree(rawJson);
			// path never returns null, so a missing field gives an empty message and a false flag
			// rather than an error.
			String message = rootNode.path("message").asText();
			boolean dismissible = rootNode.path("dismissible").asBoolean();
			return new UserSunsetMessage(message, dismissible);
		}catch (JsonProcessingException e) {
			Logger.e("APP_DEBUG","Exception:"+e.getMessage());
		}catch (IOException e) {
			Logger.e("APP_DEBUG","Exception:"+e.getMessage());
		}
		return null;
	}
	
	public UserSunsetMessage parseTestMessage() {
		String message = "<html> <body>Test sunset Message "+
		"<a href=\"http://www.amazon.com\">click here</a>"+
		"</body></html>";
		boolean dismissible = false;
		return new UserSunsetMessage(message, dismissible);
	}
}
