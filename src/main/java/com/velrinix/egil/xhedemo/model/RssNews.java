package com.velrinix.egil.xhedemo.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One news entry. The natural order is by publication date, oldest first.
 */
public class RssNews implements Serializable, Comparable<RssNews> {
	private static final long serialVersionUID = 1L;

	/**
	 * Date parser/formatter.
	 */
	static SimpleDateFormat FORMATTER =
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	/**
	 * News item title.
	 */
	private String title;
	/**
	 * News description.
	 */
	private String description;
	/**
	 * News publication date.
	 */
	private Date pubDate;

	/**
	 * link for news item
	 * */
	private String link;

	/**
	 * indicates news from facebook
	 * */
	private boolean isFacebook = false;


	public RssNews() {
	}

	public RssNews(String title, String description, Date pubDate, String link, boolean isFacebook){
		this.title = title;
		this.description = description;
		this.pubDate = pubDate;
		this.link = link;
		this.isFacebook = isFacebook;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the pubDate
	 */
	public Date getPubDate() {
		return pubDate;
	}

	/**
	 * @param pubDate the pubDate to set
	 */
	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @param link the link to set
	 */
	public void setLink(String link) {
		this.link = link;
	}

	// Open the link in browser
	public void openLink(Context context){

		if ((link == null) || (link.length() == 0))
			return;

		// Parse the link 
    	Uri uriUrl = Uri.parse(link);

	    if (uriUrl.getScheme() == null || uriUrl.getScheme().length() == 0){
	        Uri.Builder builder = uriUrl.buildUpon();
	        builder.scheme("http");
	        uriUrl = builder.build();
	    }

	     
	    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	    context.startActivity(launchBrowser);
		
	}

	/**
	 * @param pubDate the pubDate to set
	 */
	public void setPubDate(String pubDate) {
		while (!pubDate.endsWith("00")) { // fixing time zone
			pubDate += "0";
		}
		try {
			this.pubDate = FORMATTER.parse(pubDate.trim());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public void setIsFacebook(boolean myIsFacebook){
		this.isFacebook = myIsFacebook;
	}

	public boolean getIsFacebook(){
		return this.isFacebook;
	}

	/*
	 * Sort by the ascending publication date.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(RssNews another) {
		if (another == null) return 1;
		// sort ascending, oldest first
		return -another.pubDate.compareTo(pubDate);
	}

	/**
	 * Shallow copy: the new item shares the same Date object, so changing that Date affects both
	 * items.
	 */
	public RssNews copy(){
		return new RssNews(title, description, pubDate, link, isFacebook);
	}
	
	
}
