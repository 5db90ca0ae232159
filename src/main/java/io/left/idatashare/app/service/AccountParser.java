/*
 * Turns a server JSON reply into an AccountInfo by reading the web_token, password and name
 * strings from its nested "message" object. A null or empty reply, or one whose "message" is
 * absent or not an object, yields null, and a field missing from that object stays null.
 */
package io.left.idatashare.app.service;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountParser {

    public static AccountInfo parseAccount(JSONObject msgJson) {
        AccountInfo accountInfo = null;
        if ( msgJson != null && msgJson.length() > 0 ) {
            try {
                final JSONObject jsonObject = msgJson.getJSONObject("message");
                // The object exists from here on, so if a present field is not a string, getString
                // throws and a partly filled AccountInfo is returned.
                accountInfo = new AccountInfo();
                accountInfo.webToken     = ( jsonObject.has( "web_token" ) ) ? jsonObject.getString( "web_token" ) : null;
                accountInfo.password     = ( jsonObject.has( "password" ) ) ? jsonObject.getString( "password" ) : null;
                accountInfo.name      = ( jsonObject.has( "name" ) ) ? jsonObject.getString( "name" ) : null;

            } catch ( final JSONException e) {
                e.printStackTrace();
            }
        }
        return accountInfo;
    }
}
