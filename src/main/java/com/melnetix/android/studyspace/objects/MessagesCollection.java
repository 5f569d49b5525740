/*
 * Parses message listings into Message objects collected in one list. parseJsonArray feeds each
 * array element to parseJsonObject, which unwraps the "message" object, copies its fields,
 * attaches a nested Invitation and recipients when present, and classifies the message.
 * parseRecipient serves both the nested recipients and parseRecipientsArray.
 */
package com.melnetix.android.studyspace.objects;

import android.util.Log;

import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesCollection implements StudySpaceApiConstants{


	private List<Message> messages = new ArrayList<Message>();

	public List<Message> getMessages() {
		return messages;
	}

	/**
	 * Replaces the list reference, whereas addMessages and parsing append to whatever list is
	 * current.
	 */
	public void setMessages(List<Message> list) {
		this.messages = list;
	}
	
	public void addMessages(List<Message> list){
		messages.addAll(list);
	}

	public MessagesCollection parseJsonArray(JSONArray array){
		if(array.length()>0){

			try {
				// A JSONException on any element stops the loop, and messages parsed before it
				// stay in the list.
				for(int i=0;i<array.length();i++){
					JSONObject messageObject = array.getJSONObject(i);
					messages.add(parseJsonObject(messageObject));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("MessagesCollection", e.getMessage());
			}

		}
		return this;
	}

	public Message parseJsonObject(JSONObject object){
		JSONObject messageObject = new JSONObject();
		Message message = new Message();
		try {
			// If "message" is absent, the exception is swallowed and the fields below are read
			// from the empty object. The Message then gets only default values, with type 2.
			messageObject = object.getJSONObject("message");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		message.setId(messageObject.optInt("id"));
		message.setSenderId(messageObject.optInt("sender_id"));
		message.setRepliedId(messageObject.optInt("replied_id"));
		message.setSubject(messageObject.optString("subject"));
		message.setMessageTypeId(messageObject.optString("message_type_id"));
		message.setText(messageObject.optString("text"));
		message.setDeletedAt(messageObject.optString("deleted_at"));
		message.setCreatedAt(messageObject.optString("created_at"));
		message.setEmptiedAt(messageObject.optString("emptied_at"));
		message.setSenderName(messageObject.optString("sender_name"));
		message.setAvatarLink(messageObject.optString("link_to_avatar"));
		if("null".equals(messageObject.optString("invitation_id")))
		{
			// JSON null reads as the text "null" and maps to 0, and an absent key also yields 0
			// through optInt.
			message.setInvitationId(0);
		}
		else
		{
			message.setInvitationId(messageObject.optInt("invitation_id"));
		}
		if (messageObject.optJSONObject("invited_user_to_group") != null)
		{
			message.setInvitation(Invitation.parseJsonObject(messageObject.optJSONObject("invited_user_to_group")));
		}
		// message type: 0 = has "read" flag, 1 = has recipients, 2 = otherwise
		if(messageObject.has("read")){
			// A message with both "read" and "recipients" is treated as type 0, and its recipients
			// are not parsed.
			message.setRead(messageObject.optBoolean("read"));
			message.setMessageType(0);
		} else if(messageObject.has("recipients")){

			JSONArray recipientsArray = messageObject.optJSONArray("recipients");

			if(recipientsArray != null){
				List<Recipient> recipients = new ArrayList<Recipient>();
				for(int j=0;j<recipientsArray.length();j++){

					try {
						// Each recipients element wraps its data under "recipient", and one bad
						// element is skipped without dropping the others.
						JSONObject recipientObject = recipientsArray.getJSONObject(j).getJSONObject("recipient");						
						recipients.add(parseRecipient(recipientObject));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// An empty or wholly failed recipients array leaves the message's recipients unset
				// rather than set to an empty list.
				if(recipients.size()>0)
					message.setRecipients(recipients);
			}
			message.setMessageType(1);
		}else{
			message.setMessageType(2);
		}
		message.setFrom(messageObject.optString("from"));
		return message;
	}

	private Recipient parseRecipient(JSONObject object){
		Recipient recipient = new Recipient();
		recipient.setId(object.optInt("id"));
		recipient.setName(object.optString("name"));
		// Optional keys are copied only when present, so absent ones leave the Recipient fields
		// untouched instead of setting empty strings.
		if(object.has("email")){			
			recipient.setEmail(object.optString("email"));
		}
		if(object.has("image")){
			recipient.setImagePath(object.optString("image"));
		}
		if(object.has("image_ios")){
			recipient.setImageIosPath(object.optString("image_ios"));
		}
		if(object.has("category")){
			recipient.setCategory(object.optString("category"));
		}
		return recipient;
	}

	public List<Recipient> parseRecipientsArray(JSONArray array){
		List<Recipient> recipients = new ArrayList<Recipient>();
		// Unlike the nested recipients, elements here are read directly, with no "recipient"
		// wrapper.
		for(int i=0;i<array.length();i++){
			JSONObject object = null;
			try {
				object = array.getJSONObject(i);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			recipients.add(parseRecipient(object));
		}
		return recipients;
	}	
}
