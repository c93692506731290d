/*
 * Describes one channel by name, stream id, category, logo URL and stream URL. It converts lists
 * of channels to and from a JSON array string under the keys name, stream_id, category_id,
 * logo_url and stream_url. Equality and hashing use only streamId, so two entries with the same id
 * count as one in sets and maps.
 */
package ltd.gats.gplay;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelModel {
    public String name;
    public String streamId;
    public String categoryId;
    public String logoUrl;
    public String streamUrl;

    public ChannelModel(String name, String streamId, String categoryId, String logoUrl, String streamUrl) {
        this.name = name;
        this.streamId = streamId;
        this.categoryId = categoryId;
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
    }

    // Helper to convert list to JSON string
    public static String toJsonArray(ArrayList<ChannelModel> list) {
        JSONArray array = new JSONArray();
        try {
            // If anything throws, the exception is printed and the channels added so far are still
            // returned, so the output can hold fewer channels than the list.
            for (ChannelModel c : list) {
                JSONObject obj = new JSONObject();
                obj.put("name", c.name);
                obj.put("stream_id", c.streamId);
                obj.put("category_id", c.categoryId);
                obj.put("logo_url", c.logoUrl);
                obj.put("stream_url", c.streamUrl);
                array.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    // Helper to convert JSON string to ArrayList<ChannelModel>
    public static ArrayList<ChannelModel> fromJsonArray(String json) {
        ArrayList<ChannelModel> list = new ArrayList<>();
        try {
            // Missing keys become empty strings. Invalid JSON or a non-object element ends parsing
            // and keeps what came before it, e.g. if the element at index 2 is not an object, the
            // two channels before it are returned.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                list.add(new ChannelModel(
                        obj.optString("name", ""),
                        obj.optString("stream_id", ""),
                        obj.optString("category_id", ""),
                        obj.optString("logo_url", ""),
                        obj.optString("stream_url", "")
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelModel)) return false;
        ChannelModel other = (ChannelModel) o;
        return streamId.equals(other.streamId); // Use unique identifier
    }

    @Override
    public int hashCode() {
        return streamId.hashCode();
    }
}
