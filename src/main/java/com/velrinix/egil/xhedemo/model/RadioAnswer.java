/*
 * Holds one radio answer: station details, refresh and next-result URLs, a generation time, a
 * sinceId and the list of songs. The caller fills it through the setters and by adding songs to
 * the list that getTracks returns.
 */
package com.velrinix.egil.xhedemo.model;

import java.util.ArrayList;

public class RadioAnswer {
	private String status;
	private String stationName;
	private String developerId;
	private String refreshUrl;
	/**
	 * Kept apart from refreshUrl. Unlike LikesAnswer, this answer also carries a next-result URL
	 * and a sinceId.
	 */
	private String nextResultUrl;
	private long generatedAt;
	private int stationId;
	/**
	 * A plain int, so it reads 0 until set and can't tell "unset" apart from 0.
	 */
	private int sinceId;
	/**
	 * Created at construction and never replaced, so getTracks never returns null.
	 */
	private ArrayList<Song> tracks = new ArrayList<Song>();
	public void setStatus(String status) {this.status = status;}
	public String getStatus() {return status;}
	public void setStationName(String stationName) {this.stationName = stationName;}
	public String getStationName() {return stationName;}
	public void setDeveloperId(String developerId) {this.developerId = developerId;}
	public String getDeveloperId() {return developerId;}
	public void setRefreshUrl(String refreshUrl) {this.refreshUrl = refreshUrl;}
	public String getRefreshUrl() {return refreshUrl;}
	public void setNextResultUrl(String nextResultUrl) {this.nextResultUrl = nextResultUrl;}
	public String getNextResultUrl() {return nextResultUrl;}
	public void setGeneratedAt(long generatedAt) {this.generatedAt = generatedAt;}
	public long getGeneratedAt() {return generatedAt;}
	public void setStationId(int stationId) {this.stationId =stationId;}
	public int getStationId() {return stationId;}
	public void setSinceId(int sinceId) {this.sinceId=sinceId;}
	public int getSinceId() {return sinceId;}
	/**
	 * Returns the live list itself, so songs added by the caller stay in this answer.
	 */
	public ArrayList<Song> getTracks() {return tracks;}
}
