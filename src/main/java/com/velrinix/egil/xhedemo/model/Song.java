/*
 * Holds one song's ids, names, like counts, external links, play time and optional wiki details.
 * Instances order by play time. copyTo copies their fields into another instance or into a new
 * one.
 */
package com.velrinix.egil.xhedemo.model;

public class Song implements Comparable<Song>{
	/**
	 * The int and long fields start at 0 and the strings at "". The two wiki fields start at null,
	 * so they read as unset until assigned.
	 */
	private int id = 0;
	private int artist = 0;
	private String artistName = "";
	private String title = "";
	private int likes = 0;
	private int likedByUser = 0;
	private String youtubeId = "";
	private String coverArtUrl = "";
	private String sportifyUrl = "";
	private String itunesUrl = "";
	private long playedTime = 0;
	private String wikiLanguage = null;
	private String wikiImage = null;

	public void setId(int id) {this.id = id;}
	public int getId() {return id;}
	public void setArtist(int artist) {this.artist = artist;}
	public int getArtist() {return artist;}
	public void setArtistName(String artistName) {this.artistName = artistName;}
	public String getArtistName() {return artistName;}
	public void setTitle(String title) {this.title = title;}
	public String getTitle() {return title;}
	public void setLikes(int likes) {this.likes = likes;}
	public int getLikes() {return likes;}
	public void setLikedByUser(int likedByUser) {this.likedByUser = likedByUser;}
	public int getLikedByUser() {return likedByUser;}
	public void setYoutubeId(String youtubeId) {this.youtubeId = youtubeId;}
	public String getYoutubeId() {return youtubeId;}
	public void setCoverArtUrl(String coverArtUrl) {this.coverArtUrl = coverArtUrl;}
	public String getCoverArtUrl() {return coverArtUrl;}
	public void setSportifyUrl(String sportifyUrl) {this.sportifyUrl = sportifyUrl;}
	public String getSportifyUrl() {return sportifyUrl;}
	public void setItunesUrl(String itunesUrl) {this.itunesUrl = itunesUrl;}
	public String getItunesUrl() {return itunesUrl;}
	public void setPlayedTime(long playedTime) {this.playedTime = playedTime;}
	public long getPlayedTime() {return playedTime;}
	@Override
	public int compareTo(Song another) {
		// Any song sorts after null, because a null argument returns 1.
		if (another == null) return 1;
		// sort ascending by played time
		return Long.compare(playedTime, another.playedTime);
	}
	
	/**
	 * Leaves out the wiki fields, so a destination song keeps its own wikiLanguage and wikiImage.
	 */
	public Song copyTo(Song song) {return copyTo(song, false);}
	// Copies all fields into the given song (or a new one if null)
	public Song copyTo(Song song, boolean copyWikiInfo) {
		// When song is null a new Song is filled and returned. Otherwise the given song is
		// overwritten and returned as well.
		Song dst = (song == null
				? new Song()
				: song);
		dst.setId(this.getId());
		dst.setArtist(this.getArtist());
		dst.setArtistName(this.getArtistName());
		dst.setTitle(this.getTitle());
		dst.setLikes(this.getLikes());
		dst.setLikedByUser(this.getLikedByUser());
		dst.setYoutubeId(this.getYoutubeId());
		dst.setCoverArtUrl(this.getCoverArtUrl());
		dst.setSportifyUrl(this.getSportifyUrl());
		dst.setItunesUrl(this.getItunesUrl());
		dst.setPlayedTime(this.getPlayedTime());
		// If copyWikiInfo is false, dst keeps the wiki values it already had, which for a new Song
		// is null.
		if (copyWikiInfo) {
			dst.setWikiLaungage(getWikiLanguage());
			dst.setWikiImage(getWikiImage());
		}
		return dst;
	}
	public void setWikiLaungage(String wikiLanguage) {this.wikiLanguage = wikiLanguage;}
	public String getWikiLanguage() {return wikiLanguage;}
	public void setWikiImage(String wikiImage) {this.wikiImage = wikiImage;}
	public String getWikiImage() {return wikiImage;}
}
