/*
 * Turns the station API's JSON answers into model objects. parseRadio and parseLikes each read one
 * answer's top-level fields and pass the model's current getter value as the fallback, so an
 * absent key keeps the default. Both then use parseSongs to add every track object to the answer's
 * own list.
 */
package com.velrinix.egil.xhedemo.json;

import com.velrinix.egil.xhedemo.model.LikesAnswer;
import com.velrinix.egil.xhedemo.model.RadioAnswer;
import com.velrinix.egil.xhedemo.model.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The station API's answers. A field that is absent keeps the model's default; a text that is
 * not JSON throws JSONException.
 */
public class JSONParser {

	public static RadioAnswer parseRadio(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		RadioAnswer answer = new RadioAnswer();
		// optString returns the fallback only when the key is absent, so the default here is
		// whatever a new RadioAnswer holds.
		answer.setStatus(o.optString("status", answer.getStatus()));
		answer.setStationName(o.optString("station_name", answer.getStationName()));
		answer.setDeveloperId(o.optString("developer_id", answer.getDeveloperId()));
		answer.setRefreshUrl(o.optString("refresh_url", answer.getRefreshUrl()));
		answer.setNextResultUrl(o.optString("next_result_url", answer.getNextResultUrl()));
		answer.setGeneratedAt(o.optLong("generated_at", answer.getGeneratedAt()));
		answer.setStationId(o.optInt("station_id", answer.getStationId()));
		answer.setSinceId(o.optInt("since_id", answer.getSinceId()));
		// A missing "tracks" key leaves the list as RadioAnswer created it.
		parseSongs(o.optJSONArray("tracks"), answer.getTracks());
		return answer;
	}

	public static LikesAnswer parseLikes(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		LikesAnswer answer = new LikesAnswer();
		answer.setStatus(o.optString("status", answer.getStatus()));
		answer.setStationName(o.optString("station_name", answer.getStationName()));
		answer.setDeveloperId(o.optString("developer_id", answer.getDeveloperId()));
		answer.setRefreshUrl(o.optString("refresh_url", answer.getRefreshUrl()));
		answer.setGeneratedAt(o.optLong("generated_at", answer.getGeneratedAt()));
		answer.setStationId(o.optInt("station_id", answer.getStationId()));
		// getInt is used only when the key is present. A count that is present but not numeric
		// throws JSONException instead of falling back.
		if (o.has("count")) {
			answer.setCount(o.getInt("count"));
		}
		// A likes answer keeps its songs under "items", and reads no since_id or next_result_url.
		parseSongs(o.optJSONArray("items"), answer.getTracks());
		return answer;
	}

	private static void parseSongs(JSONArray array, ArrayList<Song> out) throws JSONException {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			// getJSONObject throws when an element isn't an object, so one bad element fails the
			// whole answer.
			JSONObject o = array.getJSONObject(i);
			Song song = new Song();
			song.setId(o.optInt("id", song.getId()));
			song.setArtist(o.optInt("artist", song.getArtist()));
			song.setArtistName(o.optString("artist_name", song.getArtistName()));
			song.setTitle(o.optString("title", song.getTitle()));
			song.setLikes(o.optInt("likes", song.getLikes()));
			song.setLikedByUser(o.optInt("liked_by_user", song.getLikedByUser()));
			song.setYoutubeId(o.optString("youtube_id", song.getYoutubeId()));
			song.setCoverArtUrl(o.optString("cover_art_url", song.getCoverArtUrl()));
			song.setSportifyUrl(o.optString("sportify_url", song.getSportifyUrl()));
			song.setItunesUrl(o.optString("itunes_url", song.getItunesUrl()));
			song.setPlayedTime(o.optLong("played_time", song.getPlayedTime()));
			// Appended in array order, after whatever the list already held.
			out.add(song);
		}
	}
}
