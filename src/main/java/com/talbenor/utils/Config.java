package com.talbenor.utils;

/**
 * The downloader's configuration, as the server's XML gives it: the charts' version and the
 * archive that holds them (its url, size in bytes and MD5 hash). The version of the last parsed
 * configuration is also kept in fileVersion, which the update checks compare.
 */
class Config {

	static String fileVersion;

	String version;
	String url;
	long size;
	String hash;
}
