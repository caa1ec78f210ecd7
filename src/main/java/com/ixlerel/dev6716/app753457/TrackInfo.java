/*
 * Holds three mutable tag strings; any field left unset stays null.
 */
package com.ixlerel.dev6716.app753457;

/**
 * A track's tags as the track-info callbacks receive them.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
