package com.melnetix.android.studyspace.collections;

import com.melnetix.android.studyspace.objects.Supplement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of Supplement objects parsed from a JSON array.
 */
public class SupplementCollection
{
    /**
     * List of recommended supplements
     */
    private List<Supplement> supplements;


    public SupplementCollection()
    {
        supplements = new ArrayList<Supplement>();
    }

    public List<Supplement> getSupplements()
    {
        return supplements;
    }

    public void setSupplements(List<Supplement> supplements)
    {
        this.supplements = supplements;
    }

    /**
     * Method that parses JSONArray and converts in to List of Supplement objects
     *
     * @param json JSON array that contains data to parse
     * @return Collection of Supplement objects
     */
    public static SupplementCollection parseJsonObject(JSONArray json)
    {
        SupplementCollection collection = new SupplementCollection();

        if (json != null && json.length() > 0) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject obj = json.getJSONObject(i);
                    // Each element wraps its supplement under the key "suppliment", spelled as the
                    // JSON has it.
                    JSONObject suppObj = obj.getJSONObject("suppliment");

                    collection.supplements.add(Supplement.parseJsonObject(suppObj));
                }
            } catch (JSONException e) {
                // The first malformed element ends parsing; supplements parsed before it are kept.
                e.printStackTrace();
            }
        }

        return collection;
    }
}
