/*
 * Holds a group's date text together with a list of sort strings, packed into one JSON string for
 * storage. The constructor parses that form. Any text that is not such JSON, including a plain
 * millisecond timestamp, is kept whole as the date with an empty sort list. toJson writes the JSON
 * form back.
 */
package ru.bp.wishlist.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDate {

    public String date;
    public ArrayList<String> sort = new ArrayList<>();

    public GroupDate(String groupDateString) {
        parseJson(groupDateString);
    }

    private void parseJson(String groupDateString) {
        try {
            JSONObject jo = new JSONObject(groupDateString);
            date = jo.getString("date");

            JSONArray sortJsonArray = jo.getJSONArray("sort");
            for (int i = 0; i < sortJsonArray.length(); i++) {
                sort.add(sortJsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // This branch is also reached when "date" was read but "sort" is missing, so the
            // already-read date is replaced by the whole input text.
            date = groupDateString;
        }
    }

    public String toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("date", date);

            JSONArray sortJsonArray = new JSONArray();

            for (int i = 0; i < sort.size(); i++) {
                sortJsonArray.put(sort.get(i));
            }

            jo.put("sort", sortJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return date;
        }
        return jo.toString();
    }
}
