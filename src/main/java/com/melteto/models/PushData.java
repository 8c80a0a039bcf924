/*
 * Builds and updates queued requests whose bodies are stored encrypted. newPushInputAddInstance
 * turns an input into a POST to the input url, serializing and encrypting it through
 * setDecryptedJson and attaching the logged-in user's token when there is one.
 * populateConsentImageOutbreakID reloads a stored request from DatabaseHandler, decrypts it, adds
 * an outbreak id, encrypts it again and marks it ready. Every encrypt and decrypt goes through
 * DESHelper with the one static key, so a body can only be read back with the key it was written
 * with.
 */
package com.melteto.models;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.database.DatabaseHandler;
import com.melteto.services.DESHelper;
import com.melteto.utils.LoginUtils;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One queued request of table "Json": the encrypted body, its url, method (2 POST, 3 PUT), token
 * (sent when isAuthTokenReq is 2), isBad (0 ok, 1 bad, 2 retry) and pushEnabled (0 new, 1 ready,
 * 2 sending, 3 edited while sending, 4 done).
 */
public class PushData {

    private static final Logger logger = Logger.getLogger("PushData");

    /**
     * Shared by setDecryptedJson, getDecryptedJson and populateConsentImageOutbreakID; all three
     * must use the same value or stored bodies become unreadable.
     */
    private static String key = "REPLACE_WITH_DES_KEY";

    private static final String INPUT_URL = "https://app.example/reports/input/";

    private static int team_id;

    private long id;
    private String encryptedJson;
    private int isBad;
    private String url;
    private int methodType;
    private String authToken;
    private String userName;
    private int isAuthTokenReq;
    private int pushEnabled;
    private String type;

    public static void setTeam_id(int teamId) {
        team_id = teamId;
    }

    /**
     * Method type 2 is POST. When nobody is logged in, isAuthTokenReq stays 0, and the token and
     * username stay null.
     */
    public static PushData newPushInputAddInstance(OfflineInput input) {
        PushData pushData = new PushData();
        pushData.setDecryptedJson(input);
        pushData.setUrl(INPUT_URL);
        pushData.setMethodType(2);
        // the calculator is used without a login too: such an input is sent without a token
        if (LoginUtils.loggedInUser != null) {
            pushData.setIsAuthTokenReq(2);
            pushData.setAuthToken(LoginUtils.loggedInUser.getAuthToken());
            pushData.setUserName(LoginUtils.loggedInUser.getUsername());
        }
        pushData.setType("INPUT");
        return pushData;
    }

    /**
     * The database handle is closed before parsing, because only the loaded record is needed. On
     * any failure the error is logged and the request comes back unchanged, with pushEnabled as it
     * was. The caller still receives it and must save it for the change to last.
     */
    public static PushData populateConsentImageOutbreakID(Context context, long consentPushId, long localId, Outbreak saved) {
        DatabaseHandler db = new DatabaseHandler(context);
        PushData pushData = db.getRecord(consentPushId);
        db.close();
        try {
            JSONObject json = new JSONObject(pushData.getDecryptedJson());
            json.put("outbreakID", saved.getOutbreakId());
            // The body is re-encrypted from the edited JSON, so the stored request now carries
            // outbreakID alongside its other keys.
            pushData.setEncryptedJson(DESHelper.encrypt(key, json.toString()));
            // State 1 (ready) is set only after the new body is in place, so a failed edit never
            // marks the request for sending.
            pushData.setPushEnabled(1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error linking consent image " + localId, e);
        }
        return pushData;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEncryptedJson() {
        return encryptedJson;
    }

    public void setEncryptedJson(String encryptedJson) {
        this.encryptedJson = encryptedJson;
    }

    /**
     * The inverse of setDecryptedJson; it yields the JSON text the body was built from.
     */
    public String getDecryptedJson() throws UnsupportedEncodingException {
        return DESHelper.decrypt(key, encryptedJson);
    }

    /**
     * Serializes with Jackson and then encrypts. If either step throws, the error is logged and
     * encryptedJson keeps its previous value, which is null on a new instance.
     */
    public void setDecryptedJson(Object obj) {
        try {
            encryptedJson = DESHelper.encrypt(key, new ObjectMapper().writeValueAsString(obj));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error serializing push data", e);
        }
    }

    public int getIsBad() {
        return isBad;
    }

    public void setIsBad(int isBad) {
        this.isBad = isBad;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMethodType() {
        return methodType;
    }

    public void setMethodType(int methodType) {
        this.methodType = methodType;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getIsAuthTokenReq() {
        return isAuthTokenReq;
    }

    public void setIsAuthTokenReq(int isAuthTokenReq) {
        this.isAuthTokenReq = isAuthTokenReq;
    }

    public int getPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(int pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
