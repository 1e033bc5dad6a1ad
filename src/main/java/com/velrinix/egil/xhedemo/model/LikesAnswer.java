/*
 * Holds one answer about a station's liked songs, with station details, a refresh URL, a
 * generation time, an optional count and a list of songs. The caller fills it through the setters
 * and by adding songs to the list that getTracks returns.
 */
package com.velrinix.egil.xhedemo.model;

import java.util.ArrayList;

public class LikesAnswer {
	private String status;
	private String stationName;
	private String developerId;
	private String refreshUrl;
	private long generatedAt;
	private int stationId;
	/**
	 * Declared as Integer rather than int, so it stays null until setCount is called.
	 */
	private Integer count;
	/**
	 * Created at construction and has no setter. Callers add songs to the same list that getTracks
	 * hands out.
	 */
	private ArrayList<Song> items = new ArrayList<Song>();
	public void setStatus(String status) {this.status = status;}
	public String getStatus() {return status;}
	public void setStationName(String stationName) {this.stationName = stationName;}
	public String getStationName() {return stationName;}
	public void setDeveloperId(String developerId) {this.developerId = developerId;}
	public String getDeveloperId() {return developerId;}
	public void setRefreshUrl(String refreshUrl) {this.refreshUrl = refreshUrl;}
	public String getRefreshUrl() {return refreshUrl;}
	public void setGeneratedAt(long generatedAt) {this.generatedAt = generatedAt;}
	public long getGeneratedAt() {return generatedAt;}
	public void setStationId(int stationId) {this.stationId =stationId;}
	public int getStationId() {return stationId;}
	/**
	 * Returns the live list rather than a copy, so changes made by the caller show up in this
	 * answer.
	 */
	public ArrayList<Song> getTracks() {return items;}
	public void setCount( Integer count ) {this.count = count;}
	public Integer getCount() {return count;}
}
