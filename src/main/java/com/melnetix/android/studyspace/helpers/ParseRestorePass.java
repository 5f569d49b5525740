package com.melnetix.android.studyspace.helpers;

import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;

import org.json.JSONObject;

/**
 * Парсер на восстановление пароля
 */
public class ParseRestorePass implements StudySpaceApiConstants {
    /**
     * Инструкция отправлена
     */
    private boolean isInstructionsSent;

    /**
     * Инструкция отправлена
     * @return boolean
     */
    public boolean isInstructionsSent() {
        return isInstructionsSent;
    }

    /**
     * Парсинг ответа
     *
     * @param jsonObject -- ответ
     * @return -- парсеровщик
     */
    public ParseRestorePass parseRestoreResponse(JSONObject jsonObject) {
        // Only a "success" value whose string form is "true" counts; a missing key gives "" and so
        // false.
        isInstructionsSent = jsonObject.optString("success").equals("true");
        // Returns itself so the flag can be read straight after parsing.
        return this;
    }
}
